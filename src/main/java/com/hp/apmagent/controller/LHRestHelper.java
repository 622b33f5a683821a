/*
 * Runs the agent's REST conversation with its management server: API version negotiation, user
 * sign-in, provisioning with a signature-chain check, device registration and authentication, job
 * polling and job/event acknowledgements, region lookup and unenrollment. Enrollment runs in
 * order: sendApiNegotiationRequest leads into signIn, which stores authentication_token;
 * doProvision and registerDevice send that token, and authenticateDevice or reauthenticateDevice
 * stores the device token used by later calls. Progress flags, tokens and timestamps live in
 * SecurePreferences, and every outcome goes to the one TPMRestControllerListener, so
 * setRestControllerListeners must run before any request method. The private doGetRequest,
 * doPutRequest and postRequest wrap NetworkUtility: on AuthenticationFailedException they
 * reauthenticate once and retry, and a second authentication failure hands off to the grace-period
 * and auto-unenrollment logic.
 */
package com.hp.apmagent.controller;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.impl.EventImpl;
import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.ApiUrl;
import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.ProvisionData;
import com.hp.apmagent.model.User;
import com.hp.apmagent.network.NetworkUtility;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.Constants;
import com.hp.apmagent.utils.DPMUtils;
import com.hp.apmagent.utils.FlurryLog;
import com.hp.apmagent.utils.LightHouseErrorHandler;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.apmagent.utils.enums.Authority;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.model.ResponseData;
import com.hp.dmapplib.utils.AuthenticationFailedException;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * RESTController to handle all REST calls.
 * <p/>
 * Singleton class.
 */
public class LHRestHelper {
	/**
	 * Log tag, taken from the class's simple name.
	 */
	private static final String TAG = LHRestHelper.class.getSimpleName();

	/**
	 * Single callback target for every request method; it is replaced, not added to, and is called
	 * without a null check, so it must be set first.
	 */
	private TPMRestControllerListener mTPMRestControllerListeners;
	/**
	 * Holds the application context rather than the caller's, so the long-lived singleton does not
	 * keep an Activity alive.
	 */
	private Context mContext;
	/**
	 * Shared store for every flag and token these methods read and write, such as
	 * authentication_token, token, is_enrolled and start_date_for_unenrollment.
	 */
	private SecurePreferences mSharedPreferences;

	/**
	 * Singleton instance.
	 */
	private static LHRestHelper sInstance;

	/**
	 * Analytics logger used to record failed API calls with their URL and response code.
	 */
	private FlurryLog mFlurryLog;

	/**
	 * get instance method to retrieve the singleton instance.
	 *
	 * @param context Context
	 * @return singleton instance of RESTHelper
	 */
	public synchronized static LHRestHelper getInstance(Context context) {
		// The method is synchronized, so concurrent first calls still build exactly one instance;
		// later calls ignore their context argument.
		if (sInstance == null) {
			sInstance = new LHRestHelper(context);
		}

		return sInstance;
	}

	/**
	 * Private constructor to enforce singleton
	 *
	 * @param context Context
	 */
	private LHRestHelper(Context context) {
		// Converting to the application context here also lets callers pass an Activity safely.
		mContext = context.getApplicationContext();
		mFlurryLog = new FlurryLog(mContext, true);
		mSharedPreferences = SecurePreferences.getInstance(mContext);
	}

	/**
	 * Replaces any earlier listener.
	 */
	public void setRestControllerListeners(TPMRestControllerListener listeners) {
		mTPMRestControllerListeners = listeners;
	}

	/**
	 * Function to make request for API Version Negotiation.
	 * Invokes sign in directly if API Negotiation was already done.
	 *
	 * @param user {@link User}
	 */
	public void sendApiNegotiationRequest(User user) {
		// Only filled on the negotiation path; the already-negotiated path goes straight to
		// signIn.
		ResponseData responseData;
		try {
			// When negotiation was recorded earlier the version request is skipped and only
			// sign-in runs.
			if (true == LighthouseUtils.isApiNegotiationAlreadyDone(mContext)) {
				// API Negotiation was already done, just call signIn().
				signIn(user);
			} else {
				// API Negotiation request was not invoked.
				responseData = NetworkUtility.doGetRequest(mContext, ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_VERSION));

				// A null response is reported as a no-network error rather than an HTTP error.
				if (responseData == null) {
					MDMException e = new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
							LightHouseErrorHandler.getErrorMessage(mContext, LightHouseErrorHandler.ERROR_NO_NETWORK));
					throw e;
				}

				// A non-success status or an empty body is logged with the URL and HTTP code, and
				// the error message is chosen from that code.
				if (!responseData.isSuccess() || responseData.getResponseJson() == null) {
					HashMap<String, String> log = new HashMap<>();
					// The URL is rebuilt here only for the log entry.
					log.put("url", ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_VERSION));
					log.put("response_code", Integer.toString(responseData.getHttpResponseCode()));
					mFlurryLog.logEvent("API-Version::Failed", log);

					MDMException e = new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
							LightHouseErrorHandler.getErrorMessage(mContext, responseData.getHttpResponseCode()));
					throw e;
				}

				// The body must hold a "versions" array; if the key is missing a JSONException is
				// thrown and reported through the catch below.
				JSONArray versionsJSONArray = responseData.getResponseJson().getJSONArray("versions");

				Type listType = new TypeToken<List<String>>() {
				}.getType();
				// The version array is parsed into a list of strings through a Gson TypeToken.
				ArrayList<String> supportedVersions = JsonParser.parse(mContext, versionsJSONArray, listType);

				// The agent speaks only v1.1: for example ["v1", "v1.1"] passes, while ["v1",
				// "v2"] fails with a PROTOCOL_EXCEPTION.
				if (supportedVersions == null || !supportedVersions.contains("v1.1")) {
					// Supported versions is null or doesn't contain version of Agent.
					MDMException e = new MDMException(MDMException.PROTOCOL_EXCEPTION,
							LightHouseErrorHandler.getErrorMessage(mContext, LightHouseErrorHandler.ERROR_APP_VERSION_INVALID));
					throw e;
				}
				// If Control has reached here it means that supported versions contains version of Agent.
				mSharedPreferences.edit().putBoolean("key_is_api_negotiation_done", true).commit();
				// Call signIn().
				signIn(user);
			}
		} catch (MDMException e) {
			// Negotiation failures go out through onSignInCompleted, because negotiation is the
			// first stage of sign-in; signIn reports its own errors.
			mTPMRestControllerListeners.onSignInCompleted(Constants.REST_CALLBACK_STATUS_FAILURE, e);
			e.printStackTrace();
		} catch (JSONException e) {
			// A malformed body is wrapped in an MDMException, so the listener always gets the same
			// exception type.
			MDMException exception = new MDMException(e.getMessage(), e);
			mTPMRestControllerListeners.onSignInCompleted(Constants.REST_CALLBACK_STATUS_FAILURE, exception);
			e.printStackTrace();
		}
	}

	/**
	 * function to make request for signin in use after successful sign in
	 * invokes #completeLogin to handle tasks that are related to tasks that
	 * needs to be performed when there is a successful user login.
	 * Skips the request if Sign In was already done.
	 *
	 * @param user {@link User}
	 */
	public void signIn(User user) {
		// Stays unset on the already-signed-in path, where no request is made.
		ResponseData responseData;
		try {
			// A sign-in recorded earlier reports success at once, without a request or a stored
			// email.
			if (true == LighthouseUtils.isSignInAlreadyDone(mContext)) {
				// Sign In was already done, don't call any further API.
				// After doing things related to Sign In, update the listener.
				mTPMRestControllerListeners.onSignInCompleted(Constants.REST_CALLBACK_STATUS_SUCCESS, null);
			} else {
				// Sign In was not invoked.
				HashMap<String, Object> data = new HashMap<>();
				// The request body is {"user": <User>}, serialized through JsonParser.
				data.put("user", user);
				String jsonString = JsonParser.convertMapToString(data);
				// postRequest does not reauthenticate for the sign-in URL, so a 401 here surfaces
				// as an AuthenticationFailedException and reaches the catch below.
				responseData = postRequest(
						ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_SIGN_IN), jsonString);

				// completeLogin throws on any failure, so the email save and the callbacks below
				// run only after a token has been stored.
				completeLogin(responseData, user);

				// The login email is kept only when non-empty.
				String email = user.getEmail();
				if (!TextUtils.isEmpty(email)) {
					mSharedPreferences.edit().putString("login_email", email).commit();
				}


				// An anti-theft re-sign-in also finishes enrollment: it marks the device enrolled,
				// starts the processors and reports through onDeviceRegistered instead of
				// onSignInCompleted.
				if (LighthouseUtils.isAntiTheftModeOn(mContext)) {
					// Anti-theft mode.
					//This will be invoked to scenario where Anti Theft mode on.
					//Reauthentication successful. Complete sign in steps
					//startProcessors() & setting boolean is_enrolled.
					SecurePreferences.Editor editor = mSharedPreferences.edit();
					// is_enrolled is written before startProcessors runs.
					editor.putBoolean("is_enrolled", true);
					editor.commit();
					// Starts background work straight away, since an anti-theft device goes
					// through no separate authenticate step here.
					startProcessors();
					// The registration callback is used because this path replaces registration.
					mTPMRestControllerListeners.onDeviceRegistered(Constants.REST_CALLBACK_STATUS_SUCCESS, null);
				} else {
					// Normal sign-in reports completion; provisioning and registration come next.
					mTPMRestControllerListeners.onSignInCompleted(Constants.REST_CALLBACK_STATUS_SUCCESS, null);
				}
			}

		} catch (MDMException e) {
			// The exception data carries the HTTP code as an Integer; a 410 Gone while anti-theft
			// mode is on triggers a full local teardown before a fresh sign-in.
			if (LighthouseUtils.isAntiTheftModeOn(mContext) && e.getExceptionData() != null
					&& e.getExceptionData() instanceof Integer
					&& ((Integer) e.getExceptionData()).intValue() == HttpURLConnection.HTTP_GONE) {

				// Remove AT Agent as DPM, clear keystore, set anti theft mode to false.
				DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(
						Context.DEVICE_POLICY_SERVICE);
				// Admin removal is attempted only when the agent is currently an active device
				// admin.
				if (dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
					// Dropping the device administrator ends the anti-theft lock-in on the device.
					dpm.removeActiveAdmin(LighthouseApplication.sDeviceAdmin);
				}
				// get the keystore instance and remove everything from it
				KeyStoreUtils keyStore =
						KeyStoreUtils.getInstance(mContext.getApplicationContext());
				// Clearing and then re-initializing gives the retry fresh keys rather than the
				// ones tied to the gone device.
				keyStore.clearKeystore();
				// Anti-theft mode is switched off before the retry below.
				LighthouseUtils.setAntiTheftMode(mContext, false);
				keyStore.initKeyStore();

				// The originating-device link is dropped so the retried sign-in registers this
				// device as new.
				if (user.getOriginatingDevice() != null) {
					user.setOriginatingDevice(null);
				}
				// login again to the device to register again in non-AT mode
				signIn(user);

			} else {
				// Every other failure, including a 401 from the sign-in URL, is logged and
				// reported as a failed sign-in.
				HashMap<String, String> log = new HashMap<>();
				mFlurryLog.logEvent("API-SIGN_IN::Failed", log);
				mTPMRestControllerListeners.onSignInCompleted(Constants.REST_CALLBACK_STATUS_FAILURE, e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the recurring work of an enrolled device: job processors, heartbeat, job polling,
	 * software inventory and the policy timer.
	 */
	private void startProcessors()
	{
		// Job processors start before polling begins, so fetched jobs have somewhere to go.
		JobUtils.getInstance(mContext).startJobProcessors();
		// LighthouseImpl holds the heartbeat, job polling and inventory work started below.
		LighthouseImpl lImpl = LighthouseImpl.getInstance(mContext);
		lImpl.startHeartbeat();
		lImpl.startJobPolling();
		// Requests the software inventory once during each start.
		lImpl.getSoftwareInventory();

		// The incremental build string of the running OS is recorded under os_version at each
		// start.
		String currentOsVersion = Build.VERSION.INCREMENTAL;
		// Logs the build string before it is saved.
		LogUtil.d(TAG, "current OS Version: " + currentOsVersion);
		// Stores the OS build under os_version.
		mSharedPreferences.edit().putString("os_version", currentOsVersion).commit();
		//Start Policy Timer
		SecurityImpl.getInstance(mContext).startPolicyTimer();
	}

	/**
	 * function to handle tasks that needs to be performed when there is a
	 * successful user loggin
	 *
	 * @param loginResponse response of the login credentials
	 * @param user          Parameters contain different details of the user.
	 * @throws MDMException failure in completion of login task
	 */
	public void completeLogin(ResponseData loginResponse, User user) throws MDMException {
		// A null response counts as a failed login and carries the generic login_failed message.
		if (loginResponse == null) {
			MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
			// Thrown to signIn, which reports it to the listener.
			throw me;
		}

		// isSuccess comes from NetworkUtility; a non-success response goes to the else branch,
		// which logs it and throws.
		if (loginResponse.isSuccess()) {

			// A successful response with code 410 while anti-theft mode is on turns the mode off
			// and runs signIn again; execution then goes on to read a token from this same
			// response.
			if (loginResponse.getHttpResponseCode() == HttpURLConnection.HTTP_GONE && LighthouseUtils.
					isAntiTheftModeOn(mContext)) {
				// Anti-theft mode is switched off before the nested sign-in.
				LighthouseUtils.setAntiTheftMode(mContext, false);
				// The keystore is reset only when the user carried an originating device.
				if (user.getOriginatingDevice() != null) {
					user.setOriginatingDevice(null);
					KeyStoreUtils keyStore =
							KeyStoreUtils.getInstance(mContext.getApplicationContext());
					// Clearing and then re-initializing the keystore gives the nested sign-in
					// fresh keys.
					keyStore.clearKeystore();
					keyStore.initKeyStore();
				}
				// re-try sign in without AT mode
				signIn(user);
			}

			// The token is read from the body of the current response.
			JSONObject responseJson = loginResponse.getResponseJson();

			Object authToken;
			// JSONObject.get throws when the key is absent, and that case becomes a login_failed
			// error.
			try {
				// Raw value of authentication_token, cast to a String below.
				authToken = responseJson.get("authentication_token");
			} catch (JSONException e) {
				// Prints the parse error before it is turned into an MDMException.
				e.printStackTrace();
				MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				// A missing token is reported with the same login_failed message.
				throw me;
			}
			// Stays null when the JSON value was null.
			String userAuthToken = null;
			// Only a non-null value is cast to String.
			if (authToken != null)
				userAuthToken = (String) authToken;

			// An empty token counts as a failed login, just like a missing one.
			if (TextUtils.isEmpty(userAuthToken)) {
				// Built with the same login_failed message as a missing token.
				MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				// Thrown to signIn, which reports it through onSignInCompleted.
				throw me;
			}

			// This token is what doProvision (enrollment mode) and registerDevice later send to
			// the server.
			mSharedPreferences.edit().putString(
					"authentication_token", userAuthToken).commit();
		} else {
			// The log entry records the URL, the HTTP code and, when present, the response body.
			HashMap<String, String> log = new HashMap<>();
			// The sign-in URL is rebuilt here only for the log.
			log.put("url", ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_SIGN_IN));
			// The HTTP code is also used below to pick the error message.
			log.put("response_code", Integer.toString(loginResponse.getHttpResponseCode()));
			// The body is logged only when the server returned JSON.
			if (loginResponse.getResponseJson() != null) {
				log.put("response", loginResponse.getResponseJson().toString());
			}
			// Logged under the same event name signIn uses for its own failures.
			mFlurryLog.logEvent("API-SIGN_IN::Failed", log);

			// Error text is chosen from the HTTP code.
			MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
					LightHouseErrorHandler.getErrorMessage(mContext, loginResponse.getHttpResponseCode()));
			// Thrown to signIn, which reports it through onSignInCompleted.
			throw me;
		}
	}


	/**
	 * Function to provision the device.
	 * If it is called from enrollment steps then using authentication Token.
	 * If it is called for key revocation use device token.
	 *
	 * @param isProvisioningCallFromEnrollment {@link Boolean}
	 */
	public void doProvision(boolean isProvisioningCallFromEnrollment) {
		// The enrollment path sends the user's authentication token and honors the
		// provisioning-done flag; the key-revocation path sends the device token and always calls
		// the server.
		if (isProvisioningCallFromEnrollment) {
			// Both branches catch the same two exception types and report through
			// onProvisioningCompleted.
			try {
				// Debug log of which path is running.
				LogUtil.d(TAG, "Performing Provisioning from enrollment steps");

				// A repeat call during enrollment does no request and reports success.
				if (true == LighthouseUtils.isProvisioningAlreadyDone(mContext)) {
					// Provisioning was already done. Just update the listener.
					mTPMRestControllerListeners.onProvisioningCompleted(Constants.REST_CALLBACK_STATUS_SUCCESS, null);
				} else {
					// Provisioning was not invoked.

					String userAuthToken = mSharedPreferences.getString("authentication_token", "");
					// The token stored by completeLogin is sent; an empty default is sent if none
					// was stored.
					callProvisioningAPI(userAuthToken);
				}

			} catch (MDMException e) {
				// Server and validation failures reach the listener unchanged.
				mTPMRestControllerListeners.onProvisioningCompleted(Constants.REST_CALLBACK_STATUS_FAILURE, e);
				// Prints the failure after the listener has been told.
				e.printStackTrace();
			} catch (JSONException e) {
				// A malformed provisioning body is reported with the generic login_failed message.
				MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				// Reports the mapped error through onProvisioningCompleted.
				mTPMRestControllerListeners.onProvisioningCompleted(Constants.REST_CALLBACK_STATUS_FAILURE, me);
				// Prints the parse error after reporting.
				e.printStackTrace();
			}
		} else {
			// Key-revocation path: the provisioning-done flag is not checked here.
			try {
				// Debug log for the key-revocation path.
				LogUtil.d(TAG, "Performing Provisioning due to key-revocation");
				// Device token stored by authenticateDevice or reauthenticateDevice.
				String l_deviceToken = mSharedPreferences.getString("token", "");
				// The device token is sent in the URL in place of the user token.
				callProvisioningAPI(l_deviceToken);
			} catch (MDMException e) {
				// Reports the failure to the listener.
				mTPMRestControllerListeners.onProvisioningCompleted(Constants.REST_CALLBACK_STATUS_FAILURE, e);
				// Prints the failure after reporting.
				e.printStackTrace();
			} catch (JSONException e) {
				// Malformed bodies get the generic login_failed message here too.
				MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				// Reports the mapped error through onProvisioningCompleted.
				mTPMRestControllerListeners.onProvisioningCompleted(Constants.REST_CALLBACK_STATUS_FAILURE, me);
				// Prints the parse error after reporting.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches provisioning data, verifies its signature chain, then stores the owner, company,
	 * parent and server public key; only a fully successful run sets the provisioning-done flag.
	 */
	private void callProvisioningAPI(String token) throws MDMException, JSONException {
		ResponseData provisioingResponse =
				doGetRequest(ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_NEWPROVISION, token));
		// A null response is reported as a failed login.
		if (provisioingResponse == null) {
			MDMException me =
					new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
			// Thrown to doProvision, which reports it through the listener.
			throw me;
		}

		// On success both "provisioning_data" and "provisioning_signature_chain" must be present,
		// because getJSONObject throws a JSONException otherwise.
		if (provisioingResponse.isSuccess()) {
			// Body of the provisioning response.
			JSONObject provisionJson = provisioingResponse.getResponseJson();

			// The data object whose signature is checked below.
			JSONObject provisionData = provisionJson.getJSONObject("provisioning_data");
			// Holds the signing keys and the data signature.
			JSONObject provision_signature_chain = provisionJson.
					getJSONObject("provisioning_signature_chain");

			// The signature check runs before anything from the response is written, so unverified
			// data is never stored.
			if (!validateProvisionData(provision_signature_chain, provisionData)) {
				// Debug log before the failure is thrown.
				LogUtil.d(TAG, "Provisioin data validation failed #");
				MDMException me =
						new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				// Thrown to doProvision, which reports it.
				throw me;
			}

			// opt returns null for a missing key, and TextUtils.isEmpty treats null as empty, so a
			// missing owner_email is simply skipped.
			String email = (String) provisionData.opt("owner_email");
			if (!TextUtils.isEmpty(email)) {
				// Stored as owner_email.
				mSharedPreferences.edit().putString("owner_email", email).commit();
			}

			// Stays null unless the server sent a String.
			String companyName = null;
			// Fetched without the String cast used above, so any other type is ignored instead of
			// throwing.
			Object obj = provisionData.opt("company_name");
			// Only a String value is kept.
			if (obj != null && (obj instanceof String))
				companyName = (String) obj;
			// An empty company name is not stored.
			if (!TextUtils.isEmpty(companyName)) {
				// Stored as company_name.
				mSharedPreferences.edit().putString("company_name", companyName).commit();
			}

			// The parent flag is reset first, so a response without a parent clears a value left
			// by an earlier provisioning.
			mSharedPreferences.edit().putBoolean("parent", false).commit();

			// A parent entry switches the flag on and stores the parent's contact details.
			if (true == provisionData.has("parent")) {
				// Set to true only when a parent entry exists.
				mSharedPreferences.edit().putBoolean("parent", true).commit();

				// getJSONObject throws rather than returning null when the value is not an object,
				// and that ends up as a JSONException in doProvision.
				JSONObject parentCompany = provisionData.getJSONObject("parent");
				if (parentCompany != null) {
					// get throws if "name" is missing, which fails the whole provisioning.
					String contactUsName = (String) parentCompany.get("name");
					// Only a non-empty name is stored as msp_name.
					if (!TextUtils.isEmpty(contactUsName)) {
						// Stored as msp_name.
						mSharedPreferences.edit().putString("msp_name", contactUsName).commit();
					}

					// "email" is likewise required inside the parent object.
					String contactUsEmail = (String) parentCompany.get("email");
					// Only a non-empty email is stored as msp_email.
					if (!TextUtils.isEmpty(contactUsEmail)) {
						// Stored as msp_email.
						mSharedPreferences.edit().putString("msp_email", contactUsEmail).commit();
					}
				}
			}

			// The server public key is mandatory: a missing key throws a JSONException and an
			// empty one fails below.
			String serverPubKey = (String) provisionData.get("server_public_key");
			// Checked after the profile fields above have already been saved.
			if (TextUtils.isEmpty(serverPubKey)) {
				// Debug log before the failure is thrown.
				LogUtil.d(TAG, "Server Public Key is Empty# Exiting# ");
				MDMException me =
						new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				// The provisioning-done flag stays unset, so the enrollment path will call the
				// server again.
				throw me;
			}

			// The key is stored and saved in the keystore before provisioning is marked done.
			KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
			// Hands the server's key to the keystore.
			keyStoreUtils.setServerPublicKey(serverPubKey);
			// Saves the keystore with the new key.
			keyStoreUtils.save();

			// Mark provisioning as done.
			mSharedPreferences.edit().putBoolean("key_is_provisioing_done", true).commit();

			// After doing things related to Provisioning, update the listener.
			mTPMRestControllerListeners.onProvisioningCompleted(Constants.REST_CALLBACK_STATUS_SUCCESS, null);

		} else {
			// The failure log names the provisioning API path and records the HTTP code and any
			// response body.
			HashMap<String, String> log = new HashMap<>();
			// Fixed API path recorded in the log.
			log.put("api", "api/v1.1/devices/provision");
			// HTTP code recorded as a string.
			log.put("response_code", String.valueOf(provisioingResponse.getHttpResponseCode()));
			// The body is added only when present.
			if (provisioingResponse.getResponseJson() != null) {
				log.put("response", provisioingResponse.getResponseJson().toString());
			}

			// Logged before the exception is thrown.
			mFlurryLog.logEvent("API-DEVICE_PROVISION::Failed", log);
			// Error text is chosen from the HTTP code.
			MDMException me =
					new MDMException(MDMException.UNSPECIFIED_EXCEPTION, LightHouseErrorHandler.getErrorMessage(mContext,
							provisioingResponse.getHttpResponseCode()));
			// Thrown to doProvision, which reports it.
			throw me;
		}
	}

	/**
	 * Function to register device.
	 *
	 * @param googleApiClient GoogleApiClient object (not used)
	 * @param analyticsData   Analytics details {@link AnalyticsData}
	 */
	public void registerDevice(GoogleApiClient googleApiClient, AnalyticsData analyticsData) {
		// Debug entry log.
		LogUtil.d(TAG, " In registerDevice method");
		// Only set when a registration request is actually made.
		ResponseData registerResponseData;
		// Push registration runs on every call, even when device registration was done before.
		LighthouseUtils.registerWithGCM(mContext);
		// Request body map, filled below.
		HashMap<String, Object> data = new HashMap<>();

		// Every failure below ends in a single onDeviceRegistered failure callback.
		try {

			// A repeat call reports success without contacting the server.
			if (true == LighthouseUtils.isRegistrationAlreadyDone(mContext)) {
				// Registration was already done. Just update the listener.
				mTPMRestControllerListeners.onDeviceRegistered(Constants.REST_CALLBACK_STATUS_SUCCESS, null);
			} else {
				//Registration was not invoked.
				data.put("client_type", LighthouseUtils.getClientType(mContext));
				// The keystore supplies the device id and the public key the server will later use
				// to check device_id_signature in authenticateDevice.
				KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);
				// Device id read from the keystore.
				String deviceId = keyStoreUtils.getDeviceId();
				// Public key sent as a string.
				data.put("public_key", keyStoreUtils.getPublicKeyString());
				// Device id sent in the body.
				data.put("device_id", deviceId);
				// The push registration id defaults to an empty string when none has been stored
				// yet.
				data.put("push_key",
						mSharedPreferences.getString("registrationID", ""));

				// Device properties come from EventImpl.
				DeviceProperties deviceProperties = EventImpl.getInstance(mContext).getDeviceProperties();
				// Sent under the "device" key.
				data.put("device", deviceProperties);

				// For Non-Silent Enrollment Failure Reason is "".
				analyticsData.setFailureReason("");
				// For Enrollment Non-Silent as Silent Flag "Non-Silent".
				analyticsData.setEnrollmentWithSilentParameter("Non-Silent");
				// For Non-Silent Opt-In as Loud, i.e. Opt-In is displayed.
				analyticsData.setOptInSilent("Loud");

				// Analytics values are logged before sending.
				LogUtil.d(TAG, "Analytics Data =" + analyticsData.toString());
				// Sent under the "analytics" key.
				data.put("analytics", analyticsData);

				// The user token from sign-in goes into the registration URL.
				String userAuthToken = mSharedPreferences.getString("authentication_token", "");
				// postRequest does not reauthenticate for URLs containing
				// "api/v1.1/devices?auth_token=", so a 401 here goes straight to the unenrollment
				// check and the failure callback.
				registerResponseData =
						postRequest(ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_REGISTER_DEVICE,
								userAuthToken), JsonParser.convertMapToString(data));

				// A null response is reported as a failed login.
				if (registerResponseData == null) {
					MDMException me =
							new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
					// Thrown to the outer catch, which reports it.
					throw me;
				}

				// A rejected registration is logged with the HTTP code and any body, then reported
				// with a code-specific message.
				if (!registerResponseData.isSuccess()) {

					// Log entry for the failure.
					HashMap<String, String> log = new HashMap<>();
					// Fixed API path recorded in the log.
					log.put("api", "api/v1.1/devices");
					// HTTP code recorded as a string.
					log.put("response_code", Integer.toString(registerResponseData.getHttpResponseCode()));
					// The body is added only when present.
					if (registerResponseData.getResponseJson() != null) {
						log.put("response", registerResponseData.getResponseJson().toString());
					}
					// Logged before the exception is thrown.
					mFlurryLog.logEvent("API-DEVICE_REGISTER::Failed", log);

					// Error text is chosen from the HTTP code.
					MDMException me =
							new MDMException(MDMException.UNSPECIFIED_EXCEPTION, LightHouseErrorHandler.getErrorMessage(mContext, registerResponseData.getHttpResponseCode()));
					// Thrown to the outer catch.
					throw me;
				}

				// Both flags are written in one commit, so a registered device is always also
				// marked enrolled.
				mSharedPreferences.edit().putBoolean("key_is_registration_done", true).putBoolean("is_enrolled", true).commit();
				// Debug log before the keystore is persisted.
				LogUtil.d(TAG, "Authenticate success # Save Keystore to Persistent store.");
				// The keystore is persisted only after the server accepted this device's public
				// key.
				keyStoreUtils.saveToPersistentStorage();
				// Clears the pending anti-theft check after a normal registration.
				LighthouseUtils.setShouldCheckAntiTheft(mContext, false);

				// Success is reported before reauthentication, so a later reauthentication failure
				// does not change the registration outcome.
				mTPMRestControllerListeners.onDeviceRegistered(
						Constants.REST_CALLBACK_STATUS_SUCCESS, null);

				// Only this reauthentication's errors are caught here.
				try {
					// This fetches the device token, starts the processors and sets is_enrolled,
					// which registration has just made true.
					reauthenticateDevice();
				} catch (MDMException reauthException) {
					// Reauthentication errors are only printed and never reach the listener.
					reauthException.printStackTrace();
				}
			}

		} catch (MDMException e) {
			// Logs the exception text before reporting.
			LogUtil.d(TAG, " MDM Exception has occurred. Exception = " + e.toString());
			// Any registration failure reaches the listener through onDeviceRegistered.
			mTPMRestControllerListeners.onDeviceRegistered(Constants.REST_CALLBACK_STATUS_FAILURE, e);
			// Prints the failure after reporting.
			e.printStackTrace();
		}
	}

	/**
	 * Function to authenticate the device using deviceId
	 */
	public void authenticateDevice() {
		// Failures below end in onDeviceAuthenticated with a failure status.
		try {
			// A repeat call reports success without a request.
			if (true == LighthouseUtils.isAuthenticationAlreadyDone(mContext)) {
				// Authentication already done. Just update the listener.
				mTPMRestControllerListeners.onDeviceAuthenticated(Constants.REST_CALLBACK_STATUS_SUCCESS, null);
			} else {
				// Authentication not invoked yet.
				ResponseData responseData;
				// Outer body map, {"device": {...}}.
				HashMap<String, Object> mapDevice = new HashMap<>();
				// Keystore holding the device id and its signature.
				KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);

				// The device id and its signature are sent as stored in the keystore.
				String deviceIdEncoded = keyStoreUtils.getDeviceId();
				// Signature over the device id, checked by the server.
				String deviceIdSignatureEncoded = keyStoreUtils.getDeviceIdSignature();

				// Inner "device" object.
				HashMap<String, Object> values = new HashMap<>();
				// Device id field.
				values.put("device_id", deviceIdEncoded);
				// Signature field.
				values.put("device_id_signature", deviceIdSignatureEncoded);

				// The body sent is {"device": {"device_id": ..., "device_id_signature": ...}}.
				mapDevice.put("device", values);

				// Serialized through JsonParser.
				String jsonString = JsonParser.convertMapToString(mapDevice);

				// postRequest answers a 401 by calling reauthenticateDevice, which posts to this
				// same endpoint before one retry.
				responseData = postRequest(ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_AUTHETICATE_DEVICE), jsonString);
				// A null response is reported as a failed login.
				if (responseData == null) {
					throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				}

				// A rejected request is logged with the code and any body, then reported with a
				// code-specific message.
				if (!responseData.isSuccess()) {
					// Log entry for the failure.
					HashMap<String, String> log = new HashMap<>();
					// Fixed API path recorded in the log.
					log.put("api", "api/v1.1/devices/authenticate");
					// HTTP code recorded as a string.
					log.put("response_code", Integer.toString(responseData.getHttpResponseCode()));
					// The body is added only when present.
					if (responseData.getResponseJson() != null) {
						log.put("response", responseData.getResponseJson().toString());
					}

					// Logged before the exception is thrown.
					mFlurryLog.logEvent("API-DEVICE_AUTHENTICATION::Failed", log);
					// Error text is chosen from the HTTP code.
					throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION, LightHouseErrorHandler.getErrorMessage(mContext, responseData.getHttpResponseCode()));
				}

				// Body of a successful response.
				JSONObject responseJson = responseData.getResponseJson();

				// Success handling runs only when the body exists.
				if (responseJson != null) {
					// get throws if "token" is missing, which is reported through the
					// JSONException catch.
					String deviceToken = (String) responseJson.get("token");

					// Nothing is stored and the processors do not start unless a non-empty token
					// came back.
					if (!TextUtils.isEmpty(deviceToken)) {

						// All values below go into one editor and are committed together.
						SecurePreferences.Editor editor = mSharedPreferences.edit();
						// Device token used by later requests.
						editor.putString("token", deviceToken);
						// Time of the last successful server contact.
						editor.putLong("deviceLastSynced",
								System.currentTimeMillis());

						// Display names are optional; a missing key yields null and is skipped.
						Object displayName = responseJson.opt("user_display_name");
						// Stored only when present.
						if (displayName != null) {
							// Stored through toString.
							editor.putString("user_display_name", displayName.toString());
						}

						// Optional organization name.
						Object orgDisplayName = responseJson.opt("org_display_name");
						// Only a String value is considered.
						if (orgDisplayName != null && orgDisplayName instanceof String) {
							// String form checked below.
							String displayNameString = (String) orgDisplayName;
							// A JSON null is not a String and is already excluded above; this also
							// drops an empty value or the literal text "null".
							if (!TextUtils.isEmpty(displayNameString) &&
									!displayNameString.equalsIgnoreCase("null")) {
								// Stored as org_display_name.
								editor.putString("org_display_name",
										orgDisplayName.toString());
							}
						}

						// The device's current name is saved alongside the token.
						editor.putString("deviceName", DeviceManager
								.getInstance(mContext).getDeviceName());
						// The token is committed before startProcessors, so it is already stored
						// when heartbeat and polling start.
						editor.commit();

						// Starts background work for the authenticated device.
						startProcessors();

						// Debug log before the keystore is persisted.
						LogUtil.d(TAG, "Authenticate success # Save Keystore to Persistant store.");
						// The keystore is written to persistent storage only after the server has
						// accepted the signed device id.
						keyStoreUtils.saveToPersistentStorage();
						// Clears the pending anti-theft check after normal authentication.
						LighthouseUtils.setShouldCheckAntiTheft(mContext, false);
						// Success is reported only after the token is stored and the processors
						// are running.
						mTPMRestControllerListeners.onDeviceAuthenticated(Constants.REST_CALLBACK_STATUS_SUCCESS, null);
					}
				}
			}
		} catch (MDMException e) {
			// Reports the failure through onDeviceAuthenticated.
			mTPMRestControllerListeners.onDeviceAuthenticated(Constants.REST_CALLBACK_STATUS_FAILURE, e);
			// Prints the failure after reporting.
			e.printStackTrace();
		} catch (JSONException e) {
			// A malformed body becomes a login_failed error.
			MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
			// Reports the mapped error.
			mTPMRestControllerListeners.onDeviceAuthenticated(Constants.REST_CALLBACK_STATUS_FAILURE, me);
			// Prints the parse error after reporting.
			e.printStackTrace();
		}
	}

	/**
	 * Function to reauthenticate the device using deviceId
	 */
	public void reauthenticateDevice() throws MDMException {

		// Read once, so the same value drives both the entry check and the choice between normal
		// and anti-theft handling below.
		boolean shouldCheckForAntitheft = LighthouseUtils.getShouldCheckAntiTheft(mContext);
		// Every failure is rethrown as an MDMException.
		try {

			// Runs only for an enrolled device or one with a pending anti-theft check; otherwise
			// it fails at once as an authentication failure.
			if (!SecurePreferences.getInstance(mContext).getBoolean("is_enrolled", false) &&
					!shouldCheckForAntitheft) {
				// Caught by the wrappers' AuthenticationFailedException handlers and treated like
				// a repeated 401.
				throw new AuthenticationFailedException();
			}

			// Response of the authenticate call.
			ResponseData responseData;
			// Outer body map.
			HashMap<String, Object> mapDevice = new HashMap<>();
			// Keystore holding the device id and its signature.
			KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(mContext);

			// Same signed-device-id body as authenticateDevice.
			String deviceIdEncoded = keyStoreUtils.getDeviceId();
			// Signature over the device id.
			String deviceIdSignatureEncoded = keyStoreUtils.getDeviceIdSignature();

			// Inner "device" object.
			HashMap<String, Object> values = new HashMap<>();
			// Device id field.
			values.put("device_id", deviceIdEncoded);
			// Signature field.
			values.put("device_id_signature", deviceIdSignatureEncoded);

			// Wraps the fields under "device".
			mapDevice.put("device", values);

			// Serialized through JsonParser.
			String jsonString = JsonParser.convertMapToString(mapDevice);
			// Calls NetworkUtility directly rather than postRequest, so a 401 here propagates to
			// the caller instead of starting another reauthentication.
			responseData = NetworkUtility.postRequest(mContext, ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_AUTHETICATE_DEVICE), jsonString);

			// A null response is reported as a failed login.
			if (responseData == null) {
				MDMException me =
						new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
				// Thrown to the caller.
				throw me;
			}

			// Success refreshes the token and starts the processors; anything else is logged and
			// thrown.
			if (responseData.isSuccess()) {
				// Body of a successful response.
				JSONObject responseJson = responseData.getResponseJson();

				// All success handling requires a body.
				if (responseJson != null) {

					// Clear the un-enrollment grace period start date.
					if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
						// A successful contact resets the unenrollment grace-period clock.
						clearUnEnrollmentGracePeriodStartDate();
					}

					// get throws if "token" is missing, which becomes a login_failed MDMException
					// below.
					String deviceToken = (String) responseJson.get("token");
					// Nothing is stored unless a non-empty token came back.
					if (!TextUtils.isEmpty(deviceToken)) {
						// Editor reused for the later values.
						SecurePreferences.Editor editor = mSharedPreferences.edit();
						// Device token used by later requests.
						editor.putString("token", deviceToken);
						// The token is committed straight away; the same editor collects more
						// values and is committed again at the end.
						editor.commit();

						// Starts background work with the new token in place.
						startProcessors();

						// Without a pending anti-theft check this is a normal re-login and only
						// is_enrolled is set; with one, the device enters anti-theft mode.
						if (!shouldCheckForAntitheft) {
							// Persisted by the final commit below.
							editor.putBoolean("is_enrolled", true);
						} else {
							//Note: This is Anti-Theft Mode on Scenario.
							LighthouseUtils.setAntiTheftMode(mContext, true);
							// The pending check is cleared so anti-theft mode is entered only
							// once.
							LighthouseUtils.setShouldCheckAntiTheft(mContext, false);

							//Anti-Theft Mode is On So Put Device into DPM Mode
							try {
								// The agent is made a device administrator; if that throws,
								// TPMController forces activation instead.
								DPMUtils.setActiveAdmin(mContext, LighthouseApplication.sDeviceAdmin, false);
							} catch (Exception e) {
								// Prints the error before the fallback runs.
								e.printStackTrace();
								// Fall back to forcing DPM activation.
								TPMController.getInstance(mContext).forceActivateDPM();
							}
							// Queues a device event announcing the anti-theft state.
							sendAntiTheftStateEvent();
							// Debug log once anti-theft mode is on.
							LogUtil.d(TAG, "**Anti-Theft Mode On**");
						}

						// Records this contact time.
						editor.putLong("deviceLastSynced", System.currentTimeMillis());

						// Optional display name.
						Object displayName = responseJson.opt("user_display_name");
						// Stored only when present.
						if (displayName != null) {
							// Stored through toString.
							editor.putString("user_display_name", displayName.toString());
						}

						// Optional organization name.
						Object orgDisplayName = responseJson.opt("org_display_name");
						// Any non-null value is stored through toString.
						if (orgDisplayName != null) {
							// Stored as org_display_name.
							editor.putString("org_display_name", orgDisplayName.toString());
						}

						// Second commit, holding is_enrolled, the sync time and the display names.
						editor.commit();
					}
				}
			} else {
				// Log entry for a rejected request.
				HashMap<String, String> log = new HashMap<>();
				// Fixed API path recorded in the log.
				log.put("api", "api/v1.1/devices/authenticate");
				// HTTP code recorded as a string.
				log.put("response_code", Integer.toString(responseData.getHttpResponseCode()));
				// The body is added only when present.
				if (responseData.getResponseJson() != null) {
					log.put("response", responseData.getResponseJson().toString());
				}

				// Logged before the exception is thrown.
				mFlurryLog.logEvent("DEVICE_REAUTHENTICATION::Failed", log);

				// The exception data carries the HTTP code; initiateAntiTheftMode reads it to
				// detect a 404.
				MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, LightHouseErrorHandler.getErrorMessage(mContext, responseData.getHttpResponseCode()));
				// Thrown to the caller.
				throw me;
			}

		} catch (MDMException e) {
			// Rethrown unchanged, so an AuthenticationFailedException keeps its type for the
			// wrappers.
			throw e;
		} catch (JSONException e) {
			// A malformed body becomes a login_failed error.
			MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.login_failed));
			// Thrown in place of the JSON error.
			throw me;
		}
	}

	/**
	 * Sends flurry logs.
	 *
	 * @param event event to log
	 */
	public void sendFlurryLogs(FlurryLog.FlurryEvent event) {
		// A null event is ignored; otherwise the event is logged inside its own start/end
		// analytics session.
		if (event != null) {
			// Opens the analytics session.
			mFlurryLog.startFlurry();
			// Logs the event name and its details.
			mFlurryLog.logEvent(event.mEventName, event.getDetails());
			// Closes the session.
			mFlurryLog.endFlurry();
		}
	}

	/**
	 * Makes a request to get all the jobs
	 */
	public void getJobs() {
		// Any error, including unexpected runtime ones, ends in onGetJobs with a failure status.
		try {
			// Polling runs only for an enrolled device or one in anti-theft mode.
			if (!LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext)) {
				// Debug log before the not-enrolled failure.
				LogUtil.d(TAG, "Device not enrolled. # Exiting getJobs() #");
				// Reported through onGetJobs like any other failure.
				throw new MDMException(MDMException.UNSPECIFIED_EXCEPTION, mContext.getString(R.string.device_not_enrolled));
			}
			// The notification is shown before polling.
			NotificationController.getInstance(mContext).showAppGoldListNotification();

			// JobUtils handles the pending queues and the job processors.
			JobUtils jobUtils = JobUtils.getInstance(mContext);

			// Queued job responses and events are sent before new jobs are fetched.
			jobUtils.processPendingPutJobsSync();
			// Queued events are flushed after the job responses.
			jobUtils.processPendingEventsSync();

			// Device id from the keystore.
			String deviceId = KeyStoreUtils.getInstance(mContext).getDeviceId();
			// The device id is URL-encoded because it goes into the jobs URL.
			deviceId = URLEncoder.encode(deviceId, "UTF-8");

			// doGetRequest reauthenticates and retries once on a 401.
			ResponseData getjobsResponseData = doGetRequest(ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_GET_JOBS, deviceId));
			// A missing response or body is rejected before the status check.
			if (getjobsResponseData == null || getjobsResponseData.getResponseJson() == null) {
				// Thrown without a message.
				MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
				// Reported through onGetJobs.
				throw me;
			}

			// Success handles the job list; anything else is logged and thrown.
			if (getjobsResponseData.isSuccess()) {

				// Clear the un-enrollment grace period start date.
				if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
					// A successful poll resets the unenrollment grace-period clock.
					clearUnEnrollmentGracePeriodStartDate();
				}

				// get throws a JSONException when "jobs" is absent; the value must be a JSON
				// array.
				JSONArray jobsJSONArray = (JSONArray) getjobsResponseData.getResponseJson()
						.get("jobs");
				// Handling runs only when the list is present.
				if (jobsJSONArray != null) {
					// Handle the Success scenario.
					mTPMRestControllerListeners.onGetJobs(Constants.REST_CALLBACK_STATUS_SUCCESS, null);

					// New jobs are stored, then JobUtils is poked to process them, and the sync
					// time is updated.
					Job.addJobEntries(mContext, jobsJSONArray, getjobsResponseData);
					// Wakes the job processors for the new entries.
					JobUtils.getInstance(mContext).poke();
					// Records this contact time.
					mSharedPreferences.edit().putLong("deviceLastSynced",
							System.currentTimeMillis()).commit();

				}
			} else {
				// Log entry for a failed poll.
				HashMap<String, String> params = new HashMap<>();
				// Fixed error label.
				params.put("error", "getJobs() failed");
				// HTTP code recorded as a string.
				params.put("result", Integer.toString(getjobsResponseData.getHttpResponseCode()));
				// The body is added only when present.
				if (getjobsResponseData.getResponseJson() != null) {
					params.put("result-json", getjobsResponseData.getResponseJson().toString());
				}
				// Logged before the exception is thrown.
				mFlurryLog.logEvent("GET JOBS FAILED", params);

				// Error text is chosen from the HTTP code.
				MDMException me =
						new MDMException(MDMException.UNSPECIFIED_EXCEPTION, LightHouseErrorHandler.getErrorMessage(mContext,
								getjobsResponseData.getHttpResponseCode()));
				// Reported through onGetJobs.
				throw me;
			}

		} catch (MDMException e) {
			// Debug log for the failure.
			LogUtil.d(TAG, "MDM EXCEPTION");
			// Reports the failure through onGetJobs.
			mTPMRestControllerListeners.onGetJobs(Constants.REST_CALLBACK_STATUS_FAILURE, e);
			// Prints the failure after reporting.
			e.printStackTrace();
		} catch (JSONException e) {
			// A malformed body is wrapped and reported.
			MDMException exception = new MDMException(e.getMessage(), e);
			// Reports the wrapped error.
			mTPMRestControllerListeners.onGetJobs(Constants.REST_CALLBACK_STATUS_FAILURE, exception);
			// Prints the parse error after reporting.
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			// An encoding error from URLEncoder is wrapped and reported.
			MDMException exception = new MDMException(e.getMessage(), e);
			// Reports the wrapped error.
			mTPMRestControllerListeners.onGetJobs(Constants.REST_CALLBACK_STATUS_FAILURE, exception);
			// Prints the error after reporting.
			e.printStackTrace();
		} catch (Exception e) {
			// Catch-all: any other exception is wrapped so the listener always hears back.
			MDMException exception = new MDMException(e.getMessage(), e);
			// Reports the wrapped error.
			mTPMRestControllerListeners.onGetJobs(Constants.REST_CALLBACK_STATUS_FAILURE, exception);
			// Prints the error after reporting.
			e.printStackTrace();
		}
	}

	/**
	 * Function calls putJobResponse(job).
	 * @param jobType {@link String}
	 * @param status {@link String}
	 * @param jsonData {@link String}
	 * @param job {@link Job}
	 */
	public void putJobResponse(String jobType, String status, String jsonData, Job job) {
		// At least one of job or jobType is required; a null job with an empty type throws
		// IllegalArgumentException.
		if (job == null && TextUtils.isEmpty(jobType)) {
			throw new IllegalArgumentException("Required parameters can not be NULL #");
		}
		// Jobs whose responses are sent below.
		ArrayList<Job> putJobsList;

		// Without a job, every stored job of that type in state "inprogress" gets this response;
		// an empty result sends nothing.
		if (job == null) { // Job is NULL
			// So get all the jobs whose state is inprogress.
			putJobsList = Job.restoreJobsWithTypeAndState(mContext, jobType, "inprogress");
		} else { // job is not NULL
			// Use job to put job response.
			putJobsList = new ArrayList<>();
			// A single given job is wrapped in a one-element list.
			putJobsList.add(job);
		}

		// Each job gets the response built from jsonData and status; the new state and response
		// are saved before the request.
		for (Job tempJob : putJobsList) {
			// Builds the response text from jsonData, status and the job.
			String jobResponse = Job.getJobResponse(mContext, jsonData, status, tempJob);
			// The job takes the new processing state.
			tempJob.setProcessingState(status);
			// The built response is stored on the job.
			tempJob.setJobResponse(jobResponse);
			// The job is saved to the database before sending.
			tempJob.updateJob(mContext);

			// Sent through the single-job overload, which may delete the job.
			putJobResponse(tempJob);
		}
	}

	/**
	 * This function will send the job response to the server.
	 * <p/>
	 * If the job is not in progress and sending response to server is
	 * successful it will delete the job from db.
	 *
	 * @param job {@link Job} : job which whose response is to be sent to server.
	 */
	public void putJobResponse(Job job) {
		// A null job is ignored.
		if (job != null) {
			// Any failure is handled in the catch below.
			try {
				// Device id for the PUT URL.
				String deviceId = KeyStoreUtils.getInstance(mContext).getDeviceId();
				// Job id for the PUT URL.
				String jobId = String.valueOf(job.getJobId());
				// Response text prepared by the other overload.
				String jobResponse = job.getJobResponse();
				// The URL holds the device id and the job id; doPutRequest reauthenticates and
				// retries once on a 401.
				ResponseData putJobResponseData =
						doPutRequest(jobResponse, ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_PUT_JOBS,
								deviceId, jobId));

				// A null response is thrown without a code, so the job is kept.
				if (putJobResponseData == null) {
					MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
					// Handled in the catch below.
					throw me;
				}

				// Success reports the acknowledgement, updates the sync time and either keeps or
				// deletes the job.
				if (putJobResponseData.isSuccess()) {

					// Clear the un-enrollment grace period start date.
					if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
						// An accepted response resets the unenrollment grace-period clock.
						clearUnEnrollmentGracePeriodStartDate();
					}

					// The listener is told before the job is updated or deleted.
					mTPMRestControllerListeners.onJobAcknowledgement(Constants.REST_CALLBACK_STATUS_SUCCESS, null);

					// Records this contact time.
					mSharedPreferences.edit().putLong("deviceLastSynced",
							System.currentTimeMillis()).commit();

					// A "cmd-exec-sanitize" job is kept and marked "acknowledged"; any other job
					// is deleted unless it is still "inprogress", so an interim report keeps it
					// for the final one.
					if ("cmd-exec-sanitize".equals(job.getJobType())) {
						// Marked acknowledged instead of deleted.
						job.setProcessingState("acknowledged");
						// Saves the new state.
						job.updateJob(mContext);
					} else if (!"inprogress"
							.equals(job.getProcessingState())) {
						// Deleted once its final response is accepted.
						job.deleteJob(mContext);
					}

				} else {
					// Log entry for a rejected PUT.
					HashMap<String, String> params = new HashMap<>();
					// Fixed error label.
					params.put("error", "putJobs() failed");
					// HTTP code recorded as a string.
					params.put("result", Integer.toString(putJobResponseData.getHttpResponseCode()));
					// The body is added only when present.
					if (putJobResponseData.getResponseJson() != null) {
						params.put("result-json", putJobResponseData.getResponseJson().toString());
					}
					// Logged before the exception is thrown.
					mFlurryLog.logEvent("PUT JOBS FAILED", params);

					// Error text is chosen from the HTTP code.
					MDMException me =
							new MDMException(MDMException.UNSPECIFIED_EXCEPTION, LightHouseErrorHandler.getErrorMessage(mContext,
									putJobResponseData.getHttpResponseCode()));
					// Handled in the catch below.
					throw me;
				}


			} catch (MDMException me) {
				// Prints the failure first.
				me.printStackTrace();
				// Every failure is reported before the delete decision below.
				mTPMRestControllerListeners.onJobAcknowledgement(Constants.REST_CALLBACK_STATUS_FAILURE, me);

				// Stays 0 when the exception carries no HTTP code; a non-Integer value raises
				// ClassCastException and a null raises NullPointerException on unboxing, and both
				// are caught.
				int responseCode = 0;
				// Reads the code the exception carries.
				try {
					// Unboxes the HTTP code.
					responseCode = (Integer) me.getExceptionData();
				} catch (ClassCastException e) {
					// Non-Integer data: the code stays 0.
					e.printStackTrace();
				} catch (NullPointerException e) {
					// Null data: the code stays 0.
					e.printStackTrace();
				}

				// Code 0 keeps the job.
				if (responseCode != 0) {
					// A 4xx answer means the server will not accept this response, so the job is
					// dropped unless still in progress; for example 404 on a finished job deletes
					// it, while 503 keeps it.
					if (400 <= responseCode && responseCode <= 499) {
						// A job still in progress is kept.
						if (!"inprogress".equals(job.getProcessingState())) {
							// Removes the job from the database.
							job.deleteJob(mContext);
						}
					}
				}
			}
		}
	}

	/**
	 * Sends device events to the server.
	 *
	 * @param event {@link Event} : event to be sent to the server.
	 * @param json  {@link String} : json which is to be sent to the server.
	 */
	public boolean sendDeviceEventAcknowledgementSync(Event event, String json) {

		// Returns true only when the server accepted the event; in that case the event is deleted.
		boolean isSend = false;
		// A null payload leaves the event untouched and returns false.
		if (json == null) {
			// Debug log for a null payload.
			LogUtil.d(TAG, "Can not process, json data is null");
		} else {
			// Response of the event POST.
			ResponseData eventResponse;

			// Device id for the event URL.
			String deviceId = KeyStoreUtils.getInstance(mContext).getDeviceId();
			// Any failure below marks the event as failed.
			try {
				// The device id is URL-encoded because it is part of the event URL.
				String url = ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_UPDATE_EVENT,
						URLEncoder.encode(deviceId, "UTF-8"));
				// postRequest reauthenticates and retries once on a 401.
				eventResponse = postRequest(url, json);

				// A null response counts as a failure.
				if (eventResponse == null) {
					MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
					// Handled in the catch below.
					throw me;
				}

				// Success deletes the event; anything else is treated as a failure.
				if (eventResponse.isSuccess()) {

					// Clear the un-enrollment grace period start date.
					if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
						// An accepted event resets the unenrollment grace-period clock.
						clearUnEnrollmentGracePeriodStartDate();
					}

					// Delete the event from the database
					event.deleteEvent(mContext);
					// The only place the result becomes true.
					isSend = true;
				} else {
					// Sending error directly #
					MDMException me = new MDMException(MDMException.UNSPECIFIED_EXCEPTION);
					// Any non-success status marks the event failed, with no code-specific
					// handling.
					throw me;
				}
			} catch (MDMException e) {
				// Failures, including authentication failures, keep the event and save it as
				// "failed".
				event.setEventState("failed");
				// Saves the new state.
				event.updateEvent(mContext);
				// Prints the failure.
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				// An encoding error is handled the same way.
				event.setEventState("failed");
				// Saves the new state.
				event.updateEvent(mContext);
				// Prints the error.
				e.printStackTrace();
			}
		}
		// False also when json was null.
		return isSend;
	}

	/*
	* Function to walk through KeyChain
	*/
	private String walkTheChain(JSONArray signing_keys) throws JSONException {

		// Result of the latest signature check.
		boolean verify = false;
		// Null is returned on every failure path.
		String final_key = null;
		// Most recently verified key, used to check the next one.
		String public_key_in_chain = null;
		// Keys and signatures are decoded as unwrapped, unpadded Base64.
		int flags = Base64.NO_WRAP | Base64.NO_PADDING;

		// No signing keys means no verified key, so the caller rejects the data.
		if (signing_keys == null || signing_keys.length() <= 0) {
			// Returns null.
			return final_key;
		}

		// The chain is walked from its last entry to its first, each key checked against the one
		// verified before it; for [A, B, R] with R final, R is checked against the embedded key, B
		// against R and A against B, and A is returned.
		for (int i = signing_keys.length() - 1; i >= 0; i--) {
			// getJSONObject throws a JSONException when the element is not an object.
			JSONObject signing_key = signing_keys.getJSONObject(i);
			if (signing_key == null) {
				// Returns null.
				return final_key;
			}
			// optBoolean gives false when "final" is absent.
			boolean isFinal = signing_key.optBoolean("final");
			// optString gives "" for a missing key.
			String public_key = signing_key.
					optString("public_key");
			// Signature over this entry's key.
			String public_key_signature = signing_key.optString
					("public_key_signature");

			// optString yields an empty string for a missing key, so an entry lacking its key or
			// signature ends the walk with null.
			if (public_key.isEmpty() || public_key_signature.isEmpty()) {
				// Returns null.
				return final_key;
			}
			// A final entry is checked against the public key built from the Base64 constant in
			// the code, not against the previous key.
			if (isFinal) {
				// The final key is verified against the trusted root key.
				verify = MDMUtils.verify
						(MDMUtils.generatePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0wp8J4qDpMDFTe0l1iOKgWV8982OkDJ7utz2OqabykhaJElZM/hfFZJodpdb2YBovDAOPzf8mVdeDYFmPVSe5kyPz9iDSJmGYo1lR8bxhdSWPRMORsoOnbFDu51ED7RIiOK5T1EMKJOJZ/3Kf1UO61j+bDO8RprMbtYvAXdRpOAuIhwdouQUNX05vG0EUkb8p4PgBxh617VshkA8dJB7CVT6rY0qrjtiPQWVxcubrAG2Qb8GsDzwMTNaoNEf54cJDYmUezBLvalTu8Lu0ZLKWasbJSMfSAqW3Ba5tZzBxOMcGBF8LhSHZg3uwSLE7Zn1zZPtfFtFhmbZ/a5fwAqouwIDAQAB"), Base64
								.decode(public_key_signature, flags), Base64.decode(public_key,
								flags));
				// A failed check against the embedded key stops the walk.
				if (!verify) {
					// Debug log for the failed check.
					LogUtil.d(TAG, "Keychain verification failed. " +
							"Stop loop and report failure to user");
					// Returns null.
					return final_key;
				} else {
					// This verified key becomes the anchor for the next entry.
					public_key_in_chain = public_key;
				}
			} else {
				// A non-final entry must be signed by the key verified in the previous step.
				verify = MDMUtils.verify(MDMUtils.generatePublicKey(public_key_in_chain), Base64
						.decode(public_key_signature, flags), Base64.decode(public_key, flags));
				// Logs the check result.
				LogUtil.d(TAG, "Does key verify: " + verify);
				// A failed link is logged as a provisioning failure and stops the walk.
				if (!verify) {
					// Analytics event for the broken link.
					final FlurryLog.FlurryEvent flurryEvent = new FlurryLog.FlurryEvent();
					// Same event name callProvisioningAPI uses for server failures.
					final String eventName = "API-DEVICE_PROVISION::Failed";
					// Error text of the event.
					flurryEvent.mErrorMessage = "Provisioning failed";
					// Event name on the event object.
					flurryEvent.mEventName = eventName;
					// The event is logged inside its own analytics session.
					mFlurryLog.startFlurry();
					// Logs the event.
					mFlurryLog.logEvent(eventName, flurryEvent);
					// Closes the session.
					mFlurryLog.endFlurry();
					// Returns null.
					return final_key;
				} else {
					// This verified key anchors the next entry.
					public_key_in_chain = public_key;
				}
			}
		}
		// After the loop this holds the key of the first array entry, the one that signs the
		// provisioning data.
		final_key = public_key_in_chain;
		// Non-null only when every entry verified.
		return final_key;
	}

	/**
	 * Function called from provisioning response to validate device
	 * provisioning data
	 *
	 * @param provision_signature_block provisioning jobs issued by central policy server
	 * @param provision_data            Provisioning details
	 * @return true if validation is successful otherwise false
	 * @throws JSONException Exception to convert the signing keys to JSON
	 */
	private boolean validateProvisionData(JSONObject provision_signature_block,
										  JSONObject provision_data) throws JSONException {
		// Key that must have signed the provisioning data.
		String final_key;
		// Signature over the provisioning data.
		String provisioning_data_signature;
		// Stays false unless the final check runs and passes.
		boolean verify = false;

		// optString gives an empty string when the signature is absent.
		provisioning_data_signature = provision_signature_block.
				optString("provisioning_data_signature");

		// optJSONArray gives null for a missing or non-array value, which walkTheChain turns into
		// a null key.
		JSONArray signing_keys = provision_signature_block.optJSONArray("signing_keys");
		// Verified key from the chain, or null.
		final_key = walkTheChain(signing_keys);

		// Both a verified key and a signature are required; otherwise the data is rejected.
		if (!TextUtils.isEmpty(final_key) && !TextUtils.isEmpty(provisioning_data_signature)) {


			// TypeToken for the ProvisionData model.
			Type t = new TypeToken<ProvisionData>() {
			}.getType();
			// The data is parsed into the ProvisionData model and serialized again.
			ProvisionData pd = (ProvisionData) JsonParser.parseJsonToType(mContext,
					provision_data, t);
			// The signature is checked over this serialized string, not over the received JSON
			// text.
			String provisioning_data = JsonParser.convertProvisionDataToJson(pd);

			// Verified with the key that the chain walk produced.
			verify = MDMUtils.verify(MDMUtils.generatePublicKey(final_key),
					provisioning_data_signature, provisioning_data);

		}
		// True only when the chain and the data signature both verified.
		return verify;
	}

	/**
	 * Function to make device request for un-enrollment.
	 */
	public void unenrollDevice() {

		// Failures are only printed; no listener is told.
		try {
			// Response of the unenroll request.
			ResponseData unenrollResponstData;
			// Device token, placed in the unenroll URL.
			String deviceToken = mSharedPreferences.getString("token", "");
			// Outer body map.
			HashMap<String, Object> mapDevice = new HashMap<>();
			// Inner "device" object.
			HashMap<String, Object> values = new HashMap<>();
			// Device id from the keystore.
			String deviceId = KeyStoreUtils.getInstance(mContext).getDeviceId();
			// Device id field.
			values.put("device_id", deviceId);
			// Body is {"device": {"device_id": ...}}.
			mapDevice.put("device", values);
			// postRequest reauthenticates and retries once on a 401.
			unenrollResponstData = postRequest(ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_UNEROLL_DEVICE, deviceToken), JsonParser.convertMapToString(mapDevice));

			// Local logout happens only when the server confirms the unenrollment; a failure
			// leaves the device enrolled.
			if (unenrollResponstData != null && unenrollResponstData.isSuccess()) {
				// TPMController performs the local logout.
				TPMController.getInstance(mContext).logOut();
			}
		} catch (MDMException e) {
			// Prints the failure.
			e.printStackTrace();
		}
	}


	/**
	 * Synchronized on the instance, so GET and PUT calls through these wrappers run one at a time;
	 * postRequest is not synchronized.
	 */
	private synchronized ResponseData doGetRequest(String targetUrl) throws MDMException {
		// Result of the first try or of the retry.
		ResponseData responseData;
		// Handles authentication failures specially.
		try {
			// First attempt.
			responseData = NetworkUtility.doGetRequest(mContext, targetUrl);
		} catch (AuthenticationFailedException e) {
			// The inner try also catches the rethrow below.
			try {
				// Provisioning and version requests are not retried after reauthentication.
				if (true == targetUrl.contains("api/v1/devices/provision")
						|| true == targetUrl.contains("api/versions")) {
					// Caught by the AuthenticationFailedException handler of this inner try.
					throw e;
				} else {
					// One reauthentication, then a single retry; a 401 on the retry also reaches
					// the catch below.
					reauthenticateDevice();
					// Retried once with the new token.
					responseData = NetworkUtility.doGetRequest(mContext, targetUrl);
				}
			} catch (AuthenticationFailedException reauthException) {
				// Debug log for the repeated 401.
				LogUtil.d(TAG, "doGetRequest Reauthentication failed # Got 401 again # ");
				// May start the grace period, log out or unauthorize the device.
				autoUnEnrollDeviceORUnEnrollAfterGracePeriod(targetUrl);
				// The first 401's exception is rethrown, not the retry's.
				throw e;
			} catch (MDMException reauthMdmException) {
				// Other errors from reauthentication or the retry pass through unchanged.
				throw reauthMdmException;
			}
		} catch (MDMException e) {
			// Non-authentication failures are printed and rethrown.
			e.printStackTrace();
			// Passed on to the caller.
			throw e;
		}
		// Result of the first try or of the retry.
		return responseData;
	}


	/**
	 * Same reauthenticate-and-retry-once rule as doGetRequest, with no excluded URLs.
	 */
	private synchronized ResponseData doPutRequest(String jsonString, String targetUrl) throws MDMException {
		// Result of the first try or of the retry.
		ResponseData responseData;
		// Handles authentication failures specially.
		try {
			// First attempt.
			responseData = NetworkUtility.doPutRequest(mContext, jsonString, targetUrl);
		} catch (AuthenticationFailedException e) {
			// The inner try catches a repeated 401.
			try {
				// One reauthentication before the retry.
				reauthenticateDevice();
				// Retried once with the new token.
				responseData = NetworkUtility.doPutRequest(mContext, jsonString, targetUrl);
			} catch (AuthenticationFailedException reauthException) {
				// Debug log for the repeated 401.
				LogUtil.d(TAG, "doPutRequest Reauthentication failed # Got 401 again # ");
				// May start the grace period, log out or unauthorize the device.
				autoUnEnrollDeviceORUnEnrollAfterGracePeriod(targetUrl);

				// The first 401's exception is rethrown.
				throw e;
			} catch (MDMException reauthMdmException) {
				// Other errors pass through unchanged.
				throw reauthMdmException;
			}

		} catch (MDMException e) {
			// Non-authentication failures are printed and rethrown.
			e.printStackTrace();
			// Passed on to the caller.
			throw e;
		}
		// Result of the first try or of the retry.
		return responseData;
	}

	/**
	 * POST wrapper with the same retry rule; it is not synchronized, unlike the GET and PUT
	 * wrappers.
	 */
	private ResponseData postRequest(String targetUrl, String jsonString) throws MDMException {
		// Result of the first try or of the retry.
		ResponseData responseData;

		// Handles authentication failures specially.
		try {
			// First attempt.
			responseData = NetworkUtility.postRequest(mContext, targetUrl, jsonString);

		} catch (AuthenticationFailedException e) {

			// The inner try also catches the rethrow below.
			try {
				// Sign-in and registration URLs carry user credentials, so they are not retried
				// with a device token; their rethrow still reaches the unenrollment check below.
				if ((true == targetUrl.contains("api/v1.1/users/sign_in.json"))
						|| (true == targetUrl.contains("api/v1.1/devices?auth_token="))) {

					// Caught by the AuthenticationFailedException handler of this inner try.
					throw e;
				} else {
					// One reauthentication, then a single retry.
					reauthenticateDevice();
					// Retried once with the new token.
					responseData = NetworkUtility.postRequest(mContext, targetUrl, jsonString);
				}
			} catch (AuthenticationFailedException reauthException) {
				// Debug log for the repeated 401.
				LogUtil.d(TAG, "postRequest Reauthentication failed # Got 401 again # ");
				// The failing URL is passed on so onDeviceUnauthorised can spare sign-in failures
				// from logout.
				autoUnEnrollDeviceORUnEnrollAfterGracePeriod(targetUrl);
				// The first 401's exception is rethrown.
				throw e;
			} catch (MDMException reauthMdmException) {
				// Other errors pass through unchanged.
				throw reauthMdmException;
			}
		} catch (MDMException e) {
			// Non-authentication failures are printed and rethrown.
			e.printStackTrace();
			// Passed on to the caller.
			throw e;
		}
		// Result of the first try or of the retry.
		return responseData;
	}


	/*
	 * Function to check if grace period has expired.
	 * Saves the current time as start date if none is stored yet.
	 */
	public boolean hasExceededUnEnrollmentGracePeriod() {
		// Debug entry log.
		LogUtil.d(TAG, "In hasExceededUnEnrollmentGracePeriod() ");
		// False on the first call and whenever the period has not run out.
		boolean hasExceededGracePeriod = false;

		// An empty string means the grace period has not started.
		String startDateForUnEnrollment = mSharedPreferences.getString(
				"start_date_for_unenrollment", "");
		// Logs the stored start date.
		LogUtil.d(TAG, "startDateForUnEnrollment = " + startDateForUnEnrollment);

		// The first authentication failure starts the clock and returns false.
		if (TextUtils.isEmpty(startDateForUnEnrollment)) {

			// The current time becomes the start.
			Date currentDate = new Date();
			// Stored in the string form LighthouseUtils reads back.
			String currentDateStr = LighthouseUtils.getStringRepresentationOfDate(currentDate);
			// Logs the new start date.
			LogUtil.d(TAG, "Saving startDateForUnEnrollment as current Time. Current Date is : "
					+ currentDateStr);
			// Editor for the start date.
			SecurePreferences.Editor editor = mSharedPreferences.edit();
			// Saved under start_date_for_unenrollment.
			editor.putString("start_date_for_unenrollment", currentDateStr);
			// Committed at once.
			editor.commit();

		} else {

			// Parses the stored start date.
			Date startDateOfUnEnrollment = LighthouseUtils.getDateObjectFromString(startDateForUnEnrollment);
			// Time of this check.
			Date currentDate = new Date();
			// Logs the current time.
			LogUtil.d(TAG, "Current Date = " + currentDate);
			// Elapsed milliseconds since the clock started.
			long diff = currentDate.getTime() - startDateOfUnEnrollment.getTime();
			// Whole minutes elapsed; for example a start at 10:00 checked at 13:30 gives 210.
			long minutes = diff / (60 * 1000);

			// Logs the elapsed minutes.
			LogUtil.d(TAG, "The difference between start Date Time of enrollment and Current Date Time in minutes = " + minutes);
			// Day count, only logged.
			long days = (diff / (1000 * 60 * 60 * 24));
			// Logs the elapsed days.
			LogUtil.i(TAG, "The difference between start Date Time of enrollment and Current Date Time in Days = " + days);

			// Get the value of un_enrollment_grace_period
			int un_enrollment_grace_period;
			// Debug builds use a separately configured period; others use
			// Config.UN_ENROLL_GRACE_PERIOD.
			if (LighthouseUtils.isDebug(mContext)) {
				// Debug value.
				un_enrollment_grace_period = LighthouseUtils.getUnEnrollmentGracePeriodForDebug(mContext);
			} else {
				// Release value.
				un_enrollment_grace_period = Config.UN_ENROLL_GRACE_PERIOD;
			}
			// Logs the period in use.
			LogUtil.d(TAG, "un_enrollment_grace_period = " + un_enrollment_grace_period);

			// The period is compared in minutes and must be strictly exceeded: with a period of
			// 180, 210 minutes returns true and exactly 180 returns false.
			if (minutes > un_enrollment_grace_period) {
				// The period has run out.
				hasExceededGracePeriod = true;
			}
		}

		// Logs the result.
		LogUtil.d(TAG, "hasExceededGracePeriod = " + hasExceededGracePeriod);
		// True only once the period has run out.
		return hasExceededGracePeriod;
	}

	/**
	 * Function to make device auto unenrollment or un-enrollment after grace period expires.
	 *
	 * @param targetUrl {@link String} Url of the request that failed authentication.
	 */
	private void autoUnEnrollDeviceORUnEnrollAfterGracePeriod(String targetUrl) {
		// Debug entry log.
		LogUtil.d(TAG, "In autoUnEnrollDeviceORUnEnrollAfterGracePeriod()");
		// With the grace-period option on, the device is unauthorized only once the period has run
		// out; without it, at once.
		if (LighthouseUtils.isUnEnrollONGracePeriodExceededEnabled(mContext)) {
			// Debug log before the check.
			LogUtil.d(TAG, "checking if grace period is exceeded ");

			// The first call here only starts the clock.
			if (hasExceededUnEnrollmentGracePeriod()) {
				// Period exceeded: the device is unauthorized.
				onDeviceUnauthorised(targetUrl);
			}
		} else {
			// Debug log for immediate unenrollment.
			LogUtil.d(TAG, "Auto Un-enrolling Device");
			// No grace period: the device is unauthorized at once.
			onDeviceUnauthorised(targetUrl);
		}
	}

	private void onDeviceUnauthorised(String targetUrl) {
		// Debug entry log.
		LogUtil.d(TAG, "Device unauthorised");

		// is_enrolled defaults to false when never set.
		boolean isEnrolled = mSharedPreferences.getBoolean("is_enrolled", false);
		// Enrollment cleanup runs only for a device marked enrolled.
		if (isEnrolled) {
			// LighthouseUtils handles the enrolled device's unauthorized state.
			LighthouseUtils.deviceUnauthorized(mContext);
		}

		// In anti-theft mode the only action here is logout.
		if (true == LighthouseUtils.isAntiTheftModeOn(mContext)) {
			// In anti theft mode no clean up is done here, only logout.
			if (!targetUrl.contains("api/v1.1/users/sign_in.json")) {
				// Debug log before logout.
				LogUtil.d(TAG, "AT mode on, logging out");
				// TPMController performs the local logout.
				TPMController.getInstance(mContext).logOut();
			}
		}
	}

	/**
	 * Initiates Anti Theft Mode by reauthenticating the device.
	 * <p/>
	 * On authentication failure calls logout().
	 */
	public void initiateAntiTheftMode() {
		// Runs only when an anti-theft check is pending and the mode is not already on;
		// reauthenticateDevice then takes its anti-theft branch.
		if (LighthouseUtils.getShouldCheckAntiTheft(mContext) &&
				!LighthouseUtils.isAntiTheftModeOn(mContext)) {
			// Failures decide whether to log out.
			try {
				// Debug entry log.
				LogUtil.d(TAG, "initiateAntiTheftMode()");
				// With the pending check set, reauthenticateDevice's anti-theft branch turns the
				// mode on.
				reauthenticateDevice();
				// Success of above call means device is now in Anti Theft mode.
			} catch (AuthenticationFailedException e) {
				// Prints the failure.
				e.printStackTrace();
				// TPMController performs the local logout.
				TPMController.getInstance(mContext).logOut();
			} catch (MDMException e) {
				// Prints the failure.
				e.printStackTrace();

				// Stays 0 when the exception carries no Integer code.
				int responseCode = 0;
				// Reads the HTTP code from the exception data.
				if (e.getExceptionData() instanceof Integer) {
					// Unboxes the code.
					responseCode = (Integer) e.getExceptionData();
				}

				// A 404 logs out; any other failure leaves the pending check in place for a later
				// attempt.
				if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
					// TPMController performs the local logout.
					TPMController.getInstance(mContext).logOut();
				}
			}
		}
	}

	private void sendAntiTheftStateEvent() {
		// Queues a device-change event that announces anti-theft mode through the event queue.
		Event.pushEvent(mContext, "trigger_heartbeat_enter_antitheft", "DeviceChangedEvent");
	}

	public void getUserRegion(User user) {

		// Every failure is reported through onGetUserRegion with a null region.
		try {
			// Value that identifies the user in the region lookup.
			String userLoginCredentials;
			// For the LIGHTHOUSE and AAD authorities the email identifies the user; for any other
			// authority the value in the password field is used.
			if (user.getAuthority().equalsIgnoreCase(Authority.LIGHTHOUSE.getName()) ||
					user.getAuthority().equalsIgnoreCase(Authority.AAD.getName())) {
				// Email used for these two authorities.
				userLoginCredentials = user.getEmail();
			} else {
				// Value of the password field used for other authorities.
				userLoginCredentials = user.getPassword();
			}

			// Calls NetworkUtility directly, so a 401 is not retried with reauthentication.
			ResponseData responseData = NetworkUtility.doGetRequest(mContext, ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_GET_USER_REGION,
					userLoginCredentials));

			// A null response is reported as a no-network error.
			if (responseData == null) {
				MDMException e = new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
						LightHouseErrorHandler.getErrorMessage(mContext, LightHouseErrorHandler.ERROR_NO_NETWORK));
				// Handled by the catch at the end of the method.
				throw e;
			}

			// Only an exact 200 with a JSON body counts as success; other 2xx codes are rejected
			// as well.
			if (!responseData.isSuccess() || responseData.getHttpResponseCode() != HttpURLConnection.HTTP_OK
					|| responseData.getResponseJson() == null) {
				// Log entry for the failure.
				HashMap<String, String> log = new HashMap<>();
				// The URL is built without the credential for the log.
				log.put("url", ApiUrl.getInstance(mContext).getApiUrl(ApiUrl.API_GET_USER_REGION));
				// HTTP code recorded as a string.
				log.put("response_code", Integer.toString(responseData.getHttpResponseCode()));
				// Logged before the exception is thrown.
				mFlurryLog.logEvent("API-Get Region for User::Failed", log);

				// Error text is chosen from the HTTP code.
				MDMException e = new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
						LightHouseErrorHandler.getErrorMessage(mContext, responseData.getHttpResponseCode()));
				// Handled by the outer catch.
				throw e;
			}

			// Body of the region response.
			JSONObject responseJson = responseData.getResponseJson();
			// JSON errors are turned into MDMExceptions.
			try {

				// getString throws if "region" is missing.
				String userRegion = responseJson.getString("region");
				// The region must be a non-empty web URL per Patterns.WEB_URL before it is handed
				// to the listener.
				if (userRegion.isEmpty() || !Patterns.WEB_URL.matcher(userRegion).matches()) {
					// Built with a fixed message.
					MDMException exception = new MDMException(MDMException.UNSPECIFIED_EXCEPTION,
							"Invalid User Region Url");
					// Handled by the outer catch.
					throw exception;
				}
				// The verified region URL goes to the listener.
				mTPMRestControllerListeners.onGetUserRegion(Constants.REST_CALLBACK_STATUS_SUCCESS,
						null, userRegion);
			} catch (JSONException e) {
				// Prints the parse error.
				e.printStackTrace();
				// A malformed body is wrapped for the outer catch.
				MDMException exception = new MDMException(e.getMessage(), e);
				// Handled by the outer catch.
				throw exception;
			}

		} catch (MDMException e) {
			// Logs the exception text.
			LogUtil.d(TAG, "MDM Exception=" + e.toString());
			// Prints the failure.
			e.printStackTrace();
			// The failure callback gets a null region.
			mTPMRestControllerListeners.onGetUserRegion(Constants.REST_CALLBACK_STATUS_FAILURE, e, null);
		}

	}

	/**
	 * Resets the grace-period clock after a successful server contact by writing the empty string
	 * that hasExceededUnEnrollmentGracePeriod treats as "not started".
	 */
	private void clearUnEnrollmentGracePeriodStartDate() {
		// Stored start date, or empty.
		String startDateForUnEnrollment = mSharedPreferences.getString(
				"start_date_for_unenrollment", "");

		// Writes only when a start date is stored, so most calls commit nothing.
		if (!TextUtils.isEmpty(startDateForUnEnrollment)) {
			// Debug log when a date is cleared.
			LogUtil.d(TAG, "In clearUnEnrollmentGracePeriodStartDate()");
			// Editor for the reset.
			SecurePreferences.Editor editor = mSharedPreferences.edit();
			// The empty string marks the clock as not started.
			editor.putString("start_date_for_unenrollment", "");
			// Committed at once.
			editor.commit();
		}

	}
}
