/*
 * Maps numeric error codes to localized, user-facing messages. The constants name the agent's own
 * codes in the 206 to 265 range plus NO_ERROR. getErrorMessage also accepts the literal 1 and the
 * HTTP statuses 400, 401, 422 and 500, and turns each code into a string resource read through the
 * given context. Several codes share one message, and any value not matched, including NO_ERROR,
 * falls back to the bad request text.
 */
package com.hp.lhagent.utils;

import android.content.Context;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.R;

public class LightHouseErrorHandler {

    /**
     * Codes 206 to 220 form the first block; getErrorMessage has a case for each of them except
     * ERROR_POLICY_INACTIVE.
     */
    public static final int ERROR_INVALID_PARAMETERS = 206;

    public static final int ERROR_INVALID_USERNAME = 207;

    public static final int ERROR_INVALID_PASSWORD = 208;

    public static final int ERROR_INVALID_CREDENTIALS = 209;

    public static final int ERROR_MISSING_AUTH_TOKEN = 210;

    public static final int ERROR_INVALID_AUTH_TOKEN = 211;

    public static final int ERROR_INVALID_CLIENT_TYPE = 212;

    public static final int ERROR_INVALID_OR_MISSING_DEVICE_DETAILS = 213;

    public static final int ERROR_JOB_FAILED_INVALID_DEVICE = 214;

    public static final int ERROR_JOB_FAILED_DO_NOT_EXIST = 215;

    public static final int ERROR_UNAUTHORIZED_DEVICE = 216;

    public static final int ERROR_DEVICE_UPDATE_INVALID_PARAMS = 217;

    public static final int ERROR_DEVICE_UPDATE_INVALID_DEVICE = 218;

    public static final int ERROR_INVALID_API_VERSION = 219;

    public static final int ERROR_POLICY_INACTIVE = 220;

    /**
     * Codes 230 to 242 form the next block, and each has a case, with 230 and 231 sharing one
     * message.
     */
    public static final int ERROR_JOB_FAILED = 230;

    public static final int ERROR_JOB_FAILED_INVALID_PARAMS = 231;

    public static final int ERROR_NO_ADMIN_RIGHTS = 232;

    public static final int ERROR_LOW_BATTERY = 233;

    public static final int ERROR_LOCK_DEVICE = 234;

    public static final int ERROR_CHANGE_PASSWORD = 235;

    public static final int ERROR_ENFORCE_POLICY_ADMIN_INACTIVE = 236;

    public static final int ERROR_ENFORCE_POLICY_INVALID_POLICY_VALUES = 237;

    public static final int ERROR_ADD_NETWORK = 238;

    public static final int ERROR_DELETE_NETWORK = 239;

    public static final int ERROR_APPLY_PERIPHERAL_POLICIES = 240;

    public static final int ERROR_JOB_FAILED_VALIDATION = 241;

    public static final int ERROR_UNKNOWN_JOB = 242;

    /**
     * Codes 260 to 265 each map to a message of their own.
     */
    public static final int ERROR_FAILED_CONVERSION_TO_JSON = 260;

    public static final int ERROR_NO_NETWORK = 261;

    public static final int ERROR_GCM_FAILED = 262;

    public static final int ERROR_APP_VERSION_INVALID = 263;

    public static final int ERROR_LOCATION_SETTINGS_DISABLED = 264;

    public static final int ERROR_LOCATION_SETTINGS_UNAVAILABLE = 265;

    /**
     * Sentinel for no error; it has no case in getErrorMessage, so passing it yields the bad
     * request message.
     */
    public static final int NO_ERROR = -1;

    private static final String TAG = "LightHouseErrorHandler";

    /**
     * Requires a non-null context, since every branch reads resources from it. The code is logged
     * first, and then exactly one resource is chosen. Example: 208 falls into the case it shares
     * with 207 and 209 and returns the incorrect username or password text, while 220 matches no
     * case and returns the same text as HTTP 400.
     */
    public static String getErrorMessage(Context context, int error_code) {
        String error_msg;
        LogUtil.d(TAG, "Error Code::" + error_code);
        switch (error_code) {
            // server unreachable
            case 1:
                error_msg = context.getResources().getString(R.string.error_server_unreachable);
                break;
            // All three credential failures give one combined message, so the user is not told
            // which part was wrong.
            case ERROR_INVALID_USERNAME:
            case ERROR_INVALID_PASSWORD:
            case ERROR_INVALID_CREDENTIALS:
                error_msg = context.getResources().getString(R.string.error_msg_incorrect_username_or_password);
                break;
            // A missing token and an invalid token both read as an expired session.
            case ERROR_MISSING_AUTH_TOKEN:
            case ERROR_INVALID_AUTH_TOKEN:
                error_msg = context.getResources().getString(R.string.error_msg_session_expired);
                break;
            // These four request and version errors are all reported as a server revision
            // mismatch.
            case ERROR_INVALID_PARAMETERS:
            case ERROR_INVALID_CLIENT_TYPE:
            case ERROR_INVALID_OR_MISSING_DEVICE_DETAILS:
            case ERROR_INVALID_API_VERSION:
                error_msg = context.getResources().getString(R.string.error_msg_not_supported_by_server_revision);
                break;
            case ERROR_JOB_FAILED_INVALID_DEVICE:
                error_msg = context.getResources().getString(R.string.error_invalid_device);
                break;
            case ERROR_UNAUTHORIZED_DEVICE:
                error_msg = context.getResources().getString(R.string.error_unauthorized_device);
                break;
            // Both job failure codes share the generic could-not-process message.
            case ERROR_JOB_FAILED:
            case ERROR_JOB_FAILED_INVALID_PARAMS:
                error_msg = context.getResources().getString(R.string.error_client_not_able_to_process_job);
                break;
            case ERROR_NO_ADMIN_RIGHTS:
                error_msg = context.getResources().getString(R.string.error_no_admin_rights);
                break;
            case ERROR_LOW_BATTERY:
                error_msg = context.getResources().getString(R.string.error_low_battery);
                break;
            case ERROR_LOCK_DEVICE:
                error_msg = context.getResources().getString(R.string.error_lock_device);
                break;
            case ERROR_CHANGE_PASSWORD:
                error_msg = context.getResources().getString(R.string.error_change_password);
                break;
            case ERROR_JOB_FAILED_DO_NOT_EXIST:
                error_msg = context.getResources().getString(R.string.error_job_do_not_exist);
                break;
            case ERROR_DEVICE_UPDATE_INVALID_PARAMS:
                error_msg = context.getResources().getString(R.string.error_device_update_invalid_params);
                break;
            case ERROR_DEVICE_UPDATE_INVALID_DEVICE:
                error_msg = context.getResources().getString(R.string.error_device_update_invalid_device);
                break;
            // HTTP bad request
            case 400:
                error_msg = context.getResources().getString(R.string.error_bad_request);
                break;
            // HTTP unauthorized
            case 401:
                error_msg = context.getResources().getString(R.string.error_unauthorized);
                break;
            // HTTP unprocessable entity
            case 422:
                error_msg = context.getResources().getString(R.string.error_unprocessable_request);
                break;
            // HTTP internal server error
            case 500:
                error_msg = context.getResources().getString(R.string.error_internal_server);
                break;
            case ERROR_ENFORCE_POLICY_ADMIN_INACTIVE:
                error_msg = context.getResources().getString(R.string.error_enforce_policies_admin_inactive);
                break;
            case ERROR_ENFORCE_POLICY_INVALID_POLICY_VALUES:
                error_msg = context.getResources().getString(R.string.error_enforce_policies_invalid_policy_values);
                break;
          case ERROR_ADD_NETWORK:
              error_msg = context.getResources().getString(R.string.error_add_network);
              break;
          case ERROR_DELETE_NETWORK:
              error_msg = context.getResources().getString(R.string.error_delete_network);
              break;
          case ERROR_APPLY_PERIPHERAL_POLICIES :
              error_msg = context.getResources().getString(R.string.error_apply_peripheral_policy);
              break;
          case ERROR_JOB_FAILED_VALIDATION :
              error_msg = context.getResources().getString(R.string.error_job_validation_failed);
              break;
          case ERROR_UNKNOWN_JOB :
              error_msg = context.getResources().getString(R.string.error_unknown_job_received);
              break;
          case ERROR_APP_VERSION_INVALID :
              error_msg = context.getResources().getString(R.string.version_not_supported);
              break;
          case ERROR_FAILED_CONVERSION_TO_JSON :
              error_msg = context.getResources().getString(R.string.error_msg_failed_json_conversion);
              break;
          case ERROR_GCM_FAILED :
              error_msg = context.getResources().getString(R.string.error_message_gcm_failed);
              break;
          case ERROR_NO_NETWORK :
              error_msg = context.getResources().getString(R.string.error_network_unavailable);
              break;
            // The two location codes get separate messages: 264 for settings turned off, 265 for
            // services unavailable.
            case ERROR_LOCATION_SETTINGS_DISABLED:
                error_msg = context.getResources().getString(R.string.error_location_services_disabled);
                 break;
            case ERROR_LOCATION_SETTINGS_UNAVAILABLE:
                error_msg = context.getResources().getString(R.string.error_location_services_unavailable);
                   break;
            // Catches every unlisted value, so error_msg is always assigned before the return.
            default:
                error_msg = context.getResources().getString(R.string.error_bad_request);
                break;
        }
        return error_msg;

    }
}
