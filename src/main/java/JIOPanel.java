/*
 * Shows one general I/O port: a combo box picks input, input with pullup, digital output or analog
 * output, and only the controls for the mode the device reports are shown. The mode tables are
 * parallel: combo text, configuration bits sent to and matched from the device, and the capability
 * bits a port needs; modemap turns a combo index into a table index. update() reads configuration,
 * digital value and ADC value in that order and redraws from them, and the combo calls it again
 * after each change.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JIOPanel extends JPortPanel {
	
	public static final long serialVersionUID = 1L;
	
	private JLabel vlabel;
	private JLabel slabel;
	private JToggleButton button;
	private JSlider slider;
	private JTextField textfield;
	private JButton button_update;
	private JComboBox<String> modebox;

	/**
	 * Capability flags passed to the constructor: HAS_ADC shows the voltage label and HAS_DAC
	 * allows the analog output mode.
	 */
	public final static int HAS_ADC = 0x01;
	public final static int HAS_DAC = 0x02;
	
	private final String[] modestrings = {
			"Input",
			"Input with Pullup",
			"Digital Output",
			"Analog Output"
	};
	private final int[] modebits = {0x00, 0x03, 0x20, 0x80};
	private final int[] modecaps = {0x00, 0x00, 0x00, HAS_DAC};
	/**
	 * Maps combo index to table index; it is filled only up to the number of listed modes, and the
	 * remaining slots stay 0.
	 */
	private int[] modemap;

	int capabilities;
	
	public JIOPanel(DeviceManager devman, int id, int capabilities) {
		super(devman, id);
		
		this.capabilities = capabilities;
		
		label.setText("I/O Port " + (id+1));
		
		vlabel = new JLabel("0.00V");
		vlabel.setPreferredSize(new Dimension(60, 30));
		if((capabilities & HAS_ADC) == 0)
			vlabel.setVisible(false);
		
		slabel = new JLabel("low");
		
		textfield = new JTextField("0.00V");
		textfield.setEditable(false);
		textfield.setColumns(5);
		
		button = new JToggleButton("Low");
		button.setPreferredSize(new Dimension(100, 25));
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Sends 1 when selected and 0 otherwise, then relabels the button without reading
				// the port back.
				setIOValue(button.isSelected() ? 1 : 0);
				button.setText(button.isSelected() ? "High" : "Low");
			}
		});
		
		button_update = new JButton("Update");
		button_update.setPreferredSize(new Dimension(100, 25));
		button_update.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update(false);
			}
		});
		
		slider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
		slider.setMajorTickSpacing(10);
		slider.setMinorTickSpacing(5);
		slider.setPaintTicks(true);
		slider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Only the released position goes to the DAC, scaled from 0–100 to 0–4095: 50
				// gives 0.5*4095 = 2047.5, cast to 2047. The text field updates on every step and
				// shows 50 as "0.50V".
				if(!slider.getValueIsAdjusting()) {
					float value = slider.getValue();
					value /= 100.f;
					value *= 4095.f;
					setDACValue((int) value);
				}
				
				textfield.setText(String.format(Locale.US, "%.2f", slider.getValue()*0.01) + "V");
			}
		});
		
		modemap = new int[modebits.length];
		modebox = new JComboBox<String>();
		// A mode is listed only if the port has all of its capability bits; the first three modes
		// need none and so are always listed. With capabilities HAS_ADC (0x01), analog output
		// fails 0x01 & 0x02 == 0x02, which leaves three items and modemap {0, 1, 2, 0}.
		for(int i=0; i < modebits.length; ++i)
			if((capabilities & modecaps[i]) == modecaps[i]) {
				modemap[modebox.getItemCount()] = i;
				modebox.addItem(modestrings[i]);
			}
		modebox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				setIOConfig(modebits[modebox.getSelectedIndex()]);
				// Reads the configuration back so the visible controls follow the mode the device
				// reports.
				update(false);
			}
		});
		
		SpringLayout layout = (SpringLayout) this.getLayout();
		layout.putConstraint(SpringLayout.WEST, label, 10, SpringLayout.WEST, this);
		
		layout.putConstraint(SpringLayout.WEST, modebox, 10, SpringLayout.EAST, label);
		
		layout.putConstraint(SpringLayout.WEST, slabel, 10, SpringLayout.EAST, modebox);
		layout.putConstraint(SpringLayout.WEST, button, 10, SpringLayout.EAST, modebox);
		layout.putConstraint(SpringLayout.WEST, slider, 10, SpringLayout.EAST, modebox);
		
		layout.putConstraint(SpringLayout.EAST, slider, -10, SpringLayout.WEST, textfield);
		
		layout.putConstraint(SpringLayout.EAST, textfield, -10, SpringLayout.WEST, vlabel);
		layout.putConstraint(SpringLayout.EAST, vlabel, -10, SpringLayout.WEST, button_update);
		
		layout.putConstraint(SpringLayout.EAST, button_update, -10, SpringLayout.EAST, this);
		
		this.add(modebox);
		this.add(slabel);
		this.add(button);
		this.add(slider);
		this.add(textfield);
		this.add(vlabel);
		this.add(button_update);
		
		// Initial read, so the combo and controls start out matching the device.
		update(true);
	}
	
	@Override
	public void update(boolean full_update) {
		boolean mode_notfound = true;
		
		ResponsePacket response = getIOConfig();
		// A response counts only with code 0xF0 and enough data bytes; otherwise mode_notfound
		// stays true and the else branch below hides all mode controls.
		if(response != null && response.getResponse() == 0xF0) {
			byte[] data = response.getData();
			if(data.length >= 1) {
				
				int ioconf = data[0] & 0xFF;
				
				for(int i=0; i < modebits.length; ++i) {
					if(modebits[i] == ioconf) {
						
						// Reselects only when the combo shows a different mode. The listeners are
						// removed first so setSelectedIndex does not send setIOConfig back to the
						// device and call update() again.
						if(modemap[modebox.getSelectedIndex()] != i) {
							
							// select the reported mode without triggering the listeners
							ActionListener[] listeners = modebox.getActionListeners();
							for(ActionListener listener : listeners)
								modebox.removeActionListener(listener);
							
							for(int j=0; j < modemap.length; ++j)
								if(modemap[j] == i) {
									modebox.setSelectedIndex(j);
									break;
								}
							
							for(ActionListener listener : listeners)
								modebox.addActionListener(listener);
						}
						
						mode_notfound = false;
						break;
					}
				}
				if(mode_notfound) {
					slabel.setVisible(false);
					textfield.setVisible(false);
					button.setVisible(false);
					slider.setVisible(false);
				}
			}
		}
		
		// The digital level stays 0 (low) when the read fails.
		response = getIOValue();
		int value = 0;
		if(response != null && response.getResponse() == 0xF0) {
			byte[] data = response.getData();
			if(data.length >= 1) {
				
				value = data[0] & 0xFF;
			}
		}
		
		if(!mode_notfound) {
			switch(modemap[modebox.getSelectedIndex()]) {
				case 0:
				case 1:
					//input
					slabel.setVisible(true);
					textfield.setVisible(false);
					button.setVisible(false);
					slider.setVisible(false);
					break;
				case 2:
					//digital output
					slabel.setVisible(false);
					textfield.setVisible(false);
					button.setVisible(true);
					slider.setVisible(false);
					button.setSelected(value != 0);
					button.setText(value != 0 ? "High" : "Low");
					break;
				case 3:
					//analog output
					slabel.setVisible(false);
					textfield.setVisible(true);
					button.setVisible(false);
					slider.setVisible(true);
					break;
			}
			
			slabel.setText(value != 0 ? "high" : "low");
			
			response = getADCValue();
			if(response != null && response.getResponse() == 0xF0) {
				byte[] data = response.getData();
				if(data.length >= 2) {
					
					// Two bytes, low byte first, form the raw reading, which becomes hundredths of
					// the 4095 full scale and is then rounded: raw 2048 gives 50.01, rounded to 50
					// and shown as "0.50V". At raw 4095 the value reaches 1.00 and gets a ">= "
					// prefix.
					float voltage = ((data[1] << 8) & 0xFFFF) | (data[0] & 0xFF);
					voltage = voltage / 4095 * 100;
					voltage = Math.round(voltage)/100f;
					vlabel.setText((voltage >= 1 ? ">= " : "") + String.format(Locale.US, "%.2f", voltage) + "V");
				}
			}
		} else {
			slabel.setVisible(false);
			textfield.setVisible(false);
			button.setVisible(false);
			slider.setVisible(false);
		}
	}
	
	private ResponsePacket setIOConfig(int config) {
		return devman.setIOConfig(id, config);
	}
	
	private ResponsePacket getIOConfig() {
		return devman.getIOConfig(id);
	}
	
	private ResponsePacket setIOValue(int value) {
		return devman.setIOValue(id, value);
	}
	
	private ResponsePacket getIOValue() {
		return devman.getIOValue(id, id);
	}
	
	private ResponsePacket getADCValue() {
		return devman.getADCValue(id);
	}
	
	private ResponsePacket setDACValue(int value) {
		return devman.setDACValue(id, value);
	}
}
