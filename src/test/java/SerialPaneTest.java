import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Serial tab against the board's ports with their loopback plugs. */
public class SerialPaneTest {
	/**
	 * Static and shared by both tests, so loopback buffers and line settings carry over from one
	 * test to the other.
	 */
	static UniversalInterfaceStub board;
	static JSerialPane pane;

	@BeforeClass
	public static void connect() throws Exception {
		board = Board.start();
		pane = new JSerialPane(Board.devman());
	}

	static void press(Container tab, String text) throws Exception {
		Board.edt(Board.find(tab, AbstractButton.class, text)::doClick);
	}

	@Test
	public void sendReceiveAndClear() throws Exception {
		Container tab = (Container) pane.getComponentAt(0);
		List<JTextArea> areas = Board.all(tab, JTextArea.class);
		JTextArea received = areas.get(0), send = areas.get(1);
		Board.edt(() -> send.setText("hello"));
		press(tab, "Send");
		assertEquals("", send.getText());
		press(tab, "Receive");
		assertEquals("hello", received.getText());

		Board.edt(() -> send.setText("x"));
		press(tab, "Send");
		// Clear empties port 0's loopback buffer, so "x" never arrives and the area keeps the
		// earlier text.
		press(tab, "Clear");
		press(tab, "Receive");
		assertEquals("hello", received.getText());
	}

	@Test
	public void lineSettingsAndControlLines() throws Exception {
		assertEquals(2, pane.getTabCount());
		Container tab = (Container) pane.getComponentAt(0);
		List<JComboBox> boxes = Board.all(tab, JComboBox.class);
		assertEquals("115200", boxes.get(0).getSelectedItem());
		Board.edt(() -> {
			boxes.get(0).setSelectedItem("9600");
			boxes.get(1).setSelectedItem("7");
			boxes.get(2).setSelectedItem("2");
			boxes.get(3).setSelectedItem("Even");
		});
		// baud index, databits, parity index, stopbits
		assertArrayEquals(new int[] { 5, 7, 2, 2 }, board.serial[0]);

		// RTS, DTR, CTS, DSR
		List<JCheckBox> lines = Board.all(tab, JCheckBox.class);
		Board.edt(lines.get(1)::doClick);
		assertTrue(board.dtr);
		press(tab, "Update");
		assertTrue(lines.get(3).isSelected());
		assertFalse(lines.get(2).isSelected());

		// port 1 has no control lines
		List<JCheckBox> none = Board.all((Container) pane.getComponentAt(1), JCheckBox.class);
		assertFalse(none.get(0).isEnabled());
		assertFalse(none.get(1).isEnabled());
	}
}
