/*
 * Sends and receives bytes over a TCP socket behind the BaseIO interface. open replaces any
 * earlier socket and reports failure as true, success as false. The write, read and availability
 * calls swallow errors and do nothing, or return null or 0, while no socket is open.
 */
import java.net.Socket;
import java.util.Arrays;

public class NetIO extends BaseIO {
	Socket socket = null;

	public static String[] listInterfaces() {
		return new String[0];
	}

	@Override
	public boolean open(String ip, int port) {
		try {
			if (socket != null)
				socket.close();
			socket = new Socket(ip, port);
			socket.setPerformancePreferences(1, 2, 0);
			// Reads wait at most one second; a timeout throws, which readBytes turns into null.
			socket.setSoTimeout(1000);
			Logger.getInstance().println("Socket created, " + ip + ":" + port);
			return false;
		} catch (Exception e) {
			// A null socket after a failed open makes the other calls return without I/O.
			socket = null;
			return true;
		}
	}

	@Override
	public void close() {
		try {
			if (socket != null)
				socket.close();
		} catch (Exception e) {
		}
	}

	@Override
	public void writeBytes(byte[] buffer) {
		if (socket != null) {
			try {
				socket.getOutputStream().write(buffer);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public byte[] readBytes(int maxlen) {
		if (socket != null) {
			try {
				byte[] b = new byte[maxlen];
				// Only the bytes that arrived are returned; the end of the stream gives null.
				int n = socket.getInputStream().read(b, 0, maxlen);
				return (n < 0) ? null : Arrays.copyOf(b, n);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public int bytesAvailable() {
		try {
			// With no socket the NullPointerException is caught too, giving 0.
			return socket.getInputStream().available();
		} catch (Exception e) {
			return 0;
		}
	}
}
