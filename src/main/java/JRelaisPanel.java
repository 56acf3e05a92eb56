/*
 * Shows one relay as an On/Off toggle button. A click sends the selected state to the device, then
 * reads the state back, so the button shows what the device reports rather than what was clicked.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;
import javax.swing.SpringLayout;

public class JRelaisPanel extends JPortPanel {
	
	public static final long serialVersionUID = 1L;

	private JToggleButton button;
	
	public JRelaisPanel(DeviceManager devman, int id) {
		super(devman, id);
		
		label.setText("Relais " + (id+1));
		
		button = new JToggleButton();
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				button.setEnabled(false);
				setRelais(button.isSelected());
				update(false);
				button.setEnabled(true);
			}
		});
		
		SpringLayout layout = (SpringLayout) this.getLayout();
		layout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.EAST, button, -10, SpringLayout.EAST, this);
		
		update(true);
		
		this.add(button);
	}
	
	/**
	 * A read counts only when the response code is 0xF0 and there is at least one data byte; any
	 * nonzero first byte means on. Otherwise the button shows "Timeout" and is deselected.
	 */
	public void update(boolean full_update) {
		boolean state;
		
		ResponsePacket response = getRelais();
		if(response != null && response.getResponse() == 0xF0) {
			byte[] data = response.getData();
			if(data.length != 0) {
				state = data[0] != 0;
				
				button.setSelected(state);
				button.setText(state ? "On" : "Off");
				return;
			}
		}
		button.setText("Timeout");
		button.setSelected(false);
	}
	
	public ResponsePacket setRelais(boolean state) {
		return devman.setRelais(id, state);
	}
	
	public ResponsePacket getRelais() {
		return devman.getRelais(id);
	}
}
