/*
 * Manages the device's bootloader. A toggle switches between bootloader and application mode, and
 * two buttons, enabled while the toggle is selected, send a firmware hex file or a raw EEPROM
 * image. update(true) asks the device for its mode, where mode 0 selects the toggle, and otherwise
 * for the firmware version. The mode switch runs on a background thread and the flash upload on a
 * thread handed to WaitingDialog, whose finish listener reads the device's closing response; the
 * EEPROM image is sent in one call from the event thread.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Scanner;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SpringLayout;

public class JModulePane extends JPanel {

	private static final long serialVersionUID = 1L;
	
	private DeviceManager devman;
	
	private JToggleButton button_mode;
	private JButton button_firmware;
	private JButton button_eeprom;
	
	private Thread waiting_thread;
	
	JLabel label_firmware;
	
	public JModulePane(DeviceManager devman) {
		this.devman = devman;
		
		SpringLayout layout = new SpringLayout();
		this.setLayout(layout);
		
		label_firmware = new JLabel();
		
		button_mode = new JToggleButton();
		button_firmware = new JButton("Firmware Update");
		button_eeprom = new JButton("Program EEPROM");
		
		button_mode.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// All three buttons are disabled while the switch runs. After a successful exit
				// from the bootloader, the thread returns early once actionReset is called and
				// does not re-enable them here.
				button_mode.setEnabled(false);
				button_firmware.setEnabled(false);
				button_eeprom.setEnabled(false);
				waiting_thread = new Thread() {
					public void run() {
						// The toggle has already flipped when this runs, so selected means the
						// user asked to enter the bootloader.
						boolean state = button_mode.isSelected();
						boolean error = false;
						ResponsePacket response = null;
						if(state) 
							response = devman.enterBootloader();
						else 
							response = devman.exitBootloader();
						if(response != null && response.getResponse() == 0xF0) {
							//no error
							if(!state) {
								GUI.getInstance().actionReset();
								return;
							} else {
								GUI.getInstance().disconnect(true, true, true, false);
							}
						} else {
							//error
							state = !button_mode.isSelected();
							error = true;
						}
						int i = 0;
						// Polls the mode up to three times, one second apart, and stops as soon as
						// a response with code 0xF0 arrives.
						for(; i < 3; ++i) {
							if((response = devman.getMode()) != null && response.getResponse() == 0xF0)
								break;
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						}
						if(i == 5 || response == null || response.getResponse() != 0xF0 || response.getData().length != 1) {
							error = true;
							state = !button_mode.isSelected();
						} else {
							// Mode byte 0 means bootloader, as in update(true), so state is true
							// when the device is in the bootloader.
							state = (response.getData()[0] & 0xFF) == 0;
						}
						if(error)
							JOptionPane.showMessageDialog(null, "Couldn't enter " + (state ? "application" : "bootloader") + " mode!", "Error", JOptionPane.ERROR_MESSAGE);
						// The buttons follow the mode the device is left in, after a failed switch too.
						button_firmware.setEnabled(state);
						button_eeprom.setEnabled(state);
						button_mode.setText(state ? "Exit Bootloader" : "Enter Bootloader");
						button_mode.setSelected(state);
						button_mode.setEnabled(true);
					}
				};
				waiting_thread.start();
			}
		});
		
		button_firmware.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				String path = chooseFile();
				// A cancelled file chooser aborts before any command is sent.
				if(path == null)
					return;
				
				// The device is told to start flash programming before the file is read, so a file
				// that fails to open returns after that command has already gone out.
				ResponsePacket response = devman.programFlash();
				if(response != null && response.getResponse() == 0xF0) {
					//success
					
					final ArrayList<String> hexfile = new ArrayList<String>(4096);
					File file = new File(path);
					try {
						Scanner scanner = new Scanner(file);
						while(scanner.hasNext())
							hexfile.add("\t\t\t" + scanner.nextLine());
						scanner.close();
					} catch (Exception f) {
						JOptionPane.showMessageDialog(null, "The file \"" + file.getAbsolutePath() + "\" couldn't be opened", "Error", JOptionPane.ERROR_MESSAGE);
						return;
					}
					
					
					// The line count is passed as the dialog's second argument, and each sent line
					// reports its index through setProgress.
					final WaitingDialog update_dialog = new WaitingDialog(GUI.getInstance(), hexfile.size(), "Firmware Update...", false);
					Thread update_thread = new Thread() {
						@Override
						public void run() {
							try {
								int i = 0;
								for(String line : hexfile) {
									String hexline = "\t\t\t" + line;
									// Lines go out as raw bytes in file order; any exception is
									// caught and ends the run.
									devman.writeRawBytes(hexline.getBytes());
									update_dialog.setProgress(i);
									++i;
								}
							
							} catch (Exception e) {}
						}
					};
					update_dialog.addThreadFinishListener(new ThreadFinishListener() {
						@Override
						public void threadFinished() {
							// After the last line, the device's closing response decides the
							// outcome: code 0xF0 means the flash was accepted.
							ResponsePacket response = devman.getResponse(null);
							if(response != null && response.getResponse() == 0xF0) {
								JOptionPane.showMessageDialog(null, "Flash update was successful.", "Done!", JOptionPane.INFORMATION_MESSAGE);
							} else {
								JOptionPane.showMessageDialog(null, "Flash update failed!", "Error", JOptionPane.ERROR_MESSAGE);
							}
						}
					});
					update_dialog.runThread(update_thread);
				} else {
					JOptionPane.showMessageDialog(null, "Flash update failed!", "Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		button_eeprom.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				
				String path = chooseFile();
				if(path == null)
					return;
				// A null result covers both read errors and files over the size limit.
				byte[] content = getFileContents(path);
				if(content == null)
					JOptionPane.showMessageDialog(null, path + " couldn't be opened!", "Not good...", JOptionPane.ERROR_MESSAGE);
				else {
					ResponsePacket response = devman.programEEPROM(content);
					if(response != null && response.getResponse() == 0xF0) {
						//success
						JOptionPane.showMessageDialog(null, "EEPROM update was successful.", "Done!", JOptionPane.INFORMATION_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "EEPROM update failed!", "Not good...", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		});
		
		
		layout.putConstraint(SpringLayout.WEST, label_firmware, 10, SpringLayout.WEST, this);
		
		layout.putConstraint(SpringLayout.WEST, button_mode, 10, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, button_firmware, 10, SpringLayout.WEST, this);
		layout.putConstraint(SpringLayout.WEST, button_eeprom, 10, SpringLayout.WEST, this);
		
		layout.putConstraint(SpringLayout.NORTH, label_firmware, 10, SpringLayout.NORTH, this);
		
		layout.putConstraint(SpringLayout.NORTH, button_mode, 10, SpringLayout.SOUTH, label_firmware);
		
		layout.putConstraint(SpringLayout.NORTH, button_firmware, 10, SpringLayout.SOUTH, button_mode);
		
		layout.putConstraint(SpringLayout.NORTH, button_eeprom, 10, SpringLayout.SOUTH, button_firmware);
		
		this.add(label_firmware);
		
		this.add(button_mode);
		this.add(button_firmware);
		this.add(button_eeprom);

		update(true);
	}
	
	private String chooseFile() {
		
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File("."));
		
		
		if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			
			File file = fc.getSelectedFile();
			
			return file.getAbsolutePath();
		}
		return null;
	}
	
	private byte[] getFileContents(String path) {
		byte[] bytes = null;
		
		try {
			FileInputStream file = new FileInputStream(path);
			// available() supplies the size and a single read() call is made into the array. Files
			// over 0x1000000 bytes (16 MiB) leave bytes null, which the caller reports as an open
			// failure.
			int size = file.available();
			if(size <= 0x1000000) {
				bytes = new byte[size];
				file.read(bytes);
			}
			file.close();
			
		} catch (Exception e) {
			bytes = null;
		}
		
		return bytes;
	}
	
	public void update(boolean full_update) {
	
		if(full_update) {
			int mode = 0;
			ResponsePacket response;
			// If the mode can't be read it stays 0, so the toggle ends up selected as if the
			// device were in the bootloader.
			if((response = devman.getMode()) != null && response.getData() != null && response.getData().length >= 1)
				mode = response.getData()[0] & 0xFF;
			
			if(mode != 0) {
				// The version is read only in application mode; bytes 1 and 4 display as "Firmware
				// Version: 1.4".
				if((response = devman.getFirmwareVersion()) != null && response.getData() != null && response.getData().length >= 2) {
					int fw_hi = response.getData()[0] & 0xFF;
					int fw_lo = response.getData()[1] & 0xFF;
					label_firmware.setText("Firmware Version: " + fw_hi + "." + fw_lo);
				}
			}
			
			button_mode.setSelected(mode == 0);
		}
		
		// Runs on every call, so update(false) only syncs the two buttons and the toggle text to
		// the current toggle selection.
		button_firmware.setEnabled(button_mode.isSelected());
		button_eeprom.setEnabled(button_mode.isSelected());
		button_mode.setText(button_mode.isSelected() ? "Exit Bootloader" : "Enter Bootloader");
	}
}
