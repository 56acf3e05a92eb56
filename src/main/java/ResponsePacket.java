/**
 * Realizes the parsing of received packets.
 */

public class ResponsePacket  extends Packet
{
	private byte id = 0;	//!< ID of the packet
	private byte res = 0;	//!< Response code
	private byte[] raw;		//!< Array with raw bytes to get a hex dump for debug

	/**
	 * Constructs the class with an array of bytes.
	 * On failure the packet contains no data.
	 * @param raw Bytes from the device
	 */
	public ResponsePacket(byte[] raw) {
		// data is never null. A packet that fails the framing check keeps empty data, with id and
		// res left at 0.
		data = new byte[0];
		this.raw = raw;
		if (raw == null)
			return;
		len = (byte) (raw.length & 0xFF);
		// Length, ID, response and two checksum bytes at least
		if ((raw.length >= 5) && ((raw[0] & 0xFF) == raw.length - 1)) {
			len = raw[0] & 0xFF;
			id = raw[1];
			res = raw[2];
			data = new byte[raw.length - 5];
			for (int i = 0; i < data.length; i++)
				data[i] = raw[i + 3];
			// The checksum is stored low byte first; for example, trailing bytes 0x34 0x12 give
			// 0x1234.
			checksum = (short) ((((raw[raw.length - 1] << 8) & 0xFFFF) | (raw[raw.length - 2] & 0xFF)) & 0xFFFF);
		}
	}

	/**
	 * Returns the ID of the packet.
	 * @return ID of the packet
	 */
	public int getID() {
		return id & 0xFF;
	}

	/**
	 * Return the response-code.
	 * @return Response
	 */
	public int getResponse() {
		return res & 0xFF;
	}

	/**
	 * Calculates and compares the CRC16 checksum.
	 * @return true when the checksum is okay, false when not.
	 */
	public boolean verifyChecksum() {
		// The CRC is seeded with 0xFFFF and covers length, ID, response and data, which is every
		// byte but the two checksum bytes.
		CRC16 crc = new CRC16((short) 0xFFFF);
		crc.nextByte((byte) (len & 0xFF));
		crc.nextByte(id);
		crc.nextByte(res);

		if (data != null) {
			for (int i = 0; i < data.length; i++)
				crc.nextByte(data[i]);
		}

		if (crc.getChecksum() == checksum)
			return true;
		else {
			return false;
		}
	}

	/**
	 * Returns all received bytes as a hexdump in a string for easier debug.
	 * @return thexdump of the raw data
	 */
	public String toHex() {
		String hex = "";
		for (int i = 0; raw != null && i < raw.length; i++)
			hex += String.format("%02X", raw[i]) + " ";
		return hex;
	}

	/**
	 * Gets this object as a readable string. 
	 */
	@Override
	public String toString() {
		return "ID: " + (id & 0xFF) + "\tLength: " + len + "Bytes" + "\t"
				+ "Data Length: " + ((data != null) ? data.length : "null") + "\t"
				+ "Response: " + (res & 0xFF) + "\t"
				+ "Checksum: " + (checksum & 0xFFFF) + "\t"
				+ "hexdump: "+ this.toHex();
	}
}
