import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * Test helper: runs the board stand-in from stubs/, links serial ports to it with socat, and
 * drives the program's windows as a user would.
 */
public class Board {
	static UniversalInterfaceStub stub;
	static int port;
	static List<Process> links = new ArrayList<Process>();

	/** Starts the stand-in on a free loopback port. */
	static UniversalInterfaceStub start() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		stub = new UniversalInterfaceStub(0x00C0FFEE);
		Thread thread = new Thread(() -> {
			try {
				stub.serve(port);
			} catch (IOException e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		waitFor(() -> {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		Runtime.getRuntime().addShutdownHook(new Thread(() -> links.forEach(Process::destroy)));
		return stub;
	}

	/** A DeviceManager over NetIO to the stand-in. */
	static DeviceManager devman() {
		NetIO io = new NetIO();
		assertFalse(io.open("127.0.0.1", port));
		return new DeviceManager(io);
	}

	/** Links the serial port dev to target with socat, e.g. to "tcp:127.0.0.1:" + port. */
	static Process link(String dev, String target) throws Exception {
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + dev, target).inheritIO().start();
		links.add(socat);
		waitFor(() -> new File(dev).exists());
		return socat;
	}

	/** Starts the program, links dev to the stand-in and connects to it through File > Connect. */
	static GUI connect(String dev) throws Exception {
		start();
		link(dev, "tcp:127.0.0.1:" + port);
		GUI.main(new String[0]);
		GUI gui = GUI.getInstance();
		click(choosePort(gui, dev));
		waitFor(() -> tabs(gui).getTabCount() == 4);
		return gui;
	}

	/** Opens File > Connect, refreshes the list, chooses dev and gives the Connect button. */
	static AbstractButton choosePort(GUI gui, String dev) throws Exception {
		click(item(gui, "Connect"));
		Window dialog = window(w -> w instanceof JDialog && "Connect".equals(((JDialog) w).getTitle()));
		edt(() -> {
			find(dialog, AbstractButton.class, "Refresh List").doClick();
			find(dialog, JComboBox.class, null).setSelectedItem(dev);
		});
		return find(dialog, AbstractButton.class, "Connect");
	}

	/** The menu item that reads text, once it does. */
	static JMenuItem item(GUI gui, String text) throws Exception {
		JMenuItem[] found = new JMenuItem[1];
		waitFor(() -> {
			for (int i = 0; i < gui.getJMenuBar().getMenuCount(); i++)
				for (Component c : gui.getJMenuBar().getMenu(i).getMenuComponents())
					if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText()) && c.isEnabled())
						found[0] = (JMenuItem) c;
			return found[0] != null;
		});
		return found[0];
	}

	/** The main window's tabs; none while they are being rebuilt. */
	static JTabbedPane tabs(GUI gui) {
		List<JTabbedPane> tabs = all(gui.getContentPane(), JTabbedPane.class);
		return tabs.isEmpty() ? new JTabbedPane() : tabs.get(0);
	}

	static void edt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	static void click(AbstractButton button) {
		SwingUtilities.invokeLater(button::doClick);
	}

	static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 400; i++) {
			if (condition.getAsBoolean())
				return;
			Thread.sleep(50);
		}
		fail("condition not met in time");
	}

	static Window window(Predicate<Window> p) throws Exception {
		Window[] found = new Window[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && p.test(w))
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Waits for a message or option dialog, answers it with its first option and returns its text. */
	static String answer() throws Exception {
		Window w = window(x -> !all(x, JOptionPane.class).isEmpty());
		JOptionPane pane = all(w, JOptionPane.class).get(0);
		edt(() -> pane.setValue(pane.getOptions() != null ? pane.getOptions()[0] : JOptionPane.OK_OPTION));
		waitFor(() -> !w.isShowing());
		return String.valueOf(pane.getMessage());
	}

	/** Waits for a file chooser and approves file. */
	static void choose(File file) throws Exception {
		Window w = window(x -> !all(x, JFileChooser.class).isEmpty());
		JFileChooser fc = all(w, JFileChooser.class).get(0);
		edt(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/** The first component of type whose text is text, or of any text when text is null. */
	static <T> T find(Container c, Class<T> type, String text) {
		for (T t : all(c, type))
			if (text == null || text.equals(text(t)))
				return t;
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	static String text(Object c) {
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if (c instanceof JLabel)
			return ((JLabel) c).getText();
		return null;
	}

	static <T> List<T> all(Container c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(c))
			found.add(type.cast(c));
		for (Component child : c instanceof JMenu ? ((JMenu) c).getMenuComponents() : c.getComponents())
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		return found;
	}
}
