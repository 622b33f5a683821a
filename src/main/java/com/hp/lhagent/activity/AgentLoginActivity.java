/*
 * Drives device enrollment from the first screen to success. The user picks BYOD, then email, PIN
 * or Azure AD sign-in, and accepts the EULA if needed. The activity then walks the stage held in
 * mLoginStageInProgress through an optional user-region lookup, sign-in, provisioning,
 * device-admin activation and device registration. Each stage calls the shared TPMController,
 * whose callbacks check the current stage and post arg1-coded messages to mHandler, which updates
 * the header texts and swaps fragments. The stage, user, error and the shown fragment's class name
 * are saved across recreation so onResume can rebuild the screen and handleOrientation can restart
 * the stage.
 */
package com.hp.lhagent.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.hp.dmapplib.utils.AuthenticationFailedException;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.R;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.controller.TPMControllerCallback;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.fragment.ByodFragment;
import com.hp.lhagent.fragment.DebugFragment;
import com.hp.lhagent.fragment.EULADialogFragment;
import com.hp.lhagent.fragment.LocationServicesFragment;
import com.hp.lhagent.fragment.LoginSelectFragment;
import com.hp.lhagent.fragment.ProgressFragment;
import com.hp.lhagent.fragment.SuccessFragment;
import com.hp.lhagent.fragment.UseEmailFragment;
import com.hp.lhagent.fragment.UsePinFragment;
import com.hp.lhagent.model.AnalyticsData;
import com.hp.lhagent.model.User;
import com.hp.lhagent.network.NetworkUtility;
import com.hp.lhagent.receiver.LighthouseAdminReceiver;
import com.hp.lhagent.utils.Config;
import com.hp.lhagent.utils.FlurryLog;
import com.hp.lhagent.utils.LighthouseUtils;
import com.hp.lhagent.utils.SpannableStyleHelper;
import com.hp.lhagent.utils.enums.Authority;
import com.hp.lhagent.utils.enums.DeviceEnrollmentStatus;
import com.hp.lhagent.utils.enums.EnrollConfirmationSelection;
import com.hp.lhagent.utils.enums.EnrollmentMethod;
import com.hp.lhagent.widget.HPLoader;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Class that represents the Agent login activity
 */
public class AgentLoginActivity extends AbstractActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, UseEmailFragment.OnSignInListener,
        UsePinFragment.OnSignInPinListener, LoginSelectFragment.OnSignInOptionSelectedListener,
        ByodFragment.ByodSelectionListener {


    /**
     * Log tag for this activity .
     */
    private static final String TAG = AgentLoginActivity.class.getSimpleName();

    /**
     * Constants to indicate error or success state in handler. The error and
     * success state constants will used to show and hide the error message for
     * login failure scenario's
     */
    private static final int LOGIN_FAILURE = 1111, LOGIN_SUCCESS = 1112, PROVISION_SUCCESS = 1110, UPDATE_PROGRESS_DIALOG_MESSAGE = 1114, START_SIGNIN_AFTER_ANIMATION = 1115, REMOVE_PROGRESS_FRAGMENT = 1116, CHECK_LOCATION_SERVICES = 1117, USAGE_STATS_PERMISSION = 10011;

    /**
     * Bundle key for mLoginStageInProgress; onCreate reads it back with a default of -1, so a
     * bundle without it means no stage is running.
     */
    private static final String SAVED_INSTANCE_KEY_CURRENT_STAGE = "current_stage";
    /**
     * Bundle key for the serialized User being signed in; handleOrientation restarts a stage only
     * when this user comes back non-null.
     */
    private static final String SAVED_INSTANCE_KEY_USER = "user_info";

    /**
     * Constant to check if the dialog is in debug mode
     */
    private static final String SAVED_INSTANCE_KEY_IS_DEBUG_MODE = "isDebugMode";

    /**
     * Constant to save the errors shown on orientation change
     */
    private static final String SAVED_INSTANCE_KEY_ERROR_MESSAGE = "loginErrorMessage";
    /**
     * Constant to save the state of the current fragment on orientation change
     */
    private static final String SAVED_INSTANCE_CURRENT_FRAGMENT = "current_fragment";

    /**
     * Stage for the user-region lookup, entered only when Config.USE_RDC is set; its success
     * stores the regional server URL and moves on to STAGE_SIGN_IN.
     */
    private static final int STAGE_ULR = 0;
    /**
     * Constant to indicate current state of activity as sign in.
     */
    private static final int STAGE_SIGN_IN = 1;

    /**
     * Constant to indicate current state of activity as provision.
     */
    private static final int STAGE_PROVISION = 2;

    /**
     * Constant to indicate current state of activity as register device
     */
    private static final int STAGE_REGISTER_DEVICE = 3;
    /**
     * Constant to indicate current state of activity as waiting for azure
     * callback to come with either error or success message
     */
    private static final int STATE_AWAIT_AZURE_CALLBACK = 4;

    /**
     * In AAD enrollment, on savedInstance, we want to show progress fragment.
     * Constant to indicate this state.
     */
    private static final int SAVED_INSTANCE_PROGRESS_FRAGMENT = 5;

    /**
     * Variable to hold the current state of activity in the enrollment
     * lifecycle
     */
    private int mLoginStageInProgress = -1;

    /**
     * Flag to check if the email or PIN login screens are being shown currently
     */
    private boolean inFragment = false;

    /**
     * Whether the activity is in debug mode
     */
    private boolean mIsDebugMode = false;

    /**
     * Variable that represents the current login error. This is needed for
     * where we have an error message displayed and then we change orientation
     */
    private String mLoginError;

    /**
     * Local Variables to hold util objects
     */
    private SecurePreferences mSharedPref;

    /**
     * Main app bar, installed as the support action bar; its color, logo and title depend on
     * whether optional apps are enabled.
     */
    private Toolbar mToolbar;

    /**
     * Second toolbar that carries the wide logo when optional apps are enabled and is hidden
     * otherwise.
     */
    private Toolbar mToolbarTitle;

    /**
     * Menu captured in onCreateOptionsMenu; onPrepareOptionsMenu works on the menu it is passed
     * rather than on this field.
     */
    private Menu menu;

    /**
     * Item ids and order values for Menu.add; each id equals its order, so the items appear as app
     * catalog, cases, help and server URL.
     */
    private static final int ITEM_APP_CATALOG = 1;
    private static final int ITEM_APP_CATALOG_INDEX = 1;
    public static final int ITEM_CASES = 2;
    public static final int ITEM_CASES_INDEX = 2;
    private static final int ITEM_HELP_SUPPORT = 3;
    private static final int ITEM_HELP_SUPPORT_INDEX = 3;
    /**
     * The server URL item only displays LighthouseUtils.getServerUrl; onOptionsItemSelected has no
     * case for it, so a tap falls through to the superclass.
     */
    private static final int ITEM_SERVER_URL = 4;
    public static final int ITEM_SERVER_URL_INDEX = 4;
    /**
     * Local Variables for Views
     */
    private TextView login_subheader;

    /**
     * Local Variable for Views
     */
    private TextView login_header;
    /**
     * The user being signed in
     */
    private User mUser;

    /**
     * variables for Controllers
     */
    private TPMController mTPMController;

    /**
     * remember the application context for helper methods
     */
    private static Context mContext;

    /**
     * Flag to track if the application is started in Large or small layout
     */
    private boolean mIsLargeLayout;

    // Azure Enrollment process

    private AuthenticationContext mAuthContext;

    /**
     * Whether Azure is selected as enrollment option.
     */
    private boolean aadSelected;

    /**
     * Location client connected in onStart and disconnected in onStop and on each registration
     * result; registerDevice hands it to the controller.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Locally store if is device is enrolled
     */
    private boolean isEnrolled;

    /**
     * Fully qualified class name of the fragment on screen, compared case-insensitively to decide
     * what onResume rebuilds and where back navigation goes; null means a fresh start on the BYOD
     * screen.
     */
    private String currentFragment;

    /**
     * Logger started in onStart and ended in onStop.
     */
    private FlurryLog flurry;


    /**
     * Need to know if this is a PIN use or Email use so we know what error
     * message to show
     */
    private boolean isPin;

    /**
     * Watcher for the usage stats permission, registered at most once at a time
     */
    private AppOpsManager.OnOpChangedListener mUsageOpListener;

    /**
     * Listener for login callbacks and verify from light house if users can
     * singin
     */
    private TPMControllerCallback mTPMControllerListener = new TPMControllerCallback() {

        // Acts only while STAGE_SIGN_IN is current, so a result arriving after the stage was reset
        // to -1 is dropped. A result of 0 means failure: the regional URL is cleared, the stage is
        // reset and a LOGIN_FAILURE message carries the text. Any other result moves straight into
        // provisioning.
        @Override
        public void onSignInCompleted(int result, MDMException error) {

            LogUtil.d(TAG, "onLogin status " + result);
            if (STAGE_SIGN_IN == mLoginStageInProgress) {
                String message = null;
                // Only arg1, which the handler switches on, and obj, the error text, are filled
                // in.
                Message msg = Message.obtain();
                if (result == 0) {

                    // Under Config.USE_RDC the server URL stored by the region lookup is emptied,
                    // so a failed attempt does not keep that regional server.
                    clearServerUrlFromSharedPreferences();
                    if (error.getExceptionType() == 11) {
                    }

                    msg.arg1 = LOGIN_FAILURE;

                    // A bad credential gets a local message matched to the login type, with isPin
                    // telling a PIN attempt from an email one; other errors show the server's own
                    // text.
                    if (error instanceof AuthenticationFailedException) {
                        if (isPin) {
                            message = mContext.getString(R.string.error_msg_incorrect_pin);
                        } else {
                            message = mContext.getString(R.string.error_msg_incorrect_username_or_password);
                        }
                    } else {
                        message = error.getMessage();
                    }

                    // Empty text falls back to the generic failure string; otherwise the regex
                    // drops a link sitting between a closing and an opening paragraph tag, e.g.
                    // "Denied</p><a href=x>here</a><p>" becomes "Denied".
                    if (TextUtils.isEmpty(message)) {
                        message = mContext.getString(R.string.login_failed);
                    } else {
                        // strip embedded links from the server message
                        message = message.replaceAll("</p><a([^>]+)>(.+?)</a><p>", "");
                    }
                    msg.obj = message;
                    // Resetting the stage before posting makes the sign-in and provisioning
                    // callbacks ignore any late result from this attempt.
                    mLoginStageInProgress = -1;
                    mHandler.sendMessage(msg);
                } else {
                    // The stage must change before doProvisioning is called, because
                    // onProvisioningCompleted ignores results unless STAGE_PROVISION is current.
                    mLoginStageInProgress = STAGE_PROVISION;
                    mTPMController.doProvisioning(true);

                }
            }

        }

        // Handled only in STAGE_PROVISION. A result of 0 becomes LOGIN_FAILURE with the error text
        // or the generic string; anything else becomes PROVISION_SUCCESS, whose handler checks
        // device admin before registering. On success the stage stays STAGE_PROVISION until the
        // handler moves it on.
        @Override
        public void onProvisioningCompleted(int result, MDMException errorMsg) {

            if (STAGE_PROVISION == mLoginStageInProgress) {
                String message = null;
                Message msg = Message.obtain();
                if (result == 0) {
                    clearServerUrlFromSharedPreferences();
                    msg.arg1 = LOGIN_FAILURE;
                    message = errorMsg.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = mContext.getString(R.string.login_failed);
                    }
                    msg.obj = message;
                    mLoginStageInProgress = -1;
                } else {
                    msg.arg1 = PROVISION_SUCCESS;
                }

                mHandler.sendMessage(msg);

            }
        }

        // Accepted in STAGE_REGISTER_DEVICE, or whatever the stage while anti-theft mode is on.
        // The location client is disconnected first because registerDevice was the step that used
        // it.
        @Override
        public void onDeviceRegistered(int result, MDMException error) {
            if (STAGE_REGISTER_DEVICE == mLoginStageInProgress
                    || (LighthouseUtils.isAntiTheftModeOn(mContext))) {
                mGoogleApiClient.disconnect();

                Message msg = Message.obtain();
                String message = null;
                if (result == 0) {
                    clearServerUrlFromSharedPreferences();
                    msg.arg1 = LOGIN_FAILURE;
                    message = error.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = mContext.getString(R.string.login_failed);
                    }

                    // The exception data is cast to an Integer HTTP status; 409 and 403 replace
                    // the text with specific messages, and any other code keeps the message chosen
                    // above.
                    int responseCode = (Integer) error.getExceptionData();
                    if (HttpURLConnection.HTTP_CONFLICT == responseCode) {
                        message = mContext.getString(R.string.user_failure_conflict);
                    } else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
                        message = mContext.getString(R.string.user_failure_forbidden);
                    }
                    msg.obj = message;
                    mLoginStageInProgress = -1;
                } else {
                    // A successful registration switches anti-theft mode off.
                    if (LighthouseUtils.isAntiTheftModeOn(mContext)) {
                        LighthouseUtils.setAntiTheftMode(mContext, false);

                    }
                    msg.arg1 = LOGIN_SUCCESS;
                    isEnrolled = true;
                    // Enrollment is recorded in secure preferences along with the user's email;
                    // is_enrolled also gates the cases item in onPrepareOptionsMenu.
                    mSharedPref.edit().putBoolean("is_enrolled", true).commit();
                    mSharedPref.edit().putString("UserEmailId", mUser.getEmail()).commit();
                }
                // The stage is reset on both outcomes before the message is posted, which ends the
                // enrollment sequence.
                mLoginStageInProgress = -1;
                mHandler.sendMessage(msg);
            }
        }

        // Not gated by stage. On failure it posts LOGIN_FAILURE with the network-unavailable text
        // for error type 12, and the credentials text otherwise, including when the error is null.
        // On success it stores the regional URL as server_url, refreshes the menu whose last item
        // shows that URL, and continues straight into sign-in.
        @Override
        public void onGetUserRegion(int result, MDMException error, String regionalServerUrl) {

            if (result == 0) {
                mLoginStageInProgress = -1;
                Message msg = Message.obtain();
                msg.arg1 = LOGIN_FAILURE;

                String message = null;
                if (error != null && error.getExceptionType() == 12) {
                    message = getResources().getString(R.string.error_network_unavailable);
                } else {
                    message = mContext.getString(R.string.error_msg_incorrect_username_or_password);
                }
                msg.obj = message;
                mHandler.sendMessage(msg);
            } else {
                SecurePreferences.Editor editor = mSharedPref.edit();
                editor.putString("server_url", regionalServerUrl);
                editor.commit();
                // STAGE_SIGN_IN is set before startSignIn so that onSignInCompleted accepts the
                // result.
                mLoginStageInProgress = STAGE_SIGN_IN;
                invalidateOptionsMenu();
                startSignIn();
            }
        }
    };

    /**
     * Handler class for this activity . This will handle the messages from
     * background thread, so that activity can be updated to show the
     * progress, success message or error message.
     */
    Handler mHandler = new Handler(new Handler.Callback() {

        // Dispatches on msg.arg1, not msg.what, so every message posted here must set arg1 to one
        // of the constants above. The handler is created with the activity, so the UI work for
        // controller results happens on the activity's thread.
        @Override
        public boolean handleMessage(Message msg) {

            LogUtil.d(TAG, "[handleMessage] msg.arg1: " + msg.arg1);

            switch (msg.arg1) {
                // After provisioning, registration starts at once if the admin receiver is already
                // active; otherwise the system admin screen opens, and onActivityResult with
                // request 9045 resumes registration.
                case PROVISION_SUCCESS:
                    DevicePolicyManager dpm = (DevicePolicyManager) AgentLoginActivity.this.getSystemService(DEVICE_POLICY_SERVICE);
                    if (dpm.isAdminActive(new ComponentName(AgentLoginActivity.this, LighthouseAdminReceiver.class))) {
                        mLoginStageInProgress = STAGE_REGISTER_DEVICE;
                        registerDevice(DeviceEnrollmentStatus.SUCCESS.getName(), EnrollConfirmationSelection.ACCEPTED.getName());
                    } else {
                        activateDeviceAdmin();
                    }

                    break;

                case LOGIN_SUCCESS:
                    // Update the UI saying login was successful. Provide
                    // success messages
                    if (!LighthouseApplication.mDeviceType.equalsIgnoreCase("Smartphone")) {
                        // On devices other than smartphones, the orientation lock taken when
                        // sign-in began is released by returning to unspecified orientation.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    // false selects the replace-with-animation path in showSuccessFragment, which
                    // also schedules the location settings check.
                    showSuccessFragment(false);
                    // Start app usage data collection if permitted
                    if(hasPermissionToReadAppUsageStats()) {
                        // hasPermissionToReadAppUsageStats may itself open the usage access
                        // settings when access is missing; the alarm starts only when it returns
                        // true.
                        LighthouseUtils.startAppUtilAlarm(mContext, System.currentTimeMillis());
                    }
                    break;

                case LOGIN_FAILURE:

                    // Update UI saying login failed. Provide error message.
                    LogUtil.d(TAG, "what is the current fragment: " + currentFragment);
                    // The error is kept in mLoginError so it is saved across recreation and shown
                    // again by handleOrientation.
                    mLoginError = (String) msg.obj;
                    login_header.setText(getString(R.string.signing_in_failed));
                    login_subheader.setText(mLoginError);
                    // The loader is swapped for the failure icon, which stays visible for 4000 ms
                    // until REMOVE_PROGRESS_FRAGMENT returns to the login selection.
                    HPLoader loader = (HPLoader) findViewById(R.id.loader);

                    loader.setVisibility(View.GONE);

                    ImageView failedView = (ImageView) findViewById(R.id.progress_failed);
                    failedView.setVisibility(View.VISIBLE);

                    Message m = new Message();
                    m.arg1 = REMOVE_PROGRESS_FRAGMENT;
                    mHandler.sendMessageDelayed(m, 4000);

                    break;

                case UPDATE_PROGRESS_DIALOG_MESSAGE:
                    String message = (String) msg.obj;
                    updateProgressMessage(message);
                    break;

                // Posted 1200 ms after showProgressFragment so the slide animation runs first;
                // under Config.USE_RDC the region lookup runs before sign-in, otherwise sign-in
                // starts directly.
                case START_SIGNIN_AFTER_ANIMATION: {
                    updateProgressMessage(getString(R.string.sign_in_progress_message));
                    LogUtil.d(TAG, "Config.USE_RDC=" + Config.USE_RDC);
                    if (Config.USE_RDC) {
                        getUserRegion();
                    } else {
                        startSignIn();

                    }
                }
                break;

                // Tears down the progress screen after a failure or an Azure error. The stage is
                // set to SAVED_INSTANCE_PROGRESS_FRAGMENT first, so a recreation that happens
                // while the progress fragment is still current makes onResume post this message
                // again.
                case REMOVE_PROGRESS_FRAGMENT:
                    try {
                        mLoginStageInProgress = SAVED_INSTANCE_PROGRESS_FRAGMENT;
                        getSupportFragmentManager().popBackStackImmediate();
                        // If currentFragment was not restored, the name is read from the fragment
                        // now in the container.
                        if (currentFragment == null)
                            currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                                    .getClass().getName();
                        // Only when the progress screen was current does the flow return to login
                        // selection and reset the stage to -1.
                        if (ProgressFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                            showLoginSelectionFragment();
                            mLoginStageInProgress = -1;
                        }

                        // Clears the Azure token cache and the session cookies so no cached Azure
                        // account carries over into the next attempt.
                        if (mAuthContext != null) {
                            mAuthContext.getCache().removeAll();
                            CookieSyncManager.createInstance(getApplicationContext());
                            CookieManager cookieManager = CookieManager.getInstance();

                            cookieManager.removeSessionCookie();
                            CookieSyncManager.getInstance().sync();
                        }
                        if (!LighthouseApplication.mDeviceType.equalsIgnoreCase("Smartphone")) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        }
                    } catch (IllegalStateException e) {
                        LogUtil.d(TAG,
                                "Ignore this exception. We can't avoid getting this if the user rotates the device or hits the home key at the right time");
                        LogUtil.e(TAG, "exception caught and ignored", e);
                    }
                    break;

                // Posted 2500 ms after the success fragment appears; the location settings screen
                // replaces it only when a location provider is on but
                // LighthouseUtils.getLocationSettings reports false.
                case CHECK_LOCATION_SERVICES:
                    // if location services is enabled but the location settings
                    // are not as required, present screen with Location Services Settings
                    if (LighthouseUtils.isLocationProviderEnabled(AgentLoginActivity.this)
                            && !LighthouseUtils.getLocationSettings(AgentLoginActivity.this)) {
                        // animate the Location services screen
                        showLocationSettingsFragment(true);
                    }
                    break;
            }
            // Returning false lets the Handler's own handleMessage run as well; that method is not
            // overridden here.
            return false;
        }
    });

    /**
     * Receives the Azure AD sign-in result from the ADAL prompt opened in aadOptionSelected.
     */
    private AuthenticationCallback<AuthenticationResult> azureCallback = new AuthenticationCallback<AuthenticationResult>() {
        @Override
        public void onSuccess(AuthenticationResult result) {

            LogUtil.d(TAG, "returned");
            // A null result or an empty token is only logged, and the screen stays as it is with
            // no error shown.
            if (result == null || result.getAccessToken().isEmpty()) {
                // auth process failed
                LogUtil.d(TAG, "token is empty, need to show error message");
            } else {
                // Auth process successful.
                LogUtil.d(TAG, "token is valid, need to trigger login flow");
                // The access token is sent as the User's password and the displayable id as its
                // email, with the AAD authority recorded for the analytics and server side.
                mUser = new User();
                mUser.setEmail(result.getUserInfo().getDisplayableId());
                mUser.setPassword(result.getAccessToken());
                mUser.setAuthority(Authority.AAD.getName());

                // lets clear cookies now so in future sign-ons we have a clean slate
                CookieSyncManager.createInstance(getApplicationContext());
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeSessionCookie();
                CookieSyncManager.getInstance().sync();

                // In anti-theft mode the user carries a proof of the originating device: the
                // device id followed by the current millisecond timestamp, e.g. "abc" + "12345"
                // gives "abc12345", signed by KeyStoreUtils.
                if (true == LighthouseUtils.isAntiTheftModeOn(getApplicationContext())) {

                    KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(getApplicationContext());

                    String timeStamp = String.valueOf(System.currentTimeMillis());
                    LogUtil.d(TAG, "Sign-in, timeStamp: " + timeStamp);

                    String deviceId = keyStoreUtils.getDeviceId();

                    // append the timestamp to the device id to form the data to be signed
                    String dataToBeSigned = deviceId + timeStamp;

                    String signature = keyStoreUtils.signData(dataToBeSigned.getBytes());

                    // add the originatingDevice to the mUser object
                    User.OriginatingDevice oDevice = new User.OriginatingDevice(deviceId, timeStamp, signature);
                    mUser.setOriginatingDevice(oDevice);

                }

                // Sign-in starts only once the is_eula_accepted flag is set; otherwise the EULA
                // dialog is shown, and onFinishAcceptEula later sets the same stage and shows the
                // progress screen.
                boolean isEulaAccepted = mSharedPref.getBoolean("is_eula_accepted", false);
                LogUtil.d(TAG, "isEulaAccepted: " + isEulaAccepted);
                if (isEulaAccepted) {
                    // The starting stage must match Config.USE_RDC, because showProgressFragment
                    // schedules START_SIGNIN_AFTER_ANIMATION only for STAGE_ULR under RDC and only
                    // for STAGE_SIGN_IN otherwise.
                    mLoginStageInProgress = Config.USE_RDC ? STAGE_ULR : STAGE_SIGN_IN;
                    showProgressFragment();
                } else {
                    showEULA();
                }
            }
        }

        /*
         * Alert the user that a problem occurred and remove the progress screen.
         */
        @Override
        public void onError(Exception exc) {

            LogUtil.d(TAG, "there was an error. Exception: " + exc.getLocalizedMessage());

            Toast.makeText(AgentLoginActivity.this,
                    AgentLoginActivity.this.getResources().getString(R.string.server_connect_failed_ioerror),
                    Toast.LENGTH_LONG
            )
                    .show();

            // REMOVE_PROGRESS_FRAGMENT is posted after 1200 ms; it returns to login selection if
            // the progress screen is current and clears the Azure cache and cookies.
            Message m = new Message();
            m.arg1 = REMOVE_PROGRESS_FRAGMENT;
            mHandler.sendMessageDelayed(m, 1200);

        }
    };

    /**
     * API called by the system when the activity is first created. This
     * callback will be called only once .
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application context is kept in a static field so the callbacks and helpers can
        // resolve strings and preferences without holding the activity.
        mContext = getApplicationContext();
        try {
            // The Azure context uses the common authority; if construction throws, mAuthContext
            // stays null, and each place that uses it checks for null.
            mAuthContext = new AuthenticationContext(this, "https://login.windows.net/common", true);
        } catch (Exception e) {
            e.printStackTrace();
            mAuthContext = null;
        }

        flurry = new FlurryLog(this);
        LogUtil.d(TAG, "Into onCreate()");
        overridePendingTransition(R.anim.scroll_screen_up_from_bottom, R.anim.scroll_splash_up_through_top);
        super.onCreate(savedInstanceState);
        LinearLayout top_layout;
        setContentView(R.layout.login_layout);
        top_layout = (LinearLayout) findViewById(R.id.sign_in_instructions);
        if (Build.VERSION.SDK_INT < 21)
            top_layout.setBackgroundResource(R.drawable.goldlist_bottom_shadow);

        mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);

        // The location client is only built here; onStart connects it.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        mSharedPref = SecurePreferences.getInstance(mContext);

        // An intent flagged isDeviceUnauthorized writes isEulaAccepted as true into secure
        // preferences.
        Intent intent = getIntent();
        if (null != intent) {
            final boolean wasDeviceUnregistered = intent.getBooleanExtra("isDeviceUnauthorized", false);
            if (wasDeviceUnregistered) {
                SecurePreferences.Editor editor = mSharedPref.edit();
                editor.putBoolean("isEulaAccepted", true);
                editor.commit();
            }
        }

        mToolbarTitle = (Toolbar) findViewById(R.id.app_bar_title);
        mToolbar = (Toolbar) findViewById(R.id.app_bar);
        // With optional apps enabled, the title toolbar shows the logo and the main bar shows the
        // home title on the dark color; otherwise the title toolbar is hidden and the main bar
        // shows the logo with no title.
        if (true == LighthouseUtils.isOptionalAppsEnabled(mContext)) {
            mToolbarTitle.setLogo(R.drawable.lh_logo_wide);
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColorDark));
            mToolbar.setTitle(getString(R.string.home_text));
        } else {
            mToolbarTitle.setVisibility(View.GONE);
            mToolbar.setLogo(R.drawable.lh_logo_wide);
            mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.primaryColor));
            mToolbar.setTitle("");
        }

        setSupportActionBar(mToolbar);

        login_subheader = (TextView) findViewById(R.id.sign_in_sub);
        login_header = (TextView) findViewById(R.id.sign_in_header);

        // Restores the five values written by onSaveInstanceState. The screen itself is rebuilt
        // from them in onResume, not here. A missing stage defaults to -1 and a missing error to
        // an empty string.
        if (savedInstanceState != null) {
            LogUtil.d(TAG, "checking savedInstanceState");
            mLoginError = savedInstanceState.getString(SAVED_INSTANCE_KEY_ERROR_MESSAGE, "");
            mIsDebugMode = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_IS_DEBUG_MODE);
            //if we are restoring new instance - if we were in the middle of progress when orientation changes i want to pick them up
            mLoginStageInProgress = savedInstanceState.getInt(SAVED_INSTANCE_KEY_CURRENT_STAGE, -1);
            mUser = (User) savedInstanceState.getSerializable(SAVED_INSTANCE_KEY_USER);
            currentFragment = savedInstanceState.getString(SAVED_INSTANCE_CURRENT_FRAGMENT);
        }
    }

    /**
     * Called at the end of onResume to pick up after recreation. With no stage or no user it only
     * shows a saved error again; otherwise it restarts the saved stage from its beginning, e.g. a
     * rotation during STAGE_SIGN_IN calls startSignIn again. STATE_AWAIT_AZURE_CALLBACK and
     * SAVED_INSTANCE_PROGRESS_FRAGMENT fall to the default and do nothing here. It relies on
     * onResume having already obtained mTPMController and added the listener.
     */
    private void handleOrientation() {
        LogUtil.d(TAG, "in HandleOrientation. LoginStageProgress: " + mLoginStageInProgress);
        LogUtil.d(TAG, "is tpm controller null? " + mTPMController);
        if (mLoginStageInProgress == -1 || mUser == null) {
            if (!TextUtils.isEmpty(mLoginError)) {
                login_subheader.setText(mLoginError);
            }
        } else {
            LogUtil.d(TAG, "login in progress");
            switch (mLoginStageInProgress) {
                case STAGE_ULR:
                    LogUtil.d(TAG, "in stage Call ULR ");
                    updateProgressMessage(getString(R.string.sign_in_progress_message));
                    getUserRegion();
                    break;

                case STAGE_SIGN_IN:
                    LogUtil.d(TAG, "in sign in stage");
                    updateProgressMessage(getString(R.string.sign_in_progress_message));
                    startSignIn();
                    break;

                case STAGE_PROVISION:
                    // Provisioning restarts with the controller that onResume obtained just
                    // before.
                    mTPMController.doProvisioning(true);
                    break;

                case STAGE_REGISTER_DEVICE:
                    updateProgressMessage(getString(R.string.register_device_progress_message));
                    registerDevice(DeviceEnrollmentStatus.SUCCESS.getName(), EnrollConfirmationSelection.ACCEPTED.getName());
                    break;
                default:

                    break;
            }
        }
        LogUtil.d(TAG, "handleOrientation currentFragment: " + currentFragment);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop: the logger and the location client are active only while the
        // activity is started.
        LogUtil.d(TAG, "onSTart()");
        // start flurry logging
        flurry.startFlurry();
        mGoogleApiClient.connect();
    }

    /**
     * API to be called by the android system when the activity is ready to
     * accept user input or before the activity is started
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume()");

        LogUtil.d(TAG, "currentFragment: " + currentFragment);
        LogUtil.d(TAG, "mLogin: " + mLoginStageInProgress);

        // if you've already successfully logged in earlier, just show the success UI
        boolean isRegistrationAlreadyDone = LighthouseUtils.isRegistrationAlreadyDone(this);
        boolean isAuthenticationAlreadyDone = LighthouseUtils.isAuthenticationAlreadyDone(this);
        LogUtil.d(
                TAG,
                "Is registration done: " + isRegistrationAlreadyDone + " is authentication done: "
                        + isAuthenticationAlreadyDone);
        // When both registration and authentication are already recorded, the enrollment screens
        // are skipped and the success UI is shown; no controller listener is added on this path.
        if (isRegistrationAlreadyDone
                && isAuthenticationAlreadyDone) {
            /* showLocationSettingsFragment is triggered from showSuccessFragment
               and it must always follow showSuccessFragment
            */
            showSuccessFragment(false);
            // Start app usage data collection if permitted
            if(hasPermissionToReadAppUsageStats()) {
                LighthouseUtils.startAppUtilAlarm(mContext, System.currentTimeMillis());
            }
        } else {
            // The shared controller gets this activity's listener on every resume that shows the
            // enrollment screens, and onPause removes it again.
            mTPMController = TPMController.getInstance(mContext);
            mTPMController.addListener(mTPMControllerListener);
            Fragment fragment = new ByodFragment();

            // The fragment is chosen from currentFragment. Null means a fresh start on the BYOD
            // screen, which also clears any regional server URL; a name that matches no branch
            // keeps the ByodFragment created above.
            if (currentFragment == null) {
                login_header.setText(R.string.byod_section_title);
                login_subheader.setText("");
                fragment = new ByodFragment();
                clearServerUrlFromSharedPreferences();
            } else if (LoginSelectFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                login_subheader.setText(R.string.sign_in_instructions);
                fragment = new LoginSelectFragment();
            } else if (UseEmailFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                login_subheader.setText(getString(R.string.login_to_existing_account));
                fragment = new UseEmailFragment();
            } else if (UsePinFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                login_subheader.setText(getString(R.string.enter_pin_to_login));
                fragment = new UsePinFragment();
            } else if (ProgressFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                // A recreated progress screen either shows the sign-in text again while the Azure
                // result is still awaited, which is stage 4, or schedules removal of a progress
                // screen that was already failing, which is stage
                // SAVED_INSTANCE_PROGRESS_FRAGMENT.
                fragment = new ProgressFragment();
                // happens when the screen is rotated during the aad process
                if (mLoginStageInProgress == 4) {
                    updateProgressMessage(getString(R.string.sign_in_progress_message));
                }
                if (mLoginStageInProgress == SAVED_INSTANCE_PROGRESS_FRAGMENT) {
                    Message m = new Message();
                    m.arg1 = REMOVE_PROGRESS_FRAGMENT;
                    mHandler.sendMessageDelayed(m, 1000);
                }

            }
            // The restored entry is popped before the new fragment is added, so one login fragment
            // sits in the container; exceptions are printed and ignored.
            try {
                FragmentManager manager = getSupportFragmentManager();
                manager.popBackStack();
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                transaction.add(R.id.fragment_container, fragment);
                transaction.addToBackStack(fragment.getClass().getSimpleName());
                transaction.commit();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the fragment is queued, so a stage that was in progress restarts on the
            // rebuilt screen.
            handleOrientation();
        }
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop()");
        // stop flurry logging
        flurry.endFlurry();
        // Disconnects the location client connected in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Launches the device admin activation screen for user approval
     */
    public void activateDeviceAdmin() {
        // display a dialog to the user asking to enable device admin

        String company_name = mSharedPref.getString("company_name", "");
        // These values are read from secure preferences, with empty strings and false as defaults
        // when nothing was stored.
        String user_email = mSharedPref.getString("owner_email", "");
        boolean is_parent_key_exist = mSharedPref.getBoolean("parent", false);
        String parent_company_contact_us_name = mSharedPref.getString("msp_name", "");
        String parent_company_contact_us_email = mSharedPref.getString("msp_email", "");

        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        CharSequence text = null;
        SpannableStyleHelper ssh = new SpannableStyleHelper();
        // The explanation on the system admin screen depends on what is stored: the parent contact
        // name, email and company when the parent flag is set, else the owner email and company
        // when a company name exists, else the owner email alone.
        if (true == is_parent_key_exist) {
            text = ssh.bold(
                    ssh.large_text(mContext, String.format(mContext.getResources()
                            .getString(R.string.provision_dialog_title_with_managed_company), parent_company_contact_us_name,
                            parent_company_contact_us_email, company_name)));
        } else if (!TextUtils.isEmpty(company_name)) {
            text = ssh.bold(ssh.large_text(
                    mContext,
                    String.format(mContext.getResources().getString(R.string.provision_dialog_title_with_company), user_email,
                            company_name)));
        } else {
            text = ssh.bold(ssh.large_text(
                    mContext,
                    String.format(mContext.getResources().getString(R.string.provision_dialog_title_without_company),
                            user_email)));
        }
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, text);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, LighthouseApplication.sDeviceAdmin);
        // bring an existing add admin screen to the front instead of stacking another one
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 9045 comes back to onActivityResult, which registers the device as accepted
        // or declined.
        startActivityForResult(intent, 9045);
    }


    /**
     * Saves the state of activity, in case orientation change is triggered
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        LogUtil.d(TAG, "saving instance state. Leaving app or redrawing app");
        // mUser is saved with putSerializable, so User must stay Serializable for the restore in
        // onCreate to work.
        outState.putString(SAVED_INSTANCE_KEY_ERROR_MESSAGE, mLoginError);
        outState.putInt(SAVED_INSTANCE_KEY_CURRENT_STAGE, mLoginStageInProgress);
        outState.putBoolean(SAVED_INSTANCE_KEY_IS_DEBUG_MODE, mIsDebugMode);
        outState.putSerializable(SAVED_INSTANCE_KEY_USER, mUser);
        outState.putString(SAVED_INSTANCE_CURRENT_FRAGMENT, currentFragment);
        // NB: we want to avoid overriding onRestoreSavedInstanceState. The above includes enough information
        // for onCreate() to handle the restore in a very similar fashion so it can be done in one place.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "in on pause");
        // Removing the listener pairs with onResume, which adds it again to the same controller
        // instance.
        if (mTPMController != null) {
            mTPMController.removeListener(mTPMControllerListener);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "in on destroy()");
        // Stops the usage access watcher, if one is still registered, so the system no longer
        // calls back into this activity once it is destroyed.
        if (mUsageOpListener != null) {
            ((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(mUsageOpListener);
            mUsageOpListener = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1001 is passed to the Azure context; 9045 is the admin activation started by
        // activateDeviceAdmin; USAGE_STATS_PERMISSION is the return from the usage access
        // settings.
        switch (requestCode) {
            case 1001:
                if (mAuthContext != null)
                    mAuthContext.onActivityResult(requestCode, resultCode, data);
                break;
            case 9045: {
                // When admin is granted, registration goes ahead with SUCCESS and ACCEPTED; the
                // controller and listener are obtained here when the activity was recreated and
                // onResume has not yet run.
                if (resultCode == RESULT_OK) {
                    LogUtil.i(TAG, "Device Administration Enabled.");
                    updateProgressMessage(mContext.getString(R.string.register_device_progress_message));
                    mLoginStageInProgress = STAGE_REGISTER_DEVICE;
                    if (null == mTPMController) {
                        mTPMController = TPMController.getInstance(mContext);
                        mTPMController.addListener(mTPMControllerListener);
                    }
                    registerDevice(DeviceEnrollmentStatus.SUCCESS.getName(), EnrollConfirmationSelection.ACCEPTED.getName());
                } else {
                    LogUtil.i(TAG, "Device Administration enable Failed.");
                    Toast.makeText(getApplicationContext(), getString(R.string.device_admin_activation_denied),
                            Toast.LENGTH_LONG).show();
                    // The decline is reported as FAIL and DECLINED, and then the activity
                    // finishes. After a recreation the controller may not yet be set.
                    if (null == mTPMController) {
                        mTPMController = TPMController.getInstance(mContext);
                    }
                    // The decline is still sent through registerDevice before the activity
                    // finishes; registerDevice reads mUser's authority, so mUser must have been
                    // restored.
                    registerDevice(DeviceEnrollmentStatus.FAIL.getName(), EnrollConfirmationSelection.DECLINED.getName());
                    finish();
                }

            }
            // Request 9045 returns without calling super.onActivityResult, unlike the other
            // request codes.
            return;
            case USAGE_STATS_PERMISSION:
                // Access is checked again on return from the settings screen; if it is still
                // missing, hasPermissionToReadAppUsageStats may open the settings again.
                if(hasPermissionToReadAppUsageStats()) {
                    LighthouseUtils.startAppUtilAlarm(mContext, System.currentTimeMillis());
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only logs; a failed location connection does not stop enrollment in this class.
        LogUtil.d(TAG, "Connection client failed connecting");

        if (result.hasResolution()) {
            LogUtil.d(TAG, "Location Connection has resolutions");
        }
    }

    @Override
    public void onConnected(Bundle result) {
        LogUtil.d(TAG, "Location Connection Client is connected");
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        LogUtil.d(TAG, "Location connection suspended");
    }

    /**
     * Method triggers against TPM controller for sign in .
     */
    private void startSignIn() {

        //wipe all stale credentials. They will come clean on a good login
        mSharedPref.edit().remove("key_is_api_negotiation_done").remove("authentication_token")
                .remove("key_is_provisioing_done").remove("key_is_registration_done")
                .remove("is_enrolled").commit();

        // mUser must already be built by a sign-in handler, and the stage must be STAGE_SIGN_IN
        // for onSignInCompleted to act on the result; of the flags removed above, is_enrolled is
        // written back only by a successful onDeviceRegistered.
        mTPMController.signIn(mUser);
    }

    /**
     * Empties the whole back stack and shows the login options, with the header and instructions
     * reset and the stored error cleared; used after a failed or cancelled attempt.
     */
    private void showLoginSelectionFragment() {
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        LoginSelectFragment f = new LoginSelectFragment();
        currentFragment = f.getClass().getName();
        mLoginError = "";
        try {
            login_subheader.setText(R.string.sign_in_instructions);
            login_header.setText(getString(R.string.login_device));
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.fragment_container, f);
            transaction.addToBackStack(f.getClass().getSimpleName());
            transaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the success fragment
     */

    private void showSuccessFragment(boolean fromOnCreate) {

        // Does nothing when the success or location settings screen is already current, so
        // repeated calls from onResume neither stack screens nor post the location check again.
        LogUtil.d(TAG, "Showing success fragment");
        if (currentFragment == null
                || !(currentFragment.equalsIgnoreCase(SuccessFragment.class.getName())
                || currentFragment.equalsIgnoreCase(LocationServicesFragment.class.getName())
        )) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Fragment f = new SuccessFragment();
            currentFragment = f.getClass().getName();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            login_header.setText(getString(R.string.sign_in_success));
            login_subheader.setText(getString(R.string.sign_in_success_sub));
            // Both callers here pass false, which replaces the container with an animation; true
            // would pop once more and add the fragment without animation.
            if (!fromOnCreate) {
                transaction.replace(R.id.fragment_container, f);
                transaction.addToBackStack(null);
                transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
                transaction.commit();
            } else {
                FragmentManager manager = getSupportFragmentManager();
                manager.popBackStack();
                transaction.add(R.id.fragment_container, f);
                transaction.addToBackStack(null);
                transaction.commit();

            }
            invalidateOptionsMenu();
            // check the location settings after a short delay
            Message m = new Message();
            m.arg1 = CHECK_LOCATION_SERVICES;
            // The location check runs 2500 ms later, after the success screen is in place.
            mHandler.sendMessageDelayed(m, 2500);


        }
    }

    /**
     * Replaces the current login screen with the progress screen. It schedules
     * START_SIGNIN_AFTER_ANIMATION 1200 ms later only if the stage is the sign-in start for the
     * current Config.USE_RDC setting; any other stage shows the screen without starting sign-in.
     * The transaction is begun before popBackStackImmediate and committed after it.
     */
    private void showProgressFragment() {
        Fragment f = new ProgressFragment();
        currentFragment = f.getClass().getName();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        getSupportFragmentManager().popBackStackImmediate();
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
        transaction.replace(R.id.fragment_container, f);
        transaction.addToBackStack(null);
        transaction.commit();
        LogUtil.d(TAG, "showProgressFragment: mLoginStageInProgress: " + mLoginStageInProgress);
        if (Config.USE_RDC) {
            if (mLoginStageInProgress == STAGE_ULR) {
                Message msg = new Message();
                msg.arg1 = START_SIGNIN_AFTER_ANIMATION;
                mHandler.sendMessageDelayed(msg, 1200);
            }
        } else {
            if (STAGE_SIGN_IN == mLoginStageInProgress) {
                Message msg = new Message();
                msg.arg1 = START_SIGNIN_AFTER_ANIMATION;
                mHandler.sendMessageDelayed(msg, 1200);
            }
        }
    }

    /**
     * Pops the back stack one entry at a time until it is empty, so the location screen becomes
     * its only entry; an IllegalStateException, as FragmentManager throws after state is saved,
     * leaves the screen unchanged.
     */
    private void showLocationSettingsFragment(boolean animate) {
        LocationServicesFragment f = new LocationServicesFragment();
        currentFragment = f.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        try {

            while (manager.getBackStackEntryCount() > 0) {
                manager.popBackStackImmediate();
            }
            FragmentTransaction transaction = manager.beginTransaction();
            if (animate) {
                transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
            }
            transaction.replace(R.id.fragment_container, f);
            transaction.addToBackStack(null);
            transaction.commit();
            login_header.setText(getString(R.string.location_services_header));
            login_subheader.setText(getString(R.string.location_services_sub));
        } catch (IllegalStateException e) {
            LogUtil.d(TAG, "nothing we can do: ignore this exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Updates the progress message
     *
     * @param msg message to be set to the progress fragment
     */
    private void updateProgressMessage(String msg) {
        // Progress text goes into the activity's own header, not into the fragment, and the
        // subheader is blanked.
        login_header.setText(msg);
        login_subheader.setText("");
    }

    /**
     * callback handler for pin sign in.
     *
     * @param pin     the pin fields
     * @param isDebug if in debug mode
     */
    @Override
    public void onSignInPin(String pin, boolean isDebug) {
        //disable rotation for the progress pages
        LighthouseUtils.lockOrientation(this);
        // A PIN sign-in sends the PIN as the password, with the PIN authority.
        mUser = new User();
        mUser.setPassword(pin);
        mUser.setAuthority(Authority.PIN.getName());
        isPin = true;

        // get Google account
        AccountManager manager = AccountManager.get(this);
        // The email sent with a PIN is the name of the first Google account on the device, or an
        // empty string when there is none; all accounts are logged but only the first is used.
        Account[] accounts = manager.getAccountsByType("com.google");
        String googleAccountEmailId = "";
        if (accounts != null && accounts.length > 0) {
            googleAccountEmailId = accounts[0].name;
            for (Account account : accounts) {
                LogUtil.d(TAG, "Google account email id " + account.name);
            }
        } else {
            LogUtil.e(TAG, "There does not exists a Google account on the device,this will be an error for Company-Wide PIN");
        }
        mUser.setEmail(googleAccountEmailId);
        mUser.setDetectedUserName("");

        // Adds the same signed device proof as the Azure and email paths when anti-theft mode is
        // on.
        if (true == LighthouseUtils.isAntiTheftModeOn(getApplicationContext())) {
            KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(getApplicationContext());

            String timeStamp = String.valueOf(System.currentTimeMillis());
            LogUtil.d(TAG, "Sign-in, timeStamp: " + timeStamp);

            String deviceId = keyStoreUtils.getDeviceId();

            // append the timestamp to the device id to form the data to be signed
            String dataToBeSigned = deviceId + timeStamp;

            String signature = keyStoreUtils.signData(dataToBeSigned.getBytes());

            // add the originatingDevice to the mUser object
            User.OriginatingDevice oDevice = new User.OriginatingDevice(deviceId, timeStamp, signature);
            mUser.setOriginatingDevice(oDevice);
        }

        // Same EULA gate and starting stage as the other sign-in paths.
        boolean isEulaAccepted = mSharedPref.getBoolean("is_eula_accepted", false);
        if (isEulaAccepted) {
            mLoginStageInProgress = Config.USE_RDC ? STAGE_ULR : STAGE_SIGN_IN;
            showProgressFragment();
        } else {
            showEULA();
        }

    }

    /**
     * callback handler for email sign in.
     *
     * @param userName the registered user.
     * @param password the password
     * @param isDebug  flag to check if the screen is in debug mode.
     */
    @Override
    public void onSignIn(String userName, String password, boolean isDebug) {
        //disable rotation for the progress pages
        LighthouseUtils.lockOrientation(this);
        mUser = new User();
        mUser.setEmail(userName);
        mUser.setPassword(password);
        mUser.setAuthority(Authority.LIGHTHOUSE.getName());
        isPin = false;
        // Debug mode does not sign in: it swaps in DebugFragment under the back-stack name
        // debug_fragment and leaves the stage unchanged, though mUser has already been built from
        // the given credentials.
        if (isDebug) {
            DebugFragment debugFragment = new DebugFragment();
            String fragmentName = debugFragment.getClass().getName();
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStackImmediate();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
            transaction.replace(R.id.fragment_container, debugFragment);
            transaction.addToBackStack("debug_fragment");
            transaction.commit();
            currentFragment = fragmentName;
        } else {

            // The signed data is the device id followed by the millisecond timestamp, as in the
            // PIN and Azure paths.
            if (true == LighthouseUtils.isAntiTheftModeOn(getApplicationContext())) {
                KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(getApplicationContext());

                String timeStamp = String.valueOf(System.currentTimeMillis());
                LogUtil.d(TAG, "Sign-in, timeStamp: " + timeStamp);

                String deviceId = keyStoreUtils.getDeviceId();

                // append the timestamp to the device id to form the data to be signed
                String dataToBeSigned = deviceId + timeStamp;

                String signature = keyStoreUtils.signData(dataToBeSigned.getBytes());

                // add the originatingDevice to the mUser object
                User.OriginatingDevice oDevice = new User.OriginatingDevice(deviceId, timeStamp, signature);
                mUser.setOriginatingDevice(oDevice);
            }

            boolean isEulaAccepted = mSharedPref.getBoolean("is_eula_accepted", false);
            LogUtil.d(TAG, "isEulaAccepted: " + isEulaAccepted);
            if (isEulaAccepted) {
                mLoginStageInProgress = Config.USE_RDC ? STAGE_ULR : STAGE_SIGN_IN;
                showProgressFragment();
            } else {
                showEULA();
            }
        }
    }

    /**
     * Navigates back through the login screens; ignored while progress is shown
     */
    @Override
    public void onBackPressed() {
        LogUtil.d(TAG, "Back button pressed");
        LogUtil.d(TAG, "Current fragment: " + currentFragment);
        // Back is ignored while the progress screen is current. Otherwise the top entry is popped
        // and the previous screen is added explicitly: BYOD finishes the activity, login selection
        // goes back to BYOD, email, PIN and debug go back to login selection, and any other
        // screen, such as success or location settings, uses the default back handling.
        if (!ProgressFragment.class.getName().equalsIgnoreCase(currentFragment)) {
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStackImmediate();

            if (ByodFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                finish();
            } else {
                Fragment fragment;
                if (LoginSelectFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                    fragment = new ByodFragment();
                    login_subheader.setText("");
                    login_header.setText(getString(R.string.byod_section_title));
                } else if (UseEmailFragment.class.getName().equalsIgnoreCase(currentFragment)
                        || UsePinFragment.class.getName().equalsIgnoreCase(currentFragment)
                        || DebugFragment.class.getName().equalsIgnoreCase(currentFragment)) {
                    fragment = new LoginSelectFragment();
                    login_subheader.setText(getString(R.string.sign_in_instructions));
                    login_header.setText(getString(R.string.login_device));
                } else {
                    super.onBackPressed();
                    return;
                }
                // currentFragment must follow the screen shown, because onResume and the next back
                // press decide from it.
                currentFragment = fragment.getClass().getName();
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();

            }
        }
    }

    /**
     * inflate navigation bar
     */

    @Override
    public boolean onCreateOptionsMenu(final Menu nMenu) {
        // Inflates the menu resource, then adds items in code: the app catalog only when optional
        // apps are enabled, then cases, help and an item titled with the current server URL;
        // invalidateOptionsMenu rebuilds it after the URL changes.
        menu = nMenu;
        getMenuInflater().inflate(R.menu.material_test, menu);

        if (true == LighthouseUtils.isOptionalAppsEnabled(mContext)) {
            menu.add(Menu.NONE, ITEM_APP_CATALOG, ITEM_APP_CATALOG_INDEX, getString(R.string.login_activity_actionbar_app_cataolog));
        }
        menu.add(Menu.NONE, ITEM_CASES, ITEM_CASES_INDEX, getString(R.string.cases));
        menu.add(Menu.NONE, ITEM_HELP_SUPPORT, ITEM_HELP_SUPPORT_INDEX, getResources().getString(R.string.login_activity_actionbar_help_and_support));
        menu.add(Menu.NONE, ITEM_SERVER_URL, ITEM_SERVER_URL_INDEX, LighthouseUtils.getServerUrl(mContext));


        return true;
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The cases item is visible only when the device is enrolled, case submission is enabled
        // and submit_help_request is set; findItem can rely on ITEM_CASES because
        // onCreateOptionsMenu adds it on every path.
        final boolean isUserEnrolled = mSharedPref.getBoolean("is_enrolled", false);
        final boolean isSubmitHelpRequestEnabled = mSharedPref.getBoolean("submit_help_request", false);
        if (isUserEnrolled && LighthouseUtils.isSubmitCaseEnabled(mContext) && isSubmitHelpRequestEnabled) {
            menu.findItem(ITEM_CASES).setVisible(true);
        } else {
            menu.findItem(ITEM_CASES).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case ITEM_APP_CATALOG: {
                Intent intent = new Intent(this, AppGoldListActivity.class);
                startActivity(intent);
                retValue = true;
            }
            break;
            case ITEM_CASES: {
                Intent listOfCaseActivity = new Intent(this, CaseActivity.class);
                // The cases page is the current server URL with the ticket UI path appended, e.g.
                // a server URL X yields X/enduser_ticket_ui/#/.
                String caseUrl = LighthouseUtils.getServerUrl(mContext) + "/enduser_ticket_ui/#/";
                listOfCaseActivity.putExtra("CASE_URL", caseUrl);
                startActivity(listOfCaseActivity);
                retValue = true;
            }
            break;
            case ITEM_HELP_SUPPORT: {
                Intent settingsActivity = new Intent(this, HelpSupportActivity.class);
                startActivity(settingsActivity);
                retValue = true;
            }
            break;
            default:
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    /**
     * Shows the EULA dialog under the tag eula_dialog; no stage is set and sign-in does not start
     * until onFinishAcceptEula runs.
     */
    private void showEULA() {
        LogUtil.d(TAG, "User has not accepted eula yet");
        FragmentManager fragmentManager = getSupportFragmentManager();
        EULADialogFragment eulaDialogFragment = new EULADialogFragment();
        eulaDialogFragment.show(fragmentManager, "eula_dialog");
    }

    /**
     * Sets the starting stage for the current Config.USE_RDC setting and shows the progress
     * screen, which schedules sign-in; mUser must already have been built by the sign-in handler
     * that showed the EULA.
     */
    public void onFinishAcceptEula() {
        LogUtil.d(TAG, "finished accepting the EULA");
        mLoginStageInProgress = Config.USE_RDC ? STAGE_ULR : STAGE_SIGN_IN;
        showProgressFragment();
    }

    @Override
    public void emailOptionSelected() {
        // Replaces login selection with the email form and records it in currentFragment for
        // recreation and back navigation.
        LogUtil.d(TAG, "Email option selected");
        inFragment = true;
        Fragment useEmailFragment = new UseEmailFragment();
        String fragmentName = useEmailFragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStackImmediate();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
        transaction.replace(R.id.fragment_container, useEmailFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        login_subheader.setText(getString(R.string.login_to_existing_account));
        currentFragment = fragmentName;
    }

    @Override
    public void pinOptionSelected() {
        // Same as the email option, but with the PIN form and its instructions.
        LogUtil.d(TAG, "pin option selected");
        inFragment = true;
        Fragment usePinFragment = new UsePinFragment();
        String fragmentName = usePinFragment.getClass().getName();

        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStackImmediate();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
        transaction.replace(R.id.fragment_container, usePinFragment);
        transaction.addToBackStack(null);
        transaction.commit();
        login_subheader.setText(getString(R.string.enter_pin_to_login));
        currentFragment = fragmentName;
    }

    @Override
    public void aadOptionSelected() {
        // Without a network only a toast is shown. Otherwise currentFragment is set to the
        // progress screen and the stage to STATE_AWAIT_AZURE_CALLBACK before the ADAL prompt
        // opens, so a recreation while the prompt is up rebuilds the progress screen with the
        // sign-in text. The prompt is always shown, and its result arrives in azureCallback.
        LogUtil.d(TAG, "AAD option selected");

        aadSelected = true;
        if (!NetworkUtility.isNetworkAvailable(this)) {
            Toast.makeText(this, R.string.error_network_unavailable, Toast.LENGTH_LONG).show();
        } else {
            currentFragment = ProgressFragment.class.getName();
            mLoginStageInProgress = STATE_AWAIT_AZURE_CALLBACK;
            if (mAuthContext != null)
                mAuthContext.acquireToken(this,
                        "https://graph.windows.net/",
                        "YOUR_AAD_CLIENT_ID",
                        "https://touchpoint.example/",
                        null,
                        PromptBehavior.Always,
                        "",
                        azureCallback);
            // Pops the login selection screen; the progress screen is added when azureCallback
            // succeeds or on recreation.
            FragmentManager manager = getSupportFragmentManager();
            manager.popBackStackImmediate();
        }
    }

    @Override
    public void onByodSelectionListener(boolean selectedValue) {
        // Stores the BYOD choice, which when true turns off usage stats collection in
        // hasPermissionToReadAppUsageStats, then moves on to login selection.
        LogUtil.d(TAG, "got callback. Selected value: " + selectedValue);
        mSharedPref.edit().putBoolean("byod_selection", selectedValue).commit();
        inFragment = true;
        Fragment login_fragment = new LoginSelectFragment();
        String fragmentName = login_fragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        manager.popBackStackImmediate();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_down, R.anim.staystill, 0, R.anim.slide_up);
        transaction.replace(R.id.fragment_container, login_fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        login_subheader.setText(getString(R.string.sign_in_instructions));
        login_header.setText(getString(R.string.login_device));
        currentFragment = fragmentName;
    }

    private void getUserRegion() {
        // The controller answers through onGetUserRegion, which has no stage check.
        mTPMController.getUserRegion(mUser);
    }

    private void clearServerUrlFromSharedPreferences() {
        // server_url is emptied only under Config.USE_RDC, where it came from the region lookup;
        // the menu is refreshed because its last item shows the URL.
        if (Config.USE_RDC) {
            SecurePreferences.Editor editor = mSharedPref.edit();
            editor.putString("server_url", "");
            editor.commit();
            invalidateOptionsMenu();
        }
    }

    /*
     * Build up the correct value of device enrollment method
     */
    private String getDeviceEnrollmentMethodForAnalytics(String userEnrollmentMethod) {
        LogUtil.d(TAG, "In getDeviceEnrollmentMethodForAnalytics");
        // Maps the User authority to the analytics enrollment method: LIGHTHOUSE to EMAIL, PIN to
        // ONE_TIME_PIN, and anything else, AAD or a null authority included, to AAD.
        String deviceEnrollmentMethod =
                Authority.LIGHTHOUSE.getName().equals(userEnrollmentMethod) ? EnrollmentMethod.EMAIL.getName() :
                        Authority.PIN.getName().equals(userEnrollmentMethod) ? EnrollmentMethod.ONE_TIME_PIN.getName() :
                                EnrollmentMethod.AAD.getName();

        return deviceEnrollmentMethod;
    }

    /**
     * Builds the analytics payload from mUser's authority, the app version, the status and the
     * confirmation, then asks the controller to register with the location client. mUser must be
     * set, and the result reaches onDeviceRegistered only while STAGE_REGISTER_DEVICE is current
     * or anti-theft mode is on.
     */
    private void registerDevice(String deviceEnrollmentStatus, String enrollmentConfirmationSelection) {
        LogUtil.d(TAG, "In registerDevice.. deviceEnrollmentStatus: " + deviceEnrollmentStatus +
                " enrollmentConfirmationSelection: " + enrollmentConfirmationSelection);
        String deviceEnrollmentMethod = getDeviceEnrollmentMethodForAnalytics(mUser.getAuthority());

        //Create analytics object
        final AnalyticsData analyticsData = new AnalyticsData();
        analyticsData.setDeviceEnrollmentMethod(deviceEnrollmentMethod);
        analyticsData.setAppVersion(LighthouseUtils.getAppVersionName(mContext, mContext.getPackageName()));
        analyticsData.setDeviceEnrollmentStatus(deviceEnrollmentStatus);
        analyticsData.setEnrollmentConfirmationSelection(enrollmentConfirmationSelection);

        // Register device now
        mTPMController.registerDevice(mGoogleApiClient, analyticsData);
    }


    /**
     * Returns true only on API 21 and up, with app utilization collection enabled, on a device not
     * marked BYOD, and with usage access granted. When access is missing it sends the user to the
     * usage access settings: on API 21 and 22 through startActivityForResult, checked again in
     * onActivityResult; from API 23 through a single watcher that restarts this activity once
     * access is granted.
     */
    private boolean hasPermissionToReadAppUsageStats() {
        boolean ret = false;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            if(LighthouseUtils.isAppUtilizationCollectionEnabled(mContext) &&
                    !mSharedPref.getBoolean("byod_selection", false)) {   // check if feature is enabled

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {    // 21,22
                    UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService("usagestats");
                    // query the last 15 minutes of usage stats
                    List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                            System.currentTimeMillis() - 900000L, System.currentTimeMillis());
                    // Below API 23 there is no mode check here, so an empty result for the last
                    // 900000 ms, that is 15 minutes, is taken as access not granted.
                    if (stats.size() == 0) {
                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivityForResult(intent, USAGE_STATS_PERMISSION);
                    } else {
                        ret = true;
                    }
                } else {    // 23 - Marshmallow
                    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    final AppOpsManager finalAppOps = appOps;

                    int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            android.os.Process.myUid(),
                            getPackageName());
                    // Only MODE_ALLOWED counts. Any other mode registers the watcher and opens the
                    // settings; if a watcher already exists, nothing is opened and false is
                    // returned.
                    if (mode == AppOpsManager.MODE_ALLOWED) {
                        ret = true;
                    } else if (mUsageOpListener == null) {
                        appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                getApplicationContext().getPackageName(),
                                mUsageOpListener = new AppOpsManager.OnOpChangedListener() {
                                    @TargetApi(Build.VERSION_CODES.KITKAT)
                                    @Override
                                    public void onOpChanged(String op, String packageName) {
                                        int mode = finalAppOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                                                android.os.Process.myUid(), getPackageName());
                                        // Once the mode turns to allowed, the watcher removes
                                        // itself and restarts this activity in a cleared task, so
                                        // onResume runs again and can start the usage alarm.
                                        if (mode == AppOpsManager.MODE_ALLOWED) {
                                            finalAppOps.stopWatchingMode(this);
                                            mUsageOpListener = null;
                                            Intent intent = new Intent(AgentLoginActivity.this, AgentLoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            getApplicationContext().startActivity(intent);
                                        }
                                    }
                                });

                        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        startActivity(intent);
                    }
                }
            }
        }
        return ret;
    }

}
