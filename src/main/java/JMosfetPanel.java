/*
 * Controls one PWM output with a 0–255 slider and a read-only percentage field, and update() loads
 * the device's current duty value into the slider. Setting the slider fires its change listener,
 * so a value read in update() is written straight back through setPWM and the percentage text is
 * refreshed.
 */
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JMosfetPanel extends JPortPanel {
	
	public static final long serialVersionUID = 1L;
	
	private JTextField textfield;
	private JSlider slider;

	public JMosfetPanel(DeviceManager devman, int id) {
		super(devman, id);
		
		label.setText("PWM " + (id+1));
		
		textfield = new JTextField("0%");
		textfield.setEditable(false);
		textfield.setColumns(4);
		
		slider = new JSlider(JSlider.HORIZONTAL, 0, 255, 0);
		slider.setMajorTickSpacing(16);
		slider.setMinorTickSpacing(4);
		slider.setPaintTicks(true);
		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Only the released position is sent, so dragging does not issue a command for
				// every step.
				if(!slider.getValueIsAdjusting())
					setPWM(slider.getValue());
				
				float value = slider.getValue();
				// The percentage is truncated to an integer: 128 gives 128/255*100 = 50.19, shown
				// as "50%".
				textfield.setText((int)(value/255.f*100.f) + "%");
			}
		});
		
		SpringLayout layout = (SpringLayout) this.getLayout();
		layout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, slider, 10, SpringLayout.EAST, label);
		layout.putConstraint(SpringLayout.EAST, slider, -10, SpringLayout.WEST, textfield);
		layout.putConstraint(SpringLayout.EAST, textfield, -10, SpringLayout.EAST, this);
		
		update(true);
		
		this.add(slider);
		this.add(textfield);
	}
	
	public void update(boolean full_update) {
		
		ResponsePacket response = getPWM();
		if(response != null && response.getResponse() == 0xF0) {
			byte[] data = response.getData();
			if(data.length == 0)
				return;
				
			slider.setValue(data[0] & 0xFF);
		}
	}
	
	private ResponsePacket setPWM(int pwm) {
		return devman.setPWM(id, pwm);
	}
	
	private ResponsePacket getPWM() {
		return devman.getPWM(id);
	}
}
