/*
 * Turns a numeric error code into a user-facing message drawn from the app's string resources. The
 * public constants name the backend codes, and getErrorMessage switches over them, over a few HTTP
 * status codes and over the value 1, grouping several codes onto one shared message. Any code
 * without a case, including NO_ERROR, gets the bad-request message, so an unknown code still
 * yields a message rather than an error.
 */
package com.hp.apmagent.utils;

import android.content.Context;

import com.hp.apmagent.R;
import com.hp.dmapplib.utils.LogUtil;

import java.net.HttpURLConnection;

/**
 * Generate the error message
 *
 * <p>Error messages and its states accordingly to error constants and mapping of the backend errors
 * for the mobile client</p>
 *
 */
public class LightHouseErrorHandler {

    /**
     * Tag for debugging information
     */
    private static final String TAG = "LightHouseErrorHandler";

    /**
     * Backend codes from 206 to 265. getErrorMessage switches on these constants.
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
     * Job-processing codes 230 to 242 follow; 221 to 229 have no constant here, so a code in that
     * gap falls to the default message.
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
     * Client-side conditions in the 260s; 243 to 259 have no constant and also fall to the
     * default.
     */
    public static final int ERROR_FAILED_CONVERSION_TO_JSON = 260;

    public static final int ERROR_NO_NETWORK = 261;

    public static final int ERROR_GCM_FAILED = 262;

    public static final int ERROR_APP_VERSION_INVALID = 263;

    public static final int ERROR_LOCATION_SETTINGS_DISABLED = 264;

    public static final int ERROR_LOCATION_SETTINGS_UNAVAILABLE = 265;
    /**
     * NO_ERROR - This is Default Error Code
     */
    public static final int NO_ERROR = -1;

    /**
     * It returns a friendly error message string from error string resource accordingly
     *
     * @param context   context received from calling location
     * @param errorCode backend error code to be mapped
     * @return friendly error message string from string resources
     */
    public static String getErrorMessage(Context context, int errorCode) {
        // Logged before mapping, so the raw code stays visible in debug output even when it ends
        // up at the default message.
        LogUtil.d(TAG, "Error Code::" + errorCode);
        String errorMessage;
        // Switch cases must be distinct constants, so the HTTP status cases below cannot share a
        // value with a backend code; the compiler rejects a duplicate. ERROR_POLICY_INACTIVE (220)
        // has no case of its own and reaches the default. Example: 209 lands in the credentials
        // group and returns the incorrect-username-or-password text, while 250 matches nothing and
        // returns the bad-request text.
        switch (errorCode) {
            // Four request-shape codes, including the device-details code 213, share one message
            // saying the server revision does not support the request.
            case ERROR_INVALID_PARAMETERS:
            case ERROR_INVALID_CLIENT_TYPE:
            case ERROR_INVALID_API_VERSION:
            case ERROR_INVALID_OR_MISSING_DEVICE_DETAILS:
                errorMessage = context.getResources().getString(R.string.error_msg_not_supported_by_server_revision);
                break;
            // All three login failures map to the same message, so the user is not told whether
            // the username or the password was wrong.
            case ERROR_INVALID_USERNAME:
            case ERROR_INVALID_PASSWORD:
            case ERROR_INVALID_CREDENTIALS:{
                errorMessage = context.getResources().getString(R.string.error_msg_incorrect_username_or_password);
                break;
            }
            // Both token codes share this case, so a caller cannot tell them apart from the
            // returned text.
            case ERROR_MISSING_AUTH_TOKEN:
            case ERROR_INVALID_AUTH_TOKEN: {
                // session token is invalid or expired.
                errorMessage = context.getResources().getString(R.string.error_msg_session_expired);
                break;
            }
            case ERROR_JOB_FAILED_INVALID_DEVICE: {
                errorMessage = context.getResources().getString(R.string.error_invalid_device);
                break;
            }
            case ERROR_JOB_FAILED_DO_NOT_EXIST: {
                errorMessage = context.getResources().getString(R.string.error_job_do_not_exist);
                break;
            }
            case ERROR_UNAUTHORIZED_DEVICE: {
                errorMessage = context.getResources().getString(R.string.error_unauthorized_device);
                break;
            }
            case ERROR_DEVICE_UPDATE_INVALID_PARAMS: {
                errorMessage = context.getResources().getString(R.string.error_device_update_invalid_params);
                break;
            }
            case ERROR_DEVICE_UPDATE_INVALID_DEVICE: {
                errorMessage = context.getResources().getString(R.string.error_device_update_invalid_device);
                break;
            }
            // 230 and 231 both report that the client could not process the job; each job code
            // from 232 onward has its own message.
            case ERROR_JOB_FAILED:
            case ERROR_JOB_FAILED_INVALID_PARAMS:
            { //JOB FAILED
                errorMessage = context.getResources().getString(R.string.error_client_not_able_to_process_job);
                break;
            }
            case ERROR_NO_ADMIN_RIGHTS: {
                errorMessage = context.getResources().getString(R.string.error_no_admin_rights);
                break;
            }
            case ERROR_LOW_BATTERY: {
                errorMessage = context.getResources().getString(R.string.error_low_battery);
                break;
            }
            case ERROR_LOCK_DEVICE: {
                errorMessage = context.getResources().getString(R.string.error_lock_device);
                break;
            }
            case ERROR_CHANGE_PASSWORD: {
                errorMessage = context.getResources().getString(R.string.error_change_password);
                break;
            }
            case ERROR_ENFORCE_POLICY_ADMIN_INACTIVE: {
                errorMessage = context.getResources().getString(R.string.error_enforce_policies_admin_inactive);
                break;
            }
            case ERROR_ENFORCE_POLICY_INVALID_POLICY_VALUES: {
                errorMessage = context.getResources().getString(R.string.error_enforce_policies_invalid_policy_values);
                break;
            }
            case ERROR_ADD_NETWORK: {
                errorMessage = context.getResources().getString(R.string.error_add_network);
                break;
            }
            case ERROR_DELETE_NETWORK: {
                errorMessage = context.getResources().getString(R.string.error_delete_network);
                break;
            }
            case ERROR_APPLY_PERIPHERAL_POLICIES: {
                errorMessage = context.getResources().getString(R.string.error_apply_peripheral_policy);
                break;
            }
            // 241 and 242 cover a job that failed validation and a job type the client does not
            // recognize.
            case ERROR_JOB_FAILED_VALIDATION:{
                errorMessage = context.getResources().getString(R.string.error_job_validation_failed);
                break;
            }
            case ERROR_UNKNOWN_JOB:{
                errorMessage = context.getResources().getString(R.string.error_unknown_job_received);
                break;
            }
            case ERROR_FAILED_CONVERSION_TO_JSON:{
                errorMessage = context.getResources().getString(R.string.error_msg_failed_json_conversion);
                break;
            }
            case ERROR_NO_NETWORK:{
                errorMessage = context.getResources().getString(R.string.error_network_unavailable);
                break;
            }
            case ERROR_GCM_FAILED:{
                errorMessage = context.getResources().getString(R.string.error_message_gcm_failed);
                break;
            }
            case ERROR_APP_VERSION_INVALID:{
                errorMessage = context.getResources().getString(R.string.version_not_supported);
                break;
            }
            case ERROR_LOCATION_SETTINGS_DISABLED:{
                errorMessage = context.getResources().getString(R.string.error_location_services_disabled);
                break;
            }
            case ERROR_LOCATION_SETTINGS_UNAVAILABLE:{
                errorMessage = context.getResources().getString(R.string.error_location_services_unavailable);
                break;
            }
            // From here the cases are HTTP status codes rather than backend codes: 401, 400, the
            // project's UNPROCESSABLE_ENTITY constant and 500.
            case HttpURLConnection.HTTP_UNAUTHORIZED: {
                errorMessage = context.getResources().getString(R.string.error_unauthorized);
                break;
            }
            case HttpURLConnection.HTTP_BAD_REQUEST: {
                errorMessage = context.getResources().getString(R.string.error_bad_request);
                break;
            }
            // Constants.UNPROCESSABLE_ENTITY must be a compile-time constant to be accepted as a
            // case label.
            case Constants.UNPROCESSABLE_ENTITY: {
                errorMessage = context.getResources().getString(R.string.error_unprocessable_request);
                break;
            }
            case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                errorMessage = context.getResources().getString(R.string.error_internal_server);
                break;
            }
            // The bare value 1 stands for an unreachable server; it is below every backend and
            // HTTP code handled here.
            case 1:{  //server unreachable
                errorMessage = context.getResources().getString(R.string.error_server_unreachable);
                break;
            }
            // Also reached by NO_ERROR (-1) and by every gap between the code ranges; it returns
            // the same text as the 400 case.
            default: {
                //Default assigned to ERROR_BAD_REQUEST
                errorMessage = context.getResources().getString(R.string.error_bad_request);
                break;
            }
        }
        // Every branch, default included, assigns errorMessage, so it is definitely assigned here;
        // a null context would already have thrown NullPointerException at getResources().
        return errorMessage;
    }
}
