/*
 * Builds a tabbed Swing panel with one tab per device reported by a DeviceManager, showing each
 * device's identity, its status and a per-channel table of value, currency, credit, inventory,
 * acceptance, routing and payout amount. The constructor sizes parallel per-device arrays, then
 * for each index calls device_init to build the widgets and update(i, true) to load state from the
 * device. Widget listeners send changes through the DeviceManager and roll the widget back when
 * the reply is not 0xF0, while update reads routing, inhibits, token, credit and inventory back
 * into the same arrays and widgets. Tab position i must stay equal to device index i, since tabs
 * are inserted, removed and rebuilt by that index. Firmware updates run on a separate thread and
 * mark the device so that a later update rebuilds its tab.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

public class JDevicePane extends JTabbedPane {

	private static final long serialVersionUID = 1L;
	private DeviceManager devman;

	/**
	 * info[i] stays null while device i has not answered its info query, and update retries that
	 * query on each call until it succeeds.
	 */
	private DeviceInfo[] info;
	/**
	 * The widget arrays are indexed [device][channel] and filled by device_init; the inner arrays
	 * stay null for a device whose info query failed.
	 */
	private JTextField[][] dev_credit;
	private JTextField[][] dev_inventory;
	private JCheckBox[][] dev_accepted;
	private JRadioButton[][] dev_rbcashbox, dev_rbpayout;
	private JTextField[][] field_payout;
	/**
	 * Bit j of inhibits[i] mirrors channel j's Accepted box, and bit j of routingbits[i] is set
	 * when channel j routes to the cashbox; listeners store a new mask only after the device
	 * confirms it with 0xF0.
	 */
	private int[] inhibits, routingbits;
	/**
	 * button_fwupdate and button_bezelcolor entries stay null unless the device reports the
	 * matching capability.
	 */
	private JButton[] button_payout, button_float, button_bezelcolor, button_fwupdate;
	private JLabel[] label_status;
	private JLabel[] label_token;
	
	/**
	 * Index of a device whose firmware update thread has finished and whose tab is waiting to be
	 * rebuilt, or -1 when none is pending; it holds a single index, so a second finished update
	 * overwrites the first.
	 */
	private int update_device_info = -1;
	/**
	 * Maps the status byte from getDeviceStatus to its label; update shows any byte missing here
	 * as "Unknown (0x..)" and logs it, and sends a clear-error request for known codes whose high
	 * nibble is 0xC.
	 */
	private final HashMap<Integer, String> status_strings = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
	{
		put(0x00, "Idle");
		put(0x01, "No Token");
		put(0x40, "Busy");
		put(0x41, "Initializing");
		put(0x42, "Dispensing");
		put(0x43, "Floating");
		put(0x44, "Emptying");
		put(0x45, "Stacking");
		put(0x46, "Rejecting");
		put(0x47, "Read");
		put(0x48, "Revalue");
		put(0x4F, "Firmware Update...");
		put(0x80, "Error");
		put(0x81, "Silent");
		put(0x82, "Dead");
		put(0xC1, "IncompletePayout");
		put(0xC2, "ErrorDuringPayout");
		put(0xC3, "IncompleteFloat");
		put(0xC4, "Jammed");
		put(0xC5, "FraudAttempt");
		put(0xC8, "Timeout");
	}};
	
	public JDevicePane(DeviceManager devman) {
		super();
		
		int num_devices = 0;
		
		this.devman = devman;
		// Only a 0xF0 reply counts; the first data byte is read unsigned, so 0xFF gives 255
		// devices rather than -1, and any failure leaves zero devices and an empty pane.
		ResponsePacket response = devman.getNumberOfDevices();
		if (response != null && response.getResponse() == 0xF0) {
			num_devices = response.getData()[0] & 0xFF;
		}
		
		info = new DeviceInfo[num_devices];
		dev_credit = new JTextField[num_devices][];
		dev_inventory = new JTextField[num_devices][];
		dev_accepted = new JCheckBox[num_devices][];
		dev_rbcashbox = new JRadioButton[num_devices][];
		dev_rbpayout = new JRadioButton[num_devices][];
		field_payout = new JTextField[num_devices][];
		routingbits = new int[num_devices];
		inhibits = new int[num_devices];
		button_payout = new JButton[num_devices];
		button_float = new JButton[num_devices];
		button_bezelcolor = new JButton[num_devices];
		button_fwupdate = new JButton[num_devices];
		label_status = new JLabel[num_devices];
		label_token = new JLabel[num_devices];
		
		// device_init must run before update for the same index, because update writes into the
		// widgets and arrays that device_init creates.
		for (int i = 0; i < num_devices; i++) {
			device_init(i);
			update(i, true);
		}
	}
	
	/**
	 * Queries device info, and on failure inserts a placeholder tab with no widgets and leaves
	 * info[i] null so that update retries. Otherwise it lays out the header labels, the channel
	 * table and the button row, and attaches listeners that capture the device and channel index.
	 */
	private void device_init(final int i) {
		// Listeners need the outer pane as the parent of their dialogs and for setBackgroundAt, so
		// this is captured here.
		final JDevicePane pane = this;
		JPanel tab_panel = new JPanel();
		SpringLayout layout = new SpringLayout();
		tab_panel.setLayout(layout);

		// Get device information for tab
		ResponsePacket response = devman.getDeviceInfo(i);
		if (response != null && response.getResponse() == 0xF0)
			info[i] = new DeviceInfo(response.getData());
		if (info[i] == null) {
			// insertTab at index i rather than appending keeps the tab at position i when update
			// removes and rebuilds a single device's tab.
			insertTab("N/A (Device " + i + ")", null, tab_panel, "An Error occured while querying the Device", i);
			return;
		}
		
		insertTab("("+i+") "+info[i].getCategoryString(), null, tab_panel, null, i);

		JLabel label_devtype = new JLabel("Device Type: ");
			JLabel label_devtype2 = new JLabel(info[i].getCategoryString());
		JLabel label_manufacturer = new JLabel("Manufacturer: ");
			JLabel label_manufacturer2 = new JLabel(info[i].getManufacturerString());
		JLabel label_protocol = new JLabel("Protocol: ");
			JLabel label_protocol2 = new JLabel(info[i].getInterfaceTypeString());
		JLabel label_address = new JLabel("Address: ");
			JLabel label_address2 = new JLabel(String.valueOf(info[i].getAddress()));
		JLabel label_status1 = new JLabel("Status: ");
			label_status[i] = new JLabel("Unknown");
		// For a device that is not a token reader the caption text is null, so the token row stays
		// blank while label_token[i] still exists for update to write into.
		JLabel label_token1 = new JLabel(info[i].isTokenReader() ? "Token ID: " : null);
			label_token[i] = new JLabel();
		
		JButton button_empty = new JButton("Empty Device");
		
		button_empty.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Object[] options = {"Yes", "Abort"};
				if (JOptionPane.showOptionDialog(null,
						"Do you want to empty "+info[i].getCategoryString().toLowerCase()+" ("+i+") completely?",
						"Question", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]) == 0)
					devman.emptyDevice(i);
			}
		});
		
		// Header labels sit in three column pairs at x offsets 10/100, 310/400 and 610/700, each
		// caption followed by its value; the NORTH constraints below stack the second row under
		// the first in each column.
		layout.putConstraint(SpringLayout.WEST, label_devtype, 10, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_devtype2, 100, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_manufacturer, 10, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_manufacturer2, 100, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_protocol, 310, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_protocol2, 400, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_address, 310, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_address2, 400, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_status1, 610, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_status[i], 700, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_token1, 610, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.WEST, label_token[i], 700, SpringLayout.WEST, tab_panel);
		
		layout.putConstraint(SpringLayout.NORTH, label_devtype, 5, SpringLayout.NORTH, tab_panel);
		layout.putConstraint(SpringLayout.NORTH, label_manufacturer, 0, SpringLayout.SOUTH, label_devtype);
		layout.putConstraint(SpringLayout.NORTH, label_protocol, 5, SpringLayout.NORTH, tab_panel);
		layout.putConstraint(SpringLayout.NORTH, label_address, 0, SpringLayout.SOUTH, label_protocol);
		layout.putConstraint(SpringLayout.NORTH, label_status1, 5, SpringLayout.NORTH, tab_panel);
		layout.putConstraint(SpringLayout.NORTH, label_token1, 0, SpringLayout.SOUTH, label_status1);
		
		layout.putConstraint(SpringLayout.NORTH, label_devtype2, 5, SpringLayout.NORTH, tab_panel);
		layout.putConstraint(SpringLayout.NORTH, label_manufacturer2, 0, SpringLayout.SOUTH, label_devtype2);
		layout.putConstraint(SpringLayout.NORTH, label_protocol2, 5, SpringLayout.NORTH, tab_panel);
		layout.putConstraint(SpringLayout.NORTH, label_address2, 0, SpringLayout.SOUTH, label_protocol2);
		layout.putConstraint(SpringLayout.NORTH, label_status[i], 5, SpringLayout.NORTH, tab_panel);
		layout.putConstraint(SpringLayout.NORTH, label_token[i], 0, SpringLayout.SOUTH, label_status[i]);
		
		tab_panel.add(label_devtype);
		tab_panel.add(label_devtype2);
		tab_panel.add(label_manufacturer);
		tab_panel.add(label_manufacturer2);
		tab_panel.add(label_protocol);
		tab_panel.add(label_protocol2);
		tab_panel.add(label_address);
		tab_panel.add(label_address2);
		tab_panel.add(label_status1);
		tab_panel.add(label_status[i]);
		tab_panel.add(label_token1);
		tab_panel.add(label_token[i]);
		
		JPanel table_pane = new JPanel();
		// Zero rows with seven columns lets the grid grow one row per seven added components, so
		// the header labels and each channel's seven cells must be added in the same column order.
		GridLayout grid = new GridLayout(0,7);
		grid.setHgap(0);
		grid.setVgap(0);
		table_pane.setLayout(grid);
		
		table_pane.add(new JLabel("Value", JLabel.CENTER));
		table_pane.add(new JLabel("Currency", JLabel.CENTER));
		table_pane.add(new JLabel("Credit", JLabel.CENTER));
		table_pane.add(new JLabel("Inventory", JLabel.CENTER));
		table_pane.add(new JLabel("Accepted", JLabel.CENTER));
		table_pane.add(new JLabel("<html><center>Routing<br>" +
								  "Cashbox &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Payout" +
								  "</center></html>", JLabel.CENTER));
		table_pane.add(new JLabel("Float/Payout Amount", JLabel.CENTER));
		
		// num_channels is final so that the payout and float listeners can capture it.
		final int num_channels = info[i].getNumberOfChannels();
		
		dev_credit[i] = new JTextField[num_channels];
		dev_inventory[i] = new JTextField[num_channels];
		dev_accepted[i] = new JCheckBox[num_channels];
		dev_rbcashbox[i] = new JRadioButton[num_channels];
		dev_rbpayout[i] = new JRadioButton[num_channels];
		field_payout[i] = new JTextField[num_channels];
		button_payout[i] = new JButton("Payout");
		button_float[i] = new JButton("Float");
		
		// value, currency, credit, inventory, accepted, routing, payable amount
		for (int j = 0; j < num_channels; j++) {
			// Captured copies for the anonymous listeners; j changes on each iteration, so it
			// can't be captured directly.
			final int device_index = i;
			final int channel_index = j;
			
			dev_credit[i][j] = new JTextField("Unknown", JTextField.CENTER);
			dev_inventory[i][j] = new JTextField("Unknown", JTextField.CENTER);
			dev_accepted[i][j] = new JCheckBox();
			dev_rbcashbox[i][j] = new JRadioButton();
			dev_rbpayout[i][j] = new JRadioButton();
			
			field_payout[i][j] = new JTextField("0");
			field_payout[i][j].setColumns(3);
			
			dev_credit[i][j].setPreferredSize(new Dimension(100,20));
			dev_inventory[i][j].setPreferredSize(new Dimension(100,20));
			
			// Capability bits decide which controls are usable. Credit is editable under
			// CAPS_SET_CREDIT, while it is read back under CAPS_GET_CREDIT.
			dev_credit[i][j].setEditable(info[i].hasCapabilities(DeviceInfo.CAPS_SET_CREDIT));
			dev_inventory[i][j].setEditable(info[i].hasCapabilities(DeviceInfo.CAPS_SET_INVENTORY));
			
			// ------------- VALUE
			table_pane.add(new JLabel(String.format(Locale.US, "%.2f", info[i].getValue(j) * 0.01), JLabel.CENTER));
			
			// ------------- CURRENCY
			table_pane.add(new JLabel(info[i].getCurrencyString(j), JLabel.CENTER));
			
			// ------------- CREDIT
			JPanel dev_credit_panel = new JPanel();
			dev_credit_panel.add(dev_credit[i][j]);
			table_pane.add(dev_credit_panel);
			
			// ------------- ESCROW/INVENTORY
			JPanel dev_inventory_panel = new JPanel();
			dev_inventory_panel.add(dev_inventory[i][j]);
			table_pane.add(dev_inventory_panel);
			
			// ------------- ACCEPTED
			JPanel dev_accepted_panel = new JPanel();
			dev_accepted_panel.add(dev_accepted[i][j]);
			table_pane.add(dev_accepted_panel);
			dev_accepted[i][j].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {
					// Flips only this channel's bit: with inhibits 0b0101 and channel 1 the new
					// mask is 0b0111. On a failed reply the click on the box is undone, so the box
					// keeps matching the stored mask.
					int inhibits_new = inhibits[device_index] ^ (1 << channel_index);
					ResponsePacket response = devman.setInhibits(device_index, inhibits_new);
					if (response != null && response.getResponse() == 0xF0)
						inhibits[device_index] = inhibits_new;
					else dev_accepted[device_index][channel_index].setSelected(!dev_accepted[device_index][channel_index].isSelected());
				}
			});
			// Accepted boxes are writable under CAPS_SET_INHIBITS but are read back only under
			// CAPS_GET_INHIBITS.
			dev_accepted[i][j].setEnabled(info[i].hasCapabilities(DeviceInfo.CAPS_SET_INHIBITS));
			
			// ------------- MANUAL CREDIT INPUT
			dev_credit[i][j].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Sends the credits of all channels at once, not only the edited one. Each
					// field is parsed and rewritten in normalized form, e.g. "007" becomes "7"; at
					// the first field that fails to parse, that field shows "NaN", the loop stops
					// and nothing is sent. A failed reply marks only the field that fired the
					// event with "Error".
					boolean valid_number = true;
					int num_channels = info[device_index].getNumberOfChannels();
					int[] credit = new int[num_channels];
					for (int k = 0; k < num_channels; k++) {
						try {
							credit[k] = Integer.parseInt(dev_credit[device_index][k].getText());
							dev_credit[device_index][k].setText(Integer.toString(credit[k]));
						} catch (NumberFormatException f) {
							dev_credit[device_index][k].setText("NaN");
							valid_number = false;
							break;
						}
					}
					if (valid_number) {
						ResponsePacket response = devman.setDeviceCredit(device_index, credit);
						if (response == null || response.getResponse() != 0xF0)
							dev_credit[device_index][channel_index].setText("Error");
					}
					// toggle focusability to drop the focus from this widget
					dev_credit[device_index][channel_index].setFocusable(false);
					dev_credit[device_index][channel_index].setFocusable(true);
				}
			});
			
			// ------------- MANUAL INVENTORY INPUT
			dev_inventory[i][j].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Same flow as the credit input, applied to the inventory fields and sent with
					// setInventory.
					boolean valid_number = true;
					int num_channels = info[device_index].getNumberOfChannels();
					int[] inventory = new int[num_channels];
					for (int k = 0; k < num_channels; k++) {
						try {
							inventory[k] = Integer.parseInt(dev_inventory[device_index][k].getText());
							dev_inventory[device_index][k].setText(Integer.toString(inventory[k]));
						} catch (NumberFormatException f) {
							dev_inventory[device_index][k].setText("NaN");
							valid_number = false;
							break;
						}
					}
					if (valid_number) {
						ResponsePacket response = devman.setInventory(device_index, inventory);
						if (response == null || response.getResponse() != 0xF0)
							dev_inventory[device_index][channel_index].setText("Error");
					}
					// toggle focusability to drop the focus from this widget
					dev_inventory[device_index][channel_index].setFocusable(false);
					dev_inventory[device_index][channel_index].setFocusable(true);
				}
			});
			
			// ------------- ROUTING
			JPanel panel_routing = new JPanel();
			// The button group keeps cashbox and payout mutually exclusive for each channel.
			ButtonGroup routing_group = new ButtonGroup();
			routing_group.add(dev_rbcashbox[i][j]);
			routing_group.add(dev_rbpayout[i][j]);
			JPanel panel_cashbox = new JPanel();
			panel_cashbox.setLayout(new BoxLayout(panel_cashbox, BoxLayout.Y_AXIS));
			panel_cashbox.add(dev_rbcashbox[i][j]);
			JPanel panel_payout = new JPanel();
			panel_payout.setLayout(new BoxLayout(panel_payout, BoxLayout.Y_AXIS));
			panel_payout.add(dev_rbpayout[i][j]);
			panel_routing.add(panel_cashbox);
			panel_routing.add(Box.createHorizontalStrut(30));
			panel_routing.add(panel_payout);
			ActionListener routing_listener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Cashbox sets the channel's bit and payout clears it: with routingbits
					// 0b0010, choosing cashbox on channel 0 gives 0b0011. On a failed reply both
					// buttons are reset from the last confirmed mask.
					int routingbits_new = routingbits[device_index];
					if (e.getSource() == dev_rbcashbox[device_index][channel_index])
						routingbits_new |= 1 << channel_index;
					if (e.getSource() == dev_rbpayout[device_index][channel_index])
						routingbits_new &= ~(1 << channel_index);
					
					ResponsePacket response = devman.setRouting(device_index, routingbits_new);
					if (response != null && response.getResponse() == 0xF0)
						routingbits[device_index] = routingbits_new;
					else {
						boolean state = ((routingbits[device_index] >> channel_index) & 1) != 0;
						dev_rbcashbox[device_index][channel_index].setSelected(state);
						dev_rbpayout[device_index][channel_index].setSelected(!state);
					}
				}
			};
			dev_rbcashbox[i][j].addActionListener(routing_listener);
			dev_rbpayout[i][j].addActionListener(routing_listener);
			
			// ------------- INPUT FOR PAYABLE AMOUNT
			JPanel panel_input = new JPanel();
			panel_input.add(field_payout[i][j]);
			
			// The amount field is enabled if either payout or float is available, since both
			// buttons read the same fields.
			field_payout[i][j].setEnabled(info[i].hasCapabilities(DeviceInfo.CAPS_PAYOUT) ||
										  info[i].hasCapabilities(DeviceInfo.CAPS_FLOAT));
			
			// These become the sixth and seventh cells of the channel's row, matching the Routing
			// and Float/Payout Amount headers.
			table_pane.add(panel_routing);
			table_pane.add(panel_input);
			
			// Routing is writable under CAPS_SET_ROUTING but is read back only under
			// CAPS_GET_ROUTING.
			dev_rbcashbox[i][j].setEnabled(info[i].hasCapabilities(DeviceInfo.CAPS_SET_ROUTING));
			dev_rbpayout[i][j].setEnabled(info[i].hasCapabilities(DeviceInfo.CAPS_SET_ROUTING));
		}
		
		// ------------- PAYOUT
		button_payout[i].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each field's integer becomes the amount for its channel and the field resets to
				// "0"; unparsable fields show "NaN" and contribute 0, yet the command is still
				// sent. A null reply and a 0xF0 reply show no dialog, other codes map to warnings,
				// and unknown codes are printed as two hex digits.
				int[] amount = new int[num_channels];
				for (int j = 0; j < num_channels; j++) {
					int value = 0;
					try {
						value = Integer.parseInt(field_payout[i][j].getText());
						field_payout[i][j].setText("0");
					} catch (NumberFormatException f) {
						field_payout[i][j].setText("NaN");
						continue;
					}
					amount[j] = value;
				}
				ResponsePacket response = devman.payoutByDenomination(i, amount);
				if (response != null) {
					switch (response.getResponse()) {
					case 0xF0:
						break;
					case 0xF5:
						JOptionPane.showMessageDialog(pane, "The device is busy.", "", JOptionPane.WARNING_MESSAGE);
						break;
					case 0xFC:
						JOptionPane.showMessageDialog(pane, "Unable to payout the exact amount", "", JOptionPane.WARNING_MESSAGE);
						break;
					case 0xFD:
						JOptionPane.showMessageDialog(pane, "The payout command was denied", "", JOptionPane.WARNING_MESSAGE);
						break;
					default:
						JOptionPane.showMessageDialog(pane, "Payout command could not be processed" +
								"\nResponse: 0x" + String.format("%02X", response.getResponse()).toUpperCase(), "", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
		
		// ------------- FLOAT
		button_float[i].addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same parsing and reply handling as the payout button, sending
				// floatByDenomination instead.
				int[] amount = new int[num_channels];
				for (int j = 0; j < num_channels; j++) {
					int value = 0;
					try {
						value = Integer.parseInt(field_payout[i][j].getText());
						field_payout[i][j].setText("0");
					} catch (NumberFormatException f) {
						field_payout[i][j].setText("NaN");
						continue;
					}
					amount[j] = value;
				}
				ResponsePacket response = devman.floatByDenomination(i, amount);
				if (response != null) {
					switch (response.getResponse()) {
					case 0xF0:
						break;
					case 0xF5:
						JOptionPane.showMessageDialog(pane, "The device is busy.", "", JOptionPane.WARNING_MESSAGE);
						break;
					case 0xFC:
						JOptionPane.showMessageDialog(pane, "Unable to float the exact amount", "", JOptionPane.WARNING_MESSAGE);
						break;
					case 0xFD:
						JOptionPane.showMessageDialog(pane, "The float command was denied", "", JOptionPane.WARNING_MESSAGE);
						break;
					default:
						JOptionPane.showMessageDialog(pane, "Float command could not be processed" +
								"\nResponse: 0x" + String.format("%02X", response.getResponse()).toUpperCase(), "", JOptionPane.WARNING_MESSAGE);
					}
				}
			}
		});
		
		JPanel button_group = new JPanel();
		
		layout.putConstraint(SpringLayout.WEST, table_pane, 10, SpringLayout.WEST, tab_panel);
		layout.putConstraint(SpringLayout.EAST, table_pane, -10, SpringLayout.EAST, tab_panel);
		// The table is anchored below label_address, the lower label of the middle header column,
		// and the button row is pinned 10 pixels above the panel's bottom edge.
		layout.putConstraint(SpringLayout.NORTH, table_pane, 10, SpringLayout.SOUTH, label_address);
		layout.putConstraint(SpringLayout.SOUTH, button_group, -10, SpringLayout.SOUTH, tab_panel);
		layout.putConstraint(SpringLayout.WEST, button_group, 10, SpringLayout.WEST, tab_panel);
		
		button_group.add(button_empty);
		if (info[i].hasCapabilities(DeviceInfo.CAPS_FIRMWAREUPDATE)) {
			button_fwupdate[i] = new JButton("Update Firmware");
			button_group.add(button_fwupdate[i]);
			button_fwupdate[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Splits the chosen file into 0x80-byte chunks; a cancelled chooser or a read
					// error yields null and nothing is sent to the device.
					final byte[][] fc = getFileChunks(chooseFile(), 0x80);
					if (fc == null) return;

					int len = 0;
					// The total byte count is passed to updateDeviceFirmwareBegin and to the
					// WaitingDialog, whose progress is then set in bytes written.
					for (byte[] b : fc) len += b.length;
					
					ResponsePacket response = devman.updateDeviceFirmwareBegin(i, len);
					if (response != null && response.getResponse() == 0xF0) {
						final WaitingDialog update_dialog = new WaitingDialog(GUI.getInstance(), len, "Firmware Update...", false);
						Thread update_thread = new Thread() {
							public void run() {
								// The device timeout is raised to 6000 for the chunk writes and
								// set back to 1000 only after the result dialog has been
								// dismissed.
								devman.setTimeout(6000);
								ResponsePacket response = null;
								int bytes = 0;
								// Writing continues while each write answers 0xFA or returns null;
								// any other code ends the loop, and only a final reply of 0xF0 is
								// reported as success.
								for (byte[] b : fc) {
									response = devman.updateDeviceFirmwareWrite(i, b);
									bytes += b.length;
									update_dialog.setProgress(bytes);
									if (response != null && response.getResponse() != 0xFA) break;
								}
								if (response != null && response.getResponse() == 0xF0)
									JOptionPane.showMessageDialog(null, "Device Firmware was successful!", "Done!", JOptionPane.INFORMATION_MESSAGE);
								else JOptionPane.showMessageDialog(null, "Device Firmware update failed!", "Error", JOptionPane.ERROR_MESSAGE);
								devman.setTimeout(1000);
							}
						};
						update_dialog.addThreadFinishListener(new ThreadFinishListener() {
							@Override
							public void threadFinished() {
								Logger.getInstance().println("Device Update Thread finished");
								// The next update() of this device that sees status 0x00 rebuilds
								// its tab from fresh device info and clears this mark.
								update_device_info = i;
							}
						});
						update_dialog.runThread(update_thread);
					} else JOptionPane.showMessageDialog(null, "Firmware Update mode couldn't be entered", "Error", JOptionPane.ERROR_MESSAGE);
				}
			});
		}
		if (info[i].hasCapabilities(DeviceInfo.CAPS_SET_BEZEL_COLOR)) {
			button_bezelcolor[i] = new JButton("Change Bezel Color");
			button_bezelcolor[i].setBackground(Color.WHITE);
			button_bezelcolor[i].setForeground(Color.BLACK);
			button_group.add(button_bezelcolor[i]);
			button_bezelcolor[i].addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The chooser starts from the button's current background, which is the last
					// color the device accepted.
					Color color = JColorChooser.showDialog(null, "Choose new bezel color...", button_bezelcolor[i].getBackground());
					if (color != null) {
						// The button and tab colors change only after a 0xF0 reply; any other
						// reply, or none, leaves them unchanged and shows a warning.
						ResponsePacket response = devman.SetBezelColor(i, color.getRed(), color.getGreen(), color.getBlue());
						if (response != null && response.getResponse() == 0xF0) {
							// discard potential alpha bits
							color = new Color(color.getRGB() & 0xffffff);
							button_bezelcolor[i].setBackground(color);
							pane.setBackgroundAt(i, color);
							
							// invert color and use it for text color
							color = new Color(color.getRGB() ^ 0xffffffff);
							color = new Color(color.getRGB() & 0xffffff);
							button_bezelcolor[i].setForeground(color);
						}
						else JOptionPane.showMessageDialog(pane, "SetBezelColor is not implemented yet," +
								"\nor "+info[i].getCategoryString().toLowerCase()+" ("+i+") does not understand it.",
								"", JOptionPane.WARNING_MESSAGE);
					}
				}
			});
		}
		button_group.add(Box.createHorizontalStrut(30));
		button_group.add(button_payout[i]);
		button_group.add(button_float[i]);
		
		// button_empty is always created and added, but only enabled when the device reports
		// CAPS_EMPTY.
		button_empty.setEnabled(info[i].hasCapabilities(DeviceInfo.CAPS_EMPTY));
		button_payout[i].setEnabled(info[i].hasCapabilities(DeviceInfo.CAPS_PAYOUT));
		button_float[i].setEnabled(info[i].hasCapabilities(DeviceInfo.CAPS_FLOAT));
		
		tab_panel.add(button_group);
		tab_panel.add(table_pane);
	}
	
	/**
	 * Refreshes device i from the device: status, token ID, credit and inventory are read on every
	 * call, routing and inhibits only when full_update is true. It also rebuilds the tab once a
	 * finished firmware update has left the device idle.
	 */
	public void update(int i, boolean full_update) {
		int num_devices;
		
		// A device whose info query failed in device_init is queried again on every update. If it
		// answers now, its tab is built anew with its widgets.
		if (info[i] == null) {
			ResponsePacket response = devman.getDeviceInfo(i);
			if (response == null || response.getResponse() != 0xF0)
				return;
			info[i] = new DeviceInfo(response.getData());
			removeTabAt(i);
			device_init(i);
		}
		
		// The tab count bounds the index, since each device index owns the tab at the same
		// position.
		num_devices = this.getTabCount();
		
		if (i >= num_devices || i < 0 || info == null)
			return;
		
		final int num_channels = info[i].getNumberOfChannels();
		int status;
		String status_str;
		ResponsePacket response = devman.getDeviceStatus(i);
		
		// Status is only shown for a 0xF0 reply with at least one data byte; otherwise the label
		// keeps its last text.
		if (response != null && response.getResponse() == 0xF0 && response.getData().length >= 1) {
			status = response.getData()[0] & 0xFF;
			status_str = status_strings.get(status);
			
			// A known byte with high nibble 0xC, e.g. 0xC4 Jammed (0xC4 & 0xF0 = 0xC0), triggers
			// clearDeviceErrorStatus, while 0x82 Dead does not, and an unknown byte never does.
			if (status_str == null) {
				Logger.getInstance().println("INFO: Device "+i+" returned unknown status byte: "+Integer.toHexString(status).toUpperCase());
				status_str = "Unknown (0x"+Integer.toHexString(status).toUpperCase()+")";
			} else if ((status & 0xf0) == 0xc0)
				devman.clearDeviceErrorStatus(i);
			
			if (label_status[i] != null)
				label_status[i].setText(status_str);
			
			// The rebuild after a firmware update waits for status 0x00; clearing info[i] makes
			// device_init query fresh info, and the return skips the remaining reads for this
			// call.
			if(update_device_info == i && status == 0x0)
			{
				update_device_info = -1;

				info[i] = null;
				removeTabAt(i);
				device_init(i);
				return;
			}
		}

		
		if (full_update) {
			if (info[i].hasCapabilities(DeviceInfo.CAPS_GET_ROUTING)) {
				response = devman.getRouting(i);
				if (response != null && response.getResponse() == 0xF0 && response.getData().length >= 2) {
					// Two little-endian bytes: data[0]=0x05 and data[1]=0x01 give 0x0105, so
					// channels 0, 2 and 8 route to the cashbox.
					routingbits[i] = ((response.getData()[1] & 0xFF) << 8) | (response.getData()[0] & 0xFF); 
					for (int j = 0; j < num_channels; j++) {
						boolean state = ((routingbits[i] >> j) & 1) != 0;
						dev_rbcashbox[i][j].setSelected(state);
						dev_rbpayout[i][j].setSelected(!state);
					}
				}
			}
			if (info[i].hasCapabilities(DeviceInfo.CAPS_GET_INHIBITS)) {
				response = devman.getInhibits(i);
				if (response != null && response.getResponse() == 0xF0 && response.getData().length >= 2) {
					inhibits[i] = ((response.getData()[1] & 0xFF) << 8) | (response.getData()[0] & 0xFF);
					// The mask keeps one bit per channel: with 6 channels it is 0x3F, so bits for
					// channels that don't exist never enter the mask that the Accepted listener
					// XORs.
					inhibits[i] &= (1 << num_channels) - 1;
					for (int j = 0; j < num_channels; j++) {
						boolean state = ((inhibits[i] >> j) & 1) != 0;
						dev_accepted[i][j].setSelected(state);
					}
				}
			}
		}
		
		if (info[i].isTokenReader()) {
			response = devman.GetTokenID(i);
			// A failed or short reply clears the token label rather than leaving a stale ID.
			if (response == null || response.getResponse() != 0xF0 || response.getData().length < 4) {
				label_token[i].setText(null);
			} else {
				// Four little-endian bytes, shown as eight hex digits: bytes 78 56 34 12 display
				// as "12345678".
				int token = ((response.getData()[0] & 0xFF) << 0) |
							((response.getData()[1] & 0xFF) << 8) |
							((response.getData()[2] & 0xFF) << 16) |
							((response.getData()[3] & 0xFF) << 24);
				label_token[i].setText(String.format("%08X", token));
			}
		}		
		
		if (info[i].hasCapabilities(DeviceInfo.CAPS_GET_CREDIT)) {
			response = devman.getDeviceCredit(i);
			// The reply must hold two bytes per channel; channel j uses bytes 2j and 2j+1, so for
			// channel 2 bytes 4 and 5 of 0x2C and 0x01 give 300.
			if (response != null && response.getResponse() == 0xF0 && response.getData().length >= 2 * num_channels) {
				for (int j = 0; j < num_channels; j++) {
					// Don't update this value if widget currently holds the focus
					if (dev_credit[i][j].hasFocus()) continue;
					
					// little endian
					int credit = ((response.getData()[2 * j + 1] & 0xFF) << 8) |
								  (response.getData()[2 * j + 0] & 0xFF);
					String credit_str = Integer.toString(credit);
					
					// remove ActionListeners temporarily, so that setText() doesn't trigger an action
					ActionListener[] listeners = dev_credit[i][j].getActionListeners();
					for (ActionListener listener : listeners)
						dev_credit[i][j].removeActionListener(listener);
					// The text is only replaced when it differs, which leaves an unchanged field
					// untouched.
					if (dev_credit[i][j].getText().compareTo(credit_str) != 0)
						dev_credit[i][j].setText(credit_str);
					for (ActionListener listener : listeners)
						dev_credit[i][j].addActionListener(listener);
				}
			}
		}
		
		if (info[i].hasCapabilities(DeviceInfo.CAPS_GET_INVENTORY)) {
			response = devman.getDeviceInventory(i);
			// A failed inventory reply returns early; inventory is the last read in update, so
			// nothing else is skipped.
			if (response == null || response.getResponse() != 0xF0 || response.getData().length < 2 * num_channels)
				return;
			for (int j = 0; j < num_channels; j++) {
				// Don't update this value if widget currently holds the focus
				if (dev_inventory[i][j].hasFocus()) continue;
				
				// little endian
				int inventory = ((response.getData()[2 * j + 1] & 0xFF) << 8) |
								 (response.getData()[2 * j + 0] & 0xFF);
				String inventory_str = Integer.toString(inventory);
				
				// remove ActionListeners temporarily, so that setText() doesn't trigger an action
				ActionListener[] listeners = dev_inventory[i][j].getActionListeners();
				for (ActionListener listener : listeners)
					dev_inventory[i][j].removeActionListener(listener);
				if (dev_inventory[i][j].getText().compareTo(inventory_str) != 0)
					dev_inventory[i][j].setText(inventory_str);
				for (ActionListener listener : listeners)
					dev_inventory[i][j].addActionListener(listener);
			}
		}
	}

	/**
	 * Opens a file dialog in the working directory and returns the absolute path of the chosen
	 * file, or null when the dialog is cancelled.
	 */
	private String chooseFile() {
		String path = null;
	    JFileChooser fc = new JFileChooser();
	    fc.setCurrentDirectory(new File("."));
	    if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
	    	File file = fc.getSelectedFile();
	    	path = file.getAbsolutePath();
	    }
	    return path;
	}
	
	/**
	 * Reads the file into chunks of chsize bytes, the last chunk holding the remainder: a 300-byte
	 * file with chsize 0x80 gives chunks of 128, 128 and 44 bytes. The size comes from
	 * available(); above 0x1000000 bytes chunks stays null, and any exception, including one from
	 * a null path, also returns null. An empty file gives an empty array.
	 */
	private byte[][] getFileChunks(String path, int chsize) {
		byte[][] chunks = null;
		try {
			FileInputStream file = new FileInputStream(path);
			int size = file.available();
			if (size <= 0x1000000) {
				int num_chunks = size / chsize;
				int chunk_remainder = size % chsize;
				chunks = new byte[num_chunks + (chunk_remainder > 0 ? 1 : 0)][];
				for (int i = 0; i < num_chunks; i++) {
					chunks[i] = new byte[chsize];
					file.read(chunks[i], 0, chsize);
				}
				if (chunk_remainder > 0) {
					chunks[num_chunks] = new byte[chunk_remainder];
					file.read(chunks[num_chunks], 0, chunk_remainder);
				}
			}
			file.close();
		} catch (Exception e) { return null; }
		return chunks;
	}
}
