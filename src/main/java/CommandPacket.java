/**
 * Builds an outgoing command frame: a length byte, an id drawn from a class-wide counter, a
 * command group, a command, the payload and a two-byte checksum. calculateChecksum must run before
 * toByteArray or toHex, because those two serialize whatever the checksum field currently holds.
 */
public class CommandPacket extends Packet {
	private static byte sid = 0; // our id counter
	private byte id = 0;
	private byte cmdgroup, cmd;

	public CommandPacket(final int cmdgroup, final int cmd, final byte[] data) {
		// The shared counter wraps from 127 to -128. getID masks the id back into the range
		// 0..255.
		this.id = CommandPacket.sid++;
		this.cmdgroup = (byte) (cmdgroup & 0xff);
		this.cmd = (byte) (cmd & 0xff);
		// len counts every byte after the length byte itself: id, group, command, payload and the
		// two checksum bytes. A 250-byte payload gives 255. At 251 or more the count would not fit
		// in one byte, so the payload is dropped instead.
		if (data == null || data.length >= 251) {
			this.len = 5;
			this.data = new byte[0];
		} else {
			this.data = data;
			this.len = ((data.length + 5) & 0xff);
		}
	}

	public CommandPacket(final byte cmdgroup, final byte cmd) {
		this(cmdgroup, cmd, null);
	}

	public int getID() {
		return id & 0xff;
	}

	protected void calculateChecksum() {
		CRC16 crc = new CRC16((short) 0xFFFF);

		crc.nextByte((byte) (len & 0xff));
		crc.nextByte(id);
		crc.nextByte(cmdgroup);
		crc.nextByte(cmd);
		for (int i = 0; i < data.length; i++) {
			crc.nextByte(data[i]);
		}
		checksum = crc.getChecksum();
	}

	public byte[] toByteArray() {
		byte[] raw = new byte[len + 1];
		raw[0] = (byte) (len & 0xff);
		raw[1] = id;
		raw[2] = cmdgroup;
		raw[3] = cmd;
		for (int i = 0; i < data.length; i++) {
			raw[i + 4] = data[i];
		}
		// The checksum is written low byte first, in the last two slots, at len - 1 and len.
		raw[len - 1] = (byte) (checksum);
		raw[len] = (byte) (checksum >> 8);
		return raw;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("ID: ").append(id & 0xff).append("\t")
				.append("Length: ").append(len).append("Bytes\t")
				.append("Data Length: ").append(this.data.length).append("\t")
				.append("Command: ").append(cmd).append("\t")
				.append("cmdgroup: ").append(cmdgroup).append("\t")
				.append("Checksum: ").append(checksum & 0xffff).append("\t")
				.append("hexdump: ").append(this.toHex()).toString();
	}

	public String toHex() {
		String hex = "";
		byte[] raw = this.toByteArray();
		for (int i = 0; i < raw.length; i++) {
			hex += String.format("%02X", raw[i]) + " ";
		}
		return hex;
	}
}
