/*
 * Checks NetIO against the board started by Board.start and against plain loopback sockets, then
 * builds the Ethernet connect dialog and feeds it a bad port and an unknown host. As the asserts
 * show, NetIO.open returns false on success and true on failure.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.Test;

/** The board over Ethernet (NetIO) and the Ethernet dialog's checks. */
public class EthernetTest {

	@Test
	public void netIOReachesTheBoardAndTheDialogRejectsABadPortOrHost() throws Exception {
		Board.start();
		ResponsePacket mode = Board.devman().getMode();
		assertEquals(0xF0, mode.getResponse());
		assertArrayEquals(new byte[] { 1 }, mode.getData());
		// Binding port 0 and closing the socket leaves a port with nothing listening, so the open
		// below fails and returns true.
		int closed;
		try (ServerSocket free = new ServerSocket(0)) {
			closed = free.getLocalPort();
		}
		assertTrue(new NetIO().open("127.0.0.1", closed));

		// a read gives the bytes that arrived, and null once the peer has closed
		try (ServerSocket server = new ServerSocket(0)) {
			NetIO io = new NetIO();
			assertFalse(io.open("127.0.0.1", server.getLocalPort()));
			try (Socket peer = server.accept()) {
				peer.getOutputStream().write(new byte[] { 1, 2, 3 });
				// Polled because the bytes arrive asynchronously; readBytes(10) then returns only
				// the three that came, not ten.
				Board.waitFor(() -> io.bytesAvailable() == 3);
				assertArrayEquals(new byte[] { 1, 2, 3 }, io.readBytes(10));
			}
			assertNull(io.readBytes(10));
		}

		// the dialog that Config.use_ethernet = true builds
		GUI gui = GUI.getInstance();
		// initEthernetConnectFrame is private, so it is reached by reflection and invoked on the
		// EDT; afterwards File > Connect opens a dialog with host and port fields.
		Method ethernet = GUI.class.getDeclaredMethod("initEthernetConnectFrame");
		ethernet.setAccessible(true);
		Board.edt(() -> {
			try {
				ethernet.invoke(gui);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Board.click(Board.item(gui, "Connect"));
		JDialog dialog = (JDialog) Board.window(w -> w instanceof JDialog && "Connect".equals(((JDialog) w).getTitle()));
		List<JTextField> fields = Board.all(dialog, JTextField.class);
		AbstractButton connect = Board.find(dialog, AbstractButton.class, "Connect");
		Board.edt(() -> {
			fields.get(0).setText("127.0.0.1");
			fields.get(1).setText("abc");
		});
		// Posted with click because the error message is modal and must be answered from this
		// thread.
		Board.click(connect);
		assertEquals("Invalid port number", Board.answer());
		Board.edt(() -> {
			// The .invalid top-level domain never resolves, and the port is valid this time, so
			// only the host is at fault.
			fields.get(0).setText("no-such-host.invalid");
			fields.get(1).setText(String.valueOf(Board.port));
		});
		Board.click(connect);
		assertEquals("Invalid ip address or unknown host", Board.answer());
		// Both errors leave the dialog open for another try.
		assertTrue(dialog.isShowing());
	}
}
