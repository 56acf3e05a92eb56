/*
 * Stand-in for the Universal Interface board: not the board, nor its firmware. No machine here has
 * the board, so this plain stand-in keeps the board's state in memory and answers the commands
 * that DeviceManager sends, framed as CommandPacket and ResponsePacket frame them, with the
 * project's CRC16. It listens on 127.0.0.1 (one client at a time, state kept across clients) and
 * prints one line for each command it answered.
 *
 *   java -cp target/classes stubs/UniversalInterfaceStub.java [tcp port, default 1337] [token id]
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class UniversalInterfaceStub {

	static final int DONE = 0xF0, NO_LINES = 0xF2, BUSY = 0xF5, NEXT_CHUNK = 0xFA, NOT_EXACT = 0xFC, DENIED = 0xFD;

	/** One cash device on the board. */
	static class Device {
		int type, address, manufacturer, category, capabilities;
		int[] values, currencies, inventory, credit;
		int inhibits, routing, status, firmware_size, firmware_count, bezel;
		long token;

		Device(int type, int address, int manufacturer, int category, int[] values, int currency, int capabilities) {
			this.type = type;
			this.address = address;
			this.manufacturer = manufacturer;
			this.category = category;
			this.values = values;
			this.currencies = new int[values.length];
			java.util.Arrays.fill(currencies, currency);
			this.capabilities = capabilities;
			this.inventory = new int[values.length];
			this.credit = new int[values.length];
		}

		boolean isTokenReader() {
			return category == 0x06 && manufacturer == 0x04;
		}
	}

	int mode = 1;
	int[] relais = new int[2], pwm = new int[2];
	int[] io_mode = new int[4], io_level = new int[4], dac = new int[4];
	static final int NUM_ADC = 2, NUM_DAC = 1;
	// per serial port: baud index, databits, parity index, stopbits
	int[][] serial = { { 12, 8, 0, 1 }, { 12, 8, 0, 1 } };
	ByteArrayOutputStream[] rx = { new ByteArrayOutputStream(), new ByteArrayOutputStream() };
	boolean dtr, rts;
	Device[] devices = new Device[2];
	byte[] eeprom = new byte[0];
	long silent_until, busy_until;

	Socket client;
	InputStream in;
	OutputStream out;

	UniversalInterfaceStub(long token) {
		// eSSP note recycler of Innovative Technology with every capability DeviceInfo names
		devices[0] = new Device(0x02, 0, 0x02, 0x04, new int[] { 500, 1000, 2000 }, 0x03D2, 0x010783F7);
		devices[0].inventory = new int[] { 10, 5, 2 };
		devices[0].inhibits = 0x07;
		// ccTalk token reader of RF Tech that sets and gets credit only
		devices[1] = new Device(0x01, 2, 0x04, 0x06, new int[] { 100 }, 0x03E8, 0x0003);
		devices[1].token = token;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1337;
		long token = args.length > 1 ? Long.parseLong(args[1]) : 0x00C0FFEE;
		new UniversalInterfaceStub(token).serve(port);
	}

	void serve(int port) throws IOException {
		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
			System.out.println("Universal Interface stand-in listening on 127.0.0.1:" + port);
			while (true) {
				try (Socket socket = server.accept()) {
					client = socket;
					in = socket.getInputStream();
					out = socket.getOutputStream();
					System.out.println("client connected");
					while (true)
						command();
				} catch (IOException e) {
					System.out.println("client gone");
				}
			}
		}
	}

	/** Reads one command frame and answers it. */
	void command() throws IOException {
		int len = in.read();
		if (len < 0)
			throw new EOFException();
		byte[] frame = new byte[len + 1];
		frame[0] = (byte) len;
		if (in.readNBytes(frame, 1, len) < len)
			throw new EOFException();
		if (len < 5 || crc(frame, 0, len - 1) != ((frame[len - 1] & 0xFF) | (frame[len] & 0xFF) << 8)) {
			System.out.println("dropped a frame with a bad checksum");
			return;
		}
		int id = frame[1] & 0xFF, group = frame[2] & 0xFF, cmd = frame[3] & 0xFF;
		int[] p = new int[len - 5];
		for (int i = 0; i < p.length; i++)
			p[i] = frame[4 + i] & 0xFF;

		long now = System.currentTimeMillis();
		if (now < silent_until) {
			System.out.printf("%02X/%02X ignored while rebooting%n", group, cmd);
			return;
		}
		if (now < busy_until) {
			reply(id, group, cmd, BUSY, new byte[0]);
			return;
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int res;
		try {
			res = answer(group, cmd, p, data);
		} catch (IndexOutOfBoundsException e) {
			res = DENIED;
			data.reset();
		}
		reply(id, group, cmd, res, data.toByteArray());

		if (res == DONE && group == 0x01 && cmd == 0x00) {
			silent_until = System.currentTimeMillis() + 2000;
			busy_until = silent_until + 2000;
		} else if (res == DONE && group == 0x01 && cmd == 0x04) {
			receiveFlash();
		} else if (res == DONE && group == 0x01 && cmd == 0x05) {
			receiveEEPROM(le(p, 0, 4));
		}
	}

	/** Fills data with the reply's data and returns the reply code. */
	int answer(int group, int cmd, int[] p, ByteArrayOutputStream data) {
		switch (group << 8 | cmd) {
		// ---- system
		case 0x0100: // Reset
			return DONE;
		case 0x0101: // enterBootloader
			mode = 0;
			return DONE;
		case 0x0102: // exitBootloader
			mode = 1;
			return DONE;
		case 0x0103: // getMode
			data.write(mode);
			return DONE;
		case 0x0104: // programFlash
			return mode == 0 ? DONE : DENIED;
		case 0x0105: // programEEPROM [size 4 bytes LE]
			le(p, 0, 4);
			return mode == 0 ? DONE : DENIED;
		case 0x0106: // getFirmwareVersion
			data.write(1);
			data.write(50);
			return DONE;

		// ---- IO
		case 0x0200: // getNumberOfIOs
			data.writeBytes(new byte[] { (byte) relais.length, (byte) pwm.length, (byte) io_mode.length, NUM_ADC, NUM_DAC });
			return DONE;
		case 0x0202: // setRelais
			relais[p[0]] = p[1];
			return DONE;
		case 0x0203: // getRelais
			data.write(relais[p[0]]);
			return DONE;
		case 0x0204: // setPWM
			pwm[p[0]] = p[1];
			return DONE;
		case 0x0205: // getPWM
			data.write(pwm[p[0]]);
			return DONE;
		case 0x0206: // setIOConfig
			if (p[1] != 0x00 && p[1] != 0x03 && p[1] != 0x20 && !(p[1] == 0x80 && p[0] < NUM_DAC))
				return DENIED;
			io_mode[p[0]] = p[1];
			return DONE;
		case 0x0207: // getIOConfig
			data.write(io_mode[p[0]]);
			return DONE;
		case 0x0208: // setIOValue [port, value] or setDACValue [port, lo, hi]
			if (p.length == 3)
				dac[p[0]] = Math.min(le(p, 1, 2), 4095);
			else
				io_level[p[0]] = p[1];
			return DONE;
		case 0x0209: // getIOValue [from, to]
			for (int port = p[0]; port <= p[1]; port++)
				data.write(ioValue(port));
			return DONE;
		case 0x020a: // getADCValue
			if (p[0] >= NUM_ADC)
				return DENIED;
			int adc = io_mode[p[0]] == 0x80 ? dac[p[0]] : (ioValue(p[0]) != 0 ? 4095 : 0);
			data.write(adc);
			data.write(adc >> 8);
			return DONE;

		// ---- serial ports
		case 0x0300: // getNumberOfSerialPorts
			data.write(serial.length);
			return DONE;
		case 0x0301: case 0x0303: case 0x0305: case 0x0307: // set baud, databits, parity, stopbits
			serial[p[0]][(cmd - 1) / 2] = p[1];
			return DONE;
		case 0x0302: case 0x0304: case 0x0306: case 0x0308: // get baud, databits, parity, stopbits
			data.write(serial[p[0]][(cmd - 1) / 2]);
			return DONE;
		case 0x0309: // Transmit: the loopback plug brings the bytes back
			for (int i = 1; i < p.length; i++)
				rx[p[0]].write(p[i]);
			return DONE;
		case 0x030b: { // Receive
			byte[] buffered = rx[p[0]].toByteArray();
			int n = Math.min(buffered.length, 122);
			data.write(buffered, 0, n);
			rx[p[0]].reset();
			rx[p[0]].write(buffered, n, buffered.length - n);
			return DONE;
		}
		case 0x030d: // ClearRXBuffer
			rx[p[0]].reset();
			return DONE;
		case 0x030e: case 0x030f: case 0x0310: case 0x0311: case 0x0312: case 0x0313: // control lines
			if (p[0] >= serial.length)
				return DENIED;
			if (p[0] != 0)
				return NO_LINES;
			if (cmd == 0x0e)
				dtr = p[1] != 0;
			else if (cmd == 0x10)
				rts = p[1] != 0;
			else // DSR follows DTR and CTS follows RTS
				data.write((cmd == 0x0f || cmd == 0x12 ? dtr : rts) ? 1 : 0);
			return DONE;

		// ---- cash devices
		case 0x0400: // getNumberOfDevices
			data.write(devices.length);
			return DONE;
		}
		if (group != 0x04)
			return DENIED;
		Device dev = devices[p[0]];
		switch (cmd) {
		case 0x01: // getDeviceInfo
			data.writeBytes(new byte[] { (byte) dev.type, (byte) dev.address, (byte) dev.manufacturer, (byte) dev.category, (byte) dev.values.length });
			for (int i = 0; i < dev.values.length; i++) {
				writeLE(data, dev.values[i], 4);
				writeLE(data, dev.currencies[i], 2);
			}
			writeLE(data, dev.capabilities, 4);
			return DONE;
		case 0x04: // getDeviceStatus
			data.write(dev.status);
			return DONE;
		case 0x10: // clearDeviceErrorStatus
			dev.status = 0;
			return DONE;
		case 0x05: // setDeviceCredit
			dev.credit = channels(p, dev);
			return DONE;
		case 0x06: // getDeviceCredit
			for (int c : dev.credit)
				writeLE(data, c, 2);
			return DONE;
		case 0x07: // setInventory
			dev.inventory = channels(p, dev);
			return DONE;
		case 0x08: // getDeviceInventory
			for (int c : dev.inventory)
				writeLE(data, c, 2);
			return DONE;
		case 0x09: // setInhibits
			dev.inhibits = le(p, 1, 2);
			return DONE;
		case 0x0a: // getInhibits
			writeLE(data, dev.inhibits, 2);
			return DONE;
		case 0x0b: // setRouting
			dev.routing = le(p, 1, 2);
			return DONE;
		case 0x0c: // getRouting
			writeLE(data, dev.routing, 2);
			return DONE;
		case 0x0d: { // payoutByDenomination
			int[] count = channels(p, dev);
			for (int i = 0; i < count.length; i++)
				if (count[i] > dev.inventory[i])
					return NOT_EXACT;
			for (int i = 0; i < count.length; i++)
				dev.inventory[i] -= count[i];
			return DONE;
		}
		case 0x0e: { // floatByDenomination
			int[] level = channels(p, dev);
			for (int i = 0; i < level.length; i++)
				if (dev.inventory[i] < level[i])
					return NOT_EXACT;
			dev.inventory = level;
			return DONE;
		}
		case 0x0f: // emptyDevice
			dev.inventory = new int[dev.values.length];
			return DONE;
		case 0x12: // GetTokenID
			if (!dev.isTokenReader())
				return DENIED;
			writeLE(data, (int) dev.token, 4);
			return DONE;
		case 0x14: // SetBezelColor [dev, r, g, b]
			if ((dev.capabilities & 0x8000) == 0)
				return DENIED;
			dev.bezel = p[1] << 16 | p[2] << 8 | p[3];
			System.out.printf("device %d bezel colour %06X%n", p[0], dev.bezel);
			return DONE;
		case 0x40: // updateDeviceFirmwareBegin [dev, size 4 bytes LE]
			if ((dev.capabilities & 0x1000000) == 0)
				return DENIED;
			dev.firmware_size = le(p, 1, 4);
			dev.firmware_count = 0;
			dev.status = 0x4F;
			return DONE;
		case 0x41: // updateDeviceFirmwareWrite [dev, bytes...]
			if (dev.status != 0x4F)
				return DENIED;
			dev.firmware_count += p.length - 1;
			if (dev.firmware_count < dev.firmware_size)
				return NEXT_CHUNK;
			System.out.println("device " + p[0] + " firmware received, " + dev.firmware_count + " bytes");
			dev.status = 0;
			return DONE;
		}
		return DENIED;
	}

	int ioValue(int port) {
		switch (io_mode[port]) {
		case 0x20:
			return io_level[port] != 0 ? 1 : 0;
		case 0x03:
			return 1;
		case 0x80:
			return dac[port] >= 2048 ? 1 : 0;
		}
		return 0;
	}

	/** Reads the raw Intel HEX text that follows programFlash up to its end record. */
	void receiveFlash() throws IOException {
		int records = 0, bytes = 0;
		boolean sound = true;
		client.setSoTimeout(2000);
		try {
			for (int type = -1; type != 0x01;) {
				int c = in.read();
				if (c < 0)
					throw new EOFException();
				if (c != ':')
					continue;
				int n = hex(), sum = n;
				int[] rest = new int[n + 4];
				for (int i = 0; i < rest.length; i++) {
					rest[i] = hex();
					sum += rest[i];
				}
				type = rest[2];
				if (n < 0 || (sum & 0xFF) != 0 || type < 0 || rest[rest.length - 1] < 0)
					sound = false;
				records++;
				bytes += n;
			}
		} catch (SocketTimeoutException e) {
			sound = false;
		} finally {
			client.setSoTimeout(0);
		}
		System.out.println("flash: " + records + " records, " + bytes + " data bytes, " + (sound ? "sound" : "a bad record"));
		reply(0, 0x01, 0x04, sound ? DONE : DENIED, new byte[0]);
	}

	/** Reads one hex pair, or gives -1 for anything else. */
	int hex() throws IOException {
		int hi = Character.digit(in.read(), 16), lo = Character.digit(in.read(), 16);
		return hi < 0 || lo < 0 ? -1 : hi << 4 | lo;
	}

	void receiveEEPROM(int size) throws IOException {
		byte[] bytes = in.readNBytes(size);
		if (bytes.length < size)
			throw new EOFException();
		eeprom = bytes;
		System.out.printf("EEPROM: %d bytes stored, CRC16 %04X%n", size, crc(bytes, 0, size) & 0xFFFF);
		reply(0, 0x01, 0x05, DONE, new byte[0]);
	}

	void reply(int id, int group, int cmd, int res, byte[] data) throws IOException {
		byte[] frame = new byte[data.length + 5];
		frame[0] = (byte) (data.length + 4);
		frame[1] = (byte) id;
		frame[2] = (byte) res;
		System.arraycopy(data, 0, frame, 3, data.length);
		int crc = crc(frame, 0, data.length + 3);
		frame[data.length + 3] = (byte) crc;
		frame[data.length + 4] = (byte) (crc >> 8);
		out.write(frame);
		out.flush();
		StringBuilder hex = new StringBuilder();
		for (byte b : data)
			hex.append(String.format(" %02X", b));
		System.out.printf("%02X/%02X -> %02X%s%n", group, cmd, res, hex);
	}

	static int crc(byte[] bytes, int from, int count) {
		CRC16 crc = new CRC16((short) 0xFFFF);
		for (int i = from; i < from + count; i++)
			crc.nextByte(bytes[i]);
		return crc.getChecksum() & 0xFFFF;
	}

	/** Little-endian number of count bytes at p[from]; throws when the payload is too short. */
	static int le(int[] p, int from, int count) {
		int value = 0;
		for (int i = count - 1; i >= 0; i--)
			value = value << 8 | p[from + i];
		return value;
	}

	static void writeLE(ByteArrayOutputStream data, int value, int count) {
		for (int i = 0; i < count; i++)
			data.write(value >> (8 * i));
	}

	/** The 2-byte little-endian value per channel after the device byte. */
	static int[] channels(int[] p, Device dev) {
		int[] values = new int[dev.values.length];
		for (int i = 0; i < values.length; i++)
			values[i] = le(p, 1 + 2 * i, 2);
		return values;
	}
}
