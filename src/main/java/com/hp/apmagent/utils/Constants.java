/*
 * Central table of fixed strings and numbers used across the agent: preference and JSON key names,
 * broadcast action names, REST paths and header names, server labels and hosts, request codes, and
 * location request settings. There is nothing to call; other classes read the fields directly.
 * Most fields are compile-time constants copied into reading classes, so editing one needs those
 * classes rebuilt. The exceptions are the storage paths, computed once from the platform's
 * external storage directory when the class is first initialized, and the two non-final strings,
 * which can be reassigned at runtime.
 */
package com.hp.apmagent.utils;

import android.os.Environment;

public final class Constants {
    /**
     * Concatenating the returned File with a string uses its path text, so a root of
     * /storage/emulated/0 gives /storage/emulated/0/LIGHTHOUSE/; the trailing slash lets the
     * folder names below be appended directly.
     */
    public final static String LIGHTHOUSE_STORAGE_PATH = Environment.getExternalStorageDirectory()
            + "/LIGHTHOUSE/";
    /**
     * Reads the field above by simple name, which static initialization order allows only because
     * that field is declared first; moving this line above it would be rejected as an illegal
     * forward reference.
     */
    public final static String CONTENT_STORAGE_PATH = LIGHTHOUSE_STORAGE_PATH + "Content/";
    public final static String APP_STORAGE_PATH = LIGHTHOUSE_STORAGE_PATH + "Apps/";
	public static final String DEBUG_CREDENTIAL = "debug";
    /**
     * Not final, so it is not inlined into readers: each read gets the current value, and a
     * runtime assignment is seen by all later readers.
     */
    public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static String CLIENT_TYPE_ANDROID = "Android";

    /**
     * The value location is also held by FILTER_OPTION_LOCATION, so keys from the two groups
     * address the same entry when put into one map or JSON object.
     */
    public static final String PERIPHERAL_PARAMETERS_LOCATION = "location";
    public static final String PERIPHERAL_PARAMETERS_ENABLED = "enabled";

    /**
     * Every request code in this class differs from the others (19191919, 69696969, 79797979,
     * 59595959, 9045 and 1001), so a code identifies exactly one named constant.
     */
    public static final int CHECK_LOCATION_REQUEST_CODE = 19191919;
    /**
     * Equals the standard HTTP status 422, Unprocessable Entity, so a response status can be
     * compared with it directly.
     */
    public static final int UNPROCESSABLE_ENTITY = 422;
    public static final String AUTHORIZATION_HEADER = "Authorization";

    /**
     * For every key string below, the literal value, not the field name, is what gets stored or
     * sent; changing a value leaves data already saved under the old string unreachable through
     * the new one.
     */
    public static final String AGENT_PREFERENCE = "agent_preferences";
    public static final String KEY_CLIENT_TYPE = "client_type";
    public static final String KEY_DEVICE_LAST_SYNCED = "deviceLastSynced";
    public static final String KEY_CURRENT_LATITUDE = "currentLatitude";
    public static final String KEY_CURRENT_LONGITUDE = "currentLongitude";
    public static final String KEY_CURRENT_ALTITUDE = "currentAltitude";
    public static final String KEY_CURRENT_ACCURACY = "currentAccuracy";
    public static final String KEY_ANALYTICS = "analytics";
    public static final String KEY_ACTIVE_NETWORKS = "active_networks";
    public static final String KEY_ASSET = "asset";
    public static final String KEY_PROPERTY_APP_VERSION = "appVersion";
    /**
     * Holds the same value, storage, as FILTER_OPTION_STORAGE, so the two are interchangeable
     * wherever only the string matters.
     */
    public static final String KEY_STOARGE = "storage";
    public static final String KEY_DEVICE = "device";
    public static final String KEY_USER_INFO = "user_info";
    public static final String KEY_REGION = "region";
    public static final String KEY_PARENT_COMPANY = "parent";

    public static final String KEY_DEVICE_ID_ENCODED = "device_id";
    public static final String KEY_PRIVATE_KEY_ENCODED = "private_key_encoded";
    public static final String KEY_PUBLIC_KEY = "public_key";
    public static final String KEY_SERVER_PUBLIC_KEY = "server_public_key";
    public static final String KEY_PUBLIC_KEY_ENCODED = "public_key_encoded";
    public static final String KEY_BLUETOOTH_DEVICE_NAME = "deviceName";
    public static final String KEY_ENCRYPTION_ALGORITHM_SUPPORTED = "encryption_supported_algorithm";
    public static final String KEY_IS_ENCRYPTION_SUPPORTED = "is_encryption_supported";
    public static final String KEY_LOGIN_EMAIL = "login_email";

    //Provision Keys
    public static final String KEY_PROVISIONING_DATA = "provisioning_data";
    /**
     * Key names for the provisioning payload and its signatures; each value is distinct, so
     * entries read under them never shadow one another.
     */
    public static final String KEY_PROVISION_SIGNATURE_CHAIN = "provisioning_signature_chain";
    public static final String KEY_PROVISION_DATA_SIGNATURE = "provisioning_data_signature";
    public static final String KEY_DEVICE_ID_SIGNATURE = "device_id_signature";
    public static final String KEY_PROVISION_PUBLIC_KEY_SIGNATURE = "public_key_signature";
    public static final String KEY_PROVISION_SIGNING_KEYS_ARRAY = "signing_keys";
    public static final String KEY_PROVISION_FINAL_KEY = "final";

    /**
     * Relative API paths carry no leading slash, while the server addresses in Config carry no
     * trailing one, so joining the two needs a slash added between them.
     */
    public static final String LOGIN_APINAME = "api/user/v1/doLogin";
    public static final String GET_AUTHTOKEN_APINAME = "api/device/v1/getHPObjectStorageToken";
    public static final String HTTP_BASICAUTH_USERNAME = "admin";
    public static final String HTTP_BASICAUTH_PASSWORD = "YOUR_BASIC_AUTH_PASSWORD";

    /**
     * Bare host names without a scheme, unlike the full addresses in Config, so comparing one with
     * a full URL needs the host part extracted first.
     */
    public static final String HP_DAAS_PRODUCTION = "www.maincloud.example";
    public static final String HP_DAAS_EU_PRODUCTION = "eu.maincloud.example";
    public static final String HP_DAAS_US_STAGING = "usstagingms.maincloud.example";
    public static final String HP_DAAS_EU_STAGING = "eustagingms.maincloud.example";

    /**
     * Short server labels; Config declares fields with these same names holding full addresses, so
     * the class qualifier picks which is meant, and static imports of both would make the simple
     * name ambiguous.
     */
    public static final String DEV_SERVER = "DEV";
    public static final String QA_SERVER = "QA";
    public static final String PREPROD_SERVER = "PREPROD";

    public static final int SYNC_REQUEST_CODE = 69696969;
    public static final int POLICY_CHECK_REQUEST_CODE = 79797979;
    public static final int DEVICE_ADMIN_ACTIVATION_REQUEST = 9045;
    public static final String KEY_UPDATES = "updates";
    public static final String KEY_JOBS = "jobs";
    public static final String KEY_VERSIONS = "versions";
    public static final String KEY_STATE = "state";
    public static final String KEY_HEARTBEAT_VALUE = "heartbeat";
    /**
     * Action names here are plain words without a package prefix; ACTION_DEVICE_UNAUTHORIZED holds
     * the same value as KEY_DEVICE_UNAUTHORIZED further down.
     */
    public static final String ACTION_SOFTWARE_INVENTORY_CHANGED = "sendSoftwareInventory";
    public static final String ACTION_APP_STATS_EVENT = "upload_app_stats";
    public static final String ACTION_NETWORK_STATE_CHANGE = "networkStateChange";
    public static final String ACTION_POLICY_PERIODIC_CHECK = "periodicPolicyCheck";
    public static final String ACTION_LOCATION_UPDATE_CHECK = "locationUpdateCheck";
    public static final String ACTION_LOCATION_UPDATE_CHECK_EVENT = "locationUpdateCheckEvent";
    public static final String ACTION_UPDATE_EVENT = "updateEvent";
    public static final String UPDATE_LOCATION_EVENT = "locationEventAction";
    /**
     * Declared long, while SOUND_ALARM_TIMEOUT below is an int; mixing the two in arithmetic
     * widens the int to long.
     */
    public static final long LOCATION_REQUEST_ALARM_TIMER = 30000;
    public static final String ACTION_LOCATION_REQUEST_TIMED_OUT_EVENT = "locationRequestTimedOutInEvent";
    public static final String ACTION_JOB_POLLING = "jobPolling";
    public static final int SOUND_ALARM_TIMEOUT = 30000;
    /**
     * Unlike the other actions, this value is a platform action name in the android.media
     * namespace, so it has to match the system string character for character.
     */
    public static final String ACTION_VOLUME_CHANGED = "android.media.VOLUME_CHANGED_ACTION";
    public static final String ACTION_CHANGE_PASSWORD = "changePassword";
    public static final String ACTION_CHANGE_ADMIN_PASSWORD = "changeAdminPassword";
    public static final String ACTION_LAUNCH_DEVICE_ADMIN = "launchDeviceAdminActivity";
    public static final String ACTION_LAUNCH_ENCRYPTION = "launchEncryptionActivity";
    public static final String ACTION_DEVICE_UNAUTHORIZED = "deviceUnauthorized";

    public static final String KEY_RESULT = "result";
    public static final String KEY_ERROR = "error";
    public static final String KEY_RESPONSE_TOKEN = "token";
    /**
     * KEY_DEVICE_NAME, KEY_MSP_NAME and FILTER_OPTION_NAME all hold name, so in one JSON object or
     * map they address the same field.
     */
    public static final String KEY_DEVICE_NAME = "name";
    /**
     * Service keys begin with a slash and end with a version segment, and LMMS_EVENTS and
     * LMMS_JOBS also begin with one, so SERVICE_KEY_DEVICE_MANAGEMENT + LMMS_JOBS ends in /v1/jobs
     * with no doubled or missing separator.
     */
    public static final String SERVICE_KEY_SOFTWARE_INVENTORY = "/com.hp/swinv/app-inventory/v1";
    public static final String SERVICE_KEY_SECURITY = "/com.hp.lmms.security/v1";
    public static final String SERVICE_KEY_DEVICE_MANAGEMENT = "/com.hp.lmms.devicemanagement/v1";
    public static final String SERVICE_KEY_EVENTS = "/com.hp.mpi.analytics.events/v1";
    public static final String LMMS_EVENTS = "/events";
    public static final String LMMS_JOBS = "/jobs";
    public static final String SERVICE_KEY_SYSTEM = "/com.hp.lmms.system/v1";
    public static final String SERVICE_KEY_SOFTWARE = "/com.hp.lmms.software/v1";
    public static final String KEY_DEVICE_ASSET_ID = "assetId";

    public static final String KEY_CURRENT_LOCATION_TIMESTAMP = "currentLocationTimestamp";

    /**
     * These paths mix v1.1 and v1 segments; LMMS_API_DEVICE_PROVISION_NEW differs from
     * LMMS_API_DEVICE_PROVISION only in that version segment.
     */
    public static final String LMMS_API_GET_SUPPORTED_VERSIONS = "api/versions";
    public static final String LMMS_API_GET_USER_REGION = "api/location-registry/v1/locations";
    public static final String LMMS_API_SIGN_IN = "api/v1.1/users/sign_in.json";
    /**
     * Ends with the query prefix ?auth_token=, so the token is appended directly after it; a token
     * containing reserved URL characters would need encoding first.
     */
    public static final String LMMS_API_DEVICE_REGISTER = "api/v1.1/devices?auth_token=";
    public static final String LMMS_API_DEVICES_MANAGEMENT = "api/v1.1/devices";
    public static final String LMMS_API_DEVICE_PROVISION = "api/v1.1/devices/provision";
    public static final String LMMS_API_DEVICE_PROVISION_NEW = "api/v1/devices/provision";
    public static final String LMMS_API_DEVICE_AUTHENTICATION = "api/v1.1/devices/authenticate";
    public static final String LMMS_API_DEVICE_UNEROLL = "api/v1.1/devices/unenroll";
    /**
     * Prefix and version split out: LMMS_API_PREFIX + "/" + LMMS_API_VERSION + "/devices" rebuilds
     * LMMS_API_DEVICES_MANAGEMENT exactly.
     */
    public static final String LMMS_API_PREFIX = "api";
    public static final String LMMS_API_VERSION = "v1.1";

    public static final String DEVICE_AUTH_TOKEN = "L-Device-Auth-Token";
    public static final String KEY_USEREMAIL = "UserEmailId";
    public static final String KEY_USER_AUTHENTICATION_TOKEN = "authentication_token";
    public static final String USER_AGENT_PREFIX = "hpdm";
    public static final String USER_AGENT = "User-Agent";

    /* Rest Api specific */
    public static final String AT_THE_RATE = "@";
    public static final String BACKSLASH = "\"";
    /**
     * Both job paths equal LMMS_API_DEVICES_MANAGEMENT plus a trailing slash, so a device
     * identifier can be appended directly, as in LMMS_API_GET_JOBS + id.
     */
    public static final String LMMS_API_GET_JOBS = "api/v1.1/devices/";
    public static final String LMMS_API_PUT_JOBS = "api/v1.1/devices/";
    public static final String HTTP_POST_METHOD = "POST";
    public static final String HTTP_GET_METHOD = "GET";
    public static final String HTTP_PUT_METHOD = "PUT";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String HEADER_AUTHTOKEN = "X-Auth-Token";
    /**
     * Success is 1 and failure is 0; any other status value matches neither constant.
     */
    public static final int REST_CALLBACK_STATUS_SUCCESS = 1;
    public static final int REST_CALLBACK_STATUS_FAILURE = 0;



    /* End of Rest Api specific */

    public static final String ENROLL_WITH_SILENT_PARAMETER = "Non-Silent";

    public static final String OPT_IN_SILENT = "Loud";
    public static final String UN_ENROLLMENT_GRACE_PERIOD_FOR_DEBUG = "un_enrollment_grace_period";

    public static final String OS_VERSION = "os_version";
    /**
     * Holds the same text as CLIENT_TYPE_ANDROID, but that field is mutable, so the two can differ
     * after a runtime assignment.
     */
    public static final String OS_NAME = "Android";
    public static final String OS_VENDOR = "Google";

    /**
     * Dotted version text: compared as plain strings, 10.0 sorts before 5.0.2, so an ordering
     * check has to compare the numeric parts one by one.
     */
    public static final String AT_MODE_MINIMUM_OS = "5.0.2";

    public static final String CASE_URL = "CASE_URL";
    /**
     * Begins with a slash and ends with the fragment marker #/, so a route name can be appended
     * after it directly.
     */
    public static final String SUBMIT_CASE_ENDPOINT_URL = "/enduser_ticket_ui/index.html#/";
    public static final String SUBMIT_CASE_HPDAAS_URL = "https://micro_ui.maincloud.example/";
    public static final String SUBMIT_CASE_LIGHTARIA_URL = "https://micro_ui.testcloud.example/";
    public static final String SERVER_URL = "server_url";

    /**
     * Each preference key in this group has its own value, so a switch saved under one never
     * overwrites another.
     */
    public static final String IS_APP_UTIL_ENABLED = "is_app_utilization_feature_enabled";
    public static final String IS_SUBMIT_CASE_ENABLED = "is_submit_case_enabled";
    public static final String IS_SAVE_KINESIS_DATA_LOCALLY_ENABLED = "is_save_kinesis_data_locally_enabled";
    public static final String IS_UNENROLL_ON_GRACE_PERIOD_EXCEEDED_ENABLED = "is_unenroll_on_grace_period_exceeded_enabled";
    public static final String IS_GENERATE_UNIQUE_DEVICE_ID_ENABLED = "is_generate_unique_device_id_enabled";
    public static final String IS_OPTIONAL_APPS_ENABLED = "is_optional_apps_enabled";

    public static final String APP_UTIL_COLLECTION_TIME_PERIOD_FOR_DEBUG = "app_util_collection_time_period";

    /**
     * NONE and WEP appear in both security groups, so a value alone does not show which group it
     * was taken from.
     */
    public static final String NETWROK_SECURITY_NONE = "NONE";
    public static final String NETWROK_SECURITY_WEP = "WEP";
    public static final String NETWROK_SECURITY_WPA = "WPA";
    public static final String NETWROK_SECURITY_WPA2 = "WPA2";
    public static final String NETWROK_SECURITY_WPA_WPA2 = "WPA/WPA2 PSK";

    public static final String NETWROK_ADDITIONAL_SECURITY_AES = "AES";
    public static final String NETWROK_ADDITIONAL_SECURITY_NONE = "NONE";
    public static final String NETWROK_ADDITIONAL_SECURITY_TKIP = "TKIP";
    public static final String NETWROK_ADDITIONAL_SECURITY_WEP = "WEP";

    public static final String ANTI_THEFT_MODE = "anti_theft_mode";
    public static final String LOCKED_BY_USER = "locked_by_userpin";
    public static final String LOCKED_BY_ADMIN = "locked_by_admin";
    /**
     * These two keys use hyphens while the surrounding keys use underscores; reads and writes must
     * use the exact spelling.
     */
    public static final String USER_PIN = "user-pin";
    public static final String ADMIN_PIN = "admin-pin";
    public static final String KEY_COMPANY_NAME = "company_name";
    public static final String KEY_MSP_NAME = "name";
    public static final String KEY_MSP_EMAIL = "email";
    public static final String LOCKED_BY_ADMIN_MESSAGE = "locked_by_admin_message";
    public static final String CHECK_FOR_ANTITHEFT = "should_check_for_anti_theft";
    public static final String BYOD_SELECTION_VALUE = "byod_selection";
    public static final int AZURE_REQUEST_CODE = 1001;
    /**
     * Underscore form of a language tag, matching what Locale.toString returns for
     * Locale.SIMPLIFIED_CHINESE rather than the hyphenated zh-CN form.
     */
    public static final String LANG_CODE_CHINESE = "zh_CN";
    public static final String PASSWORD_RESET_MESSAGE = "password_reset_message";
    public static final String KEY_MSP_CONTACT_US_NAME = "msp_name";
    public static final String KEY_MSP_CONTACT_US_EMAIL = "msp_email";
    public static final String KEY_USER = "user";

    public static final String KEY_USER_DISPLAY_NAME = "user_display_name";
    public static final String KEY_USER_ORG_DISPLAY_NAME = "org_display_name";
    public static final String KEY_USER_ENROLLED = "is_enrolled";

    public static final String GLOBAL_LOCATION_POLICY_KEY = "disable_location_tracking";
    public static final String CHANGE_DEVICE_OWNERSHIP_KEY = "byod";

    public static final String FILTER_OPTION_LOCATION = "location";
    public static final String FILTER_OPTION_PERIPHERALS = "peripherals";

    public static final String TYPE_APPLICATION = "application";
    public static final String DEVICE_TYPE_SMARTPHONE = "Smartphone";

    public static final String AzureAuthority = "https://login.windows.net/common";
    public static final String AzureClientId = "YOUR_AZURE_CLIENT_ID";

    public static final String AzureResourceId = "https://graph.windows.net/";
    public static final String AzureRedirect = "https://www.portal.example/";

    public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";

    public static final String FAILURE_REASON = "";

    public static final String HPDAAS = "maincloud";

    public static final String KEY_DEBUG_SERVER_SELECTED = "manuallySelectedServer";

    /**
     * Several filter option values equal a KEY_ field (asset, storage, user_info,
     * active_networks), so either field works wherever only the string is compared.
     */
    public static final String FILTER_OPTION_NAME = "name";
    public static final String FILTER_OPTION_MAKE = "make";

    public static final String FILTER_OPTION_MODEL = "model";
    public static final String FILTER_OPTION_SERIAL = "serial";
    public static final String FILTER_OPTION_ASSET = "asset";
    public static final String FILTER_OPTION_OS = "os";
    public static final String FILTER_OPTION_ARCH = "arch";
    public static final String FILTER_OPTION_DEVICE_TYPE = "device_type";
    public static final String FILTER_OPTION_ROOTED = "rooted";

    public static final String FILTER_OPTION_CPU = "cpu";

    public static final String FILTER_OPTION_MEMORY = "memory";
    public static final String FILTER_OPTION_GRAPHICS = "graphics";
    public static final String FILTER_OPTION_STORAGE = "storage";
    public static final String FILTER_OPTION_USER_INFO = "user_info";
    public static final String KEY_SUBMIT_HELP_REQUEST = "submit_help_request";

    /**
     * Distinct keys, so a value written under the failed-sync key never replaces the one under the
     * last-sync key.
     */
    public static final String KEY_LAST_APP_UTIL_SYNC = "lastApplicationUtilizationSyncTime";
    public static final String KEY_LAST_APP_UTIL_FAILED_SYNC = "lastApplicationUtilizationSyncFailedTime";
    public static final String KEY_DEVICE_UNAUTHORIZED = "deviceUnauthorized";
    public static final String KEY_IS_DEVICE_UNAUTHORIZED = "isDeviceUnauthorized";
    public static final String KEY_IS_PROVISIOING_DONE = "key_is_provisioing_done";
    public static final String KEY_IS_REGISTRATION_DONE = "key_is_registration_done";
    public static final String KEY_SELECTED_SERVER = "selectedServer";
    public static final String FILTER_OPTION_ACTIVE_NETWORKS = "active_networks";

    public static final String KEY_JOB_TIMESTAMP = "job_timestamp";

    public static final String KEY_OWNER_EMAIL = "owner_email";

    public static final String KEY_PUSH_KEY = "push_key";
    public static final String KEY_REG_ID = "registrationID";

    public static final String GCM_LAST_TIMESTAMP_KEY = "last_gcm_timestamp";

    public static final String KEY_IS_API_NEGOTIATION_DONE = "key_is_api_negotiation_done";
    public static final String KEY_START_DATE_FOR_UNENROLLMENT_GRACE_PERIOD = "start_date_for_unenrollment";

    public static final String KEY_PASSWORD_EXPIRE_STATE = "expireState";
    /**
     * Ordered -1 < 0 < 1 from not expiring to expired, so state >= PASSWORD_STATE_EXPIRING is true
     * for both expiring and expired and false only for -1.
     */
    public static final int PASSWORD_STATE_NOT_EXPIRING = -1;
    public static final int PASSWORD_STATE_EXPIRING = 0;
    public static final int PASSWORD_STATE_EXPIRED = 1;

    /**
     * The fastest interval (1000) is below the regular one (5000), the expiration (10000) is twice
     * the regular interval, and the update count asks for a single result.
     */
    public static final long LOCATION_REQUEST_INTERVAL = 5000;
    public static final long LOCATION_REQUEST_FASTEST_INTERVAL = 1000;
    public static final long LOCATION_REQUEST_EXPIRATION_DURATION = 10000;
    public static final int LOCATION_REQUEST_NUM_UPDATES = 1;
    public static final int LOCATION_UPDATE_TRIGGER = 30;
    public static final int JOB_POLLING_REQUEST_CODE = 59595959;

    /**
     * The two EULA keys hold different values, is_eula_accepted and isEulaAccepted, so a flag
     * written under one is not found when reading the other.
     */
    public static final String KEY_EULA_ACCEPTED = "is_eula_accepted";

    public static final String KEY_IS_EULA_ACCEPTED = "isEulaAccepted";

    /**
     * Begins with @, the same character held by AT_THE_RATE.
     */
    public static final String PREFIX_DEVICE_UPDATE = "@device";
    public static final String SANITIZE_METHOD_DEFAULT = "default";
    /**
     * Absolute path with no trailing slash, so a child name joined to it needs its own leading
     * slash.
     */
    public static final String SYSTEM_DIR = "/system";

}
