/**
 * Drives a board over a BaseIO link by sending framed commands and waiting for the matching reply.
 * Each command is a subsystem type byte, a command byte and an optional payload. Nearly every
 * public method packs its arguments into bytes, mostly single bytes and 16-bit values low byte
 * first, and calls writeCommand, which builds and checksums a CommandPacket, writes and logs it,
 * then hands over to getResponse. getResponse polls the link in 1 ms steps on one tick counter
 * bounded by timeout, until a packet arrives with a matching length, a valid checksum and a
 * matching or zero ID. Both are synchronized, so one command and its reply complete before another
 * starts on the same instance, and with no io set writeCommand returns null without touching the
 * link.
 */
public class DeviceManager {

	/**
	 * Link used for every read and write; the no-argument constructor leaves it null, and as it is
	 * package-visible, code in the same package can set it later.
	 */
	BaseIO io;
	/**
	 * Wait budget for getResponse, counted as sleep-loop iterations rather than measured time, so
	 * the real wait can exceed this many milliseconds.
	 */
	private int timeout;
	
	public DeviceManager() {
		this(null);
	}
	
	public DeviceManager(BaseIO io) {
		this.io = io;
		this.timeout = 1000; 
	}
	
	/**
	 * Takes effect on the next getResponse; with zero or less neither wait loop runs, so only
	 * bytes already buffered are read in a single pass.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/*
	 * SYSTEM SUBSYSTEM FUNCTION	0x01	(System Management)
	 */
	public ResponsePacket Reset() {
		return writeCommand(0x01, 0x00, null);
	}
	
	public ResponsePacket enterBootloader() {
		return writeCommand(0x01, 0x01, null);
	}
	
	public ResponsePacket exitBootloader() {
		return writeCommand(0x01, 0x02, null);
	}
	
	public ResponsePacket getMode() {
		return writeCommand(0x01, 0x03, null);
	}
	
	public ResponsePacket programFlash() {
		return writeCommand(0x01, 0x04, null);
	}

	public ResponsePacket programEEPROM(byte[] eeprom) {
		if(eeprom == null || io == null)
			return null;

		// The size goes first, low byte first, then the file follows raw once the board accepts.
		ResponsePacket responsePacket = writeCommand(0x01, 0x05, new byte[] { (byte) eeprom.length, (byte) (eeprom.length >> 8), (byte) (eeprom.length >> 16), (byte) (eeprom.length >> 24) });
		// Only a reply code of 0xF0 lets the raw image follow; any other reply, or null on
		// timeout, is returned unchanged and the data is not sent.
		if(responsePacket != null && responsePacket.getResponse() == 0xF0) {
			writeRawBytes(eeprom);
			// Waits for a second reply with no command passed, so getResponse skips the ID check.
			return getResponse(null);
		}
		return responsePacket;
	}
	
	public ResponsePacket getFirmwareVersion() {
		return writeCommand(0x01, 0x06, null);
	}
	
	public ResponsePacket beginProgram(int cmd) {
		// Only the low 8 bits of cmd are sent.
		return writeCommand(0x01, 0x10, new byte[]{(byte) cmd} );
	}
	
	/*
	 * IO SUBSYSTEM FUNCTION		0x02	(RELAIS, PWM, IO, DAC, ADC)
	 */
	
	public ResponsePacket getNumberOfIOs() {
		return writeCommand(0x02, 0x00, null);
	}
	
	public ResponsePacket setRelais(int relaisNo, boolean state) {
		// The boolean goes out as 1 or 0 after the relay number byte.
		return writeCommand(0x02, 0x02, new byte[]{(byte) relaisNo, (state ? (byte) 1 : (byte) 0)} );
	}
	
	public ResponsePacket getRelais(int relaisNo) {
		return writeCommand(0x02, 0x03, new byte[]{(byte) relaisNo} );
	}
	
	public ResponsePacket setPWM(int mosfet, int dutyCycle) {
		// dutyCycle is cut to its low byte, so 256 is sent as 0 and 300 as 44.
		return writeCommand(0x02, 0x04, new byte[]{(byte) mosfet, (byte) dutyCycle} );
	}
	
	public ResponsePacket getPWM(int mosfet) {
		return writeCommand(0x02, 0x05, new byte[]{(byte) mosfet} );
	}
	
	public ResponsePacket setIOConfig(int portNo, int mode) {
		return writeCommand(0x02, 0x06, new byte[]{(byte) portNo, (byte) mode} );
	}
	
	public ResponsePacket getIOConfig(int portNo) {
		return writeCommand(0x02, 0x07, new byte[]{(byte) portNo} );
	}
	
	public ResponsePacket getIOValue(int portFrom, int portTo) {
		// Asks for a range of ports, sending the first and last port as one byte each.
		return writeCommand(0x02, 0x09, new byte[]{(byte) portFrom, (byte) portTo} );
	}
	
	public ResponsePacket setIOValue(int portNo, int value) {
		return writeCommand(0x02, 0x08, new byte[]{(byte) portNo, (byte) value} );
	}
	
	public ResponsePacket setDACValue(int portNo, int value) {
		// value is split low byte first; 1000 goes out as 0xE8, 0x03, so only 0 to 65535 keeps its
		// value.
		return writeCommand(0x02, 0x08, new byte[]{(byte) portNo, (byte) (value & 0xFF), (byte) ((value >> 8) & 0xFF)} );
	}
	
	public ResponsePacket getADCValue(int portNo) {
		return writeCommand(0x02, 0x0a, new byte[]{(byte) portNo} );
	}
	
	/*
	 * SERIAL SUBSYSTEM FUNCTION	0x03
	 */
	
	public ResponsePacket getNumberOfSerialPorts() {
		return writeCommand(0x03, 0x00, null);
	}
	
	// Sends up to 121 bytes; longer data is rejected
	public ResponsePacket Transmit(int port, byte[] tx) {
		// A null tx returns null without touching the link.
		if(tx != null) {
			if(tx.length > 121 )
				return null;
			
			// The port byte is prepended, so the payload is at most 122 bytes.
			byte[] buf = new byte[tx.length + 1];
			buf[0] = (byte) port;
			for(int i=0;i < tx.length;i++)
				buf[i+1] = tx[i];
			
			return writeCommand(0x03, 0x09, buf);
		}

		return null;
	}
	
	public ResponsePacket Receive(int port) {
		return writeCommand(0x03, 0x0b, new byte[]{(byte) port} );
	}
	
	public ResponsePacket ClearRXBuffer(int port) {
		return writeCommand(0x03, 0x0d, new byte[]{(byte) port} );
	}
	
	public ResponsePacket setBaudrate(int port, int baudRate) {
		// Only the low 8 bits of baudRate are sent; 9600 would go out as 0x80.
		return writeCommand(0x03, 0x01, new byte[]{(byte) port, (byte) baudRate} );
	}
	
	public ResponsePacket getBaudrate(int port) {
		return writeCommand(0x03, 0x02, new byte[]{(byte) port} );
	}
	
	public ResponsePacket setDatabits(int port, int databits) {
		return writeCommand(0x03, 0x03, new byte[]{(byte) port, (byte) databits} );
	}
	
	public ResponsePacket getDatabits(int port) {
		return writeCommand(0x03, 0x04, new byte[]{(byte) port} );
	}
	
	public ResponsePacket setParity(int port, int parity) {
		return writeCommand(0x03, 0x05, new byte[]{(byte) port, (byte) parity} );
	}
	
	public ResponsePacket getParity(int port) {
		return writeCommand(0x03, 0x06, new byte[]{(byte) port} );
	}
	
	public ResponsePacket setStopbits(int port, int stopBits) {
		return writeCommand(0x03, 0x07, new byte[]{(byte) port, (byte) stopBits} );
	}
	
	public ResponsePacket getStopbits(int port) {
		return writeCommand(0x03, 0x08, new byte[]{(byte) port} );
	}
	
	// For RS-232
	public ResponsePacket setDTR(int port, boolean state) {
		return writeCommand(0x03, 0x0e, new byte[]{(byte) port, (state ? (byte) 1 : (byte) 0)} );
	}

	// For RS-232
	public ResponsePacket getDTR(int port) {
		return writeCommand(0x03, 0x0f, new byte[]{(byte) port} );
	}
	
	// For RS-232
	public ResponsePacket setRTS(int port, boolean state) {
		return writeCommand(0x03, 0x10, new byte[]{(byte) port, (state ? (byte) 1 : (byte) 0)} );
	}
	
	// For RS-232
	public ResponsePacket getRTS(int port) {
		return writeCommand(0x03, 0x11, new byte[]{(byte) port} );
	}
	
	// For RS-232
	public ResponsePacket getDSR(int port) {
		return writeCommand(0x03, 0x12, new byte[]{(byte) port} );
	}
	
	// For RS-232
	public ResponsePacket getCTS(int port) {
		return writeCommand(0x03, 0x13, new byte[]{(byte) port} );
	}
	
	/*
	 * PERIPHERAL DEVICE SUBSYSTEM	0x04	(Cash devices)
	 */
	public ResponsePacket getNumberOfDevices() {
		return writeCommand(0x04, 0x00, null);
	}
	
	public ResponsePacket getDeviceInfo(int deviceNo) {
		return writeCommand(0x04, 0x01, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket getRouting(int deviceNo) {
		return writeCommand(0x04, 0x0c, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket setRouting(int deviceNo, int routing) {
		// The 16-bit value routing is sent low byte first after the device byte.
		return writeCommand(0x04, 0x0b, new byte[] {(byte) deviceNo, (byte) (routing & 0xFF), (byte) ((routing >> 8) & 0xFF)} );
	}
	
	public ResponsePacket getInhibits(int deviceNo) {
		return writeCommand(0x04, 0x0a, new byte[] {(byte) deviceNo} );
	}

	public ResponsePacket setInhibits(int deviceNo, int inhibits) {
		// Same layout as setRouting: the device byte, then the 16-bit mask low byte first.
		return writeCommand(0x04, 0x09, new byte[] {(byte) deviceNo, (byte) (inhibits & 0xFF), (byte) ((inhibits >> 8) & 0xFF)} );
	}
	
	public ResponsePacket getDeviceCredit(int deviceNo) {
		return writeCommand(0x04, 0x06, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket getDeviceInventory(int deviceNo) {
		return writeCommand(0x04, 0x08, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket emptyDevice(int deviceNo) {
		return writeCommand(0x04, 0x0f, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket getDeviceStatus(int deviceNo) {
		return writeCommand(0x04, 0x04, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket clearDeviceErrorStatus(int deviceNo) {
		return writeCommand(0x04, 0x10, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket payoutByDenomination(int deviceNo, int[] amount) {
		if(amount == null)
			return null;
		int ptr = 0;
		
		// The payload is the device byte followed by two bytes per entry, low byte first; device 2
		// with {5, 300} becomes 02 05 00 2C 01, and an empty array sends only the device byte.
		byte[] arr = new byte[(amount.length * 2) + 1];
		arr[ptr++] = (byte) (deviceNo & 0xFF);
		for(int i=0;i < amount.length;i++) {
			arr[ptr++] = (byte) ((amount[i] >> 0) & 0xFF);
			arr[ptr++] = (byte) ((amount[i] >> 8) & 0xFF);
		}
		
		return writeCommand(0x04, 0x0d, arr);
	}
	
	public ResponsePacket floatByDenomination(int deviceNo, int[] amount) {
		if(amount == null)
			return null;
		int ptr = 0;
		
		// Same encoding as payoutByDenomination, sent under command 0x0e.
		byte[] arr = new byte[(amount.length * 2) + 1];
		arr[ptr++] = (byte) (deviceNo & 0xFF);
		for(int i=0;i < amount.length;i++) {
			arr[ptr++] = (byte) ((amount[i] >> 0) & 0xFF);
			arr[ptr++] = (byte) ((amount[i] >> 8) & 0xFF);
		}
		
		return writeCommand(0x04, 0x0e, arr);
	}
	
	public ResponsePacket setDeviceCredit(int deviceNo, int[] amount) {
		if(amount == null)
			return null;
		int ptr = 0;
		
		byte[] arr = new byte[(amount.length * 2) + 1];
		arr[ptr++] = (byte) (deviceNo & 0xFF);
		for(int i=0;i < amount.length;i++) {
			// The cast alone keeps the low 8 bits, so this gives the same bytes as the masked form
			// used for payouts.
			arr[ptr++] = (byte) ((amount[i] >> 0));
			arr[ptr++] = (byte) ((amount[i] >> 8));
		}
		
		return writeCommand(0x04, 0x05, arr);
	}
	
	public ResponsePacket setInventory(int deviceNo, int[] amount) {
		if(amount == null)
			return null;
		int ptr = 0;
		
		// Same two-bytes-per-entry layout as setDeviceCredit, sent under command 0x07.
		byte[] arr = new byte[(amount.length * 2) + 1];
		arr[ptr++] = (byte) (deviceNo & 0xFF);
		for(int i=0;i < amount.length;i++) {
			arr[ptr++] = (byte) ((amount[i] >> 0));
			arr[ptr++] = (byte) ((amount[i] >> 8));
		}
		
		return writeCommand(0x04, 0x07, arr);
	}
	
	public ResponsePacket GetTokenID(int deviceNo) {
		return writeCommand(0x04, 0x12, new byte[] {(byte) deviceNo} );
	}
	
	public ResponsePacket GetBezelColor(int deviceNo) {
		return null;
	}
	
	public ResponsePacket SetBezelColor(int deviceNo, int red, int green, int blue) {
		// Each colour component is cut to one byte.
		return writeCommand(0x04, 0x14, new byte[] {(byte) deviceNo, (byte) red, (byte) green, (byte) blue} );
	}
	
	// Firmware Update:
	public ResponsePacket updateDeviceFirmwareBegin(int device, int size) {
	    // The device byte comes first, then the image size as four bytes, low byte first; the
	    // image data itself is sent by updateDeviceFirmwareWrite.
	    return writeCommand(0x04, 0x40, new byte[] { (byte) device, (byte) size, (byte) (size >> 8), (byte) (size >> 16), (byte) (size >> 24) });
	}
	
	public ResponsePacket updateDeviceFirmwareWrite(int device, byte[] firmware) {
	    // The device byte is prepended to the chunk; a null firmware throws NullPointerException
	    // here.
	    byte [] tmp = new byte[firmware.length + 1];
	    tmp[0] = (byte) device;
	    for(int i=0;i < firmware.length;i++)
	        tmp[i+1] = firmware[i];
	    return writeCommand(0x04, 0x41, tmp);
	}
	
	public void writeRawBytes(byte[] b) {
		// Writes the bytes with no framing or checksum and waits for no reply; any write exception
		// is dropped.
		if(b != null && io != null) {
			try {
				io.writeBytes(b);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Synchronized with getResponse on this instance, so one thread holds the lock across its
	 * write and read and no other thread's command can consume this reply.
	 */
	private synchronized ResponsePacket writeCommand(int type, int command, byte[] data) {
		if(io == null) {
			return null;
		}
		CommandPacket cp = new CommandPacket(type, command, data);
		// The checksum is set before the packet is logged and serialized.
		cp.calculateChecksum();	
		Logger.getInstance().println("SENT: " + cp.toHex());
		
		// attempt to write to the IO
		try {
			try {
				io.writeBytes(cp.toByteArray());
			} catch (Exception e) {
			}
		} catch (Exception e) {
			Logger.getInstance().println("DeviceManager::writeCommand::IOException\n");
		}
		// Passes the packet on so getResponse can compare reply IDs.
		return this.getResponse(cp);
	}
	
	/**
	 * Reads packet after packet within one timeout budget, drops any with a bad length, a bad
	 * checksum or a foreign ID, and returns the first that passes or null once the counter i
	 * reaches timeout.
	 */
	protected synchronized ResponsePacket getResponse(CommandPacket cp) {
		// keep reading until we have received a valid response or timeout expires
		ResponsePacket rp = null;
		int i = 0;
		try {
			do {
				// check if we got something
				while (i < timeout && io.bytesAvailable() == 0) {
					// no bytes available - sleep
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					i++;
				}

				// first byte is the packet length
				int len = 0;
				// If nothing arrived, len stays 0 and the packet is built from that single zero
				// byte.
				if (io.bytesAvailable() != 0) {
					try {
						len = io.readBytes(1)[0] & 0xFF;
					} catch (Exception e) {
					}
				}

				int ptr = 0;
				int av = 0;
				byte[] buf;

				// buf holds the length byte plus len more bytes; with len 5 it has 6 slots and is
				// full when ptr reaches 6.
				buf = new byte[len + 1];

				buf[ptr++] = (byte) len;

				while (i < timeout) {
					av = io.bytesAvailable();

					if (av != 0) {
						// we have bytes to read

						for (int j = 0; j < av; j++) {
							// Bytes past the expected end are left unread and stay buffered for
							// the next pass.
							if (ptr != len + 1) {
								try {
									buf[ptr++] = io.readBytes(1)[0];
								} catch (Exception e) {
								}
							}
						}

						if (ptr == len + 1) {
							// we have all the bytes we need - end loop
							break;
						}
					}
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					i++;
				}

				boolean isValid = false;

				rp = new ResponsePacket(buf);
				if (rp.getLength() == buf.length - 1) {
					// length matches the received data
					Logger.getInstance().println("RECV: " + rp.toHex());

					isValid = true;

					if (!rp.verifyChecksum()) {
						Logger.getInstance().println(
								"RECV: Invalid checksum, ResponsePacket will be skipped!");
						isValid = false;
					}

					// A reply ID of 0, or a null command, skips this check; otherwise a reply to
					// some other command is dropped and reading goes on.
					if (rp.getID() != 0
							&& cp != null && cp.getID() != rp.getID()) {
						Logger.getInstance().println(
								"RECV: IDs don't match (" + cp.getID()
										+ " != " + rp.getID()
										+ "), ResponsePacket " + rp.getID()
										+ " will be skipped!");
						isValid = false;
					}

					if (isValid) {
						// return current packet
						Logger.getInstance().lineBreak();
						return rp;
					}
				}
			} while (i < timeout);

		} catch (Exception e) {
			// Any exception from the link ends the wait with null.
			Logger.getInstance().println(
					"DeviceManager::getResponse::IOException\n");
			return null;
		}

		// Reached when the ticks run out without a valid packet.
		Logger.getInstance().println("RECV: Timeout!");
		Logger.getInstance().lineBreak();
		return null;
	}
}
