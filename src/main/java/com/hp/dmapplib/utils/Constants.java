/*
 * Shared string and number constants for the device library: storage names, encryption status
 * words, device type labels, peripheral names, key algorithm names, manufacturer names and paths
 * for reading CPU data. Each is a compile-time constant that the compiler inlines into its users.
 */
package com.hp.dmapplib.utils;

public class Constants {
	public static final String ENV_VARIABLE_EXTERNAL_STORAGE = "EXTERNAL_STORAGE";
	public static final String ENV_VARIABLE_SECONDARY_STORAGE = "SECONDARY_STORAGE";
	public static final String NAME_INTERNAL_STORAGE = "Internal Storage";
	public static final String NAME_SD_CARD = "SD card";
	public static final String NAME_USB_STORAGE = "USB Storage";

	public static final String ENCRYPTION_STATUS_ENCRYPTED = "Encrypted";
	public static final String ENCRYPTION_STATUS_NOT_ENCRYPTED = "NotEncrypted";
	public static final String ENCRYPTION_STATUS_NOT_SUPPORTED = "NotSupported";
	public static final String ENCRYPTION_STATUS_UNKNOWN = "Unknown";

	public static final String DEVICE_TYPE_OTHER = "Other";
	public static final String DEVICE_TYPE_SMARTPHONE = "Smartphone";
	public static final String DEVICE_TYPE_TABLET = "Tablet";

	public static final String PERIPHERAL_CLASS_NAME_CAMERA = "camera";
	public static final String PERIPHERAL_PARAMETERS_LOCATION_NAME_FRONT = "front";
	public static final String PERIPHERAL_PARAMETERS_LOCATION_NAME_BACK = "back";

	public static final String MODE_READ = "r";
	/**
	 * RSA, SHA-256 and SHA256withRSA are the standard Java security names for the key pair, digest
	 * and signature algorithms, so they can be passed straight to the platform's factory lookups.
	 */
	public static final String KEY_ALGORITHM = "RSA";
	public static final String KEY_HASH_ALGORITHM = "SHA-256";
	public static final String KEY_ALGORITHM_SIGNATURE = "SHA256withRSA";

	public static final String MANUFACTURER_SAMSUNG = "samsung";
	public static final String MANUFACTURER_LENOVO = "lenovo";

	/**
	 * A Linux cpufreq file in sysfs that holds cpu0's maximum frequency as a number in kHz.
	 */
	public static final String CPU_MAX_FREQUENCY_FILENAME = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";

	public static final int GB_IN_BYTES = 1024 * 1024;

	/**
	 * Used together as a command and its argument, these two values read /proc/cpuinfo with cat.
	 */
	public static final String BUILD_PROCESSOR_COMMAND1 = "/system/bin/cat";
	public static final String BUILD_PROCESSOR_COMMAND2 = "/proc/cpuinfo";

	public static final String NEW_LINE_CHAR = "\n";
	public static final String COLON = ":";
	public static final String GHZ = "GHz";
}
