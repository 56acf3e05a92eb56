/**
 * Transport behind the packet classes; each implementation supplies opening, closing and raw byte
 * transfer.
 */
public abstract class BaseIO {
	/**
	 * Opens the interface with a given name at the given baudrate.
	 * @return true on success
	 */
	public abstract boolean open(String name, int baudrate);

	public abstract void close();

	/**
	 * Writes the given bytes to the interface.
	 */
	public abstract void writeBytes(byte[] bytes) throws Exception;

	/**
	 * Reads the given number of bytes from the interface.
	 * 
	 * @param len Number of bytes to read.
	 * @return an array which contains the read bytes.
	 */
	public abstract byte[] readBytes(int len) throws Exception;

	/**
	 * Gets the number of bytes the receive buffer contains.
	 * @return number of bytes in buffer
	 */
	public abstract int bytesAvailable();

	/**
	 * Lists the names of the interfaces and returns an array which contains
	 * them.
	 * 
	 * @return array which contains the names.
	 */
	public static String[] listInterfaces() {
		return new String[0];
	}
}
