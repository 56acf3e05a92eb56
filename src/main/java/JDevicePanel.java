/*
 * Abstract base for one row in a device list: a white panel with a lowered bevel border and a
 * 70×20 name label, sized 512×40 and laid out by JPanel's default FlowLayout. Subclasses fill in
 * update() to refresh the row.
 */
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;

public abstract class JDevicePanel extends JPanel {

	public static final long serialVersionUID = 1L;
	
	int id;
	DeviceManager devman;
	
	JLabel label;
	
	public JDevicePanel(DeviceManager devman, int id) {
		this.devman = devman;
		this.id = id;
		
		this.setBackground(Color.WHITE);
		this.setBorder(BorderFactory.createSoftBevelBorder(SoftBevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));
		
		label = new JLabel();
		label.setPreferredSize(new Dimension(70, 20));
		this.add(label);
		
		this.setPreferredSize(new Dimension(512, 40));
	}
	
	public int getID() {
		return id;
	}
	
	public void setText(String s) {
		label.setText(s);
	}
	
	public String getText() {
		return label.getText();
	}
	
	public abstract void update();
	
}
