/*
 * Drives the whole program over the serial path /dev/ttyUSB8, linked by socat to the board,
 * through its menus and dialogs. One GUI is connected before all tests; a test that disconnects
 * leaves zero tabs and reconnect restores the connection, so the tests can run in any order. The
 * main method lets one test start the program in a child JVM and check that File > Exit and
 * closing the window each end the process.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.help.HelpSet;
import javax.help.JHelp;
import javax.swing.JDialog;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main window over the serial link: start, connect, disconnect, reset, refresh, log and help. */
public class GUITest {
	/**
	 * Board.link makes socat create this path for a pty, so it need not exist beforehand.
	 */
	static final String PORT = "/dev/ttyUSB8";
	static GUI gui;

	@BeforeClass
	public static void connect() throws Exception {
		gui = Board.connect(PORT);
	}

	/**
	 * Reconnects only after a previous test disconnected; with four tabs the existing connection
	 * is kept.
	 */
	static void reconnect() throws Exception {
		if (Board.tabs(gui).getTabCount() == 0) {
			Board.click(Board.choosePort(gui, PORT));
			Board.waitFor(() -> Board.tabs(gui).getTabCount() == 4);
		}
	}

	@Test
	public void startShowsTheMenusAndExitOrClosingEndsTheProgram() throws Exception {
		JMenuBar bar = gui.getJMenuBar();
		assertEquals("File", bar.getMenu(0).getText());
		assertEquals("Utilities", bar.getMenu(1).getText());
		assertEquals("Help", bar.getMenu(2).getText());
		// Each case runs in its own JVM because ending the program ends the process; the child
		// falls back to exit code 1 after 30 s, so exit value 0 shows that Exit or closing ended
		// it.
		for (String how : new String[] { "Exit", "close" }) {
			Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
					System.getProperty("java.class.path"), "GUITest", how).inheritIO().start();
			assertTrue(program.waitFor(60, TimeUnit.SECONDS));
			assertEquals(how, 0, program.exitValue());
		}
	}

	/** The program started as the README starts it, ended by File > Exit or by closing the window. */
	public static void main(String[] args) throws Exception {
		GUI.main(args);
		GUI gui = GUI.getInstance();
		// args[0] picks the ending: "Exit" uses the menu item, anything else sends the
		// WINDOW_CLOSING event a close box would send.
		if (args[0].equals("Exit"))
			Board.click(Board.item(gui, "Exit"));
		else
			SwingUtilities.invokeLater(() -> gui.dispatchEvent(new WindowEvent(gui, WindowEvent.WINDOW_CLOSING)));
		// If the program is still running here, exit code 1 lets the parent fail well before its
		// 60-second wait runs out.
		Thread.sleep(30000);
		System.exit(1);
	}

	@Test
	public void connectFillsTheTabsFromTheBoardAndDisconnectRemovesThem() throws Exception {
		reconnect();
		JTabbedPane tabs = Board.tabs(gui);
		assertEquals("Module", tabs.getTitleAt(0));
		assertEquals("IO", tabs.getTitleAt(1));
		assertEquals("Serial", tabs.getTitleAt(2));
		assertEquals("Devices", tabs.getTitleAt(3));
		assertEquals("(0) Note recycler", ((JTabbedPane) tabs.getComponentAt(3)).getTitleAt(0));
		// The Serial tab holds two inner tabs.
		assertEquals(2, ((JTabbedPane) tabs.getComponentAt(2)).getTabCount());

		Board.click(Board.item(gui, "Disconnect"));
		Board.waitFor(() -> Board.tabs(gui).getTabCount() == 0);
		// After disconnecting, the menu offers Connect again.
		assertEquals("Connect", Board.item(gui, "Connect").getText());

		Board.click(Board.item(gui, "Reset Device"));
		assertEquals("No connection, can't issue the reset command.", Board.answer());
	}

	@Test
	public void connectReportsAPortWithoutBoardAndAPortThatCannotBeOpened() throws Exception {
		reconnect();
		Board.click(Board.item(gui, "Disconnect"));
		// A bare pty with nothing behind it opens but never answers, so no board is found and no
		// tabs are built.
		Board.link("/dev/ttyUSB7", "pty,raw,echo=0");
		Board.click(Board.choosePort(gui, "/dev/ttyUSB7"));
		assertEquals("No Universal Interface found.", Board.answer());
		assertTrue(Board.tabs(gui).getTabCount() == 0);
		Board.click(Board.item(gui, "Disconnect"));

		Process gone = Board.link("/dev/ttyUSB6", "pty,raw,echo=0");
		javax.swing.AbstractButton connect = Board.choosePort(gui, "/dev/ttyUSB6");
		// The port is chosen while its link exists so it is in the list; the link is then
		// destroyed and its path waited away, so opening it fails.
		gone.destroy();
		Board.waitFor(() -> !new File("/dev/ttyUSB6").exists());
		Board.click(connect);
		assertEquals("/dev/ttyUSB6 couldn't be opened!", Board.answer());
		assertEquals("Connect", Board.item(gui, "Connect").getText());
	}

	@Test
	public void resetWaitsForTheBoardAndRebuildsTheTabs() throws Exception {
		reconnect();
		// Kept so the wait below can tell that reset built a new tabbed pane instead of reusing
		// this one.
		JTabbedPane before = Board.tabs(gui);
		Board.click(Board.item(gui, "Reset Device"));
		Window wait = Board.window(w -> !Board.all(w, JProgressBar.class).isEmpty());
		Board.waitFor(() -> !wait.isShowing() && Board.tabs(gui) != before && Board.tabs(gui).getTabCount() == 4);

		// the waiting dialog also closes for a worker that ends before it shows, and for one already run
		Thread finished = new Thread();
		finished.start();
		finished.join();
		// The dialogs run on a thread of their own, off the EDT; the first delays showing by 500
		// ms so its empty worker has already ended, and the second gets a thread that has already
		// run.
		Thread caller = new Thread(() -> {
			new WaitingDialog(gui, 1, "", true) {
				@Override
				public void setVisible(boolean visible) {
					if (visible)
						try { Thread.sleep(500); } catch (InterruptedException e) {}
					super.setVisible(visible);
				}
			}.runThread(new Thread());
			new WaitingDialog(gui, 1, "", true).runThread(finished);
		});
		caller.start();
		// If either dialog stayed open, runThread would not return and the thread would still be
		// alive after the 10-second join.
		caller.join(10000);
		assertFalse(caller.isAlive());
	}

	@Test
	public void updateCurrentPanelAndAutoUpdateReadTheTabInFront() throws Exception {
		reconnect();
		Board.edt(() -> Board.tabs(gui).setSelectedIndex(1));
		// Tab 1 is IO; the first JRelaisPanel is relais 0, and its single toggle shows that
		// relais's state.
		JToggleButton relais = Board.find(Board.all(Board.tabs(gui), JRelaisPanel.class).get(0), JToggleButton.class, null);
		assertEquals("Off", relais.getText());
		Board.stub.relais[0] = 1;
		Board.click(Board.item(gui, "Update current panel"));
		Board.waitFor(() -> "On".equals(relais.getText()));

		Board.stub.relais[0] = 0;
		// Auto Update reads the panel without a menu click; the second click toggles it back off
		// so polling does not carry on into later tests.
		Board.click(Board.item(gui, "Auto Update"));
		Board.waitFor(() -> "Off".equals(relais.getText()));
		Board.click(Board.item(gui, "Auto Update"));
	}

	@Test
	public void logCommandsClearLogAndSaveLog() throws Exception {
		reconnect();
		JTextArea log = Board.find(Logger.getInstance().getContentPane(), JTextArea.class, null);
		Board.click(Board.item(gui, "Show Log"));
		Board.waitFor(() -> Logger.getInstance().isShowing());
		// Log Commands toggles, and this first click turns command logging off, so the update that
		// follows adds nothing to the log.
		Board.click(Board.item(gui, "Clear Log"));
		Board.click(Board.item(gui, "Log Commands"));
		Board.click(Board.item(gui, "Update current panel"));
		// An empty task through invokeAndWait runs only after the clicks posted before it, so the
		// log is checked once they have been handled.
		Board.edt(() -> {});
		assertEquals("", log.getText());

		Board.click(Board.item(gui, "Log Commands"));
		Board.click(Board.item(gui, "Update current panel"));
		// The second toggle turns logging on again and the command sent by the update shows up as
		// SENT.
		Board.waitFor(() -> log.getText().contains("SENT: "));

		File file = File.createTempFile("log", ".txt");
		Board.click(Board.item(gui, "Save Log..."));
		Board.choose(file);
		Board.waitFor(() -> file.length() > 0);
		// The saved file must hold exactly the text of the log area.
		assertEquals(log.getText(), Files.readString(file.toPath()));
	}

	@Test
	public void helpShowsTheHelpsetAndAboutTheAboutBox() throws Exception {
		// The helpset must be found through the program's own class loader.
		assertNotNull(HelpSet.findHelpSet(GUI.class.getClassLoader(), "jhelpset.hs"));
		Board.click(Board.item(gui, "Help"));
		Window help = Board.window(w -> w instanceof JDialog && "Help".equals(((JDialog) w).getTitle()));
		JHelp viewer = Board.find((JDialog) help, JHelp.class, null);
		// The viewer opens on help.html.
		assertTrue(viewer.getModel().getCurrentURL().toString().endsWith("help.html"));
		Board.edt(help::dispose);

		Board.click(Board.item(gui, "About"));
		assertTrue(Board.answer().startsWith("Universal Interface Demonstration Software"));
		// The disposed Help dialog stays closed while About shows.
		assertFalse(help.isShowing());
	}
}
