/*
 * Builds one tab per serial port of a device, each with a receive area, a send area, line-setting
 * combo boxes and modem-line check boxes, and forwards user actions to the DeviceManager. The
 * constructor asks the device for its port count, fills parallel per-port arrays indexed by tab
 * number, and wires listeners that capture that index. It then calls update once per port to load
 * the current settings. Settings travel as small integers: a combo box's selected index, shifted
 * by a fixed offset for databits and stopbits, is what gets sent and what is read back.
 */
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;

public class JSerialPane extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	private DeviceManager devman;

	/**
	 * Parallel arrays, one slot per port, all sized to the reported port count; slot i belongs to
	 * tab i.
	 */
	private JTextArea[] area_recv;
	private JTextArea[] area_send;

	// Settings of all ports
	private JComboBox<String>[] box_baud;
	private JComboBox<String>[] box_databits;
	private JComboBox<String>[] box_stopbits;
	private JComboBox<String>[] box_parity;

	private JCheckBox[] boxDTR;
	private JCheckBox[] boxRTS;
	private JCheckBox[] boxDSR;
	private JCheckBox[] boxCTS;

	/**
	 * The selected index, not the text, goes to setBaudrate, and getBaudrate's first data byte
	 * selects an index, so reordering this list changes which value the device receives; index 5
	 * is "9600".
	 */
	private final String[] baud_strings = new String[] { "300", "600", "1200",
			"2400", "4800", "9600", "14400", "19200", "28800", "38400",
			"56000", "57600", "115200", "128000", "256000" };
	private final String[] parity_strings = new String[] { "None", "Odd",
			"Even" };
	/**
	 * Index plus 5 is the bit count: "8" sits at index 3, and 3 + 5 = 8.
	 */
	private final String[] databit_strings = new String[] { "5", "6", "7", "8" };
	/**
	 * Index plus 1 is the stop bit count.
	 */
	private final String[] stopbit_strings = new String[] { "1", "2" };

	/**
	 * Needed because arrays of the generic JComboBox<String> can only be created raw.
	 */
	@SuppressWarnings("unchecked")
	public JSerialPane(DeviceManager devman) {

		this.devman = devman;

		// Determine how many tabs to show
		int num_ports = 0;
		// The first data byte, read unsigned, is the port count, so 0xFF gives 255 rather than -1;
		// a null response or empty data leaves zero ports, which makes every array empty and both
		// loops skip.
		ResponsePacket response = devman.getNumberOfSerialPorts();
		if (response != null) {
			byte[] data = response.getData();
			if (data.length > 0)
				num_ports = data[0] & 0xFF;
		}

		// Initialize arrays
		area_recv = new JTextArea[num_ports];
		area_send = new JTextArea[num_ports];
		box_baud = new JComboBox[num_ports];
		box_databits = new JComboBox[num_ports];
		box_stopbits = new JComboBox[num_ports];
		box_parity = new JComboBox[num_ports];
		boxDTR = new JCheckBox[num_ports];
		boxRTS = new JCheckBox[num_ports];
		boxDSR = new JCheckBox[num_ports];
		boxCTS = new JCheckBox[num_ports];

		// Iterate all tabs
		for (int i = 0; i < num_ports; i++) {

			// Listeners capture this final copy because the loop counter changes and cannot be
			// captured.
			final int ii = i; // Current tab index

			// ==== Tab ====
			// Panel for each tab
			JPanel tab_panel = new JPanel();
			// Tabs are added in loop order, so tab index equals port index; update bounds-checks
			// against the tab count.
			this.addTab("Port " + i, null, tab_panel, null);
			SpringLayout layout = new SpringLayout();
			tab_panel.setLayout(layout);

			// Text box for incoming data and outgoing data paired with a two
			// scrollpanes.
			area_recv[i] = new JTextArea("");
			// Read-only; only the Receive button writes to it.
			area_recv[i].setEditable(false);
			JScrollPane area_recv_pane = new JScrollPane(area_recv[i],
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			tab_panel.add(area_recv_pane);

			area_send[i] = new JTextArea("");
			// The fixed preferred height keeps the send area small, while the receive pane, pinned
			// between the top edge and the send pane, takes the remaining height.
			area_send[i].setPreferredSize(new Dimension(0, 128));
			area_send[i].setEditable(true);
			JScrollPane area_send_pane = new JScrollPane(area_send[i],
					ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			tab_panel.add(area_send_pane);

			// ==== COnfiguration combo boxes ====
			box_baud[i] = new JComboBox<String>(baud_strings);
			box_databits[i] = new JComboBox<String>(databit_strings);
			box_stopbits[i] = new JComboBox<String>(stopbit_strings);
			box_parity[i] = new JComboBox<String>(parity_strings);

			// ==== Buttons ====
			JButton button_update = new JButton("Update");
			JButton button_send = new JButton("Send");
			JButton button_recv = new JButton("Receive");
			JButton button_clear = new JButton("Clear");

			// ==== DTR, RTS status ====
			JPanel panelDTR = new JPanel();
			panelDTR.setLayout(new BoxLayout(panelDTR, BoxLayout.Y_AXIS));
			boxDTR[i] = new JCheckBox();
			panelDTR.add(new JLabel("DTR"));
			panelDTR.add(boxDTR[i]);

			JPanel panelRTS = new JPanel();
			panelRTS.setLayout(new BoxLayout(panelRTS, BoxLayout.Y_AXIS));
			boxRTS[i] = new JCheckBox();
			panelRTS.add(new JLabel("RTS"));
			panelRTS.add(boxRTS[i]);

			JPanel panelDSR = new JPanel();
			panelDSR.setLayout(new BoxLayout(panelDSR, BoxLayout.Y_AXIS));
			boxDSR[i] = new JCheckBox();
			// DSR and CTS are shown but not clickable; update refreshes them.
			boxDSR[i].setEnabled(false);
			panelDSR.add(new JLabel("DSR"));
			panelDSR.add(boxDSR[i]);

			JPanel panelCTS = new JPanel();
			panelCTS.setLayout(new BoxLayout(panelCTS, BoxLayout.Y_AXIS));
			boxCTS[i] = new JCheckBox();
			boxCTS[i].setEnabled(false);
			panelCTS.add(new JLabel("CTS"));
			panelCTS.add(boxCTS[i]);

			// ==== Tab Gadget Panel ====
			// Pane with settings and stuff.
			JPanel gadget_pane = new JPanel();
			gadget_pane.add(new JLabel("Baudrate: "));
			gadget_pane.add(box_baud[i]);
			gadget_pane.add(new JLabel("Databits: "));
			gadget_pane.add(box_databits[i]);
			gadget_pane.add(new JLabel("Stopbits: "));
			gadget_pane.add(box_stopbits[i]);
			gadget_pane.add(new JLabel("Parity: "));
			gadget_pane.add(box_parity[i]);
			gadget_pane.add(panelRTS);
			gadget_pane.add(panelDTR);
			gadget_pane.add(panelCTS);
			gadget_pane.add(panelDSR);
			gadget_pane.add(button_send);
			gadget_pane.add(button_recv);
			gadget_pane.add(button_clear);
			gadget_pane.add(button_update);
			tab_panel.add(gadget_pane);

			// ==== Define the layout ====
			layout.putConstraint(SpringLayout.NORTH, area_recv_pane, 10,
					SpringLayout.NORTH, tab_panel);
			layout.putConstraint(SpringLayout.WEST, area_recv_pane, 10,
					SpringLayout.WEST, tab_panel);
			layout.putConstraint(SpringLayout.EAST, area_recv_pane, -10,
					SpringLayout.EAST, tab_panel);
			layout.putConstraint(SpringLayout.WEST, area_send_pane, 10,
					SpringLayout.WEST, tab_panel);
			layout.putConstraint(SpringLayout.EAST, area_send_pane, -10,
					SpringLayout.EAST, tab_panel);
			layout.putConstraint(SpringLayout.SOUTH, area_send_pane, -10,
					SpringLayout.SOUTH, gadget_pane);
			layout.putConstraint(SpringLayout.SOUTH, area_recv_pane, -10,
					SpringLayout.NORTH, area_send_pane);
			layout.putConstraint(SpringLayout.SOUTH, area_send_pane, -10,
					SpringLayout.NORTH, gadget_pane);
			layout.putConstraint(SpringLayout.EAST, gadget_pane, -5,
					SpringLayout.EAST, tab_panel);
			layout.putConstraint(SpringLayout.SOUTH, gadget_pane, -5,
					SpringLayout.SOUTH, tab_panel);

			// ==== Event Listeners ====
			button_recv.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The button is off for the duration of the device call and comes back on
					// whether or not a response arrived.
					button_recv.setEnabled(false);
					ResponsePacket response = devman.Receive(getSelectedIndex());
					if(response !=null) {
						byte[] data = response.getData();
						if (data.length > 0){
							for (int i = 0; i < data.length; i++) {
								// Each byte becomes one char; a negative byte sign-extends, so
								// 0xE9 appears as U+FFE9 rather than U+00E9.
								area_recv[ii].append(String.valueOf((char) data[i]));
							}
						}
					}
					button_recv.setEnabled(true);

				}
			});
			button_send.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					button_send.setEnabled(false);
					// getBytes uses the platform default charset. The text is cleared only on code
					// 240, so after any other reply it stays in the box for another try.
					ResponsePacket response = devman.Transmit(getSelectedIndex(),
							area_send[ii].getText().getBytes());
					// Response code 240: data was transmitted
					if (response != null)
						if(response.getResponse() == 240)
							area_send[ii].setText("");
					button_send.setEnabled(true);
				}
			});
			button_clear.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					button_clear.setEnabled(false);
					// Any response to the clear request is ignored, and the receive area itself is
					// not emptied.
					devman.ClearRXBuffer(getSelectedIndex());
					button_clear.setEnabled(true);
				}
			});
			button_update.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// A partial update: only the DSR and CTS boxes are re-read.
					update(ii, false);
				}
			});
			box_baud[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Sends the list position, e.g. 12 for "115200", not the rate itself.
					devman.setBaudrate(ii, box_baud[ii].getSelectedIndex());
				}
			});
			box_databits[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					devman.setDatabits(ii,
							(5 + box_databits[ii].getSelectedIndex()));
				}
			});
			box_stopbits[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					devman.setStopbits(ii,
							(1 + box_stopbits[ii].getSelectedIndex()));
				}
			});
			box_parity[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					devman.setParity(ii, box_parity[ii].getSelectedIndex());
				}
			});
			boxDTR[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// DTR and RTS are written to the device as soon as the box is toggled.
					devman.setDTR(ii, boxDTR[ii].isSelected());
				}
			});
			boxRTS[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					devman.setRTS(ii, boxRTS[ii].isSelected());
				}
			});

		}

		// Load settings from device, send request by update()
		for (int i = 0; i < num_ports; i++)
			update(i, true);
	}

	/**
	 * Reloads the widgets of port i from the device. With full_update it reads baud, databits,
	 * stopbits, parity, DTR and RTS, mapping each first data byte back to a list index by the
	 * reverse offset (a databits byte of 7 gives index 2). An index outside the tab range returns
	 * without contacting the device.
	 */
	public void update(int i, boolean full_update) {
		int num_ports = this.getTabCount();

		if ((i >= num_ports) || (i < 0))
			return;

		if (full_update) {
			ResponsePacket response;

			response = devman.getBaudrate(i); // Baudrate
			// Each read checks for a null response and at least one data byte; otherwise the
			// widget keeps its current state.
			if ((response != null) && (response.getData() != null)
					&& (response.getData().length >= 1))
				box_baud[i].setSelectedIndex((response.getData()[0] & 0xFF));

			response = devman.getDatabits(i); // Databits
			if ((response != null) && (response.getData() != null)
					&& (response.getData().length >= 1))
				box_databits[i].setSelectedIndex((response.getData()[0] & 0xFF) - 5);

			response = devman.getStopbits(i); // Stopbits
			if ((response != null) && (response.getData() != null)
					&& (response.getData().length >= 1))
				box_stopbits[i].setSelectedIndex((response.getData()[0] & 0xFF) - 1);

			response = devman.getParity(i); // Parity
			if ((response != null) && (response.getData() != null)
					&& (response.getData().length >= 1))
				box_parity[i].setSelectedIndex(response.getData()[0] & 0xFF);

			// Response code 242 disables the check box
			response = devman.getDTR(i); // DTR
			// Checked and enabled states are set independently, so a 242 reply carrying a data
			// byte still updates the tick before greying the box out.
			if (response != null && response.getData() != null
					&& response.getData().length >= 1)
				boxDTR[i].setSelected((response.getData()[0] & 0xFF) != 0);
			if (response != null)
				boxDTR[i].setEnabled(response.getResponse() != 242);

			response = devman.getRTS(i); // RTS
			if (response != null && response.getData() != null
					&& response.getData().length >= 1)
				boxRTS[i].setSelected((response.getData()[0] & 0xFF) != 0);
			if (response != null)
				boxRTS[i].setEnabled(response.getResponse() != 242);
		}

		ResponsePacket response;

		// These status inputs are read whether or not full_update is set, so the Update button
		// keeps them current.
		response = devman.getDSR(i); // DSR
		if (response != null && response.getData() != null
				&& response.getData().length >= 1)
			boxDSR[i].setSelected((response.getData()[0] & 0xFF) != 0);

		response = devman.getCTS(i); // CTS
		if (response != null && response.getData() != null
				&& response.getData().length >= 1)
			boxCTS[i].setSelected((response.getData()[0] & 0xFF) != 0);

	}
}
