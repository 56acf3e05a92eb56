/*
 * Checks the protocol classes with no board: CommandPacket framing, ResponsePacket parsing and
 * checksum checks, DeviceManager.getResponse reading replies from a scripted transport, and
 * DeviceInfo parsing. Every frame starts with a length byte and ID and ends with a CRC16 seeded
 * with 0xFFFF, sent low byte first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

/** The protocol's rules: framing, checksums, reply matching and DeviceInfo. */
public class ProtocolTest {

	/** Replies as a board sends them: len, id, res, data, CRC16 low byte first. */
	static byte[] reply(int id, int res, int... data) {
		// The length byte counts every byte after itself: ID, response, data and two CRC bytes, so
		// one data byte gives length 5 in a 6-byte frame.
		byte[] frame = new byte[data.length + 5];
		frame[0] = (byte) (data.length + 4);
		frame[1] = (byte) id;
		frame[2] = (byte) res;
		for (int i = 0; i < data.length; i++)
			frame[3 + i] = (byte) data[i];
		CRC16 crc = new CRC16((short) 0xFFFF);
		// The CRC covers every byte before it: length, ID, response and data.
		for (int i = 0; i < data.length + 3; i++)
			crc.nextByte(frame[i]);
		frame[data.length + 3] = (byte) crc.getChecksum();
		frame[data.length + 4] = (byte) (crc.getChecksum() >> 8);
		return frame;
	}

	/** A transport that hands out the given bytes and drops what is written. */
	static BaseIO wire(byte[]... frames) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] f : frames)
			all.writeBytes(f);
		ByteArrayInputStream in = new ByteArrayInputStream(all.toByteArray());
		// open returns false for success as NetIO does, and written bytes are dropped so only the
		// scripted replies reach the reader.
		return new BaseIO() {
			public boolean open(String name, int baudrate) { return false; }
			public void close() {}
			public void writeBytes(byte[] bytes) {}
			public byte[] readBytes(int len) {
				byte[] b = new byte[len];
				// Past the end of the script the buffer stays zero-filled but is still len bytes
				// long.
				in.read(b, 0, len);
				return b;
			}
			public int bytesAvailable() { return in.available(); }
		};
	}

	@Test
	public void commandPacketFramesLengthIdCommandPayloadAndChecksum() {
		CommandPacket cp = new CommandPacket(0x02, 0x08, new byte[] { 1, 2, 3 });
		cp.calculateChecksum();
		byte[] raw = cp.toByteArray();
		// Length 8, ID, the two command bytes, three payload bytes and two CRC bytes make nine.
		assertEquals(9, raw.length);
		assertArrayEquals(new byte[] { 8, (byte) cp.getID(), 2, 8, 1, 2, 3 }, Arrays.copyOf(raw, 7));
		CRC16 crc = new CRC16((short) 0xFFFF);
		for (int i = 0; i < 7; i++)
			crc.nextByte(raw[i]);
		// The low byte is masked against sign extension and the high byte shifted in, then cast to
		// short to compare with getChecksum.
		assertEquals(crc.getChecksum(), (short) ((raw[7] & 0xFF) | raw[8] << 8));
		// a payload of 251 bytes or more is dropped
		assertEquals(6, new CommandPacket(0x03, 0x09, new byte[251]).toByteArray().length);
	}

	@Test
	public void responsePacketParsesAndVerifiesTheChecksum() {
		// getMode's reply as the board sent it
		byte[] raw = { 0x05, 0x00, (byte) 0xF0, 0x01, 0x2E, 0x64 };
		// Length 5, ID 0, response 0xF0, one data byte, then the CRC low byte first.
		ResponsePacket rp = new ResponsePacket(raw);
		assertEquals(0, rp.getID());
		assertEquals(0xF0, rp.getResponse());
		assertArrayEquals(new byte[] { 1 }, rp.getData());
		assertTrue(rp.verifyChecksum());
		// Changing the data byte without its CRC must fail verification.
		raw[3] = 0x00;
		assertFalse(new ResponsePacket(raw).verifyChecksum());
		// a length byte that does not fit the frame leaves the packet empty
		ResponsePacket bad = new ResponsePacket(new byte[] { 0x09, 0x01, (byte) 0xF0, 0x01, 0x2E, 0x64 });
		assertEquals(0, bad.getData().length);
		assertEquals(0, bad.getResponse());
		// nothing read: the empty packet still prints
		assertEquals("", new ResponsePacket(null).toHex());
	}

	@Test
	public void getResponseSkipsBadChecksumsAndForeignIdsAndTimesOut() {
		CommandPacket cp = new CommandPacket(0x01, 0x03, null);
		// Any ID other than the command's own.
		int foreign = cp.getID() == 1 ? 2 : 1;
		byte[] broken = reply(cp.getID(), 0xF0, 7);
		// Flipping the low bit of the CRC's high byte breaks the first reply; getResponse skips
		// it, skips the foreign reply and returns the third, with data 9.
		broken[broken.length - 1] ^= 1;
		DeviceManager devman = new DeviceManager(wire(broken, reply(foreign, 0xF0, 8), reply(cp.getID(), 0xF0, 9)));
		assertArrayEquals(new byte[] { 9 }, devman.getResponse(cp).getData());

		// ID 0 answers any command
		devman = new DeviceManager(wire(reply(0, 0xF5)));
		assertEquals(0xF5, devman.getResponse(cp).getResponse());

		devman = new DeviceManager(wire(reply(foreign, 0xF0)));
		// With only a foreign reply the 100 ms timeout ends the wait with null; a DeviceManager
		// built without a transport gets null as well.
		devman.setTimeout(100);
		assertNull(devman.getResponse(cp));
		assertNull(new DeviceManager().getMode());
	}

	@Test
	public void deviceInfoParsesChannelsAndCapabilities() {
		byte[] raw = { 0x02, 0x05, 0x02, 0x04, 2,
				(byte) 0xF4, 0x01, 0, 0, (byte) 0xD2, 0x03,
				0x10, 0x27, 0, 0, 0x01, 0x7F,
				0x03, (byte) 0x80, 0, 0 };
		// The asserts below give this buffer's fields: interface, address, manufacturer, category,
		// two channels with values and currencies, then the capability bytes.
		DeviceInfo info = new DeviceInfo(raw);
		assertEquals("eSSP", info.getInterfaceTypeString());
		assertEquals(5, info.getAddress());
		assertEquals("Innovative Technology", info.getManufacturerString());
		assertEquals("Note recycler", info.getCategoryString());
		assertEquals(2, info.getNumberOfChannels());
		assertEquals(500, info.getValue(0));
		assertEquals(10000, info.getValue(1));
		assertEquals("EUR", info.getCurrencyString(0));
		assertEquals("Unknown", info.getCurrencyString(1));
		assertTrue(info.hasCapabilities(DeviceInfo.CAPS_SET_CREDIT | DeviceInfo.CAPS_SET_BEZEL_COLOR));
		assertFalse(info.hasCapabilities(DeviceInfo.CAPS_PAYOUT));
		assertFalse(info.isTokenReader());

		// without the capability bytes every capability counts as present
		assertTrue(new DeviceInfo(Arrays.copyOf(raw, 17)).hasCapabilities(DeviceInfo.CAPS_FIRMWAREUPDATE));
		// a short channel block leaves the channels without values
		DeviceInfo cut = new DeviceInfo(Arrays.copyOf(raw, 12));
		assertEquals(0, cut.getValue(1));
		assertEquals("Unknown", cut.getCurrencyString(0));
		// A five-byte header with no channel data; its category makes it a token reader, and its
		// interface code has no name.
		DeviceInfo token = new DeviceInfo(new byte[] { 0x09, 0, 0x04, 0x06, 0 });
		assertTrue(token.isTokenReader());
		assertEquals("Unknown", token.getInterfaceTypeString());
	}
}
