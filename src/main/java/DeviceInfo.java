/*
 * Decodes a device description record. It reads five header bytes (interface type, address,
 * manufacturer, category, channel count), then six bytes per channel (a 4-byte value and a 2-byte
 * currency id), then a 4-byte capability mask, all little-endian. Parsing stops at the first
 * section the array is too short for and keeps the defaults for the rest. Getters map the numeric
 * codes to display names and fall back to "Unknown".
 */
import java.util.HashMap;

/*
 * Represents the capabilities and values
 * of a device
 */
public class DeviceInfo {
	/**
	 * Capability bit flags. They are combined with OR and tested together through hasCapabilities.
	 */
	public static final int CAPS_SET_CREDIT = 0x0001;
	public static final int CAPS_GET_CREDIT = 0x0002;
	public static final int CAPS_CHANGE_CREDIT = 0x0004;

	public static final int CAPS_SET_INVENTORY = 0x0010;
	public static final int CAPS_GET_INVENTORY = 0x0020;

	public static final int CAPS_SET_INHIBITS = 0x0040;
	public static final int CAPS_GET_INHIBITS = 0x0080;

	public static final int CAPS_SET_ROUTING = 0x0100;
	public static final int CAPS_GET_ROUTING = 0x0200;

	public static final int CAPS_SET_BEZEL_COLOR = 0x8000;
	
	public static final int CAPS_PAYOUT = 0x0001_0000;
	public static final int CAPS_FLOAT = 0x0002_0000;
	public static final int CAPS_EMPTY = 0x0004_0000;

	public static final int CAPS_FIRMWAREUPDATE = 0x0100_0000;

	private int type;
	private int address;
	private int manufacturer;
	private int category;
	private int num_channels;
	private int[] values;
	private int[] currencies;
	private int capabilities;

	private final String[] interface_strings = new String[] { "Unknown", // 0x00
			"ccTalk", // 0x01
			"eSSP", // 0x02
			"MDB", // 0x03
			"Executive" // 0x04
	};

	private final String[] category_strings = new String[] { "Unknown", // 0x00
			"Coin acceptor", // 0x01
			"Hopper", // 0x02
			"Note validator", // 0x03
			"Note recycler", // 0x04
			"Change giver", // 0x05
			"Cashless Device" // 0x06
	};

	private final String[] manufacturer_strings = new String[] { "Unknown", // 0x00
			"ComesteroGroup", // 0x01
			"Innovative Technology", // 0x02
			"Money Controls", // 0x03
			"RF Tech", // 0x04
			"SUZO"
	};

	private final HashMap<Integer, String> currency_strings = new HashMap<Integer, String>() {
		private static final long serialVersionUID = 1L;
		{
			put(0x009C, "CNY");
			put(0x00D0, "DKK");
			put(0x015C, "HUF");
			put(0x0188, "JPY");
			put(0x0242, "NOK");
			put(0x0283, "RUB");
			put(0x02F0, "SEK");
			put(0x02F4, "CHF");
			put(0x033A, "GBP");
			put(0x0348, "USD");
			put(0x03B2, "RON");
			put(0x03D4, "UAH");
			put(0x03D2, "EUR");
			put(0x03D9, "PLN");
			put(0x03E8, "TK0");
			put(0x03E9, "TK1");
			put(0x03EA, "TK2");
			put(0x03EB, "TK3");
			put(0x03EC, "TK4");
			put(0x03ED, "TK5");
			put(0x03EE, "TK6");
			put(0x03EF, "TK7");
			put(0x03F0, "TK8");
			put(0x03F1, "TK9");
		}
	};

	public DeviceInfo(byte[] raw) {
		// A default of -1 sets every bit. If the record ends before the capability block,
		// hasCapabilities therefore returns true for any mask.
		capabilities = -1;
		values = new int[0];
		currencies = new int[0];
		// For null or short input, the header fields stay 0 and both channel arrays stay empty.
		if (raw == null || raw.length < 5)
			return;
		type = raw[0] & 0xFF;
		address = raw[1] & 0xFF;
		manufacturer = raw[2] & 0xFF;
		category = raw[3] & 0xFF;
		num_channels = raw[4] & 0xFF;

		// Two channels need 5 + 12 = 17 bytes. If the check fails, num_channels keeps the header
		// value while the arrays stay empty, so getNumberOfChannels can report channels that
		// getValue answers with 0.
		if (raw.length < 5 + num_channels * 6)
			return;
		values = new int[num_channels];
		currencies = new int[num_channels];

		for (int i = 0; i < num_channels; i++) {
			// Channel i starts at 5 + i * 6, so channel 1 starts at 11. A top byte of 0x80 or more
			// makes the value negative.
			values[i] = ((raw[5 + i * 6 + 0] & 0xFF) << 0)
					| ((raw[5 + i * 6 + 1] & 0xFF) << 8)
					| ((raw[5 + i * 6 + 2] & 0xFF) << 16)
					| ((raw[5 + i * 6 + 3] & 0xFF) << 24);

			currencies[i] = ((raw[5 + i * 6 + 4] & 0xFF) << 0)
					| ((raw[5 + i * 6 + 5] & 0xFF) << 8);
		}

		// The capability block starts right after the channels, at 17 for two channels, so the
		// record needs 21 bytes in total.
		if (raw.length < 5 + num_channels * 6 + 4)
			return;

		capabilities = ((raw[5 + num_channels * 6 + 0] & 0xFF) << 0)
				| ((raw[5 + num_channels * 6 + 1] & 0xFF) << 8)
				| ((raw[5 + num_channels * 6 + 2] & 0xFF) << 16)
				| ((raw[5 + num_channels * 6 + 3] & 0xFF) << 24);
	}

	/*
	 * Returns the channel value or 0
	 */
	public int getValue(int channel) {
		// Returns 0 for any channel beyond those parsed, including every channel when the channel
		// block was missing.
		return channel < values.length ? values[channel] : 0;
	}

	/*
	 * Returns the currency id of the given channel or 0
	 */
	public int getCurrency(int channel) {
		return channel < currencies.length ? currencies[channel] : 0;
	}

	/*
	 * Returns the currency name of the given channel or unknown
	 */
	public String getCurrencyString(int channel) {
		String result = null;
		if (channel < currencies.length) {
			// Ids not present in the map give null, which becomes "Unknown" below.
			result = currency_strings.get(currencies[channel]);
		}
		return result != null ? result : "Unknown";
	}

	/*
	 * Gets the number of channels the device supports.
	 */
	public int getNumberOfChannels() {
		return num_channels;
	}

	public int getInterfaceType() {
		return type;
	}

	public String getInterfaceTypeString() {
		// Codes are masked to 0..255 when parsed, so only codes past the end of the table need the
		// fallback.
		return type < interface_strings.length ? interface_strings[type]
				: "Unknown";
	}

	public int getManufacturer() {
		return manufacturer;
	}

	public String getManufacturerString() {
		return manufacturer < manufacturer_strings.length ? manufacturer_strings[manufacturer]
				: "Unknown";
	}

	public int getCategory() {
		return category;
	}

	public String getCategoryString() {
		return category < category_strings.length ? category_strings[category]
				: "Unknown";
	}

	public int getAddress() {
		return address;
	}
	
	/**
	 * True only for category code 6 combined with manufacturer code 4.
	 */
	public boolean isTokenReader(){
		if(category == 0x06 && manufacturer == 0x04) return true;
		return false;
	}

	public boolean hasCapabilities(int caps) {
		// Every bit in caps must be set. For example, CAPS_SET_CREDIT | CAPS_GET_CREDIT (0x0003)
		// needs both bits. A mask of 0 always passes.
		if ((capabilities & caps) == caps)
			return true;
		return false;
	}
}
