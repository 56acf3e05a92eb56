/**
 * Holds application-wide settings as static final constants: screen resolution, a debug switch,
 * title and about text, default states for logging and auto-update, and an ethernet switch. javac
 * inlines primitive and string constants, so classes that use them must be recompiled after any
 * change.
 */
public final class Config {
	public static final int RES_X = 1024, RES_Y = 600; // full resolution

	public static final boolean DEBUG = false;

	public static final String title = "Universal Interface Demonstration Software";
	public static final String version = "1.50";

	public static final String about_infotext = "Universal Interface Demonstration Software\n"
			+ "Version 1.50, built: 07.05.2013 17:04\n\n"
			+ "Copyright (c) Sample Vendor GmbH\n\n"
			+ "www.vendor.example";

	public static final boolean autoupdate_enabled_default = false;
	public static final boolean log_enabled_default = true;
	public static final boolean log_visible_default = false;
	public static final boolean log_autoscroll_default = true;
	public static final boolean log_packets_received = true;
	public static final boolean log_packets_sent = true;

	public static final boolean use_ethernet = false;
}
