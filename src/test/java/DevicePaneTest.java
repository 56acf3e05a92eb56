/*
 * Exercises JDevicePane against the board served by Board.start, over a DeviceManager on NetIO,
 * first checking the tab titles and labels built from device info, then editing credit, inventory,
 * accepted channels, routing, payout, float, emptying, bezel colour and firmware. All tests share
 * one board, DeviceManager and pane created once, so a test that depends on inventory sets it
 * first. Actions that raise a modal dialog are posted with Board.click instead of Board.edt,
 * because invokeAndWait would block until the dialog closed; Board.answer or Board.choose then
 * handles the dialog from the test thread.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Devices tab against the board's note recycler and token reader. */
public class DevicePaneTest {
	/**
	 * Shared by all tests, which change its device fields directly and read them back after GUI
	 * actions.
	 */
	static UniversalInterfaceStub board;
	static DeviceManager devman;
	static JDevicePane pane;

	@BeforeClass
	public static void connect() throws Exception {
		board = Board.start();
		devman = Board.devman();
		pane = new JDevicePane(devman);
	}

	/**
	 * The panel for device i, cast to Container so Board.all and Board.find can search it.
	 */
	static Container tab(int i) {
		return (Container) pane.getComponentAt(i);
	}

	/** Per channel: credit, inventory, float/payout amount. */
	static List<JTextField> fields() {
		// Fields come in tree order, three per channel, so channel j's credit, inventory and
		// amount sit at 3j, 3j+1 and 3j+2; with three channels that is indices 0 to 8.
		return Board.all(tab(0), JTextField.class);
	}

	/**
	 * Setting the text alone sends nothing; postActionEvent fires the field's action listeners as
	 * Enter would, and both steps run on the EDT.
	 */
	static void enter(JTextField field, String text) throws Exception {
		Board.edt(() -> {
			field.setText(text);
			field.postActionEvent();
		});
	}

	/**
	 * Fills the amount field 3j+2 of each channel j, so amounts("1", "0", "2") writes fields 2, 5
	 * and 8.
	 */
	static void amounts(String... amounts) throws Exception {
		Board.edt(() -> {
			for (int j = 0; j < amounts.length; j++)
				fields().get(3 * j + 2).setText(amounts[j]);
		});
	}

	@Test
	public void infoStatusAndTokenId() throws Exception {
		assertEquals("(0) Note recycler", pane.getTitleAt(0));
		assertEquals("(1) Cashless Device", pane.getTitleAt(1));
		for (String text : new String[] { "Innovative Technology", "eSSP", "Idle", "5.00", "10.00", "20.00", "EUR" })
			Board.find(tab(0), javax.swing.JLabel.class, text);
		for (String text : new String[] { "RF Tech", "ccTalk", "2", "Token ID: ", "00C0FFEE", "1.00", "TK0" })
			Board.find(tab(1), javax.swing.JLabel.class, text);

		// a device whose info the board refused at first gets its whole tab once it answers
		int[] currencies = board.devices[1].currencies;
		// With an empty currency list the board refuses device 1's info, so a pane built now
		// titles that tab with the device number only.
		board.devices[1].currencies = new int[0];
		JDevicePane late = new JDevicePane(devman);
		assertEquals("N/A (Device 1)", late.getTitleAt(1));
		// The list is restored before the forced update so that update(1, true) can fetch the info
		// again and rebuild just that tab.
		board.devices[1].currencies = currencies;
		Board.edt(() -> late.update(1, true));
		assertEquals("(1) Cashless Device", late.getTitleAt(1));
		Board.find((Container) late.getComponentAt(1), javax.swing.JLabel.class, "00C0FFEE");
	}

	@Test
	public void creditAndInventoryAreReadAndEdited() throws Exception {
		// Set here because the tests share the board and run in no fixed order.
		board.devices[0].inventory = new int[] { 10, 5, 2 };
		board.devices[0].credit[2] = 3;
		Board.edt(() -> pane.update(0, false));
		// Field 6 is channel 2's credit (3·2+0) and field 4 is channel 1's inventory (3·1+1), both
		// read from the values just placed on the board.
		assertEquals("3", fields().get(6).getText());
		assertEquals("5", fields().get(4).getText());

		enter(fields().get(0), "7");
		assertArrayEquals(new int[] { 7, 0, 3 }, board.devices[0].credit);
		// Text that is not a number shows NaN in the field and leaves the board's inventory as it
		// was; the valid entry after it changes only channel 1.
		enter(fields().get(4), "abc");
		assertEquals("NaN", fields().get(4).getText());
		assertArrayEquals(new int[] { 10, 5, 2 }, board.devices[0].inventory);
		enter(fields().get(4), "6");
		assertArrayEquals(new int[] { 10, 6, 2 }, board.devices[0].inventory);
	}

	@Test
	public void acceptedAndRouting() throws Exception {
		Board.edt(() -> pane.update(0, true));
		// One check box per channel, in channel order, so box 1 belongs to channel 1.
		List<JCheckBox> accepted = Board.all(tab(0), JCheckBox.class);
		assertTrue(accepted.get(1).isSelected());
		Board.edt(accepted.get(1)::doClick);
		// After the click the inhibit mask reads 0x05, binary 101, with bit 1 for channel 1 clear.
		assertEquals(0x05, board.devices[0].inhibits);
		// cashbox, payout per channel
		List<JRadioButton> routing = Board.all(tab(0), JRadioButton.class);
		// Two buttons per channel, so index 5 is channel 2's payout button and index 4 its cashbox
		// button; choosing the cashbox leaves the routing mask at 0x04.
		assertTrue(routing.get(5).isSelected());
		Board.edt(routing.get(4)::doClick);
		assertEquals(0x04, board.devices[0].routing);
	}

	@Test
	public void payoutFloatAndEmptyWithTheBoardsRefusals() throws Exception {
		board.devices[0].inventory = new int[] { 10, 5, 2 };
		// Against 10, 5, 2 these amounts pay one note from channel 0 and both from channel 2,
		// giving 9, 5, 0, and channel 0's amount field is reset to 0.
		amounts("1", "0", "2");
		Board.edt(Board.find(tab(0), AbstractButton.class, "Payout")::doClick);
		assertArrayEquals(new int[] { 9, 5, 0 }, board.devices[0].inventory);
		assertEquals("0", fields().get(2).getText());

		amounts("0", "6", "0");
		// Channel 1 holds 5, so asking for 6 is refused and the refusal arrives as a modal
		// message.
		Board.click(Board.find(tab(0), AbstractButton.class, "Payout"));
		assertEquals("Unable to payout the exact amount", Board.answer());
		amounts("3", "3", "1");
		// With channel 2 at 0, floating to 3, 3, 1 is refused and nothing changes, while 4, 3, 0
		// below stays at or under 9, 5, 0 and succeeds.
		Board.click(Board.find(tab(0), AbstractButton.class, "Float"));
		assertEquals("Unable to float the exact amount", Board.answer());
		assertArrayEquals(new int[] { 9, 5, 0 }, board.devices[0].inventory);
		amounts("4", "3", "0");
		Board.edt(Board.find(tab(0), AbstractButton.class, "Float")::doClick);
		assertArrayEquals(new int[] { 4, 3, 0 }, board.devices[0].inventory);

		// The confirmation is answered with its first option; emptying runs after the dialog
		// closes, so the test polls for inventory to reach zero.
		Board.click(Board.find(tab(0), AbstractButton.class, "Empty Device"));
		assertEquals("Do you want to empty note recycler (0) completely?", Board.answer());
		Board.waitFor(() -> board.devices[0].inventory[0] == 0);
		assertArrayEquals(new int[] { 0, 0, 0 }, board.devices[0].inventory);
	}

	@Test
	public void changeBezelColor() throws Exception {
		// The colour chooser is modal, so it is opened with click and then driven from the test
		// thread.
		Board.click(Board.find(tab(0), AbstractButton.class, "Change Bezel Color"));
		Window chooser = Board.window(w -> !Board.all(w, JColorChooser.class).isEmpty());
		Board.edt(() -> {
			Board.all(chooser, JColorChooser.class).get(0).setColor(new Color(0x123456));
			Board.find(chooser, AbstractButton.class, "OK").doClick();
		});
		// Both the board's bezel value and the tab background are polled, as they change only
		// after the chooser's OK handler has run.
		Board.waitFor(() -> board.devices[0].bezel == 0x123456);
		Board.waitFor(() -> new Color(0x123456).equals(pane.getBackgroundAt(0)));
	}

	@Test
	public void updateFirmwareSendsTheFileAndRebuildsTheTabInPlace() throws Exception {
		// A 300-byte file; firmware_count on the board must come to the same length after the
		// transfer.
		File file = File.createTempFile("device", ".bin");
		Files.write(file.toPath(), new byte[300]);
		Board.click(Board.find(tab(0), AbstractButton.class, "Update Firmware"));
		Board.choose(file);
		// The progress window is captured before the success message so the test can later wait
		// for it to close.
		Window progress = Board.window(w -> !Board.all(w, JProgressBar.class).isEmpty());
		assertEquals("Device Firmware was successful!", Board.answer());
		assertEquals(300, board.devices[0].firmware_count);
		Board.waitFor(() -> !progress.isShowing());
		// A forced update after flashing must replace device 0's tab at index 0, keeping two tabs
		// in their order.
		Board.edt(() -> pane.update(0, true));
		assertEquals(2, pane.getTabCount());
		assertEquals("(0) Note recycler", pane.getTitleAt(0));
		assertEquals("(1) Cashless Device", pane.getTitleAt(1));
	}
}
