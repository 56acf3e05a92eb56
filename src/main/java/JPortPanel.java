/*
 * Abstract base for one port row. It stores the DeviceManager and port id that subclasses pass to
 * their calls, adds a 70×20 label, and installs a SpringLayout that subclasses cast back from
 * getLayout() to place their own controls.
 */
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.border.SoftBevelBorder;

public abstract class JPortPanel extends JPanel {
	
	public static final long serialVersionUID = 1L;
	
	protected DeviceManager devman;
	/**
	 * Zero-based; subclasses show id+1 in the label.
	 */
	protected int id;
	
	protected JLabel label;
	
	public JPortPanel(DeviceManager devman, int id) {
		this.devman = devman;
		this.id = id;
		
		this.setBackground(Color.WHITE);
		this.setBorder(BorderFactory.createSoftBevelBorder(SoftBevelBorder.LOWERED, Color.LIGHT_GRAY, Color.GRAY));
		
		label = new JLabel();
		label.setPreferredSize(new Dimension(70, 20));
		this.add(label);
		
		this.setPreferredSize(new Dimension(640, 30));
		
		SpringLayout layout = new SpringLayout();
		this.setLayout(layout);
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
	
	abstract public void update(boolean full_update);
	
}
