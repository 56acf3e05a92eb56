/*
 * Checks the Module tab over the serial path /dev/ttyUSB5: entering and leaving the bootloader,
 * flashing Intel HEX firmware and writing EEPROM. In the bootloader only the Module tab is shown
 * and the board's mode is 0; back in the application the four tabs return and the mode is 1. Each
 * programming test enters the bootloader first, and the module field is looked up anew because
 * leaving the bootloader rebuilds the tabs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import javax.swing.AbstractButton;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Module tab over the serial link, in and out of the bootloader. */
public class ModuleTest {
	static GUI gui;
	static JModulePane module;

	@BeforeClass
	public static void connect() throws Exception {
		gui = Board.connect("/dev/ttyUSB5");
	}

	/**
	 * The first button is the mode toggle; it is clicked only when not yet in the bootloader,
	 * since the tests share one connection and run in any order.
	 */
	static void enterBootloader() throws Exception {
		module = (JModulePane) Board.tabs(gui).getComponentAt(0);
		AbstractButton mode = Board.find(module, AbstractButton.class, null);
		if (mode.getText().equals("Enter Bootloader"))
			Board.click(mode);
		Board.waitFor(() -> "Exit Bootloader".equals(mode.getText()) && Board.tabs(gui).getTabCount() == 1);
	}

	/**
	 * Clicks a programming button, picks the file in the chooser and returns the message that
	 * reports the result.
	 */
	static String program(String button, File file) throws Exception {
		Board.click(Board.find(module, AbstractButton.class, button));
		Board.choose(file);
		return Board.answer();
	}

	static File file(String name, byte[] content) throws Exception {
		File file = File.createTempFile(name, ".bin");
		Files.write(file.toPath(), content);
		return file;
	}

	@Test
	public void enterAndExitBootloader() throws Exception {
		enterBootloader();
		assertEquals(0, Board.stub.mode);
		// a busy board refuses to leave: the bootloader's buttons stay usable
		Board.stub.busy_until = System.currentTimeMillis() + 2000;
		AbstractButton exit = Board.find(module, AbstractButton.class, "Exit Bootloader");
		Board.click(exit);
		assertEquals("Couldn't enter application mode!", Board.answer());
		// After the refusal the Exit button is re-enabled.
		Board.waitFor(exit::isEnabled);
		assertTrue(Board.find(module, AbstractButton.class, "Program EEPROM").isEnabled());
		Board.click(Board.find(module, AbstractButton.class, "Exit Bootloader"));
		Board.waitFor(() -> Board.tabs(gui).getTabCount() == 4);
		assertEquals(1, Board.stub.mode);
		// Leaving the bootloader rebuilds the tabs, so the Module pane is looked up again.
		module = (JModulePane) Board.tabs(gui).getComponentAt(0);
		Board.find(module, JLabel.class, "Firmware Version: 1.50");
		assertTrue(Board.find(module, AbstractButton.class, "Enter Bootloader").isEnabled());
	}

	@Test
	public void firmwareUpdateFromIntelHex() throws Exception {
		enterBootloader();
		String end = ":00000001FF\n";
		// One data record and the end-of-file record; the bad file differs only in the record's
		// checksum byte, 40 becoming 41, so the record no longer sums to zero.
		File hex = file("flash", (":10010000214601360121470136007EFE09D2190140\n" + end).getBytes());
		assertEquals("Flash update was successful.", program("Firmware Update", hex));
		File bad = file("bad", (":10010000214601360121470136007EFE09D2190141\n" + end).getBytes());
		assertEquals("Flash update failed!", program("Firmware Update", bad));
	}

	@Test
	public void programEEPROMSendsTheFile() throws Exception {
		enterBootloader();
		byte[] eeprom = new byte[300];
		// Seed 1 gives the same 300 bytes on every run.
		new Random(1).nextBytes(eeprom);
		assertEquals("EEPROM update was successful.", program("Program EEPROM", file("eeprom", eeprom)));
		assertArrayEquals(eeprom, Board.stub.eeprom);
		// A file in a directory that does not exist cannot be opened, and the message names its
		// absolute path.
		String missing = new File("no-such-dir/eeprom.bin").getAbsolutePath();
		assertEquals(missing + " couldn't be opened!", program("Program EEPROM", new File(missing)));
	}
}
