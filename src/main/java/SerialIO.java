/*
 * Wraps a jssc serial port as a BaseIO. open always configures 8 data bits, 1 stop bit and no
 * parity at the given baud rate, returning false on success and true on failure. writeBytes and
 * readBytes let SerialPortException reach the caller, while the status and control methods swallow
 * it and report false or 0.
 */
import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class SerialIO extends BaseIO {
	private SerialPort com = null;

	public static String[] listInterfaces() {
		return SerialPortList.getPortNames();
	}

	@Override
	public boolean open(String port, int baud) {
		try {
			com = new SerialPort(port);
			com.openPort();
			com.setParams(baud, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			return false;
		} catch (SerialPortException e) {
			// Releases a port that opened but could not be configured, and resets com to null.
			close();
			return true;
		}
	}

	@Override
	public void close() {
		if (com != null) {
			try {
				com.closePort();
			} catch (SerialPortException e) {
			}
			com = null;
		}
	}

	@Override
	public void writeBytes(byte[] buffer) throws SerialPortException {
		if (com != null)
			com.writeBytes(buffer);
	}

	@Override
	public byte[] readBytes(int maxlen) throws SerialPortException {
		if (com != null) {
			return com.readBytes(maxlen);
		}
		return null;
	}

	@Override
	public int bytesAvailable() {
		try {
			int bytes = com.getInputBufferBytesCount();
			// A negative count is reported as 0.
			return ((bytes < 0) ? 0 : bytes);
		} catch (SerialPortException e) {
			return 0;
		}
	}

	public boolean isCTS() {
		try {
			return com.isCTS();
		} catch (SerialPortException e) {
			return false;
		}
	}

	public boolean isDSR() {
		try {
			return com.isDSR();
		} catch (SerialPortException e) {
			return false;
		}
	}

	public boolean isCD() {
		try {
			// RLSD is the carrier detect line.
			return com.isRLSD();
		} catch (SerialPortException e) {
			return false;
		}
	}

	public boolean isRI() {
		try {
			return com.isRING();
		} catch (SerialPortException e) {
			return false;
		}
	}

	public void setDTR(boolean state) {
		try {
			com.setDTR(state);
		} catch (SerialPortException e) {
		}
	}

	public void setRTS(boolean state) {
		try {
			com.setRTS(state);
		} catch (SerialPortException e) {
		}
	}
}
