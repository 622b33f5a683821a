/*
 * Drives a device's enrollment with a management server over REST and keeps it in sync afterwards,
 * storing results in secure preferences and the keystore and reporting each outcome to one
 * listener. Enrollment runs in order: version negotiation leads into sign-in, which stores an
 * authentication token; provisioning then verifies a signed key chain and stores the server public
 * key; registration posts the device id and public key; device authentication stores a device
 * token and starts the heartbeat, polling and job processors. Each step first checks a persisted
 * "done" flag and, when it is set, reports success without a network call. The private GET, PUT
 * and POST wrappers re-authenticate and retry once on an authentication failure. If that fails
 * too, they start the un-enrollment grace period or un-enroll. The listener must be set before any
 * request method runs, because every outcome is delivered through it.
 */
package com.hp.lhagent.controller;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.reflect.TypeToken;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.model.ResponseData;
import com.hp.dmapplib.utils.AuthenticationFailedException;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.R;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.impl.EventImpl;
import com.hp.lhagent.impl.LighthouseImpl;
import com.hp.lhagent.impl.SecurityImpl;
import com.hp.lhagent.json.JsonParser;
import com.hp.lhagent.model.AnalyticsData;
import com.hp.lhagent.model.ApiUrl;
import com.hp.lhagent.model.DeviceProperties;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.ProvisionData;
import com.hp.lhagent.model.User;
import com.hp.lhagent.network.NetworkUtility;
import com.hp.lhagent.utils.Config;
import com.hp.lhagent.utils.DPMUtils;
import com.hp.lhagent.utils.FlurryLog;
import com.hp.lhagent.utils.LightHouseErrorHandler;
import com.hp.lhagent.utils.LighthouseUtils;
import com.hp.lhagent.utils.NotificationController;
import com.hp.lhagent.utils.enums.Authority;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Technology Platform Management API controller for sending requests to the TPM
 * over REST and parsing the response for the required results.
 *
 */
public class LHRestHelper {

    /**
     * Instance of this TPMRestHelper class
     */
    private static LHRestHelper sInstance = null;

    private static final String TAG = LHRestHelper.class.getSimpleName();

    /**
     * Response code that completeLogin treats, in anti-theft mode, as "device no longer enrolled
     * on the server" even when the response is flagged successful; signIn checks the same value
     * through a local constant against exception data.
     */
    private static final int HTTP_REQUEST_UNAUTHORISED = 410;

    /**
     * Reference to the Android context
     */
    private Context mContext;

    /**
     * Analytics logger that receives the failure events of each API step, keyed by names such as
     * "API-SIGN_IN::Failed", with maps of url, response code and response body.
     */
    private FlurryLog mFlurryLog;

    /**
     * Reference to TPM API controller listeners
     */
    private TPMRestControllerListener mTPMRestControllerListeners;

    /**
     * Secure shared preferences to store and retrieve data
     */
    private SecurePreferences mSharedPreferences;

    /**
     * Get a singleton instance of the TPM REST Controller
     *
     * @param context Android application context
     * @return the instance of this TPM REST Controller
     */
    public static synchronized LHRestHelper getInstance(Context context) {
        // Lazily created singleton; the method is synchronized so concurrent first callers share
        // one instance, and the context passed on any later call is ignored.
        if (null == sInstance) {
            sInstance = new LHRestHelper(context);
        }
        return sInstance;
    }

    /**
     * Constructor for the TPM REST controller
     *
     * @param context Android application context
     */
    private LHRestHelper(Context context) {
        // Only the application context is kept, so the long-lived singleton does not hold on to
        // whatever component passed the context in.
        mContext = context.getApplicationContext();
        mFlurryLog = new FlurryLog(mContext, true);
        mSharedPreferences = SecurePreferences.getInstance(mContext);
    }

    /**
     * Set the TPM REST controller listeners
     *
     * @param listeners call back to receive data after controller completes API
     *                  call
     */
    public void setRestControllerListeners(TPMRestControllerListener listeners) {
        // A single listener is held; a later call replaces the earlier one, and every request
        // method dereferences it without a null check, so it must be set first.
        mTPMRestControllerListeners = listeners;

    }

    /**
     * Send a GET versions Request
     *
     * @param user detail for Sign in device user
     */
    public void sendApiNegotiationRequest(User user) {
        try {
            // Once negotiation has succeeded and its flag is persisted, later calls go straight to
            // sign-in without asking the server for versions again.
            if (true == LighthouseUtils.isApiNegotiationAlreadyDone(mContext)) {
                signIn(user);
            } else {
                // URL index 0 is the versions endpoint; this call goes to NetworkUtility directly,
                // so an authentication failure here is not retried through re-authentication.
                String targetUrl = ApiUrl.getInstance(mContext).getApiUrl(0);
                ResponseData responseData = NetworkUtility.doGetRequest(
                        mContext, targetUrl);
                // A null response (no answer at all) is reported with the handler's message for
                // code 261 rather than with a server code.
                if (responseData == null) {
                    throw new MDMException(0, LightHouseErrorHandler
                            .getErrorMessage(mContext, 261));
                }
                // A response flagged successful but carrying no JSON body also lands here, so the
                // logged and reported code may be a 2xx value.
                if (!responseData.isSuccess() || responseData.getResponseJson() == null) {
                    HashMap<String, String> log = new HashMap<String, String>();
                    log.put("url", targetUrl);
                    log.put("response_code",Integer.toString(responseData.getHttpResponseCode()));
                    mFlurryLog.logEvent("API-Version::Failed", log);
                    throw new MDMException(0, LightHouseErrorHandler
                            .getErrorMessage(mContext,
                                    responseData.getHttpResponseCode()));
                }

                // The body must hold a "versions" array; a missing key throws JSONException, which
                // the second catch below reports as a sign-in failure.
                JSONArray versionsJSONArray = responseData.getResponseJson()
                        .getJSONArray("versions");

                Type listType = new TypeToken<List<String>>() {
                }.getType();

                ArrayList<String> supportedVersions = JsonParser.parse(
                        mContext, versionsJSONArray, listType);

                // Negotiation succeeds only when the server lists "v1.1"; the flag is committed
                // before signIn runs, so a failing sign-in does not repeat negotiation next time.
                // A list without "v1.1" fails with code 7 and message 263.
                if (supportedVersions != null && supportedVersions != null
                        && supportedVersions.contains("v1.1")) {
                    // if we are here, api negotiation is done successfully
                    mSharedPreferences.edit()
                            .putBoolean("key_is_api_negotiation_done",
                                    true).commit();
                    signIn(user);
                } else {
                    throw new MDMException(
                            7,
                            LightHouseErrorHandler.getErrorMessage(mContext,
                                    263));
                }
            }
        } catch (MDMException e) {
            // Negotiation errors go to onSignInCompleted with status 0, because to the listener
            // negotiation is the first half of signing in.
            mTPMRestControllerListeners.onSignInCompleted(0, e);
            e.printStackTrace();

        } catch (JSONException e) {
            // JSON errors are wrapped in an MDMException so the listener always receives that one
            // exception type.
            MDMException exception = new MDMException(e.getMessage(), e);
            mTPMRestControllerListeners.onSignInCompleted(0, exception);
            e.printStackTrace();

        }

    }

    /**
     * Authenticate the User on TPM and save its authentication token
     *
     * @param user detail for Sign in device user
     */
    public void signIn(User user) {
        try {
            // With sign-in already recorded, success is reported at once and no token is
            // requested.
            if (true == LighthouseUtils.isSignInAlreadyDone(mContext)) {
                mTPMRestControllerListeners.onSignInCompleted(1, null);
            } else {
                // The request body is {"user": <user>}, serialized by JsonParser.
                HashMap<String, Object> data = new HashMap<String, Object>();
                data.put("user", user);
                String jsonString = JsonParser.convertMapToString(data);

                // URL index 2 is the sign-in endpoint; postRequest does not re-authenticate for
                // the sign-in URL, so an authentication failure comes straight back here.
                ResponseData responseData = postRequest(
                        ApiUrl.getInstance(mContext).getApiUrl(
                                2), jsonString);
                // completeLogin throws on any failure, so the email and enrollment flags below are
                // written only after a token has been stored.
                completeLogin(responseData, user);

                // The user's email is remembered under "login_email" only when it is non-empty; an
                // empty value leaves any earlier email in place.
                String email = user.getEmail();
                if (!TextUtils.isEmpty(email)) {
                    mSharedPreferences
                            .edit()
                            .putString("login_email",
                                    email).commit();
                }

                // In anti-theft mode, signing in completes enrollment here: the device is marked
                // enrolled, processors start and the listener receives onDeviceRegistered instead
                // of onSignInCompleted.
                if (LighthouseUtils.isAntiTheftModeOn(mContext)) {
                    SecurePreferences.Editor editor = mSharedPreferences.edit();
                    editor.putBoolean("is_enrolled", true);
                    editor.commit();

                    // Start all the Processors
                    startProcessors();
                    mTPMRestControllerListeners.onDeviceRegistered(1, null);
                } else {
                    mTPMRestControllerListeners.onSignInCompleted(1, null);
                }
            }
        } catch (MDMException e) {
            // 410 : Unauthorised has the other meaning when we are in Anti
            // theft mode.
            // Clear the Anti-Theft and Attempt Enrollment
            int HTTP_STATUS_CODE = 410;
            // In anti-theft mode, an exception carrying the Integer 410 means the server no longer
            // knows the device. Device admin is removed, the keystore is wiped and rebuilt,
            // anti-theft is turned off and sign-in is retried without an originating device.
            // Anti-theft is off before the retry, so a second 410 falls into the else branch
            // instead of recursing again.
            if (LighthouseUtils.isAntiTheftModeOn(mContext)
                    && e.getExceptionData() != null
                    && e.getExceptionData() instanceof Integer
                    && (Integer) e.getExceptionData() == HTTP_STATUS_CODE) {

                DevicePolicyManager dpm = (DevicePolicyManager) mContext
                        .getSystemService(Context.DEVICE_POLICY_SERVICE);
                // Admin is removed only when it is active, so the call is skipped on devices where
                // it was never granted.
                if (dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
                    dpm.removeActiveAdmin(LighthouseApplication.sDeviceAdmin);
                }

                KeyStoreUtils keyStore = KeyStoreUtils
                        .getInstance(mContext.getApplicationContext());
                // The keystore is cleared, anti-theft mode is switched off, and only then are
                // fresh keys initialised, so the retry signs in with new key material.
                keyStore.clearKeystore();
                LighthouseUtils.setAntiTheftMode(mContext, false);
                keyStore.initKeyStore();

                if (user.getOriginatingDevice() != null) {
                    user.setOriginatingDevice(null);
                }

                signIn(user);

            } else {
                // Only the event name is logged on this path; the map is sent empty.
                HashMap<String, String> log = new HashMap<String, String>();
                mFlurryLog.logEvent("API-SIGN_IN::Failed", log);
                mTPMRestControllerListeners.onSignInCompleted(0, e);
                e.printStackTrace();
            }
        }

    }

    /**
     * Starts the background work of an authenticated device: job and event processors, heartbeat,
     * job polling and a software inventory request, then the policy timer. Called after
     * authentication, re-authentication and anti-theft sign-in.
     */
    private void startProcessors() {
        // Start the Job&Event Processors
        JobUtils.getInstance(mContext).startJobProcessors();

        // Start the Heart Beat and Job polling
        LighthouseImpl lImpl = LighthouseImpl.getInstance(mContext);
        lImpl.startHeartbeat();
        lImpl.startJobPolling();
        lImpl.getSoftwareInventory();

        // Gets the current OS version
        String currentOsVersion = Build.VERSION.INCREMENTAL;
        LogUtil.d(TAG, "current OS Version: " + currentOsVersion);
        mSharedPreferences.edit()
                .putString("os_version", currentOsVersion)
                .commit();

        SecurityImpl.getInstance(mContext).startPolicyTimer();
    }

    /**
     * Turns a sign-in response into a stored "authentication_token". It throws MDMException for a
     * null response, a failed response, or a missing or empty token, so callers only continue once
     * a token was saved.
     */
    public void completeLogin(ResponseData loginResponse, User user)
            throws MDMException {
        if (loginResponse == null) {
            throw new MDMException(0,
                    mContext.getString(R.string.login_failed));
        }
        if (loginResponse.isSuccess()) {
            // A response can be flagged successful yet carry 410. In anti-theft mode that case
            // leaves anti-theft, resets the keystore when the user has an originating device, and
            // starts a fresh signIn before this response's body is read below.
            if (loginResponse.getHttpResponseCode() == HTTP_REQUEST_UNAUTHORISED
                    && LighthouseUtils.isAntiTheftModeOn(mContext)) {
                // Hidden admin : Device un-enrolled while in Anti Theft Mode

                // Reset the Anti Theft Mode
                LighthouseUtils.setAntiTheftMode(mContext, false);

                // Reset the keystore and try enrolling the device again.
                if (user.getOriginatingDevice() != null) {
                    user.setOriginatingDevice(null);
                    KeyStoreUtils keyStore = KeyStoreUtils
                            .getInstance(mContext.getApplicationContext());
                    keyStore.clearKeystore();
                    keyStore.initKeyStore();
                }

                // Login again
                signIn(user);
            }

            JSONObject responseJson = loginResponse.getResponseJson();
            // get throws when "authentication_token" is absent; that case is reported as the
            // generic login-failed message.
            Object authToken = null;
            try {
                authToken = responseJson.get("authentication_token");
            } catch (JSONException e1) {
                e1.printStackTrace();
                throw new MDMException(
                        0,
                        mContext.getString(R.string.login_failed));
            }
            String userAuthToken = null;
            if (authToken != null) {
                userAuthToken = (String) authToken;
            }
            // A null or empty token counts as a failed login, so nothing is written to
            // preferences.
            if (TextUtils.isEmpty(userAuthToken)) {
                throw new MDMException(
                        0,
                        mContext.getString(R.string.login_failed));
            }
            mSharedPreferences.edit()
                    .putString("authentication_token",
                            userAuthToken).commit();

        } else {
            // On failure the sign-in URL, response code and any response body are logged before
            // the code is mapped to a user-facing message.
            HashMap<String, String> log = new HashMap<String, String>();
            log.put("url", ApiUrl.getInstance(mContext).getApiUrl(2));
            log.put("response_code", Integer.toString(loginResponse.getHttpResponseCode()));
            if (loginResponse.getResponseJson() != null) {
                log.put("response", loginResponse.getResponseJson().toString());
            }

            mFlurryLog.logEvent("API-SIGN_IN::Failed", log);
            throw new MDMException(0, LightHouseErrorHandler.getErrorMessage(
                    mContext, loginResponse.getHttpResponseCode()));
        }
    }

    /**
     * Get the provision data from TPM.
     */
    public void doProvision(boolean isProvisioningCallFromEnrollment) {
        // The flag selects the token. During enrollment the sign-in authentication token is used
        // and an already-provisioned device is skipped. For key revocation the stored device
        // "token" is used, and provisioning always runs.
        String userAuthToken, l_deviceToken;
        if (isProvisioningCallFromEnrollment) {

            try {
                LogUtil.d(TAG,
                        "Performing Provisioning from enrollment steps");
                if (true == LighthouseUtils.isProvisioningAlreadyDone(mContext)) {
                    mTPMRestControllerListeners.onProvisioningCompleted(1, null);
                } else {

                    // A missing token gives "", which is still placed in the provisioning URL; the
                    // server's answer then decides the outcome.
                    userAuthToken = mSharedPreferences.getString(
                            "authentication_token", "");
                    callProvisioningAPI(userAuthToken);
                }
            } catch (MDMException e) {
                mTPMRestControllerListeners.onProvisioningCompleted(0, e);
                e.printStackTrace();
            } catch (JSONException e) {
                // Malformed provisioning JSON is reported with the generic login-failed message
                // instead of the parser's message.
                MDMException me = new MDMException(
                        0,
                        mContext.getString(R.string.login_failed));
                mTPMRestControllerListeners.onProvisioningCompleted(0, me);
                e.printStackTrace();

            }
        } else {
            try {
                LogUtil.d(TAG, "Performing Provisioning due to key-revocation");
                l_deviceToken = mSharedPreferences.getString(
                        "token", "");
                callProvisioningAPI(l_deviceToken);

            } catch (MDMException e) {
                mTPMRestControllerListeners.onProvisioningCompleted(0, e);
                e.printStackTrace();
            } catch (JSONException e) {
                MDMException me = new MDMException(
                        0,
                        mContext.getString(R.string.login_failed));
                mTPMRestControllerListeners.onProvisioningCompleted(0, me);
                e.printStackTrace();

            }
        }
    }

    /**
     * Fetches provisioning data (URL index 9 with the given token) and verifies its signature
     * chain. It then stores owner, company, parent-company and server-key details and sets the
     * provisioning flag. Any failure throws, so the flag and success callback are reached only
     * after every step succeeds.
     */
    private void callProvisioningAPI(String token) throws MDMException,
            JSONException {
        ResponseData provisioingResponse = doGetRequest(ApiUrl.getInstance(
                mContext).getApiUrl(9, token));
        if (provisioingResponse == null) {
            throw new MDMException(0,
                    mContext.getString(R.string.login_failed));
        }
        // A successful body must contain both "provisioning_data" and
        // "provisioning_signature_chain" objects; either missing throws JSONException.
        if (provisioingResponse.isSuccess()) {
            JSONObject provisionJson = provisioingResponse.getResponseJson();
            JSONObject provisionData = provisionJson
                    .getJSONObject("provisioning_data");
            JSONObject provision_signature_chain = provisionJson
                    .getJSONObject("provisioning_signature_chain");

            // Verification runs before any provisioning value is stored, so a rejected chain or
            // signature leaves preferences and keystore unchanged.
            if (!validateProvisionData(provision_signature_chain, provisionData)) {
                // Provisioning Failed
                LogUtil.d(TAG, "Provisioin data validation failed #");
                throw new MDMException(
                        0,
                        mContext.getString(R.string.login_failed));
            }

            // opt returns null for a missing field, so a missing owner email is simply skipped.
            String email = (String) provisionData.opt("owner_email");
            if (!TextUtils.isEmpty(email)) {
                mSharedPreferences
                        .edit()
                        .putString("owner_email", email)
                        .commit();
            }

            // Company name is stored only when it is a non-empty string; other JSON types are
            // ignored.
            Object obj = provisionData.opt("company_name");
            String companyName = null;
            if (obj != null && obj instanceof String) {
                companyName = (String) obj;
            }
            if (!TextUtils.isEmpty(companyName)) {
                mSharedPreferences
                        .edit()
                        .putString("company_name",
                                companyName).commit();
            }

            // Check if the following values are present and
            // then save some flags.
            mSharedPreferences
                    .edit()
                    .putBoolean("parent",
                            false).commit();
            // "parent" was just reset to false, so a response without a parent object clears a
            // flag left by an earlier provisioning.
            if (true == provisionData
                    .has("parent")) {

                mSharedPreferences
                        .edit()
                        .putBoolean(
                                "parent",
                                true).commit();

                JSONObject parentCompany = provisionData
                        .getJSONObject("parent");

                String contactUsName = null;
                if (parentCompany != null) {
                    // Parent name and email are read with get, so a parent object missing either
                    // field throws JSONException and aborts provisioning. Empty values are only
                    // left unstored.
                    contactUsName = (String) parentCompany
                            .get("name");

                    // Parent Company Name
                    if (!TextUtils.isEmpty(contactUsName)) {
                        mSharedPreferences
                                .edit()
                                .putString(
                                        "msp_name",
                                        contactUsName).commit();
                    }

                    String contactUsEmail = (String) parentCompany.get("email");

                    if (!TextUtils.isEmpty(contactUsEmail)) {
                        // Parent Company Email
                        mSharedPreferences
                                .edit()
                                .putString(
                                        "msp_email",
                                        contactUsEmail).commit();
                    }

                }

            }
            // A missing "server_public_key" throws JSONException; an empty one throws the
            // login-failed MDMException. Either way provisioning fails.
            String serverPubKey = (String) provisionData
                    .get("server_public_key");
            if (TextUtils.isEmpty(serverPubKey)) {
                LogUtil.d(TAG,
                        "Server Public Key is Empty# Exiting# ");
                throw new MDMException(
                        0,
                        mContext.getString(R.string.login_failed));
            }
            KeyStoreUtils keyStoreUtils = KeyStoreUtils
                    .getInstance(mContext);

            // The server key is saved to the keystore before the provisioning flag is committed,
            // so the flag never claims a provisioning whose key was not stored.
            keyStoreUtils.setServerPublicKey(serverPubKey);
            keyStoreUtils.save();

            // When Provision the device while enrolling is successful,
            // Set a flag indicating that provision is done
            mSharedPreferences.edit()
                    .putBoolean("key_is_provisioing_done", true)
                    .commit();
            // provisioning done successfully
            mTPMRestControllerListeners.onProvisioningCompleted(1, null);
        } else {
            // The logged api path is a fixed string, not the URL actually requested.
            HashMap<String, String> log = new HashMap<String, String>();
            log.put("api", "api/v1.1/devices/provision");
            log.put("response_code", String.valueOf(provisioingResponse.getHttpResponseCode()));
            if (provisioingResponse.getResponseJson() != null) {
                log.put("response", provisioingResponse.getResponseJson().toString());
            }
            mFlurryLog.logEvent("API-DEVICE_PROVISION::Failed", log);
            throw new MDMException(0, LightHouseErrorHandler.getErrorMessage(
                    mContext, provisioingResponse.getHttpResponseCode()));

        }
    }

    /**
     * Send a registration request for the device_id and public_key
     */
    public void registerDevice(GoogleApiClient googleApiClient, AnalyticsData analyticsData) {

        // Requests GCM registration first; this runs before the "already registered" check, so it
        // happens on every call.
        LogUtil.d(TAG, " In registerDevice method");
        LighthouseUtils.registerWithGCM(mContext);

        HashMap<String, Object> data = new HashMap<String, Object>();
        String authentication_token, deviceId, devicePublicKey;

        try {

            // With registration already recorded, success is reported at once; the analytics
            // object is then left unchanged.
            if (true == LighthouseUtils.isRegistrationAlreadyDone(mContext)) {
                mTPMRestControllerListeners.onDeviceRegistered(1, null);
            } else {
                // Get the Client Type & set it into Map.
                data.put("client_type",
                        LighthouseUtils.getClientType(mContext));

                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);

                // Device id and public key come from the keystore built during sign-in and
                // provisioning; the server binds them to this device.
                deviceId = keyStoreUtils.getDeviceId();
                devicePublicKey = keyStoreUtils.getPublicKeyString();

                data.put("public_key",
                        devicePublicKey);
                data.put("device_id", deviceId);
                // The push key is read from "registrationID"; if it has not been stored yet, "" is
                // sent.
                data.put("push_key",
                        mSharedPreferences.getString(
                                "registrationID", ""));

                DeviceProperties deviceProperties = EventImpl.getInstance(
                        mContext).getDeviceProperties();
                data.put("device", deviceProperties);
                // These analytics fields are overwritten with fixed values on every registration,
                // whatever the caller set.
                analyticsData.setFailureReason("");
                analyticsData.setEnrollmentWithSilentParameter("Non-Silent");
                analyticsData.setOptInSilent("Loud");

                LogUtil.d(TAG, "Analytics Data ="
                        + analyticsData.toString());

                data.put("analytics", analyticsData);

                // The sign-in authentication token goes into URL index 3; postRequest does not
                // re-authenticate for the "devices?auth_token=" URL, so an authentication failure
                // is reported directly.
                authentication_token = mSharedPreferences.getString(
                        "authentication_token", "");

                String jsonString = JsonParser.convertMapToString(data);

                ResponseData registerResponseData = postRequest(ApiUrl
                        .getInstance(mContext).getApiUrl(3,
                                authentication_token), jsonString);
                if (registerResponseData == null) {
                    throw new MDMException(
                            0,
                            mContext.getString(R.string.login_failed));
                }
                // On success both "key_is_registration_done" and "is_enrolled" are committed
                // together. The keystore is persisted, the pending anti-theft check is cleared and
                // success is reported. Re-authentication then fetches a device token, and its
                // failure is only printed, so registration still counts as done.
                if (registerResponseData.isSuccess()) {

                    mSharedPreferences
                            .edit()
                            .putBoolean("key_is_registration_done",
                                    true)
                            .putBoolean("is_enrolled", true)
                            .commit();

                    LogUtil.d(TAG, "Authenticate success # Save Keystore to Persistent store.");
                    keyStoreUtils.saveToPersistentStorage();

                    LighthouseUtils.setShouldCheckAntiTheft(mContext, false);
                    mTPMRestControllerListeners.onDeviceRegistered(1, null);

                    // Authenticate the Device after a successful registration.
                    try {
                        // reauthenticateDevice proceeds here because "is_enrolled" was just
                        // committed; it stores the device token and starts processors.
                        reauthenticateDevice();
                    } catch (MDMException reauthException) {
                        reauthException.printStackTrace();
                    }

                } else {
                    // Failures log the fixed api path, the response code and any body, then map
                    // the code to a user-facing message.
                    HashMap<String, String> log = new HashMap<String, String>();
                    log.put("api", "api/v1.1/devices");
                    log.put("response_code", Integer.toString(registerResponseData.getHttpResponseCode()));
                    if (registerResponseData.getResponseJson() != null) {
                        log.put("response", registerResponseData.getResponseJson().toString());
                    }

                    mFlurryLog.logEvent("API-DEVICE_REGISTER::Failed", log);
                    throw new MDMException(0, LightHouseErrorHandler
                            .getErrorMessage(mContext,
                                    registerResponseData.getHttpResponseCode()));
                }
            }
        } catch (MDMException e) {
            // Every registration error, including a null response, ends as onDeviceRegistered with
            // status 0.
            LogUtil.d(TAG, " MDM Exception has occurred. Exception = "
                    + e.toString());
            mTPMRestControllerListeners.onDeviceRegistered(0, e);
            e.printStackTrace();
        }
    }

    /**
     * Send a post request to authenticate the device
     */
    public void authenticateDevice() {
        try {
            // With authentication already recorded, success is reported at once and no token is
            // fetched or processors started.
            if (true == LighthouseUtils.isAuthenticationAlreadyDone(mContext)) {
                mTPMRestControllerListeners.onDeviceAuthenticated(1,
                        null);
            } else {
                // The body is {"device": {"device_id": ..., "device_id_signature": ...}}, letting
                // the server check the id against the keystore's signature.
                HashMap<String, Object> mapDevice = new HashMap<String, Object>();
                HashMap<String, Object> hashData = new HashMap<String, Object>();

                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
                String deviceIdEncoded = keyStoreUtils.getDeviceId();
                String deviceIdSignatureEncoded = keyStoreUtils
                        .getDeviceIdSignature();

                hashData.put("device_id", deviceIdEncoded);
                hashData.put("device_id_signature", deviceIdSignatureEncoded);
                mapDevice.put("device", hashData);

                String jsonString = JsonParser.convertMapToString(mapDevice);

                // URL index 4 is the authenticate endpoint; postRequest may re-authenticate and
                // retry on an authentication failure.
                ResponseData responseData = postRequest(
                        ApiUrl.getInstance(mContext).getApiUrl(
                                4), jsonString);

                if (responseData == null) {
                    throw new MDMException(0, mContext.getString(R.string.login_failed));
                }
                // A successful response with no JSON or an empty token still reports success, but
                // stores no token and starts no processors.
                if (responseData.isSuccess()) {
                    JSONObject responseJson = responseData.getResponseJson();
                    if (responseJson != null) {
                        // A missing "token" key throws JSONException, reported as the generic
                        // login-failed error.
                        String deviceToken = (String) responseJson.get("token");
                        if (!TextUtils.isEmpty(deviceToken)) {
                            SecurePreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString("token",
                                    deviceToken);
                            // "deviceLastSynced" holds the wall-clock time in milliseconds;
                            // successful job fetches and acknowledgements refresh it too.
                            editor.putLong("deviceLastSynced",
                                    System.currentTimeMillis());

                            Object displayName = responseJson.opt("user_display_name");
                            if (displayName != null) {
                                editor.putString("user_display_name",
                                        displayName.toString());
                            }
                            Object orgDisplayName = responseJson
                                    .opt("org_display_name");
                            // The organisation name is stored only when it is a non-empty string
                            // other than the literal "null", which some responses carry.
                            if (orgDisplayName != null
                                    && orgDisplayName instanceof String) {
                                String displayNameString = (String) orgDisplayName;
                                if (!TextUtils.isEmpty(displayNameString)
                                        && !displayNameString
                                        .equalsIgnoreCase("null")) {
                                    editor.putString(
                                            "org_display_name",
                                            orgDisplayName.toString());
                                }
                            }
                            editor.putString("deviceName",
                                    DeviceManager.getInstance(
                                            mContext).getDeviceName());
                            // All of these edits are committed in one batch before startProcessors
                            // runs.
                            editor.commit();

                            // Start the Job & Event Processors
                            startProcessors();

                            LogUtil.d(TAG, "Authenticate success # Save Keystore to Persistant store.");
                            // The keystore is copied to persistent storage only after a token was
                            // received, so a failed authentication does not persist it.
                            keyStoreUtils.saveToPersistentStorage();

                            LighthouseUtils.setShouldCheckAntiTheft(mContext,
                                    false);
                        }
                    }
                    mTPMRestControllerListeners.onDeviceAuthenticated(1, null);

                } else {
                    HashMap<String, String> log = new HashMap<String, String>();
                    log.put("api", "api/v1.1/devices/authenticate");
                    log.put("response_code", Integer.toString(responseData.getHttpResponseCode()));
                    if (responseData.getResponseJson() != null) {
                        log.put("response", responseData.getResponseJson().toString());
                    }
                    mFlurryLog.logEvent("API-DEVICE_AUTHENTICATION::Failed", log);
                    throw new MDMException(0, LightHouseErrorHandler
                            .getErrorMessage(mContext,
                                    responseData.getHttpResponseCode()));
                }
            }
        } catch (MDMException e) {
            mTPMRestControllerListeners.onDeviceAuthenticated(0, e);
            e.printStackTrace();

        } catch (JSONException e) {
            MDMException me = new MDMException(0, mContext.getString(R.string.login_failed));
            mTPMRestControllerListeners.onDeviceAuthenticated(0, me);
            e.printStackTrace();
        }
    }

    /**
     * Re-authenticate the Device
     */
    public void reauthenticateDevice() throws MDMException {
        // Re-authentication runs only for an enrolled device or one with a pending anti-theft
        // check. Otherwise it throws AuthenticationFailedException, which the request wrappers
        // treat as a second authentication failure.
        boolean shouldCheckForAntitheft = LighthouseUtils.getShouldCheckAntiTheft(mContext);
        try {
            if (SecurePreferences.getInstance(mContext).getBoolean("is_enrolled", false)
                    || shouldCheckForAntitheft) {
                HashMap<String, Object> mapDevice = new HashMap<String, Object>();
                HashMap<String, Object> hashData = new HashMap<String, Object>();

                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);

                // Encode the original device Id
                String deviceIdEncoded = keyStoreUtils.getDeviceId();

                // When Original device is un-registered, the keystore is
                // modified,
                // but
                // we do
                // not know the owner of the original device (For Single step
                // Enrollment).

                // So,. there can be chances of flipping of values, so we set a
                // signature of Original device for verification.
                String deviceIdSignatureEncoded = keyStoreUtils
                        .getDeviceIdSignature();

                hashData.put("device_id", deviceIdEncoded);
                hashData.put("device_id_signature", deviceIdSignatureEncoded);

                mapDevice.put("device", hashData);
                String jsonStringReAuth = JsonParser.convertMapToString(mapDevice);

                // NetworkUtility is called directly, not through postRequest, so an authentication
                // failure here propagates to the caller instead of starting another
                // re-authentication.
                ResponseData responseData = NetworkUtility.postRequest(mContext,
                        ApiUrl.getInstance(mContext).getApiUrl(
                                4), jsonStringReAuth);

                if (responseData == null) {
                    throw new MDMException(
                            0, mContext
                            .getString(R.string.login_failed));
                }
                if (responseData.isSuccess()) {
                    JSONObject responseJson = responseData.getResponseJson();

                    if (responseJson != null) {
                        // A successful server answer proves the device is still authorised, so any
                        // saved grace-period start date is cleared and the clock restarts on the
                        // next failure.
                        if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
                            // Clear if the start date has been saved before.
                            clearUnEnrollmentGracePeriodStartDate();
                        }

                        // A missing "token" key throws JSONException, which the outer catch turns
                        // into the login-failed MDMException.
                        String deviceToken = (String) responseJson.get("token");
                        if (!TextUtils.isEmpty(deviceToken)) {
                            SecurePreferences.Editor editor = mSharedPreferences.edit();
                            editor.putString("token", deviceToken);
                            editor.commit();
                            // Start Job & event processors
                            startProcessors();

                            // With no anti-theft check pending, the device is marked enrolled.
                            // With one pending, this authentication switches the device into
                            // anti-theft mode: the flag is set and the check cleared. Device admin
                            // is then activated, falling back to forceActivateDPM on any
                            // exception, and the heartbeat trigger event is pushed.
                            if (!shouldCheckForAntitheft) {
                                // Set a flag in preference .
                                // Indicating that the device is in
                                // enrolled state.
                                editor.putBoolean("is_enrolled", true);
                            } else {
                                LighthouseUtils.setAntiTheftMode(mContext, true);
                                LighthouseUtils.setShouldCheckAntiTheft(mContext, false);
                                try {
                                    // Strict mode Set the device owner
                                    // status
                                    DPMUtils.setActiveAdmin(
                                            mContext, LighthouseApplication.sDeviceAdmin, false);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    TPMController.getInstance(mContext).forceActivateDPM();
                                }
                                sendAntiTheftStateEvent();
                                LogUtil.d(TAG, "**Anti-Theft Mode On**");
                            }

                            // These values go into the same editor as "is_enrolled" and are
                            // written by the commit at the end of the block.
                            editor.putLong("deviceLastSynced", System.currentTimeMillis());
                            Object displayName = responseJson
                                    .opt("user_display_name");
                            if (displayName != null) {
                                editor.putString("user_display_name",
                                        displayName.toString());
                            }

                            Object orgDisplayName = responseJson
                                    .opt("org_display_name");
                            // Unlike authenticateDevice, the organisation name is stored as
                            // whatever string form the JSON value has.
                            if (orgDisplayName != null) {
                                editor.putString("org_display_name",
                                        orgDisplayName.toString());
                            }
                            editor.commit();
                        }
                    }

                } else {
                    HashMap<String, String> log = new HashMap<String, String>();
                    log.put("api", "api/v1.1/devices/authenticate");
                    log.put("response_code", Integer.toString(responseData.getHttpResponseCode()));
                    if (responseData.getResponseJson() != null) {
                        log.put("response", responseData.getResponseJson().toString());
                    }
                    mFlurryLog.logEvent("DEVICE_REAUTHENTICATION::Failed", log);
                    throw new MDMException(0, LightHouseErrorHandler.getErrorMessage(
                            mContext, responseData.getHttpResponseCode()));
                }
            } else {
                // An unenrolled device with no pending anti-theft check has nothing to
                // re-authenticate.
                throw new AuthenticationFailedException();
            }
        } catch (MDMException e) {
            throw e;
        } catch (JSONException e) {
            // JSON problems are reported with the login-failed message; the parser's message is
            // dropped.
            throw new MDMException(0, mContext.getString(R.string.login_failed));
        }

    }

    /**
     * A null event is ignored; otherwise the analytics session is opened and closed around this
     * single event.
     */
    public void sendFlurryLogs(FlurryLog.FlurryEvent event) {
        if (event != null) {
            mFlurryLog.startFlurry();
            mFlurryLog.logEvent(event.mEventName, event.getDetails());
            mFlurryLog.endFlurry();
        }
    }

    /**
     * Send a request to retrieve Jobs from the TPM for the specific devID
     */
    public void getJobs() {
        ResponseData getjobsResponseData;
        try {
            // Jobs are fetched only for an enrolled device or one in anti-theft mode; otherwise
            // the listener gets a "device not enrolled" failure.
            if (LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext)) {
                NotificationController.getInstance(mContext).showAppGoldListNotification();
                JobUtils jobUtils = JobUtils.getInstance(mContext);
                // Pending job acknowledgements and events are flushed synchronously before new
                // jobs are fetched, so the server sees earlier results first.
                jobUtils.processPendingPutJobsSync();
                jobUtils.processPendingEventsSync();

                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
                // The device id is URL-encoded as UTF-8 before it is placed in URL index 5.
                String deviceId = URLEncoder.encode(keyStoreUtils.getDeviceId(), "UTF-8");
                getjobsResponseData = doGetRequest(ApiUrl.getInstance(mContext).getApiUrl(5,deviceId));
                // A null response or one without a JSON body fails with a code-0 MDMException that
                // has no message.
                if (getjobsResponseData != null && getjobsResponseData.getResponseJson() != null) {
                    if (getjobsResponseData.isSuccess()) {
                        if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
                            clearUnEnrollmentGracePeriodStartDate();
                        }

                        // get throws when "jobs" is missing, so a successful body without that key
                        // is reported through the JSONException catch. Success is reported before
                        // the jobs are stored.
                        JSONArray jobsJSONArray = (JSONArray) getjobsResponseData
                                .getResponseJson().get("jobs");
                        if (jobsJSONArray != null) {
                            mTPMRestControllerListeners.onGetJobs(1, null);
                            // Incoming jobs are saved locally, then the job handler is poked so it
                            // picks them up; the sync time is updated last.
                            Job.addJobEntries(mContext, jobsJSONArray,
                                    getjobsResponseData);
                            // poke the JobHandler
                            JobUtils.getInstance(mContext).poke();
                            mSharedPreferences
                                    .edit()
                                    .putLong(

                                            "deviceLastSynced",
                                            System.currentTimeMillis())
                                    .commit();
                        }

                    } else {
                        // Failed fetches are logged with the response code and any body, then
                        // mapped to a user-facing message.
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("error", "getJobs() failed");
                        params.put("result", Integer.toString(getjobsResponseData.getHttpResponseCode()));
                        if (getjobsResponseData.getResponseJson() != null) {
                            params.put("result-json", getjobsResponseData.getResponseJson().toString());
                        }
                        mFlurryLog.logEvent("GET JOBS FAILED", params);
                        throw new MDMException(0, LightHouseErrorHandler.getErrorMessage(
                                mContext, getjobsResponseData.getHttpResponseCode()));
                    }
                } else {
                    // No response or no response payload
                    throw new MDMException(0);
                }
            } else {
                LogUtil.d(TAG, "Device not enrolled. # Exiting getJobs() #");
                throw new MDMException(
                        0, mContext
                        .getString(R.string.device_not_enrolled));
            }
        } catch (MDMException e) {
            LogUtil.d(TAG, "MDM EXCEPTION");
            mTPMRestControllerListeners.onGetJobs(0, e);
            e.printStackTrace();
        } catch (JSONException e) {
            MDMException me = new MDMException(e.getMessage(), e);
            mTPMRestControllerListeners.onGetJobs(0, me);
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            MDMException me = new MDMException(e.getMessage(), e);
            mTPMRestControllerListeners.onGetJobs(0, me);
            e.printStackTrace();
        } catch (Exception e) {
            MDMException me = new MDMException(e.getMessage(), e);
            mTPMRestControllerListeners.onGetJobs(0, me);
            e.printStackTrace();
        }

    }

    /*
     * Received job data Stored in given executing state and also response data
     * Given
     */
    public void putJobResponse(String jobType, String status, String jsonData,
                               Job job) {

        // Either a job or a job type is required. With no job, every stored job of that type in
        // state "inprogress" is answered with the same data and status.
        if (job == null && TextUtils.isEmpty(jobType)) {
            throw new IllegalArgumentException(
                    "Required parameters can not be NULL #");
        }

        ArrayList<Job> putJobsList;
        if (job == null) {
            putJobsList = Job.restoreJobsWithTypeAndState(mContext, jobType, "inprogress");
        } else {
            putJobsList = new ArrayList<Job>();
            putJobsList.add(job);
        }

        for (Job tempJob : putJobsList) {
            //Modify the jsonData for specific commands
            String jobResponse = Job.getJobResponse(mContext, jsonData, status, tempJob);
            // The new state and response are saved locally before the send, so a failed send
            // leaves the job stored with its updated state.
            tempJob.setProcessingState(status);
            tempJob.setJobResponse(jobResponse);
            tempJob.updateJob(mContext);

            putJobResponse(tempJob);

        }
    }

    /**
     * Send a put request to acknowledge the completion of a job to the TPM.
     */
    public void putJobResponse(Job job) {
        // A null job is ignored. The job id and device id go into URL index 6, and the body is the
        // response stored on the job.
        if (job != null) {
            try {
                String jobResponse;
                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
                String deviceId = keyStoreUtils.getDeviceId();
                String jobId = String.valueOf(job.getJobId());
                jobResponse = job.getJobResponse();
                ResponseData putJobResponseData = doPutRequest(
                        jobResponse,
                        ApiUrl.getInstance(mContext).getApiUrl(6,
                                deviceId, jobId));
                if (putJobResponseData != null) {
                    if (putJobResponseData.isSuccess()) {
                        if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
                            clearUnEnrollmentGracePeriodStartDate();
                        }
                        mTPMRestControllerListeners.onJobAcknowledgement(1, null);
                        mSharedPreferences.edit()
                                .putLong("deviceLastSynced",
                                        System.currentTimeMillis()).commit();
                        // Sanitize jobs are kept and marked "acknowledged" instead of being
                        // deleted. Other jobs are deleted once acknowledged, unless their state
                        // was set back to "inprogress" meanwhile.
                        if ("cmd-exec-sanitize".equals(job.getJobType())){
                          job.setProcessingState("acknowledged");
                          job.updateJob(mContext);
                        } else if (!"inprogress".equals(job.getProcessingState())) {
                          job.deleteJob(mContext);
                        }
                    } else {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("error", "putJobs() failed");
                        params.put("result", Integer.toString(putJobResponseData.getHttpResponseCode()));
                        if (putJobResponseData.getResponseJson() != null) {
                            params.put("result-json", putJobResponseData.getResponseJson().toString());
                        }
                        mFlurryLog.logEvent("PUT JOBS FAILED", params);
                        throw new MDMException(0, LightHouseErrorHandler.getErrorMessage(
                                mContext, putJobResponseData.getHttpResponseCode()));
                    }
                } else {
                    throw new MDMException(0);
                }
            } catch (MDMException e) {
                e.printStackTrace();
                mTPMRestControllerListeners.onJobAcknowledgement(0, e);
                // The exception data is expected to be the Integer HTTP code. A non-integer or
                // null value leaves 0, which keeps the job. For example, 404 deletes a finished
                // job, while 500 or no response keeps it.
                int responseCode = 0;
                try {
                    responseCode = (Integer) e.getExceptionData();
                } catch (ClassCastException e1) {
                    e1.printStackTrace();
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                }

                // Delete the job only when the server answered with a 4xx
                // response code. Without a response code (e.g. no network)
                // the job is kept so it can be retried.
                if (responseCode != 0 && 400 <= responseCode
                        && responseCode <= 499) {
                    // If the job state is "inprogress", the state has
                    // changed since the response. Then we shouldn't delete
                    // the job here.
                    if (!"inprogress".equals(job.getProcessingState())) {
                        job.deleteJob(mContext);
                    }

                }
            }
        }

    }

    /**
     * Send device event acknowledgement to cloud
     *
     * @param event reference to Event
     * @param json  string to be sent over network
     * @return true on success and false on failure
     */
    public boolean sendDeviceEventAcknowledgementSync(Event event, String json) {
        // Returns true only when the server accepted the event, after deleting it locally. Any
        // failure marks the event "failed" and saves it. A null json returns false and leaves the
        // event untouched.
        MDMException me;
        boolean isSuccess = false;

        if (json != null) {
            KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
            String deviceId = keyStoreUtils.getDeviceId();
            try {
                // URL index 7 takes the URL-encoded device id; postRequest may re-authenticate and
                // retry before the result is judged.
                String url = ApiUrl.getInstance(mContext).getApiUrl(
                        7, URLEncoder.encode(deviceId, "UTF-8"));
                ResponseData eventResponse = postRequest(url, json);
                if (eventResponse == null) {
                    me = new MDMException(0);
                    throw me;
                }
                if (eventResponse.isSuccess()) {
                    if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
                        clearUnEnrollmentGracePeriodStartDate();
                    }
                    event.deleteEvent(mContext);
                    isSuccess = true;
                } else {
                    me = new MDMException(0);
                    throw me;
                }
            } catch (MDMException e) {
                event.setEventState("failed");
                event.updateEvent(mContext);
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                event.setEventState("failed");
                event.updateEvent(mContext);
                e.printStackTrace();
            }


        } else {
            LogUtil.d(TAG, "Can not process, json data is null");
        }

        return isSuccess;

    }

    /**
     * Walks the array from the last entry to the first and returns the key of entry 0 when every
     * link verifies. The entry marked "final" is checked against the root key held in the code;
     * each earlier entry is checked against the key after it. For [A, B, C] with C final, C is
     * checked against the root, B against C and A against B, and A's key is returned. A null or
     * empty array returns null.
     */
    private String walkTheChain(JSONArray signing_keys) throws JSONException {
        // the signing keys build a chain from the tpm root to the provisioned
        // tpm public key.
        String public_key_in_chain = null;
        if (signing_keys != null && signing_keys.length() > 0) {
            // now process the chain.
            // the chain starts at the configured root and loops down the list.
            // The chain ends with the keys array entry where "final" is true.
            // The result of a successful walk is the final key used for
            // verification
            // of the provision data.
            // this will execute from the end of the array to the start of the
            // array.
            for (int i = signing_keys.length() - 1; i >= 0; i--) {
                JSONObject signing_key = signing_keys.getJSONObject(i);
                if (signing_key == null) {
                    // walking the chain failed.
                    return null;
                }
                boolean isFinal = signing_key.optBoolean("final");
                String public_key = signing_key.optString("public_key");
                String public_key_signature = signing_key
                        .optString("public_key_signature");
                // optString returns "" for a missing field, so an entry without a key or signature
                // ends the walk with null.
                if (public_key.isEmpty() || public_key_signature.isEmpty()) {
                    // walking the chain failed.
                    return null;
                }
                // depending on whether this is the final key or not we process
                // the public key differently.
                if (isFinal == true) {
                    // this key is verified against the root key, the only key
                    // configured in the source
                    boolean verified = MDMUtils
                            .verify(MDMUtils
                                            .generatePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0wp8J4qDpMDFTe0l1iOKgWV8982OkDJ7utz2OqabykhaJElZM/hfFZJodpdb2YBovDAOPzf8mVdeDYFmPVSe5kyPz9iDSJmGYo1lR8bxhdSWPRMORsoOnbFDu51ED7RIiOK5T1EMKJOJZ/3Kf1UO61j+bDO8RprMbtYvAXdRpOAuIhwdouQUNX05vG0EUkb8p4PgBxh617VshkA8dJB7CVT6rY0qrjtiPQWVxcubrAG2Qb8GsDzwMTNaoNEf54cJDYmUezBLvalTu8Lu0ZLKWasbJSMfSAqW3Ba5tZzBxOMcGBF8LhSHZg3uwSLE7Zn1zZPtfFtFhmbZ/a5fwAqouwIDAQAB"),
                                    Base64.decode(public_key_signature,
                                            Base64.NO_PADDING | Base64.NO_WRAP),
                                    Base64.decode(public_key, Base64.NO_PADDING | Base64.NO_WRAP));
                    // A final entry failing against the root key ends the walk at once; this case
                    // is only logged locally.
                    if (verified == false) {
                        // if this verification fails then there is no point in
                        // continuing with the loop.
                        LogUtil.d(TAG, "Keychain verification failed. Stop loop and report failure to user");
                        return null;
                    }
                    public_key_in_chain = public_key;
                } else {
                    // not yet to the end of the chain.
                    // we need to take the public key and verify it to the set
                    // being processed.
                    // the set starts with the root public key and at each depth
                    // moves to
                    // the new public key.
                    boolean verified = MDMUtils
                            .verify(MDMUtils
                                            .generatePublicKey(public_key_in_chain),
                                    Base64.decode(public_key_signature,
                                            Base64.NO_PADDING | Base64.NO_WRAP),
                                    Base64.decode(public_key, Base64.NO_PADDING | Base64.NO_WRAP));

                    // For a non-final entry the signature over the decoded key bytes is checked
                    // with the key accepted one step earlier in the walk.
                    LogUtil.d(TAG, "Does key verify: " + verified);

                    if (verified == false) {
                        // A broken middle link is also sent to analytics as a provisioning failure
                        // before the walk returns null.
                        FlurryLog.FlurryEvent flurryEvent = new FlurryLog.FlurryEvent();
                        flurryEvent.mErrorMessage = "Provisioning failed";
                        flurryEvent.mEventName = "API-DEVICE_PROVISION::Failed";
                        mFlurryLog.startFlurry();
                        mFlurryLog.logEvent("API-DEVICE_PROVISION::Failed", flurryEvent);
                        mFlurryLog.endFlurry();
                        return null;
                    }
                    public_key_in_chain = public_key;
                }
            }
        }
        return public_key_in_chain;
    }

    /**
     * Accepts the provisioning data only if the signing-key chain yields a key and that key
     * verifies "provisioning_data_signature" over the data. A missing signature, missing chain or
     * broken link returns false.
     */
    private boolean validateProvisionData(JSONObject provision_signature_block,
                                          JSONObject provision_data) throws JSONException {
        // get the signature for the provisioning_data.
        String provisioning_data_signature = provision_signature_block
                .optString("provisioning_data_signature");

        // now walk through the keychain to get the tpm signing key.
        JSONArray signing_keys = provision_signature_block
                .optJSONArray("signing_keys");

        // walks the signing keys chain till the root to generate the
        // sign public key
        String final_key = walkTheChain(signing_keys);

        boolean verify = false;
        if (!TextUtils.isEmpty(final_key)
                && !TextUtils.isEmpty(provisioning_data_signature)) {
            // get the actual provisiong_data to verify.
            // the keys in the array must abide to the provision data type.
            Type t = new TypeToken<ProvisionData>() {
            }.getType();
            // The received JSON is mapped into ProvisionData and serialized again, and the
            // signature is checked against that serialized string, not the raw response text.
            ProvisionData pd = (ProvisionData) JsonParser.parseJsonToType(mContext,
                    provision_data, t);

            String provisioning_data = JsonParser.convertProvisionDataToJson(pd);
            verify = MDMUtils
                    .verify(MDMUtils.generatePublicKey(final_key),
                            provisioning_data_signature, provisioning_data);
        }

        return verify;
    }

    /**
     * Send unenroll device request to the TPM.
     */
    public void unenrollDevice() {
        // Sends {"device": {"device_id": ...}} to URL index 8 with the device token. Only a
        // successful response triggers a local logout; errors are printed and the device stays
        // enrolled locally.
        try {
            String deviceToken = mSharedPreferences.getString("token", "");
            HashMap<String, Object> mapDevice = new HashMap<String, Object>();
            HashMap<String, Object> hashData = new HashMap<String, Object>();


            KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
            String deviceId = keyStoreUtils.getDeviceId();

            hashData.put("device_id", deviceId);

            mapDevice.put("device", hashData);
            String jsonString = JsonParser.convertMapToString(mapDevice);

            ResponseData responseData = postRequest(
                    ApiUrl.getInstance(mContext).getApiUrl(8, deviceToken),
                    jsonString);

            if (responseData != null && responseData.isSuccess()) {
                TPMController.getInstance(mContext).logOut();
            }

        } catch (MDMException e) {
            e.printStackTrace();
        }
    }

    /**
     * Process a GET request to the TPM and return the response
     *
     * @param targetUrl URL to be posted to
     * @return JSON string of the response payload
     * @throws MDMException JAVA exception in event of a problem with network/input
     *                      stream
     */
    private synchronized ResponseData doGetRequest(String targetUrl)
            throws MDMException {
        // synchronized together with doPutRequest on this instance, so GETs and PUTs do not run
        // concurrently; postRequest is not synchronized.
        ResponseData responseData = null;
        try {
            responseData = NetworkUtility.doGetRequest(mContext, targetUrl);
            return responseData;
        } catch (AuthenticationFailedException e) {
            try {
                // Provision Request/ Version check
                // If it fails the authentication should be logged
                // For other requests, re-authorize and try again
                if (true == targetUrl.contains("api/v1/devices/provision") || true == targetUrl.contains("api/versions")) {
                    throw e;
                }
                // The nested catch covers both the re-authentication and the retried request, so
                // one more authentication failure from either leads to the grace-period handling
                // below.
                reauthenticateDevice();

                // retry the request
                responseData = NetworkUtility.doGetRequest(mContext, targetUrl);
                return responseData;

            } catch (AuthenticationFailedException nestedException) {
                // Received Unauthorized response while data was posted to the
                // server.
                LogUtil.d(TAG,
                        "doGetRequest Reauthentication failed # Got 401 again # ");
                // Time started for un enrollment should keep track
                autoUnEnrollDeviceORUnEnrollAfterGracePeriod(targetUrl);
                // The original exception is rethrown, so callers see the first failure, not the
                // nested one.
                throw e;
            } catch (MDMException nestedException) {
                // Received different error code from Re-Authorizing the device.
                throw nestedException;
            }
        } catch (MDMException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Process a PUT request to the TPM and return the response
     *
     * @param jsonString JSON string of the data to be posted
     * @param targetUrl  URL to be posted to
     * @return JSON string of the response payload
     * @throws MDMException JAVA exception in event of a problem with network/input
     *                      stream
     */
    private synchronized ResponseData doPutRequest(String jsonString,
                                                   String targetUrl) throws MDMException {
        // Same flow as doGetRequest but with no excluded URLs: every PUT authentication failure
        // triggers one re-authentication and one retry.
        ResponseData responseData = null;
        try {
            responseData = NetworkUtility.doPutRequest(mContext, jsonString,
                    targetUrl);
            return responseData;

        } catch (AuthenticationFailedException e) {

            try {
                reauthenticateDevice();

                // retry the request
                responseData = NetworkUtility.doPutRequest(mContext, jsonString,
                        targetUrl);
                return responseData;

            } catch (AuthenticationFailedException nestedException) {
                // Received Unauthorized response while data was posted to the
                // server.
                LogUtil.d(TAG,
                        "doPutRequest Reauthentication failed # Got 401 again # ");
                // Time started for un enrollment should keep track
                autoUnEnrollDeviceORUnEnrollAfterGracePeriod(targetUrl);
                throw e;
            } catch (MDMException nestedException) {
                // Received different error code from Re-Authorizing the device.
                throw nestedException;
            }
        } catch (MDMException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Process a POST request to the TPM and return the response
     *
     * @param targetUrl  URL to be posted to
     * @param jsonString JSON string of the data to be posted
     * @return JSON string of the response payload
     * @throws MDMException JAVA exception in event of a problem with network/input
     *                      stream
     */
    private ResponseData postRequest(String targetUrl, String jsonString)
            throws MDMException {

        // The sign-in and registration URLs are excluded from re-authentication because they run
        // before a device token exists.
        ResponseData responseData = null;
        try {
            responseData = NetworkUtility.postRequest(mContext, targetUrl,
                    jsonString);
            return responseData;
        } catch (AuthenticationFailedException e) {
            try {
                // Enroll Request/ Signin request
                // If it fails the authentication should be logged
                // For other requests, re-authorize and try again

                if (true == targetUrl.contains("api/v1.1/users/sign_in.json")
                        || true == targetUrl.contains("api/v1.1/devices?auth_token=")) {
                    throw e;
                }
                reauthenticateDevice();

                // retry the request
                responseData = NetworkUtility.postRequest(mContext, targetUrl,
                        jsonString);
                return responseData;
            } catch (AuthenticationFailedException nestedException) {
                // Received Unauthorized response while data was posted to the
                // server.
                LogUtil.d(TAG,
                        "postRequest Reauthentication failed # Got 401 again # ");
                // Time started for un enrollment should keep track
                autoUnEnrollDeviceORUnEnrollAfterGracePeriod(targetUrl);
                throw e;
            } catch (MDMException nestedException) {
                // Received different error code from Re-Authorizing the device.
                throw nestedException;
            }
        } catch (MDMException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Check if the device has exceeded the un enrollment grace period offered
     *
     * @return true if the grace period is passed. False otherwise.
     */
    public boolean hasExceededUnEnrollmentGracePeriod() {
        // The first call stores the current time as the start date and returns false; later calls
        // compare against it. For a start at 10:00 and a check at 12:30, diff is 9,000,000 ms,
        // which is 150 minutes. With a grace period of 120, the result is true.
        LogUtil.d(TAG, "In hasExceededUnEnrollmentGracePeriod() ");
        Date currentDate = null;
        String startDateForUnEnrollment = null;
        Date startDateOfUnEnrollment = null;
        boolean hasExceededGracePeriod = false;

        startDateForUnEnrollment = mSharedPreferences.getString(
                "start_date_for_unenrollment", "");
        LogUtil.d(TAG, "startDateForUnEnrollment = "
                + startDateForUnEnrollment);
        if (TextUtils.isEmpty(startDateForUnEnrollment)) {
            // Start date not saved. Save it now
            currentDate = new Date();
            String currentDateStr = LighthouseUtils
                    .getStringRepresentationOfDate(currentDate);

            LogUtil.d(TAG,
                    "Saving startDateForUnEnrollment as current Time. Current Date is : "
                            + currentDateStr);

            SecurePreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("start_date_for_unenrollment",
                    currentDateStr);
            editor.commit();
        } else {
            // Check if the difference b/w start date and the current date in
            // minutes is greater than the grace period.
            long diff = 0;
            long minutes = 0;
            long days = 0;

            // The stored string is parsed back with the same LighthouseUtils date format that
            // wrote it.
            startDateOfUnEnrollment = LighthouseUtils
                    .getDateObjectFromString(startDateForUnEnrollment);
            currentDate = new Date();

            LogUtil.d(TAG, "Current Date = " + currentDate);

            // Calculate the difference between the dates
            diff = currentDate.getTime() - startDateOfUnEnrollment.getTime();

            // Whole minutes, rounded down, are compared against the grace period; the day count
            // below is only logged.
            minutes = diff / (60 * 1000);
            LogUtil.d(TAG,
                    "The difference between start Date Time of enrollment and Current Date Time in minutes = "
                            + minutes);
            // compute the difference in days
            days = diff / (24 * 60 * 60 * 1000);
            LogUtil.i(TAG,
                    "The difference between start Date Time of enrollment and Current Date Time in Days = "
                            + days);

            // Check if the difference between the dates exceeds the grace
            // period

            int un_enrollment_grace_period;
            // Debug builds read a configurable grace period; release builds use the fixed Config
            // value. Both are in minutes.
            if (LighthouseUtils.isDebug(mContext)) {
                un_enrollment_grace_period = LighthouseUtils
                        .getUnEnrollmentGracePeriodForDebug(mContext);
            } else {
                un_enrollment_grace_period = Config.UN_ENROLL_GRACE_PERIOD;
            }

            LogUtil.d(TAG, "un_enrollment_grace_period = "
                    + un_enrollment_grace_period);
            // A strictly greater comparison is used, so exactly the grace period in minutes does
            // not yet count as exceeded.
            if (minutes > un_enrollment_grace_period) {
                hasExceededGracePeriod = true;
            }
        }
        LogUtil.d(TAG, "hasExceededGracePeriod = " + hasExceededGracePeriod);
        return hasExceededGracePeriod;

    }

    /*
     *
     * Auto Un-enroll Device only if the UN enrollment Grace period is exceeded.
     *
     */
    private void autoUnEnrollDeviceORUnEnrollAfterGracePeriod(String targetUrl) {
        // Called after a second authentication failure. With the grace period enabled, the first
        // such failure only starts the clock, and the device is unauthorised only after the period
        // has passed. Without it, the device is unauthorised at once.
        LogUtil.d(TAG, "In autoUnEnrollDeviceORUnEnrollAfterGracePeriod()");
        if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
            LogUtil.d(TAG, "checking if grace period is exceeded ");
            if (hasExceededUnEnrollmentGracePeriod()) {
                onDeviceUnauthorised(targetUrl);
            }
        } else {
            // No grace period enabled, un-enroll right away
            LogUtil.d(TAG, "Auto Un-enrolling Device");
            onDeviceUnauthorised(targetUrl);
        }

    }

    private void onDeviceUnauthorised(String targetUrl) {
        // The URL may carry tokens, so it is not logged
        LogUtil.d(TAG, "Device unauthorised");
        // Both steps may run: an enrolled device is marked unauthorised, and in anti-theft mode a
        // logout follows unless the failing request was sign-in.
        boolean isEnrolled = mSharedPreferences.getBoolean("is_enrolled", false);
        if (isEnrolled) {
            LighthouseUtils.deviceUnauthorized(mContext);
        }

        // Check is the AT mode & not in enrolment request signin
        if (true == LighthouseUtils.isAntiTheftModeOn(mContext) && !targetUrl.contains("api/v1.1/users/sign_in.json")) {
            // Anti-theft mode is on, initiate a logout
            LogUtil.d(TAG, "AT mode on, logging out");
            TPMController.getInstance(mContext).logOut();
        }

    }

    /**
     * Runs only while an anti-theft check is pending and the mode is still off. A successful
     * re-authentication switches the device into anti-theft mode inside reauthenticateDevice.
     */
    public void initiateAntiTheftMode() {
        // Proceed only if anti theft should be checked and is not on yet
        if (true == LighthouseUtils.getShouldCheckAntiTheft(mContext) && !LighthouseUtils.isAntiTheftModeOn(mContext)) {
            try {
                LogUtil.d(TAG, "initiateAntiTheftMode()");
                reauthenticateDevice();
            }
            // Re-authentication was not successful
            catch (AuthenticationFailedException e) {
                e.printStackTrace();
                // An authentication failure, or a 404 in the next catch, logs the device out.
                // Other error codes leave the state unchanged for a later attempt.
                TPMController.getInstance(mContext).logOut();
            } catch (MDMException e) {
                e.printStackTrace();
                int responseCode = 0;
                if (e.getExceptionData() instanceof Integer) {
                    responseCode = (Integer) e.getExceptionData();
                }
                if (404 == responseCode) {
                    // Device not found, re register the device after signing
                    // in again
                    TPMController.getInstance(mContext).logOut();
                }
            }

        }

    }

    /**
     * Pushes an event that triggers a heartbeat reporting entry into anti-theft mode.
     */
    private void sendAntiTheftStateEvent() {
        Event.pushEvent(mContext, "trigger_heartbeat_enter_antitheft",
                "DeviceChangedEvent");
    }

    /**
     * For the two listed authorities the email selects the region; for others the password field
     * is placed in URL index 10. The call skips the re-authenticating wrappers. Success needs a
     * successful response with code 200, a JSON body and a "region" value that matches the web URL
     * pattern.
     */
    public void getUserRegion(User user) {
        try {
            String userLoginCredentials;
            if (user.getAuthority().equalsIgnoreCase(Authority.LIGHTHOUSE.getName())
                    || user.getAuthority().equalsIgnoreCase(Authority.AAD.getName())) {
                userLoginCredentials = user.getEmail();
            } else {
                userLoginCredentials = user.getPassword();
            }

            ResponseData responseData = NetworkUtility.doGetRequest(mContext,
                    ApiUrl.getInstance(mContext).getApiUrl(10,
                            userLoginCredentials));
            if (responseData == null) {
                throw new MDMException(0, LightHouseErrorHandler.getErrorMessage(mContext, 261));
            }
            if ((responseData.isSuccess()) && (responseData.getHttpResponseCode() == 200) && responseData.getResponseJson() != null) {
                JSONObject responseJson = responseData.getResponseJson();
                try {
                    String userRegion = responseJson.getString("region");

                    // An empty region or one that does not look like a web URL is rejected before
                    // the listener sees it.
                    if (userRegion.isEmpty() || (!Patterns.WEB_URL.matcher(userRegion).matches())) {
                        throw new MDMException(0, "Invalid User Region Url");
                    }
                    mTPMRestControllerListeners.onGetUserRegion(1, null, userRegion);

                } catch (JSONException e) {
                    e.printStackTrace();
                    throw new MDMException(e.getMessage(), e);

                }
            } else {
                // We don't get a successful user region response
                HashMap<String, String> log = new HashMap<String, String>();
                // Logs the base region URL without the credential argument.
                log.put("url", ApiUrl.getInstance(mContext).getApiUrl(10));
                log.put("response_code", Integer.toString(responseData.getHttpResponseCode()));
                mFlurryLog.logEvent("API-Get Region for User::Failed", log);
                throw new MDMException(0, LightHouseErrorHandler
                        .getErrorMessage(mContext,
                                responseData.getHttpResponseCode()));
            }
        } catch (MDMException e) {
            LogUtil.d(TAG, "MDM Exception=" + e.toString());
            e.printStackTrace();
            // Failures report a null region together with the exception.
            mTPMRestControllerListeners.onGetUserRegion(0, e, null);
        }
    }

    /**
     * An empty string means "no start date"; the write is skipped when nothing is stored, so
     * successful calls avoid a commit each time.
     */
    private void clearUnEnrollmentGracePeriodStartDate() {
        String startDateForUnEnrollment = mSharedPreferences.getString("start_date_for_unenrollment", "");
        if (!TextUtils.isEmpty(startDateForUnEnrollment)) {
            LogUtil.d(TAG, "In clearUnEnrollmentGracePeriodStartDate()");
            SecurePreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("start_date_for_unenrollment", "");
            editor.commit();
        }
    }
}
