/*
 * Collects the shared strings of the analytics feature: intent actions, event ids and versions,
 * keys for feature flags, collection periods and last sync times, status labels and table names.
 */
package com.hp.apmagent.analytics.utils;

/**
 * This class represents the constants used by the Analytics components
 */
public class Constants {

	// Intent actions handled by the analytics service
	public static final String ACTION_NETWORK_STATS_EVENT = "send_network_statistics";
	/**
	 * AnalyticsService compares incoming intent actions against these four with exact,
	 * case-sensitive equals, so a sender must use the same text.
	 */
	public static final String ACTION_BATTERY_EVENT = "send_battery_info";
	public static final String ACTION_STORAGE_EVENT = "send_storage_info";
	public static final String ACTION_MEMORY_EVENT = "send_memory_info";

	// Storage path for getting external storage
	public static final String STORAGE_PATH = "/storage";

	// Logical ids of the Analytic events
	public static final String ID_NETWORK_UTIL = "11.10";
	/**
	 * Ids are strings, so "11.10" and "11.1" stay distinct; parsing them as numbers would merge
	 * them.
	 */
	public static final String ID_BATTERY_INFO = "11.5";
	public static final String ID_CUSTOMER_INFO = "11.6";
	public static final String ID_MOBILE_APPUTIL = "11.7";
	public static final String ID_MOBILE_APP = "11.8";
	public static final String ID_MOBILE_SYSTEM = "11.4";
	public static final String ID_MOBILE_STORAGE = "11.11";
	public static final String ID_MOBILE_MEMORY = "11.12";

	// Versions of the Analytic events
	public static final String VERSION_NETWORK_UTIL = "1.1";
	/**
	 * Each event carries its own version string, kept apart from its id.
	 */
	public static final String VERSION_BATTERY_INFO = "1.1";
	public static final String VERSION_MOBILE_UNIT = "1.1";
	public static final String VERSION_CUSTOMER_INFO = "1.0";
	public static final String VERSION_MOBILE_APPUTIL = "1.0";
	public static final String VERSION_MOBILE_APP = "1.0";
	public static final String VERSION_MOBILE_SYSTEM = "1.1";
	public static final String VERSION_MOBILE_STORAGE = "1.0";
	public static final String VERSION_MOBILE_MEMORY = "1.0";

	// Name of the SDK platform
	public static final String OS_NAME = "Android";

	// Flag to denote feature enabled for enabling and disabling the feature
	public static final String IS_NETWORK_UTIL_ENABLED = "is_network_stats_feature_enabled";

	/**
	 * Each analytics feature follows one key pattern: an enabled flag, a collection period, and a
	 * last success and a last failure time; a new feature needs one key of each kind.
	 */
	public static final String IS_BATTERY_ENABLED = "is_battery_info_feature_enabled";
	public static final String IS_STORAGE_ENABLED = "is_storage_info_feature_enabled";
	public static final String IS_MEMORY_EVENT_ENABLED = "is_memory_event_feature_enabled";

	// Keys of the collection time periods
	public static final String NETWORK_UTIL_COLLECTION_TIME_PERIOD = "network_stats_collection_time_period";

	/**
	 * Period keys pair one to one with the enabled flags above, in the same feature order.
	 */
	public static final String BATTERY_COLLECTION_TIME_PERIOD = "battery_info_collection_time_period";
	public static final String STORAGE_COLLECTION_TIME_PERIOD = "storage_info_collection_time_period";
	public static final String MEMORY_COLLECTION_TIME_PERIOD = "memory_info_collection_time_period";
	

	public static final String KEY_LAST_NETWORK_STATS_SYNC = "lastNetworkStatsSyncTime";

	public static final String KEY_LAST_NETWORK_STATS_FAILED_SYNC = "lastNetworkStatsSyncFailedTime";

	public static final String KEY_LAST_BATTERY_SYNC = "lastBatteryInfoSyncTime";
	public static final String KEY_LAST_BATTERY_FAILED_SYNC = "lastBatteryInfoFailedTime";
	/**
	 * The lowercase "storage" in these two keys is part of the key text, unlike the camel case of
	 * the other features; changing it yields a different key.
	 */
	public static final String KEY_LAST_STORAGE_SYNC = "laststorageInfoSyncTime";
	public static final String KEY_LAST_STORAGE_FAILED_SYNC = "laststorageInfoFailedTime";
	public static final String KEY_LAST_MEMORY_SYNC = "lastMemoryInfoSyncTime";
	public static final String KEY_LAST_MEMORY_FAILED_SYNC = "lastMemoryInfoFailedTime";

	// Miscellaneous constants used across the SDK
	public static final String SDCARD = "SDCard";
	public static final String SECONDARY = "Secondary";
	public static final String UNKNOWN = "Unknown";
	public static final String DETECTED = "Detected";
	public static final String MISSING = "Missing";
	public static final String RUNNING_CRITICAL = "RUNNING_CRITICAL";
	public static final String RUNNING_LOW = "RUNNING_LOW";
	public static final String RUNNING_MODERATE = "RUNNING_MODERATE";

	// Database entity names for different entities
	public static final String NETWORK_UTIL_TABLE_NAME = "m_netutil";
	/**
	 * The double underscore is part of the constant's name and must be kept by every reference to
	 * it.
	 */
	public static final String BATTERY__TABLE_NAME = "m_battery";
	public static final String CUSTOMER_TABLE_NAME = "m_cust";
	public static final String APPUTIL_TABLE_NAME = "m_apputil";
	public static final String MOBILE_APP_TABLE_NAME = "m_deviceapp";
	public static final String SYSTEM_TABLE_NAME = "m_system";
	public static final String STORAGE_TABLE_NAME = "m_storage";
	public static final String MEMORY_TABLE_NAME = "m_memory";

}
