/*
 * Gathers the fixed string and number values shared across the agent: relative server API paths
 * and service prefixes, HTTP header and method names, JSON and preference keys, broadcast action
 * names, request codes, location timing values and filter option names. Nearly every field is a
 * static final compile-time constant that the compiler copies into each caller, so editing a value
 * means rebuilding all users. The storage path fields are the exception: they are computed once,
 * when the class is first initialized, from the device's external storage directory.
 */
package com.hp.lhagent.utils;

import android.os.Environment;

/**
 * Declared final and holding only static fields, it cannot be subclassed and carries no instance
 * state; it is used purely through its field names.
 */
public final class Constants {
	
	//Common Constants for Utils
	public static final String OS_VERSION = "os_version";
	/**
	 * Header names here follow HTTP, where field names are case-insensitive, but the method
	 * strings below must be sent in upper case exactly as written.
	 */
	public static final String OS_NAME = "Android";
	public static final String OS_VENDOR = "Google";
	public static final String USER_AGENT = "User-Agent";
	public static final String AUTHORIZATION_HEADER = "Authorization";
	public static final String CONTENT_TYPE = "Content-Type";
	public static final String HTTP_POST_METHOD = "POST";
	public static final String HTTP_PUT_METHOD = "PUT";
	public static final String HTTP_GET_METHOD = "GET";
	public static final String SANITIZE_METHOD_DEFAULT = "default";
	/**
	 * API paths in this block carry no leading slash, while LMMS_EVENTS, LMMS_JOBS and the
	 * SERVICE_KEY_* values start with one, so joining either kind to a base URL needs exactly one
	 * separator between them.
	 */
	public static final String LMMS_API_SIGN_IN = "api/v1.1/users/sign_in.json";
	public static final String LMMS_API_DEVICES_MANAGEMENT = "api/v1.1/devices";
	/**
	 * Ends with the query parameter name and equals sign, so the token goes directly after it;
	 * characters reserved in URLs must be percent-encoded first or the query string breaks.
	 */
	public static final String LMMS_API_DEVICE_REGISTER = "api/v1.1/devices?auth_token=";
	public static final String LMMS_API_DEVICE_PROVISION = "api/v1.1/devices/provision";
	public static final String LMMS_API_DEVICE_PROVISION_NEW = "api/v1/devices/provision";
	public static final String LMMS_API_GET_SUPPORTED_VERSIONS = "api/versions";
	public static final String LMMS_API_GET_USER_REGION = "api/location-registry/v1/locations";
	public static final String LMMS_EVENTS = "/events";
	public static final String LMMS_API_DEVICE_UNEROLL = "api/v1.1/devices/unenroll";
	/**
	 * Both job paths hold the same prefix and end with a slash, leaving a further path segment to
	 * be appended; only the HTTP method tells a fetch from an update.
	 */
	public static final String LMMS_API_GET_JOBS = "api/v1.1/devices/";
	public static final String LMMS_API_PUT_JOBS = "api/v1.1/devices/";
	public static final String LMMS_API_DEVICE_AUTHENTICATION = "api/v1.1/devices/authenticate";
	public static final String KEY_STATE = "state";
	public static final String KEY_ERROR = "error";
	public static final String KEY_RESPONSE_TOKEN = "token";
	public static final String KEY_RESULT = "result";
	/**
	 * Failure is 0 and success is 1, so a callback status of any other value matches neither
	 * constant.
	 */
	public static final int REST_CALLBACK_STATUS_FAILURE = 0;
	public static final int REST_CALLBACK_STATUS_SUCCESS = 1;
	public static final String KEY_EULA_ACCEPTED = "is_eula_accepted";
	public static final String KEY_MSP_CONTACT_US_NAME="msp_name";
	public static final String KEY_MSP_CONTACT_US_EMAIL="msp_email";
	/**
	 * KEY_MSP_NAME, KEY_DEVICE_NAME and FILTER_OPTION_NAME all equal "name", so within one JSON
	 * object or map they address the same entry.
	 */
	public static final String KEY_MSP_NAME="name";
	public static final String KEY_MSP_EMAIL="email";
	public static final String KEY_DEVICE_NAME="name";
	public static final String KEY_DEVICE_ASSET_ID="assetId";
	public static final String KEY_OWNER_EMAIL="owner_email";
	public static final String KEY_USER_DISPLAY_NAME="user_display_name";
	public static final String KEY_COMPANY_NAME="company_name";
	public static final String KEY_JOBS = "jobs";
	public static final String KEY_UPDATES = "updates";
	public static final String KEY_REGION = "region";
	public static final String KEY_SERVER_PUBLIC_KEY = "server_public_key";
	public static final String KEY_PUBLIC_KEY = "public_key";
	public static final String KEY_JOB_TIMESTAMP = "job_timestamp";
	/**
	 * KEY_EULA_ACCEPTED and KEY_IS_EULA_ACCEPTED are different strings, so a value written under
	 * one is not found under the other.
	 */
	public static final String KEY_IS_EULA_ACCEPTED = "isEulaAccepted";
	public static final String KEY_PROVISION_SIGNING_KEYS_ARRAY = "signing_keys";
	public static final String KEY_PROVISION_SIGNATURE_CHAIN = "provisioning_signature_chain";
	public static final String KEY_PROVISION_PUBLIC_KEY_SIGNATURE = "public_key_signature";
	public static final String KEY_PROVISION_DATA_SIGNATURE = "provisioning_data_signature";
	public static final String KEY_PROVISION_FINAL_KEY = "final";
	public static final String KEY_PROVISIONING_DATA = "provisioning_data";
	public static final String KEY_DEVICE_LAST_SYNCED = "deviceLastSynced";
	/**
	 * Its value "storage" equals FILTER_OPTION_STORAGE, so the two keys address the same entry in
	 * a lookup.
	 */
	public static final String KEY_STOARGE = "storage";
	public static final String KEY_VERSIONS = "versions";
	public static final String KEY_BLUETOOTH_DEVICE_NAME = "deviceName";

	public static final String KEY_HEARTBEAT_VALUE = "heartbeat";
	
	public static final String KEY_PARENT_COMPANY="parent";
	public static final String KEY_IS_DEVICE_UNAUTHORIZED = "isDeviceUnauthorized";
	/**
	 * KEY_DEVICE_UNAUTHORIZED and ACTION_DEVICE_UNAUTHORIZED share the value "deviceUnauthorized",
	 * while KEY_IS_DEVICE_UNAUTHORIZED differs; a string match alone cannot tell the first two
	 * apart.
	 */
	public static final String KEY_DEVICE_UNAUTHORIZED = "deviceUnauthorized";
	public static final String KEY_PASSWORD_EXPIRE_STATE = "expireState";
	public static final String HTTP_BASICAUTH_USERNAME = "admin";
	public static final String HTTP_BASICAUTH_PASSWORD = "YOUR_BASICAUTH_PASSWORD";
	public static final String KEY_USER_ORG_DISPLAY_NAME="org_display_name";
	public static final String KEY_USEREMAIL="UserEmailId";
	public static final String KEY_IS_ENCRYPTION_SUPPORTED="is_encryption_supported";
	public static final String KEY_ENCRYPTION_ALGORITHM_SUPPORTED="encryption_supported_algorithm";
	public static final String KEY_PUBLIC_KEY_ENCODED="public_key_encoded";
	public static final String KEY_PRIVATE_KEY_ENCODED="private_key_encoded";
	public static final String KEY_DEVICE_ID_SIGNATURE="device_id_signature";
	public static final String KEY_DEVICE_ID_ENCODED="device_id";
	public static final String KEY_SUBMIT_HELP_REQUEST ="submit_help_request";
	/**
	 * The part after "#" is a URL fragment, which a browser keeps on the client and does not send
	 * to the server, so the page script picks the view; SUBMIT_CASE_URL differs only by the
	 * trailing "add".
	 */
	public static final String LIST_OF_CASES_URL = "/enduser_ticket_ui/#/";
	public static final String SUBMIT_CASE_URL = "/enduser_ticket_ui/#/add";

	public static final String KEY_REG_ID = "registrationID";

	public static final int SOUND_ALARM_TIMEOUT = 30000; // half minute
	/**
	 * Separate keys let the last successful and the last failed sync time be stored side by side.
	 */
	public static final String KEY_LAST_APP_UTIL_SYNC = "lastApplicationUtilizationSyncTime";
	public static final String KEY_LAST_APP_UTIL_FAILED_SYNC = "lastApplicationUtilizationSyncFailedTime";

	//constants related to create Job
	public static final String TYPE_APPLICATION = "application";
	public static final String ACTION_APP_STATS_EVENT = "upload_app_stats";
	public static final String KEY_ANALYTICS = "analytics";

	// location update keys
	public final static String UPDATE_LOCATION_EVENT = "locationEventAction";
	public final static String KEY_CURRENT_LOCATION_TIMESTAMP = "currentLocationTimestamp";
	public final static String KEY_CURRENT_LATITUDE = "currentLatitude";
	public final static String KEY_CURRENT_LONGITUDE = "currentLongitude";
	public final static String KEY_CURRENT_ALTITUDE = "currentAltitude";
	public static final String KEY_CURRENT_ACCURACY = "currentAccuracy";
	public static final int LOCATION_UPDATE_TRIGGER = 30;
	public static final String ACTION_LOCATION_REQUEST_TIMED_OUT_EVENT = "locationRequestTimedOutInEvent";
	/**
	 * 10000 ms is 10 seconds, a third of the 30-second alarm timer below.
	 */
	public static final long LOCATION_REQUEST_EXPIRATION_DURATION = 10000;//in milliseconds
	public static final long LOCATION_REQUEST_ALARM_TIMER = 30000;//in milliseconds

	/**
	 * The fastest interval, 1 second, is a fifth of the 5-second regular interval, and only one
	 * update is asked for.
	 */
	public static final long LOCATION_REQUEST_INTERVAL = 5000; // milliseconds
	public static final long LOCATION_REQUEST_FASTEST_INTERVAL = 1000;//milliseconds
	public static final int LOCATION_REQUEST_NUM_UPDATES = 1;

	//Network Security types
	public static final String NETWROK_SECURITY_NONE = "NONE";
	/**
	 * NONE and WEP reappear with the same strings in the additional security group below, so a
	 * bare value does not show which group it came from; the WPA/WPA2 label holds a slash and
	 * spaces and must be matched exactly.
	 */
	public static final String NETWROK_SECURITY_WEP = "WEP";
	public static final String NETWROK_SECURITY_WPA = "WPA";
	public static final String NETWROK_SECURITY_WPA2 = "WPA2";
	public static final String NETWROK_SECURITY_WPA_WPA2 = "WPA/WPA2 PSK";

	//Network Additional Security types
	public static final String NETWROK_ADDITIONAL_SECURITY_NONE = "NONE";
	public static final String NETWROK_ADDITIONAL_SECURITY_WEP = "WEP";
	public static final String NETWROK_ADDITIONAL_SECURITY_TKIP = "TKIP";
	public static final String NETWROK_ADDITIONAL_SECURITY_AES = "AES";
	
	//CUSTOM EVENTS
	public final static String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
	/**
	 * ACTION_VOLUME_CHANGED above holds the platform's own broadcast string, whereas these actions
	 * are short app-local words.
	 */
	public final static String ACTION_JOB_POLLING = "jobPolling";
	public final static String ACTION_POLICY_PERIODIC_CHECK = "periodicPolicyCheck";
	public final static String ACTION_SOFTWARE_INVENTORY_CHANGED="sendSoftwareInventory";
	public final static String ACTION_CHANGE_PASSWORD = "changePassword";
	public final static String ACTION_LOCATION_UPDATE_CHECK="locationUpdateCheck";
	public final static String ACTION_LOCATION_UPDATE_CHECK_EVENT = "locationUpdateCheckEvent";
	public final static String ACTION_LAUNCH_DEVICE_ADMIN="launchDeviceAdminActivity";
	public final static String ACTION_LAUNCH_ENCRYPTION="launchEncryptionActivity";
	public final static String ACTION_NETWORK_STATE_CHANGE="networkStateChange";
	public final static String ACTION_UPDATE_EVENT="updateEvent";
	public static final String ACTION_CHANGE_ADMIN_PASSWORD = "changeAdminPassword";
	public static final String ACTION_DEVICE_UNAUTHORIZED = "deviceUnauthorized";

	
	// Authorization
	public static final String HEADER_AUTHTOKEN = "X-Auth-Token";
	public static final int DEVICE_ADMIN_ACTIVATION_REQUEST = 9045;

	public final static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
	public static final String PREFIX_DEVICE_UPDATE = "@device";

	
	//GLOBAL Constants
	public static final String USER_AGENT_PREFIX = "hpdm";
	public static final String FAILURE_REASON = "";
	/**
	 * Not final, so it is a plain static field that any code can reassign at runtime and it is not
	 * inlined into callers; CLIENT_TYPE_ANDROID below is the same.
	 */
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String AT_THE_RATE = "@";
	/**
	 * Holds one double-quote character; the backslash is Java escape syntax and is not part of the
	 * value.
	 */
	public static final String BACKSLASH = "\"";

	/**
	 * Not a compile-time constant because it calls a method, so it is computed when Constants is
	 * first initialized and callers read the field rather than a copied value. The directory's
	 * string form has no trailing slash, hence the slash before the folder name.
	 */
	public final static String LIGHTHOUSE_STORAGE_PATH = Environment.getExternalStorageDirectory() + "/LIGHTHOUSE/";
	/**
	 * Must stay below LIGHTHOUSE_STORAGE_PATH, since Java rejects a static initializer that reads
	 * a later field by simple name. Each result ends with a slash, so a file name can be appended
	 * directly.
	 */
	public final static String CONTENT_STORAGE_PATH = LIGHTHOUSE_STORAGE_PATH + "Content/";
	public final static String APP_STORAGE_PATH = LIGHTHOUSE_STORAGE_PATH + "Apps/";
	public static String CLIENT_TYPE_ANDROID = "Android";


	//phone types
	public static final String DEVICE_TYPE_SMARTPHONE = "Smartphone";
	/**
	 * Differs from HEADER_AUTHTOKEN ("X-Auth-Token"); the two header names are separate strings
	 * and not interchangeable.
	 */
	public static final String DEVICE_AUTH_TOKEN = "L-Device-Auth-Token";
	//Azure connection
	public static final String AzureClientId = "YOUR_AZURE_CLIENT_ID";
	public static final String AzureAuthority = "https://login.windows.net/common";
	public static final String AzureRedirect = "https://www.device-portal.example/";
	public static final String AzureResourceId = "https://graph.windows.net/";

	//Preferences
	public static final String AGENT_PREFERENCE ="agent_preferences";
	public static final String GCM_LAST_TIMESTAMP_KEY = "last_gcm_timestamp";

	public static final String LMMS_API_VERSION = "v1.1";
	public static final String LMMS_JOBS = "/jobs";
	public static final String SERVICE_KEY_EVENTS = "/com.hp.mpi.analytics.events/v1";
	public static final String SERVICE_KEY_DEVICE_MANAGEMENT = "/com.hp.lmms.devicemanagement/v1";
	public static final String SERVICE_KEY_SOFTWARE = "/com.hp.lmms.software/v1";
	public static final String SERVER_URL = "server_url";
	/**
	 * These are bare host names with no scheme, unlike the full https URLs in Config, so comparing
	 * them against a full URL needs its host part extracted first.
	 */
	public static final String TPM_EU_PRODUCTION = "eu.device-portal.example";
	public static final String TPM_STAGING = "staging.device-portal.example";
	public static final String TPM_PRODUCTION = "www.device-portal.example";
	public static final String KEY_USER_ENROLLED = "is_enrolled";
	public static final String KEY_USER_INFO = "user_info";
	/**
	 * 422 is the HTTP Unprocessable Entity status, returned when a well-formed request carries
	 * content the server cannot process.
	 */
	public static final int UNPROCESSABLE_ENTITY = 422;
	/**
	 * Each request code differs from the others, including DEVICE_ADMIN_ACTIVATION_REQUEST and
	 * AZURE_REQUEST_CODE, so results and alarms keyed by them stay apart; a new code should not
	 * reuse any of them.
	 */
	public static final int CHECK_LOCATION_REQUEST_CODE = 19191919;
	public static final int JOB_POLLING_REQUEST_CODE = 59595959;
	public static final int POLICY_CHECK_REQUEST_CODE = 79797979;
	public static final int SYNC_REQUEST_CODE = 69696969;

	public static final String CASE_URL = "CASE_URL";
	public static final int AZURE_REQUEST_CODE = 1001;
	public static final String KEY_DEBUG_SERVER_SELECTED = "manuallySelectedServer";
	public static final String KEY_SELECTED_SERVER = "selectedServer";
	/**
	 * Short labels for a manually chosen server, not addresses; the matching URLs with the same
	 * names live in Config.
	 */
	public static final String DEV_SERVER = "DEV";
	public static final String PREPROD_SERVER = "PREPROD";
	public static final String QA_SERVER = "QA";

	public static final String BYOD_SELECTION_VALUE = "byod_selection";

	public static final String CHECK_FOR_ANTITHEFT = "should_check_for_anti_theft";

	public static final String CHANGE_DEVICE_OWNERSHIP_KEY = "byod";
	public final static String GLOBAL_LOCATION_POLICY_KEY = "disable_location_tracking";

	public static final String DEBUG_CREDENTIAL="debug";
	public static final String IS_APP_UTIL_ENABLED = "is_app_utilization_feature_enabled";
	public static final String IS_SUBMIT_CASE_ENABLED = "is_submit_case_enabled";
	public static final String IS_OPTIONAL_APPS_ENABLED = "is_optional_apps_enabled";
	public static final String IS_UNENROLL_ON_GRACE_PERIOD_EXCEEDED_ENABLED = "is_unenroll_on_grace_period_exceeded_enabled";
	public static final String KEY_START_DATE_FOR_UNENROLLMENT_GRACE_PERIOD = "start_date_for_unenrollment";
	public static final String IS_GENERATE_UNIQUE_DEVICE_ID_ENABLED = "is_generate_unique_device_id_enabled";
	public static final String APP_UTIL_COLLECTION_TIME_PERIOD_FOR_DEBUG = "app_util_collection_time_period";
	public static final String UN_ENROLLMENT_GRACE_PERIOD_FOR_DEBUG = "un_enrollment_grace_period";

	//LOCK_OR_AT RELATED CONSTANTS
	public static final String KEY_IS_REGISTRATION_DONE = "key_is_registration_done";
	//LOCK_OR_AT RELATED CONSTANTS
	public static final String KEY_IS_PROVISIOING_DONE = "key_is_provisioing_done";
	
	//AT RELATED CONSTANTS
	public static final String ANTI_THEFT_MODE = "anti_theft_mode";
	public static final String PASSWORD_RESET_MESSAGE = "password_reset_message";
	public static final String KEY_USER_AUTHENTICATION_TOKEN = "authentication_token";
	public static final String KEY_LOGIN_EMAIL = "login_email";
	/**
	 * The states rise toward expiry, -1 then 0 then 1, so a test such as state >=
	 * PASSWORD_STATE_EXPIRING holds for expiring (0) and expired (1) but not for -1.
	 */
	public static final int PASSWORD_STATE_NOT_EXPIRING = -1;
	public static final int PASSWORD_STATE_EXPIRING = 0;
	public static final int PASSWORD_STATE_EXPIRED = 1;
	public static final String GET_AUTHTOKEN_APINAME = "api/device/v1/getHPObjectStorageToken";
	
	public static final String KEY_IS_API_NEGOTIATION_DONE = "key_is_api_negotiation_done";
	public static final String KEY_USER = "user";
	public static final String LOGIN_APINAME = "api/user/v1/doLogin";
	public static final String KEY_CLIENT_TYPE = "client_type";
	public static final String KEY_PUSH_KEY = "push_key";
	public static final String KEY_DEVICE = "device";
	public static final String ENROLL_WITH_SILENT_PARAMETER = "Non-Silent";
	public static final String OPT_IN_SILENT = "Loud";
	
	//AT to LOCK message constants
	public static final String LOCKED_BY_ADMIN = "locked_by_admin";
	public static final String LOCKED_BY_ADMIN_MESSAGE = "locked_by_admin_message";
	public static final String LOCKED_BY_USER = "locked_by_userpin";
	/**
	 * A dotted version string; compared as plain text "10.0" would sort before "5.0.2", so
	 * comparison has to go part by part as numbers.
	 */
	public static final String AT_MODE_MINIMUM_OS = "5.0.2";
	public static final String ADMIN_PIN = "admin-pin";
	public static final String USER_PIN = "user-pin";
	public static final String PERIPHERAL_PARAMETERS_ENABLED = "enabled";
	public static final String PERIPHERAL_PARAMETERS_LOCATION = "location";

	
	//DM handling of plugin
	public static final String KEY_PROPERTY_APP_VERSION = "appVersion";

	//Filter Tags
	//Options
	public static final String FILTER_OPTION_OS = "os";
	/**
	 * Several options equal other keys: FILTER_OPTION_ASSET and KEY_ASSET,
	 * FILTER_OPTION_ACTIVE_NETWORKS and KEY_ACTIVE_NETWORKS, FILTER_OPTION_LOCATION and
	 * PERIPHERAL_PARAMETERS_LOCATION, FILTER_OPTION_USER_INFO and KEY_USER_INFO; each pair names
	 * the same map entry.
	 */
	public static final String FILTER_OPTION_GRAPHICS = "graphics";
	public static final String FILTER_OPTION_ARCH = "arch";
	public static final String FILTER_OPTION_MAKE = "make";
	public static final String FILTER_OPTION_DEVICE_TYPE = "device_type";
	public static final String FILTER_OPTION_ACTIVE_NETWORKS = "active_networks";
	public static final String FILTER_OPTION_LOCATION = "location";
	public static final String FILTER_OPTION_ASSET = "asset";
	public static final String FILTER_OPTION_NAME = "name";
	public static final String FILTER_OPTION_USER_INFO = "user_info";
	public static final String FILTER_OPTION_ROOTED = "rooted";
	public static final String FILTER_OPTION_STORAGE = "storage";
	public static final String FILTER_OPTION_CPU = "cpu";
	public static final String FILTER_OPTION_PERIPHERALS = "peripherals";
	public static final String FILTER_OPTION_MEMORY = "memory";
	public static final String FILTER_OPTION_MODEL = "model";
	public static final String FILTER_OPTION_SERIAL = "serial";
	
	//Inventory keys
	public static final String KEY_ASSET = "asset";
	public static final String KEY_ACTIVE_NETWORKS = "active_networks";
	
	//SoftwareInventory keys
	public static final String LMMS_API_PREFIX = "api";	
	/**
	 * Starts with a slash and has no trailing one, like the other SERVICE_KEY_* values, but holds
	 * three path segments before the version instead of one. LMMS_API_PREFIX above has no slashes
	 * at all, so it needs one before it when placed after a host.
	 */
	public static final String SERVICE_KEY_SOFTWARE_INVENTORY = "/com.hp/swinv/app-inventory/v1";
	public static final String SERVICE_KEY_SECURITY = "/com.hp.lmms.security/v1";
	public static final String SERVICE_KEY_SYSTEM = "/com.hp.lmms.system/v1";
	public static final String SYSTEM_DIR = "/system";

}
