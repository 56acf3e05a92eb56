/*
 * Shows a modal help window: the constructor loads a JavaHelp set through GUI's class loader into
 * a JHelp viewer, and the overridden pack() centres the window over its parent. Because the dialog
 * is modal, the constructor blocks in setVisible(true) until the window closes.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.net.URL;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JDialog;

public class HelpDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	public HelpDialog(Frame owner, String helpset) {
		super(owner, "Help", true);
		
		try {
			ClassLoader cl = GUI.class.getClassLoader();

			URL url = HelpSet.findHelpSet(cl, helpset);
			JHelp helpViewer = new JHelp(new HelpSet(cl, url));

			add(helpViewer);
			setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			pack();
			setVisible(true);
		} catch (Exception e) {}
	}
	
	@Override
	public void pack() {
		super.pack();
		
	    Rectangle bounds_parent = this.getParent().getBounds();
	    Dimension size_self = getSize();
	    // Centres the dialog: a parent at x=100 with width 800 and a dialog 400 wide gives x = 100
	    // + 400 - 200 = 300.
	    this.setLocation(bounds_parent.x + bounds_parent.width/2 - size_self.width/2, bounds_parent.y + bounds_parent.height/2 - size_self.height/2);
	}
}
