/*
 * Builds and runs the main window of a desktop tool that talks to a device over either a serial
 * port or a network socket, chosen by Config.use_ethernet. A modal connect dialog opens a BaseIO
 * link, and a DeviceManager probes the device's mode. The result decides which tab panes (module,
 * IO, serial, devices) are built on top of that shared DeviceManager. connect and disconnect
 * rebuild the tab set and start or stop a one-second timer, which refreshes only the selected tab
 * while auto update is on. A reset command drops all panes, polls the device on a background
 * thread, and then reconnects or gives up.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.Timer;

public class GUI extends JFrame
{
    /**
     * Sizes the window and then centres it on the screen: for a 1920x1080 screen and an 800x600
     * frame the corner lands at (560, 240). Every pack() call after a rebuild re-centres the
     * window.
     */
    @Override
    public void pack()
    {
      super.pack();

      final Toolkit tk = Toolkit.getDefaultToolkit();
      final Dimension screen = tk.getScreenSize();

      setLocation(screen.width/2 - getWidth()/2, screen.height/2 - getHeight()/2);
    }
	
    public static final long serialVersionUID = 1L;
	
    /**
     * Lazily created single window, handed out by getInstance().
     */
    private static GUI instance = null;
    
    /**
     * Open link to the device; null means not connected, which the Connect menu item, actionReset
     * and actionSerialConnect all check.
     */
    private BaseIO io;
    /**
     * Shared by every pane built in connect(). Whenever no device is usable it is replaced by a
     * DeviceManager built without a link.
     */
    private DeviceManager devman;
    
    /**
     * Every port, PWM and relay panel on the IO tab, kept so updateCurrentPanel can refresh them
     * all in one pass.
     */
    private ArrayList<JPortPanel> io_panels;
    
    /**
     * File menu item that opens the connect dialog or disconnects. Its text switches between
     * "Connect" and "Disconnect" to follow io.
     */
    private JMenuItem serial_connect_button;
    
    private JTabbedPane tabbedpane;
    /**
     * Each pane is null while its tab is absent; initTabbedPane and updateCurrentPanel both skip
     * null panes.
     */
    private JScrollPane pane_io;
    private JSerialPane pane_serial;
    private JDevicePane pane_devices;
    private JModulePane pane_modules;
    
    /**
     * Modal dialog built once at startup; it is hidden and shown again rather than rebuilt.
     */
    private JDialog frame_connect;
    
    /**
     * Fires every 1000 ms once started; connect() starts it and disconnect() and actionReset()
     * stop it.
     */
    private Timer timer_update;
    
    /**
     * Set from the "Auto Update" check box; the timer only calls updateCurrentPanel while this is
     * true.
     */
    private boolean auto_update;
    /**
     * Written by the reset polling thread and read by the listener that runs after that thread
     * finishes.
     */
    private boolean reset_timeout;
    
    /**
     * The order matters: the menu creates serial_connect_button, which the dialog listeners use.
     * pack() centres the frame before the dialog takes its position from it, and the window is
     * shown last.
     */
    private GUI(String title)
    {
        super(title);
        setMinimumSize(new Dimension(Config.RES_X, Config.RES_Y));
        
        io = null;
        tabbedpane = null;
        
        devman = new DeviceManager();
        
        io_panels = new ArrayList<JPortPanel>();
        
        auto_update = false;
        
        // Timer ticks pass false, so they do a partial update; the "Update current panel" menu
        // item passes true.
        this.timer_update = new Timer(1000, new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                if(auto_update)
                    updateCurrentPanel(false);
            }
        });
        
        // Closing the main window ends the whole process, including any open dialog or polling
        // thread.
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });

        initMenu();
        initTabbedPane();
        // Runs before the connect dialog is built, because that dialog places itself relative to
        // the frame's centred location.
        pack();
        
        if(Config.use_ethernet)
            initEthernetConnectFrame();
        else
            initSerialConnectFrame();
        
        setVisible(true);
    }
    
    /**
     * The first call builds the GUI, and the constructor shows it; later calls return the same
     * frame.
     */
    public static GUI getInstance()
    {
        if(instance == null)
            instance = new GUI(Config.title);
        return instance;
    }
    
    public static void main(String[] args)
    {
        getInstance();
    }
    
    /**
     * Updates the currently selected tab with the latest readings from
     * the demo board, should be called now and then.
     * The Serial/Devices tabs update their currently selected entry.
     */
    private void updateCurrentPanel(boolean full_update)
    {
        // Only the pane on the selected tab is refreshed. Each pane is null-checked first because
        // its tab may not exist while disconnected.
        if(pane_io != null && tabbedpane.getSelectedComponent() == pane_io)
            for(JPortPanel panel : io_panels)
                panel.update(full_update);
        
        // The serial and device panes refresh only the entry currently selected inside them.
        if(pane_serial != null && tabbedpane.getSelectedComponent() == pane_serial)
            pane_serial.update(pane_serial.getSelectedIndex(), full_update);
        
        if(pane_devices != null && tabbedpane.getSelectedComponent() == pane_devices)
            pane_devices.update(pane_devices.getSelectedIndex(), full_update);
        
        if(pane_modules != null && tabbedpane.getSelectedComponent() == pane_modules)
            pane_modules.update(full_update);
    }
    
    private void initSerialConnectFrame()
    {
        // Modal, so setVisible(true) in the Connect menu handler blocks until one of the buttons
        // or the close box hides the dialog.
        frame_connect = new JDialog(this, "Connect", true);
        
        frame_connect.setResizable(false);
        Container pane = frame_connect.getContentPane();
        SpringLayout layout = new SpringLayout();
        pane.setLayout(layout);
                
        JLabel comport_label = new JLabel("COM-Port:");
        
        final JComboBox<String> comport = new JComboBox<String>();
        for(String port : SerialIO.listInterfaces())
        {
            comport.addItem(port);
        }
        
        JLabel baud_label = new JLabel("Baudrate:");
        
        // Fixed at 115200 and not editable, so the Integer.parseInt call in the Connect handler
        // always gets a valid number.
        final JTextField baud = new JTextField("115200");
        baud.setEditable(false);
        baud.setColumns(6);
        
        pane.add(comport);
        pane.add(comport_label);
        pane.add(baud_label);
        pane.add(baud);
        
        JButton button_connect = new JButton("Connect");
        JButton button_cancel = new JButton("Cancel");
        JButton button_refresh = new JButton("Refresh List");
        
        JPanel button_pane = new JPanel();
        button_pane.add(button_connect);
        button_pane.add(button_cancel);
        button_pane.add(button_refresh);
        
        pane.add(button_pane);
        
        // Inputs start 70 px from the left edge and labels 10 px from it. The second row sits 30
        // px below the top of the first, and the buttons sit 10 px under the baud field.
        layout.putConstraint(SpringLayout.NORTH, comport, 10, SpringLayout.NORTH, pane);
        layout.putConstraint(SpringLayout.WEST, comport, 70, SpringLayout.WEST, pane);
        layout.putConstraint(SpringLayout.EAST, comport, -10, SpringLayout.EAST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, comport_label, 10, SpringLayout.NORTH, pane);
        layout.putConstraint(SpringLayout.WEST, comport_label, 10, SpringLayout.WEST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, baud, 30, SpringLayout.NORTH, comport);
        layout.putConstraint(SpringLayout.WEST, baud, 70, SpringLayout.WEST, pane);
        layout.putConstraint(SpringLayout.EAST, baud, -10, SpringLayout.EAST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, baud_label, 30, SpringLayout.NORTH, comport);
        layout.putConstraint(SpringLayout.WEST, baud_label, 10, SpringLayout.WEST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, button_pane, 10, SpringLayout.SOUTH, baud);
        layout.putConstraint(SpringLayout.EAST, button_pane, -5, SpringLayout.EAST, pane);
        
        // Tries to connect, then hides the dialog whatever the outcome; actionSerialConnect
        // reports any failure in its own message box.
        button_connect.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                actionSerialConnect((String)comport.getSelectedItem(),
                                    Integer.parseInt(baud.getText()));
                if(io != null) //Update button if we're actually connected
                    serial_connect_button.setText("Disconnect");
                // The menu item was disabled when the dialog opened, so every way of leaving the
                // dialog must enable it again.
                serial_connect_button.setEnabled(true);
                frame_connect.setVisible(false);
            }
        });
        
        button_cancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                serial_connect_button.setEnabled(true);
                frame_connect.setVisible(false);
            }
        });
        
        // Rebuilds the port list so devices plugged in after startup can be chosen.
        button_refresh.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                comport.removeAllItems();
                for(String port : SerialIO.listInterfaces())
                {
                    comport.addItem(port);
                }
            }
        });
        
        // The close box behaves like Cancel, so the menu item does not stay disabled.
        frame_connect.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                serial_connect_button.setEnabled(true);
                frame_connect.setVisible(false);
            }
        });
        
        frame_connect.setMinimumSize(new Dimension(290, 140));
        
        // Uses the frame's position at construction time; the dialog is not moved when the frame
        // is later re-centred.
        Point pos = getLocation();
        frame_connect.setLocation(pos.x + 50, pos.y + 100);
    }
    
    /**
     * Same layout and button handling as the serial dialog, but asks for a host and a TCP port,
     * and the inputs start 80 px from the left.
     */
    private void initEthernetConnectFrame()
    {
        frame_connect = new JDialog(this, "Connect", true);
        
        frame_connect.setResizable(false);
        Container pane = frame_connect.getContentPane();
        SpringLayout layout = new SpringLayout();
        pane.setLayout(layout);
                
        JLabel ip_label = new JLabel("IP Address:");
        
        final JTextField ipbox = new JTextField("192.168.100.200");
        
        JLabel port_label = new JLabel("Port:");
        
        final JTextField portbox = new JTextField("1337");
        portbox.setColumns(5);
        
        pane.add(ipbox);
        pane.add(ip_label);
        pane.add(port_label);
        pane.add(portbox);
        
        JButton button_connect = new JButton("Connect");
        JButton button_cancel = new JButton("Cancel");
        
        JPanel button_pane = new JPanel();
        button_pane.add(button_connect);
        button_pane.add(button_cancel);
        
        pane.add(button_pane);
        
        layout.putConstraint(SpringLayout.NORTH, ipbox, 10, SpringLayout.NORTH, pane);
        layout.putConstraint(SpringLayout.WEST, ipbox, 80, SpringLayout.WEST, pane);
        layout.putConstraint(SpringLayout.EAST, ipbox, -10, SpringLayout.EAST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, ip_label, 10, SpringLayout.NORTH, pane);
        layout.putConstraint(SpringLayout.WEST, ip_label, 10, SpringLayout.WEST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, portbox, 30, SpringLayout.NORTH, ipbox);
        layout.putConstraint(SpringLayout.WEST, portbox, 80, SpringLayout.WEST, pane);
        layout.putConstraint(SpringLayout.EAST, portbox, -10, SpringLayout.EAST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, port_label, 30, SpringLayout.NORTH, ipbox);
        layout.putConstraint(SpringLayout.WEST, port_label, 10, SpringLayout.WEST, pane);
        
        layout.putConstraint(SpringLayout.NORTH, button_pane, 10, SpringLayout.SOUTH, portbox);
        layout.putConstraint(SpringLayout.EAST, button_pane, -5, SpringLayout.EAST, pane);
        
        button_connect.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
            	// Both checks run before any connection attempt; a failure shows an error and
            	// returns early.
            	try
            	{
	            	int port = Integer.parseInt(portbox.getText());
	            	// Out-of-range values reuse the NumberFormatException path, so "70000" and
	            	// "abc" both produce "Invalid port number".
	            	if(port <= 0 || port > 65535)
	            		throw new NumberFormatException();
            		String ip = ipbox.getText();
	            	// Resolves a host name or literal to its numeric address text. That text is
	            	// passed to actionSerialConnect as its first argument.
	            	ip = InetAddress.getByName(ip).getHostAddress();
	            	actionSerialConnect(ip, port);
            	}
            	catch(NumberFormatException nfe)
            	{
            		JOptionPane.showMessageDialog(null, "Invalid port number", "Error", JOptionPane.ERROR_MESSAGE);
            		// Returning here leaves the dialog open and the menu item disabled, so the
            		// user can correct the input and try again.
            		return;
            	}
            	catch(UnknownHostException uhe)
            	{
            		JOptionPane.showMessageDialog(null, "Invalid ip address or unknown host", "Error", JOptionPane.ERROR_MESSAGE);
            		return;
            	}
                if(io != null) //Update button if we're actually connected
                    serial_connect_button.setText("Disconnect");
                serial_connect_button.setEnabled(true);
                frame_connect.setVisible(false);
            }
        });
        
        button_cancel.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                serial_connect_button.setEnabled(true);
                frame_connect.setVisible(false);
            }
        });
        
        frame_connect.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                serial_connect_button.setEnabled(true);
                frame_connect.setVisible(false);
            }
        });
        
        frame_connect.setMinimumSize(new Dimension(220, 140));
        
        Point pos = getLocation();
        frame_connect.setLocation(pos.x + 50, pos.y + 100);
    }
    
    private void initMenu()
    {
        // Captured for the Help dialog's parent, since this inside the anonymous listener refers
        // to the listener.
        final GUI gui = this;
    	
        JMenuBar menubar = new JMenuBar();
        
        JMenu menu_file = new JMenu("File");
        JMenu menu_utils = new JMenu("Utilities");
        JMenu menu_help = new JMenu("Help");
        
        menubar.add(menu_file);
        menubar.add(menu_utils);
        
        menubar.add(menu_help);

        setJMenuBar(menubar);
        
        // All panes start absent, so the constructor's initTabbedPane shows an empty tab pane
        // until a device connects.
        pane_io = null;
        pane_serial = null;
        pane_devices = null;
        pane_modules = null;
        
        {
            JMenuItem item;
            
            item = new JMenuItem("Connect");
            serial_connect_button = item;
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // With no link open, the dialog is shown; otherwise all panes are torn down,
                    // the link is closed, and the label goes back to "Connect".
                    if(io == null)
                    {
                        // Disabled while the modal dialog is up; each dialog exit path enables it
                        // again.
                        serial_connect_button.setEnabled(false);
                        frame_connect.setVisible(true);
                    }
                    else
                    {
                        actionSerialDisconnect();
                        serial_connect_button.setText("Connect");
                    }
                }
            });
            menu_file.add(item);
            
            menu_file.add(new JSeparator(JSeparator.HORIZONTAL));
            
            item = new JMenuItem("Reset Device");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    actionReset();
                }
            });
            menu_file.add(item);
            
            menu_file.add(new JSeparator(JSeparator.HORIZONTAL));
            
            item = new JMenuItem("Update current panel");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    updateCurrentPanel(true);
                }
            });
            menu_file.add(item);
            
            // Only flips the flag the timer reads. The timer itself keeps running whenever
            // connect() has started it.
            item = new JCheckBoxMenuItem("Auto Update", false);
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBoxMenuItem item = (JCheckBoxMenuItem)e.getSource();
                    auto_update = item.isSelected();
                }
            });
            menu_file.add(item);
            
            menu_file.add(new JSeparator(JSeparator.HORIZONTAL));
            
            item = new JMenuItem("Exit");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    System.exit(0);
                }
            });
            menu_file.add(item);
            
            // Checked by default; each Utilities check box passes its new state straight to the
            // Logger singleton.
            item = new JCheckBoxMenuItem("Log Commands", true);
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                    Logger.getInstance().setLoggingEnabled(source.isSelected());
                }
            });
            menu_utils.add(item);
            
            item = new JCheckBoxMenuItem("Show Log", false);
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                    Logger.getInstance().setVisiblity(source.isSelected());
                }
            });
            menu_utils.add(item);
            
            item = new JCheckBoxMenuItem("Autoscroll", true);
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JCheckBoxMenuItem source = (JCheckBoxMenuItem)e.getSource();
                    Logger.getInstance().setAutoScrollEnabled(source.isSelected());
                }
            });
            menu_utils.add(item);
            
            item = new JMenuItem("Clear Log");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Logger.getInstance().clear();
                }
            });
            menu_utils.add(item);
            
            menu_utils.add(new JSeparator(JSeparator.HORIZONTAL));
            
            item = new JMenuItem("Save Log...");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    actionSaveLogfile();
                }
            });
            menu_utils.add(item);
            
            item = new JMenuItem("About");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    JOptionPane.showMessageDialog(null,
                                                "Universal Interface Demonstration Software\n" +
                                                "Version 1.50, built: 07.05.2013 17:04\n" +
                                                "\nCopyright (c) Sample Hardware Ltd.\n\n" +
                                                "www.sample-hardware.example",
                                                "About",
                                                JOptionPane.INFORMATION_MESSAGE);
                }
            });
            menu_help.add(item);
            
            item = new JMenuItem("Help");
            item.addActionListener(new ActionListener()
            {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                	// Opens a help dialog owned by the main window, built from the "jhelpset.hs"
                	// help set.
                	new HelpDialog(gui, "jhelpset.hs");
                }
            });
            menu_help.add(item);

        }
        
    }
    
    /**
     * Throws away the old tab pane and builds a fresh one from the panes that are currently
     * non-null.
     */
    private void initTabbedPane()
    {
        if(tabbedpane != null)
            getContentPane().remove(tabbedpane);
        
        tabbedpane = new JTabbedPane();
        
        // Tab order is always Module, IO, Serial, Devices, whatever order the panes were created
        // in.
        if(pane_modules != null)
            tabbedpane.addTab("Module", null, pane_modules, "");
        if(pane_io != null)
            tabbedpane.addTab("IO", null, pane_io, "");
        if(pane_serial != null)
            tabbedpane.addTab("Serial", null, pane_serial, "");
        if(pane_devices != null)
            tabbedpane.addTab("Devices", null, pane_devices, "");
        
        getContentPane().add(tabbedpane);
        
        // Forces an immediate repaint so the removed or added tabs show before the next layout
        // pass.
        update(getGraphics());
    }
    
    /**
     * Inits the IO Convenience panel with all available relais, pwms and ioports
     * Will disconnect it if there was already one running, though
     */
    private void initIOPane()
    {
    	// Clean existing stuff (if any)
        if(pane_io != null)
        	disconnect(true, false, false, false);
        
    	// Used as a grid cursor: width is the GridBag column and height is the row.
    	Dimension el_offset =  new Dimension(0,0);
    	int num_ioports = 0;
    	int num_mosfets = 0;
    	int num_relais = 0;
    	int num_adc = 0;
    	int num_dac = 0;
    	

		//Determine number of MOSFETs, I/O-Ports and relais
    	ResponsePacket response_num_io = devman.getNumberOfIOs();
        // If there is no reply, or fewer than 5 data bytes, every count stays 0 and the pane holds
        // only its section labels.
        if(response_num_io != null)
        {
        	byte[] num_io_data = response_num_io.getData();
	        if(num_io_data.length >= 5)
	        {
	        	// Masking with 0xff reads each byte as unsigned, so a byte of -1 gives 255 rather
	        	// than a negative count.
	        	num_relais = num_io_data[0] & 0xff;
	        	num_mosfets = num_io_data[1] & 0xff;
	        	num_ioports = num_io_data[2] & 0xff;
	        	num_adc = num_io_data[3] & 0xff;
	        	num_dac = num_io_data[4] & 0xff;
	            Logger.getInstance().println("INFO: Found " + num_relais + " Relais, " + num_mosfets + " PWM Outputs and " + num_ioports + " I/O Ports (" + num_adc + " of them are ADC Ports, " + num_dac + " are DACs)\n");
	        }
	        
        }
         
        // Init Panels
        io_panels.clear();
        // ADC and DAC counts are not added because they describe ports already counted in
        // num_ioports.
        io_panels.ensureCapacity(num_relais + num_mosfets + num_ioports);

        JPanel content_panel = new JPanel();
        content_panel.setLayout(new GridBagLayout());
        
        // The vertical scroll bar is always shown, so the layout width stays the same however many
        // rows are added.
        pane_io = new JScrollPane(content_panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // I/O Port Panel
        content_panel.add(new JLabel("I/O Ports"), new GridBagConstraints(el_offset.width, el_offset.height, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        // Each label or panel takes one row and then moves the cursor down one row.
        el_offset.setSize(el_offset.getWidth(), el_offset.getHeight() + 1.0);
        for(int i = 0; i < num_ioports; i++)
        {
        	// Capability flags: 1 = ADC, 2 = DAC
        	int caps = 0;
        	// Capabilities go to the lowest-numbered ports. With 8 ports, 4 ADCs and 2 DACs, ports
        	// 0–1 get both, ports 2–3 get ADC only, and ports 4–7 get neither.
        	if(i < num_adc)
        		caps |= JIOPanel.HAS_ADC;
        	if(i < num_dac)
        		caps |= JIOPanel.HAS_DAC;
            JIOPanel panel = new JIOPanel(devman, i, caps);
            io_panels.add(panel);
            content_panel.add(panel, new GridBagConstraints(el_offset.width, el_offset.height, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
            el_offset.setSize(el_offset.getWidth(), el_offset.getHeight() + 1.0);
        }
        
        // MOSFET Panel
        el_offset.setSize(el_offset.getWidth() + 1.0, 0.0);
        // PWM starts a second column at row 0. I/O ports alone fill column 0.
        content_panel.add(new JLabel("PWM"), new GridBagConstraints(el_offset.width, el_offset.height, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        el_offset.setSize(el_offset.getWidth(), el_offset.getHeight() + 1.0);
        for(int i = 0; i < num_mosfets; i++)
        {
            JMosfetPanel panel = new JMosfetPanel(devman, i);
            io_panels.add(panel);
            content_panel.add(panel, new GridBagConstraints(el_offset.width, el_offset.height, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
            el_offset.setSize(el_offset.getWidth(), el_offset.getHeight() + 1.0);
        }
        
        // Relais Panel
        content_panel.add(new JLabel("Relais"), new GridBagConstraints(el_offset.width, el_offset.height, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
        // The relay section continues in the same column directly below the PWM rows, because the
        // cursor is not reset before its label.
        el_offset.setSize(el_offset.getWidth(), el_offset.getHeight() + 1.0);
        for(int i = 0; i < num_relais; i++)
        {
            JRelaisPanel panel = new JRelaisPanel(devman, i);
            io_panels.add(panel);
            content_panel.add(panel, new GridBagConstraints(el_offset.width, el_offset.height, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 5, 2, 5), 0, 0));
            el_offset.setSize(el_offset.getWidth(), el_offset.getHeight() + 1.0);
        }
    }
    
    /**
     * Each pane factory shares the current devman, so it must be called after actionSerialConnect
     * has replaced devman.
     */
    private void initSerialPane()
    {
        pane_serial = new JSerialPane(devman);
    }
    
    private void initDevicePane()
    {
        pane_devices = new JDevicePane(devman);
    }
    
    private void initModulePane()
    {
    	this.pane_modules = new JModulePane(devman);
    }
    
    private void actionSaveLogfile()
    {
        // The chooser reopens in the working directory on each pass and loops until a save
        // succeeds or the user gives up.
        JFileChooser fc = new JFileChooser();
        do
        {
            fc.setCurrentDirectory(new File("."));
            int ret_val = fc.showSaveDialog(null);
            
            switch(ret_val)
            {
            case JFileChooser.APPROVE_OPTION:
                File file = fc.getSelectedFile();
                
                Object[] options = { "Choose another file", "Do nothing" };
                
                // saveLog returns true on failure
                if(Logger.getInstance().saveLog(file.getAbsolutePath()) == false ||
                   JOptionPane.showOptionDialog(null, "There was an error opening \"" + file.getAbsolutePath() + "\"", "Sorry", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) != 0)
                  return;
                // Reached only when "Choose another file" (option 0) was picked after a failed
                // save, so the loop shows the chooser again.
                break;
            case JFileChooser.ERROR_OPTION:
            // Cancelling or closing the chooser ends without saving.
            case JFileChooser.CANCEL_OPTION:
            default:
                return;
            }
        } while(true);
    }
    
    /**
     * Sends a reset, drops every pane, and polls the device on a background thread while a waiting
     * dialog is shown. The listener then either reconnects all four panes or disconnects fully.
     */
    protected void actionReset()
	{
		final JFrame parent = this;

    	if(this.io == null)
    	{
    		JOptionPane.showMessageDialog(parent, "No connection, can't issue the reset command.", "", JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	// Stopped so timer ticks do not query the device while it restarts.
    	timer_update.stop();
    	// Cleared before the thread starts, so a timeout from an earlier reset cannot carry over.
    	reset_timeout = false;
    	
		devman.Reset();
		// All four panes are dropped because the device may come back in a different mode.
		disconnect(true, true, true, true);
		
		WaitingDialog wait = new WaitingDialog(parent, 30, "Please wait for the Universal Interface to become available again (takes around 30 seconds)", true);
    	
    	Thread reset_thread = new Thread()
			{
				@Override
				public void run()
				{
					int i;
					// First phase: polls back to back, with no delay, until any reply arrives.
					for(i = 1; i <= 30; i++)
					{
						ResponsePacket response = devman.getMode();
						if(response != null)
							break;
					}
					// Second phase: continues from the same i, waiting 1 s before each poll, until
					// the reply code is 0xf0. If the first reply came at i = 3, this phase has at
					// most 28 attempts.
					for(; i <= 30; i++)
					{
						try
						{
							Thread.sleep(1000);
						}
						catch(InterruptedException e) {}
						ResponsePacket response = devman.getMode();
						if(response != null)
						{
							if(response.getResponse() == 0xf0)
								break;
						}
					}
					// i reaches 31 only when the second loop ran out without a 0xf0 reply. This
					// includes the case where the first loop got no reply at all.
					if(i == 31)
						reset_timeout = true;
				}
			};
			
		// Runs when the polling thread ends and decides the outcome from reset_timeout.
		wait.addThreadFinishListener(new ThreadFinishListener()
		{
			@Override
			public void threadFinished()
			{
				if(reset_timeout)
				{
					actionSerialDisconnect();
					JOptionPane.showMessageDialog(parent, "The Universal Interface did not respond in time.", "", JOptionPane.WARNING_MESSAGE);
					serial_connect_button.setText("Connect");
				}
				else
				{
					// After a successful reset all four panes are rebuilt, whatever mode the
					// device reports.
					connect(true, true, true, true);
				}
			}
		});
		
		// The wait dialog runs the thread and fires the finish listener when it ends.
		wait.runThread(reset_thread);
	}
    
    /**
     * Does nothing if a link is already open. Otherwise it opens one, checks the mode reply, and
     * builds either only the module pane (mode 0) or all four panes.
     */
    private void actionSerialConnect(String com, int baud)
    {
        if(this.io == null)
        {
            io = Config.use_ethernet ? new NetIO() : new SerialIO();
            // A true result from open is handled as failure: io is cleared and an error is shown.
            if(io.open(com, baud))
            {
                io = null;
                JOptionPane.showMessageDialog(null, com + " couldn't be opened!", "Error", JOptionPane.ERROR_MESSAGE);
            }
            if(io != null)
            {
	            // devman is rebuilt on the new link so every pane created afterwards talks to this
	            // device.
	            devman = new DeviceManager(io);
				ResponsePacket response = devman.getMode();
				// With no reply or a code other than 0xf0, devman goes back to a link-less
				// instance and no panes are built.
				if(response == null)
                {
	               devman = new DeviceManager();
		           JOptionPane.showMessageDialog(null, "No Universal Interface found.", "Error", JOptionPane.ERROR_MESSAGE);
                }
	            else if(response.getResponse() != 0xf0)
            	{
                	devman = new DeviceManager();
                    JOptionPane.showMessageDialog(null, "The Universal Interface is busy or performing a reboot.\nPlease try again in a few seconds.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            	else if(response.getData() != null && response.getData().length == 1)
            	{
            		// Only a one-byte reply is accepted; replies with any other data length build
            		// no panes.
            		int mode = response.getData()[0] & 0xff;
            		// Mode 0 gets just the module tab, without connect(), so it needs its own tab
            		// rebuild, pack and timer start.
            		if(mode == 0)
            		{
            			initModulePane();
		                initTabbedPane();
		                pack();
		
		                timer_update.start();
		            }
            		else
            		{
            			connect(true, true, true, true);
		            }
				}
            }
        }
    }
    
    /**
     * Panes are dropped before the link is closed, so nothing still holds the old devman and polls
     * a closed link.
     */
    private void actionSerialDisconnect()
    {
        disconnect(true, true, true, true);
        
        devman = new DeviceManager();
        
        if(io != null)
          io.close();
        io = null;
    }
    
    /**
     * Builds the requested panes, then rebuilds the tabs, re-centres the window and starts the
     * update timer; the flags select which panes.
     */
    protected void connect(boolean io, boolean serial, boolean devices, boolean module)
    {
        if(io)
        	initIOPane();
        if(serial)
        	initSerialPane();
        if(devices)
        	initDevicePane();
        if(module)
        	initModulePane();
        
        initTabbedPane();
        pack();
        
        timer_update.start();
    }
    
    /**
     * Stops the timer first so no tick updates a pane that is being dropped. Each flag nulls one
     * pane, and the tab pane is then rebuilt without it.
     */
    protected void disconnect(boolean io, boolean serial, boolean devices, boolean module)
    {
        timer_update.stop();
        if(io)
        {
	        io_panels.clear();
	        pane_io = null;
        }
        if(serial)
	        pane_serial = null;
        if(module)
	        pane_modules = null;
        if(devices)
	        pane_devices = null;
        initTabbedPane();
        // Asks the JVM to reclaim the dropped panes right away; the request is only a hint.
        System.gc();
    }
}
