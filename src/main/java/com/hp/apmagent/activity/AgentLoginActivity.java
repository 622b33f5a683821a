/*
 * Runs the device enrollment sign-in screen. It swaps login pages (BYOD choice, login method,
 * email, PIN, progress, success, location services) in one fragment container and drives a staged
 * chain through TPMController: an optional user region lookup, then sign-in, provisioning, device
 * admin activation and device registration. Controller callbacks update mLoginStageInProgress and
 * post Messages whose arg1 picks a branch in mHandler, which changes headers and fragments on the
 * main thread. mLoginStageInProgress, mUser, currentFragment and mLoginError are saved across
 * recreation, and onResume with handleOrientation restarts whichever stage was running. Once
 * registration and authentication are both done, the success page is shown and the device stats
 * alarms are started.
 */
package com.hp.apmagent.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.analytics.impl.AnalyticsImpl;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.controller.LHRestHelper;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.controller.TPMControllerCallback;
import com.hp.apmagent.fragment.ByodFragment;
import com.hp.apmagent.fragment.DebugFragment;
import com.hp.apmagent.fragment.EULADialogFragment;
import com.hp.apmagent.fragment.LocationServicesFragment;
import com.hp.apmagent.fragment.LoginSelectFragment;
import com.hp.apmagent.fragment.ProgressFragment;
import com.hp.apmagent.fragment.SuccessFragment;
import com.hp.apmagent.fragment.UseEmailFragment;
import com.hp.apmagent.fragment.UsePinFragment;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.User;
import com.hp.apmagent.network.NetworkUtility;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.Constants;
import com.hp.apmagent.utils.FlurryLog;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.SpannableStyleHelper;
import com.hp.apmagent.utils.enums.Authority;
import com.hp.apmagent.utils.enums.DeviceEnrollmentStatus;
import com.hp.apmagent.utils.enums.EnrollConfirmationSelection;
import com.hp.apmagent.utils.enums.EnrollmentMethod;
import com.hp.apmagent.widget.HPLoader;
import com.hp.dmapplib.utils.AuthenticationFailedException;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.microsoft.aad.adal.AuthenticationCallback;
import com.microsoft.aad.adal.AuthenticationContext;
import com.microsoft.aad.adal.AuthenticationResult;
import com.microsoft.aad.adal.PromptBehavior;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * Displays the text fields for entering email address and password of the user.
 */
public class AgentLoginActivity extends AbstractActivity implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
UseEmailFragment.OnSignInListener, UsePinFragment.OnSignInPinListener,
LoginSelectFragment.OnSignInOptionSelectedListener,
ByodFragment.ByodSelectionListener {

	private static final String TAG = AgentLoginActivity.class.getSimpleName();
	/**
	 * Set to the application context in onCreate; callbacks, the handler and the logout task use it.
	 */
	private static Context mContext;
	private TextView login_subheader;
	private TextView login_header;
	/**
	 * Set by onSignInPin (true) and onSignIn (false); onSignInCompleted reads it to choose between
	 * the incorrect PIN and the incorrect username or password text when sign-in fails with an
	 * AuthenticationFailedException.
	 */
	private boolean isPin;
	/**
	 * Created and shown, non-cancelable, in LogoutTask.onPreExecute and dismissed in its
	 * onPostExecute just before the activity finishes.
	 */
	private ProgressDialog pd_logoutTask;
	private boolean mIsDebugMode = false;

	/**
	 * Bundle keys for the five values onSaveInstanceState writes and onCreate reads back.
	 */
	private static final String SAVED_INSTANCE_KEY_ERROR_MESSAGE = "loginErrorMessage";
	private static final String SAVED_INSTANCE_KEY_IS_DEBUG_MODE = "isDebugMode";
	private static final String SAVED_INSTANCE_KEY_CURRENT_STAGE = "current_stage";
	private static final String SAVED_INSTANCE_KEY_USER = "user_info";
	private static final String SAVED_INSTANCE_CURRENT_FRAGMENT = "current_fragment";
	// Stages of login - Done for it for Orientation change issue
	private static final int STAGE_ULR = 0;
	/**
	 * Values held in mLoginStageInProgress. Each controller callback acts only when the stage
	 * matches its own step, and handleOrientation re-issues the call for the stage held here after
	 * the activity is rebuilt.
	 */
	private static final int STAGE_SIGN_IN = 1;
	private static final int STAGE_PROVISION = 2;
	private static final int STAGE_REGISTER_DEVICE = 3;

	// Message sent from callback methods or async task to Handler
	private static final int LOGIN_FAILURE = 1111;
	/**
	 * Message codes travel in Message.arg1, not in what, and mHandler's switch dispatches on them.
	 */
	private static final int PROVISION_SUCCESS = 1110;
	private static final int LOGIN_SUCCESS = 1112;

	private static final int UPDATE_PROGRESS_DIALOG_MESSAGE = 1114;
	private static final int START_SIGNIN_AFTER_ANIMATION = 1115;
	private static final int REMOVE_PROGRESS_FRAGMENT = 1116;

	/**
	 * Stage value set while the ADAL token prompt is pending. handleOrientation has no case for 4,
	 * so on resume only the progress header is refreshed and no controller call is repeated.
	 */
	private static final int STATE_AWAIT_AZURE_CALLBACK = 4;
	
	// Constants used to show progress dialog fragment on orientation change
	private static final int SAVED_INSTANCE_PROGRESS_FRAGMENT = 5;

	/**
	 * Posted by showSuccessFragment 2.5 seconds after the success page appears, to decide whether
	 * the location services page should replace it.
	 */
	private static final int CHECK_LOCATION_SERVICES = 1117;

	// Google API client to check if location services is enabled or not on
	// device
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Request code for the usage access settings screen opened below Android M; onActivityResult
	 * checks access again under this code.
	 */
	private static final int USAGE_STATS_PERMISSION = 10011;
	// Watcher for the usage stats permission, registered at most once at a time
	private AppOpsManager.OnOpChangedListener mUsageOpListener;

	private boolean mIsLargeLayout;

	// Texts to display progress and error messages in the action bar
	private Toolbar mToolbarTitle;
	private Toolbar mToolbar;
	private Menu menu;
	/**
	 * Controller shared by all stages. onResume obtains it and adds mTPMControllerListener only on
	 * the not-enrolled path, and onPause removes that listener, so this activity gets callbacks
	 * only while it is resumed.
	 */
	private TPMController mTPMController;
	/**
	 * Last failure text. It is shown in the subheader, survives recreation, is shown again by
	 * handleOrientation when no stage is running, and is emptied by showLoginSelectionFragment.
	 */
	private String mLoginError;

	/**
	 * Besides -1 and the four stages, this also holds 4 (awaiting ADAL) and 5 (progress page being
	 * removed).
	 */
	private int mLoginStageInProgress = -1; // -1 to indicate no sign in in
	// progress yet
	private User mUser;

	/**
	 * Fully qualified class name of the fragment last put in the container. onResume,
	 * onBackPressed and the handler read it instead of asking the FragmentManager, so every method
	 * that swaps fragments must update it. Null means the BYOD start page.
	 */
	private String currentFragment;
	private SecurePreferences mSharedPref;
	private boolean isEnrolled;
	private FlurryLog flurry;
	/**
	 * Stays null when ADAL setup throws in onCreate; every use checks for null first.
	 */
	private AuthenticationContext mAuthContext;
	private boolean aadSelected;
	/**
	 * Menu item ids paired with their order values. Each pair holds the same number, so the items
	 * sort app catalog 1, cases 2, help 3, server URL 4.
	 */
	public static final int ITEM_CASES_INDEX = 2;
	public static final int ITEM_CASES = 2;
	public static final int ITEM_SERVER_URL_INDEX = 4;
	public static final int ITEM_SERVER_URL = 4;
	private static final int ITEM_APP_CATALOG_INDEX = 1;
	private static final int ITEM_APP_CATALOG = 1;

	private static final int ITEM_HELP_SUPPORT_INDEX = 3;
	private static final int ITEM_HELP_SUPPORT = 3;

	private boolean inFragment = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The static field holds the application context rather than the activity, so it is not
		// tied to this instance; the handler, the controller callbacks and LogoutTask all read it.
		mContext = getApplicationContext();
		try{
			// With ADAL's authority validation turned on by the last argument. Any exception
			// leaves mAuthContext null, which turns off the AAD token request, the ADAL result
			// forwarding and the token cache clearing.
			mAuthContext = new AuthenticationContext(AgentLoginActivity.this, "https://login.windows.net/common", true);
		}catch (Exception e) {
			e.printStackTrace();

			mAuthContext = null;
		}
		
		flurry = new FlurryLog(this);
		LogUtil.d(TAG, "Into onCreate()");

		// Sets the slide animations for the transition into this activity.
		overridePendingTransition(R.anim.scroll_screen_up_from_bottom,
				R.anim.scroll_splash_up_through_top);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_layout);
		LinearLayout top_layout = (LinearLayout) findViewById(R.id.sign_in_instructions);
		// Below Lollipop the instruction header gets a drawable shadow background; later versions
		// keep the layout's own background.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			top_layout.setBackgroundResource(R.drawable.goldlist_bottom_shadow);
		}

		mIsLargeLayout = getResources().getBoolean(R.bool.large_layout);

		// Add the location API to request for location services
		mGoogleApiClient = new GoogleApiClient.Builder(this)
		.addApi(LocationServices.API).addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this).build();
		mSharedPref = SecurePreferences.getInstance(mContext);
		Intent intent = getIntent();
		if (intent!=null) {
			boolean wasDeviceUnregistered = intent.getBooleanExtra("isDeviceUnauthorized", false);
			if (wasDeviceUnregistered) {
				SecurePreferences.Editor editor = mSharedPref.edit();
				editor.putBoolean("isEulaAccepted", true);
				editor.commit();
			}
		}		

		mToolbarTitle = (Toolbar) findViewById(R.id.app_bar_title);
		mToolbar = (Toolbar) findViewById(R.id.app_bar);

		// With optional apps enabled, the title bar shows the wide logo over the dark color and
		// the main toolbar carries the home title; otherwise the title bar is hidden and the main
		// toolbar takes the logo with an empty title.
		if(true == LighthouseUtils.isOptionalAppsEnabled(mContext))
		{
			mToolbarTitle.setLogo(R.drawable.lh_logo_wide);
			mToolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.primaryColorDark));
			mToolbar.setTitle(getString(R.string.home_text));
		}else{
			mToolbarTitle.setVisibility(View.GONE);
			mToolbar.setLogo(R.drawable.lh_logo_wide);
			mToolbar.setBackgroundColor(ContextCompat.getColor(this,R.color.primaryColor));
			mToolbar.setTitle("");
		}

		setSupportActionBar(mToolbar);
		login_subheader = (TextView) findViewById(R.id.sign_in_sub);
		login_header = (TextView)findViewById(R.id.sign_in_header);


		// Only restores fields here. onResume runs after onCreate and uses the restored stage and
		// fragment name to rebuild the page and resume the login.
		if (savedInstanceState != null) {
			LogUtil.d(TAG, "checking savedInstanceState");

			mLoginError = savedInstanceState.getString(SAVED_INSTANCE_KEY_ERROR_MESSAGE, "");
			mIsDebugMode = savedInstanceState.getBoolean(SAVED_INSTANCE_KEY_IS_DEBUG_MODE);
			// Defaults to -1, meaning no login in progress, when the key is absent.
			mLoginStageInProgress = savedInstanceState.getInt(SAVED_INSTANCE_KEY_CURRENT_STAGE, -1);
			mUser = (User) savedInstanceState.getSerializable(SAVED_INSTANCE_KEY_USER);
			currentFragment = savedInstanceState.getString(SAVED_INSTANCE_CURRENT_FRAGMENT);

		}

	}

	/**
	 * Called at the end of onResume on the not-enrolled path. It re-issues the controller call for
	 * the saved stage with the restored mUser, because the listener is removed in onPause and this
	 * activity does not see a result that arrives while it is away. With no stage running it puts
	 * the last error back in the subheader. Stages 4 and 5 match no case and do nothing here.
	 */
	private void handleOrientation() {
		LogUtil.d(TAG, "in HandleOrientation. LoginStageProgress: " + mLoginStageInProgress);
		LogUtil.d(TAG, "is tpm controller null? " + mTPMController);
		//This is a scenario where login is in progress
		if (mLoginStageInProgress != -1 && mUser != null) {		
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
				// mTPMController was set in onResume just before this method was called, so it is
				// not null here.
				mTPMController.doProvisioning(true);
				break;
			case STAGE_REGISTER_DEVICE:
				updateProgressMessage(getString(R.string.register_device_progress_message));
				// Registration is only reached after device admin was handled, so a resumed
				// registration reports success and acceptance, as the first attempt did.
				registerDevice(DeviceEnrollmentStatus.SUCCESS.getName(), EnrollConfirmationSelection.ACCEPTED.getName());
				break;
			}
		} else if (!TextUtils.isEmpty(mLoginError)){
			login_subheader.setText(mLoginError);
		}		
		LogUtil.d(TAG, "handleOrientation currentFragment: " + currentFragment);
	}

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.d(TAG, "onSTart()");
		flurry.startFlurry();
		// Paired with the disconnect in onStop; onDeviceRegistered also disconnects once
		// registration has a result.
		mGoogleApiClient.connect();
	}

	/**
	 * Runs on every return to the screen and picks one of two paths from the stored enrollment
	 * flags. Enrolled devices go to the success page and restart the stats alarms; other devices
	 * rebuild the last login page and resume any stage in progress.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.d(TAG, "onResume()");
		LogUtil.d(TAG, "currentFragment: " + currentFragment);
		LogUtil.d(TAG, "mLogin: " + mLoginStageInProgress);
		LogUtil.d(TAG, "onResume: "+APMUtils.isNetworkStatsAlarmActive(mContext));
		boolean isRegistrationAlreadyDone = LighthouseUtils.isRegistrationAlreadyDone(this);
		boolean isAuthenticationAlreadyDone = LighthouseUtils.isAuthenticationAlreadyDone(this);		
		LogUtil.d(TAG, "Is registration done: " + isRegistrationAlreadyDone + " is authentication done: " + isAuthenticationAlreadyDone);
		//If already registered then show the success fragment
		if (isRegistrationAlreadyDone && isAuthenticationAlreadyDone) {
			// Add success fragment
			showSuccessFragment(false);
			// Usage stats and network stats alarms start only if usage access is granted, and this
			// check may itself open the usage access settings screen.
			if (hasPermissionToReadAppUsageStats()){
				LighthouseUtils.startAppUtilAlarm(mContext,System.currentTimeMillis());
				APMUtils.startNetworkStatsAlarm(mContext,System.currentTimeMillis());
			}			
			APMUtils.startBatteryInfosAlarm(mContext,System.currentTimeMillis());
			APMUtils.startStorageInfosAlarm(mContext,System.currentTimeMillis());
			APMUtils.startMemoryEventsAlarm(mContext,System.currentTimeMillis());
		} else {
			// Otherwise restore the login page that was last shown

			// Initialize TPMController
			mTPMController = TPMController.getInstance(mContext);
			// Add the listener for receiving callbacks from TPM Controller
			mTPMController.addListener(mTPMControllerListener);
			// Also the result for any stored name that matches none of the branches below, such as
			// the success, debug or location services page.
			Fragment fragment = new ByodFragment();

			// A null name means a fresh start: show the BYOD page and clear any region-specific
			// server URL left from an earlier attempt (cleared only when USE_RDC is set).
			if (currentFragment==null) {				
				login_header.setText(R.string.byod_section_title);
				login_subheader.setText(R.string.byod_section_instructions);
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
				fragment = new ProgressFragment();			
				// While the ADAL prompt is pending, only the progress header is restored; the
				// result arrives through onActivityResult.
				if(mLoginStageInProgress == STATE_AWAIT_AZURE_CALLBACK){
					updateProgressMessage(getString(R.string.sign_in_progress_message));
				}
				// Example: a failure removed the progress page, setting the stage to 5, and the
				// activity was then recreated. The rebuilt progress page is removed again one
				// second later.
				if (mLoginStageInProgress == SAVED_INSTANCE_PROGRESS_FRAGMENT) {
					Message m = new Message();
					m.arg1 = REMOVE_PROGRESS_FRAGMENT;
					mHandler.sendMessageDelayed(m,1000);
				}
			}
			// Pops the top back stack entry and then adds the rebuilt page. popBackStack is
			// asynchronous, so the pop runs when the queued transactions execute. Any exception is
			// printed and ignored, which leaves the container unchanged.
			try {
				FragmentManager manager = getSupportFragmentManager();
				manager.popBackStack();
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.add(R.id.fragment_container, fragment);
				transaction.addToBackStack(fragment.getClass().getSimpleName());
				transaction.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Called after the page is queued, so header text set by the resumed stage replaces
			// the instructions set above.
			handleOrientation();			
		}
	}

	@Override
	protected void onStop() {
		LogUtil.d(TAG, "onStop()");
		flurry.endFlurry();
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	/**
	 * To activate lighthouse as the Device Admin.
	 */
	public void activateDeviceAdmin() {

		// The explanation shown in the system device admin prompt is built from stored company
		// values. With the parent flag set it names the managing company's contact name and email
		// and the company; otherwise it names the user's email, with the company when one is
		// stored.
		String company_name = mSharedPref.getString("company_name", "");
		String user_email = mSharedPref.getString("owner_email", "");
		boolean is_parent_key_exist = mSharedPref.getBoolean("parent", false);

		String parent_company_contact_us_name = mSharedPref.getString("msp_name", "");
		String parent_company_contact_us_email = mSharedPref.getString("msp_email", "");

		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);

		SpannableStyleHelper ssh = new SpannableStyleHelper();
		CharSequence text;

		if(true == is_parent_key_exist){
			text = ssh.bold(ssh.large_text(mContext, String.format(mContext.getResources().getString(R.string.provision_dialog_title_with_managed_company), parent_company_contact_us_name, parent_company_contact_us_email, company_name)));
		}else{
			if (!TextUtils.isEmpty(company_name)) {
				text = ssh.bold(ssh.large_text(mContext, String.format(mContext.getResources().getString(R.string.provision_dialog_title_with_company), user_email, company_name)));
			} else {
				text = ssh.bold(ssh.large_text(mContext, String.format(mContext.getResources().getString(R.string.provision_dialog_title_without_company), user_email)));
			}
		}

		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, text);
		// Component of the device admin receiver to activate; the same component is checked with
		// isAdminActive in the PROVISION_SUCCESS branch.
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, LighthouseApplication.sDeviceAdmin);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The request code must match the case in onActivityResult that handles the activation
		// result.
		startActivityForResult(intent, Constants.DEVICE_ADMIN_ACTIVATION_REQUEST);
	}

	/**
	 * Writes the five values onCreate restores. mUser goes in as a Serializable, so User has to
	 * stay serializable for this to work.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		LogUtil.d(TAG, "saving instance state. Leaving app or redrawing app");
		outState.putString(SAVED_INSTANCE_KEY_ERROR_MESSAGE, mLoginError);
		outState.putInt(SAVED_INSTANCE_KEY_CURRENT_STAGE, mLoginStageInProgress);
		outState.putBoolean(SAVED_INSTANCE_KEY_IS_DEBUG_MODE, mIsDebugMode);
		outState.putSerializable(SAVED_INSTANCE_KEY_USER, mUser);
		outState.putString(SAVED_INSTANCE_CURRENT_FRAGMENT, currentFragment);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Removing the listener stops stage callbacks while paused; onResume adds it again and
	 * handleOrientation repeats the pending stage.
	 */
	@Override
	protected void onPause() {
		LogUtil.d(TAG, "in on pause");
		if (null != mTPMController)
			mTPMController.removeListener(mTPMControllerListener);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		LogUtil.d(TAG, "in on destroy()");
		// Stops the usage access watcher registered by hasPermissionToReadAppUsageStats, so it
		// does not outlive this activity.
		if (mUsageOpListener != null) {
			((AppOpsManager) getSystemService(Context.APP_OPS_SERVICE)).stopWatchingMode(mUsageOpListener);
			mUsageOpListener = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Routes three request codes: the ADAL sign-in result, the device admin prompt, and the
		// usage access settings screen opened below Android M.
		switch (requestCode) {
			// ADAL sign-in result
			case Constants.AZURE_REQUEST_CODE:
				if(mAuthContext != null){
					// ADAL finishes acquireToken from this result and then calls azureCallback.
					mAuthContext.onActivityResult(requestCode, resultCode, data);
				}
				break;
			// Device admin activation result
			case Constants.DEVICE_ADMIN_ACTIVATION_REQUEST:
				// A declined activation is reported to the server as a failed, declined
				// enrollment, and then the activity closes.
				if (resultCode != RESULT_OK) {
					LogUtil.i(TAG, "Device Administration enable Failed.");
					Toast.makeText(getApplicationContext(), getString(R.string.device_admin_activation_denied), Toast.LENGTH_LONG).show();
					// A declined activation is still reported to the server with failure and
					// declined values before the activity finishes. After a recreation the
					// controller may not yet be set.
					if (mTPMController == null) {
						// Here the controller is fetched without adding the listener, so no result
						// of this registration reaches onDeviceRegistered before the activity
						// finishes.
						mTPMController = TPMController.getInstance(mContext);
					}
					registerDevice(DeviceEnrollmentStatus.FAIL.getName(), 
							EnrollConfirmationSelection.DECLINED.getName());
					finish();
				} else {
					LogUtil.i(TAG, "Device Administration Enabled.");
					// Positive Button clicked so register this device

					updateProgressMessage(mContext.getString(R.string.register_device_progress_message));

					// The stage is set before registering so that onDeviceRegistered accepts the
					// result.
					mLoginStageInProgress = STAGE_REGISTER_DEVICE;
					if (mTPMController == null) {
						mTPMController = TPMController.getInstance(mContext);
						// The listener is added here because after a recreation onResume may have
						// taken the enrolled path, which never adds it, and the registration
						// result must reach onDeviceRegistered.
						mTPMController.addListener(mTPMControllerListener);
					}
					registerDevice(DeviceEnrollmentStatus.SUCCESS.getName(), EnrollConfirmationSelection.ACCEPTED.getName());
				}
				// Returns without calling super for the device admin result; the other codes fall
				// through to super.onActivityResult.
				return;
			case USAGE_STATS_PERMISSION:
				// Only the app utilization alarm is started here; the network stats alarm starts
				// on the next onResume that finds access granted.
				if(hasPermissionToReadAppUsageStats()){
					LighthouseUtils.startAppUtilAlarm(mContext,System.currentTimeMillis());
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogUtil.d(TAG, "Connection client failed connecting");
		// Only logs; no resolution is attempted, and the flow goes on without a connected location
		// client.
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
	 * Handler implementation to handle login stages results
	 */
	Handler mHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			LogUtil.d(TAG, "[handleMessage] msg.arg1: " + msg.arg1);
			switch (msg.arg1) {
			case PROVISION_SUCCESS:
				// Registration starts directly when device admin is already active; otherwise the
				// admin prompt opens and registration continues in onActivityResult under
				// DEVICE_ADMIN_ACTIVATION_REQUEST.
				if (((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).isAdminActive(LighthouseApplication.sDeviceAdmin)) {
					mLoginStageInProgress = STAGE_REGISTER_DEVICE;
					registerDevice(DeviceEnrollmentStatus.SUCCESS.getName(), EnrollConfirmationSelection.ACCEPTED.getName());
				} else {
					activateDeviceAdmin();
				}
				break;
			case LOGIN_FAILURE:
				LogUtil.d(TAG, "what is the current fragment: " + currentFragment);
				
				// The message text in msg.obj is kept so handleOrientation can show it again after
				// a recreation.
				mLoginError = (String) msg.obj;					
				login_header.setText(getString(R.string.signing_in_failed));
				login_subheader.setText(mLoginError);
				// The loader and failure icon are looked up in the activity's view tree, so the
				// progress page that contains them must still be shown; it is removed four seconds
				// later by REMOVE_PROGRESS_FRAGMENT.
				HPLoader loader = (HPLoader) findViewById(R.id.loader);
				loader.setVisibility(View.GONE);
				ImageView failedView = (ImageView) findViewById(R.id.progress_failed);
				failedView.setVisibility(View.VISIBLE);
				Message m = new Message();
				m.arg1 = REMOVE_PROGRESS_FRAGMENT;
				mHandler.sendMessageDelayed(m, 4000);
				break;
			case UPDATE_PROGRESS_DIALOG_MESSAGE:				
				updateProgressMessage((String) msg.obj);			
				break;
			case START_SIGNIN_AFTER_ANIMATION:			
				updateProgressMessage(getString(R.string.sign_in_progress_message));					
				// With USE_RDC, the region lookup runs first and its callback starts sign-in;
				// otherwise sign-in starts directly.
				LogUtil.d(TAG, "Config.USE_RDC="+Config.USE_RDC);	
				boolean temp = Config.USE_RDC;
				if(temp){
					getUserRegion();
				} else {
					startSignIn();
				}
				break;
			case LOGIN_SUCCESS:
				// Releases the orientation lock set when sign-in started, except on devices whose
				// stored type is Smartphone.
				if(!LighthouseApplication.mDeviceType.equalsIgnoreCase("Smartphone"))
				{
					AgentLoginActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				}
				// Add success fragment
				showSuccessFragment(false);
				if (hasPermissionToReadAppUsageStats()) {
					LighthouseUtils.startAppUtilAlarm(mContext, System.currentTimeMillis());
					APMUtils.startNetworkStatsAlarm(mContext, System.currentTimeMillis());	
				}
				APMUtils.startBatteryInfosAlarm(mContext,System.currentTimeMillis());
				AnalyticsImpl.getInstance(mContext).startAnalyticsServices();//to start the Events alarms in background
				APMUtils.startStorageInfosAlarm(mContext,System.currentTimeMillis());
				APMUtils.startMemoryEventsAlarm(mContext,System.currentTimeMillis());
				break;
			case REMOVE_PROGRESS_FRAGMENT:		
				try {
					// Stage 5 is written before the pop. If the pop throws, or the activity is
					// recreated first, onResume sees 5 and schedules this message again.
					mLoginStageInProgress = SAVED_INSTANCE_PROGRESS_FRAGMENT;
					getSupportFragmentManager().popBackStackImmediate();
					// A null name is read from the fragment currently in the container, so the
					// check below still sees a progress page.
					if (currentFragment==null) {	
						currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getName();
					}
					// When a progress page was on top, the login selection page replaces it and
					// the stage becomes STAGE_ULR - 1 = 0 - 1 = -1, which means no login in
					// progress.
					if (ProgressFragment.class.getName().equalsIgnoreCase(currentFragment)) {
						showLoginSelectionFragment();	
						mLoginStageInProgress = STAGE_ULR -1;
					}
					// Clears ADAL's token cache and the WebView session cookies, so the next AAD
					// attempt asks for credentials again instead of reusing the last account.
					if (mAuthContext!=null) {
						mAuthContext.getCache().removeAll();
						CookieSyncManager.createInstance(getApplicationContext());
						CookieManager cookieManager = CookieManager.getInstance();
						cookieManager.removeSessionCookie();
						CookieSyncManager.getInstance().sync();
					}
					if(!LighthouseApplication.mDeviceType.equalsIgnoreCase("Smartphone"))
					{
						AgentLoginActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					}
				}
				catch(IllegalStateException ex)
				{
					LogUtil.d(TAG, "Ignore this exception. We can't avoid getting this if the user rotates the device or hits the home key at the right time");
					LogUtil.e(TAG, "exception caught and ignored", ex);
				}

				break;
			case CHECK_LOCATION_SERVICES:
				// Runs only for non-BYOD devices whose location provider is on, and shows the
				// location services page when getLocationSettings returns false. This case has no
				// break and continues into default, which does nothing.
				if (!SecurePreferences.getInstance(mContext).getBoolean("byod_selection", false) && LighthouseUtils.isLocationProviderEnabled(AgentLoginActivity.this)) {
					if (!LighthouseUtils.getLocationSettings(AgentLoginActivity.this)) {
						showLocationSettingsFragment(true);
					}
				}
			default:
			}
			return false;
		}

	});

	/**
	 * Call back for TPM Listener for sign in and register
	 * 
	 */
	private TPMControllerCallback mTPMControllerListener = new TPMControllerCallback() {

		@Override
		public void onProvisioningCompleted(int status, MDMException e) {
			// After a failure the stage is -1, so a second provisioning result for the same
			// attempt is ignored.
			if (STAGE_PROVISION == mLoginStageInProgress) {
				// provisioning done so register the device
				Message msg = Message.obtain();
				// REST_CALLBACK_STATUS_FAILURE means failure and any other value means success. On
				// failure e is dereferenced, so the controller must pass a non-null exception
				// whenever status is REST_CALLBACK_STATUS_FAILURE.
				if (status == Constants.REST_CALLBACK_STATUS_FAILURE) {
					clearServerUrlFromSharedPreferences();					
					msg.arg1 = LOGIN_FAILURE;
					String message = e.getMessage();
					if (TextUtils.isEmpty(message)) {
						// This should never happen
						message = mContext.getString(R.string.login_failed);
					}
					msg.obj = message;
					// Resets the stage before the message is sent, so later callbacks for this
					// attempt are ignored.
					mLoginStageInProgress = -1;
				} else {
					msg.arg1 = PROVISION_SUCCESS;
				} 

				mHandler.sendMessage(msg);
			}

		}

		@Override
		public void onSignInCompleted(int status, MDMException e) {
			LogUtil.d(TAG, "onLogin status " + status);

			if (STAGE_SIGN_IN == mLoginStageInProgress) {

				// Sign in done so do provisioning
				Message msg = Message.obtain();
				// A failure clears the region URL, chooses a user-facing message and posts
				// LOGIN_FAILURE; e is dereferenced on this branch, so the controller must pass a
				// non-null exception with a failure status.
				if (status == Constants.REST_CALLBACK_STATUS_FAILURE) {
					clearServerUrlFromSharedPreferences();
					// An SSL_PEER_UNVERIFIED_EXCEPTION gets no special handling; it falls through
					// to the same failure message as any other error.
					if (e.getExceptionType() == MDMException.SSL_PEER_UNVERIFIED_EXCEPTION) {
					}
					msg.arg1 = LOGIN_FAILURE;
					String message = "";
					if (e instanceof AuthenticationFailedException){
						if(isPin)
							message = mContext.getString(R.string.error_msg_incorrect_pin);
						else
							message = mContext.getString(R.string.error_msg_incorrect_username_or_password);
					} else{
						message = e.getMessage();
					}

					// This should never happen
					if (TextUtils.isEmpty(message)) {
						message = mContext.getString(R.string.login_failed);
					}else{
						// Removes a link wrapped between paragraph tags from server messages.
						// Example: "Bad login</p><a href=x>help</a><p>, retry" becomes "Bad login,
						// retry".
						message = message.replaceAll("</p><a([^>]+)>(.+?)</a><p>", "");
					}

					msg.obj = message;
					mLoginStageInProgress = -1;
					mHandler.sendMessage(msg);
				} else {
					// The stage must be set before doProvisioning, since onProvisioningCompleted
					// only acts when the stage is STAGE_PROVISION.
					mLoginStageInProgress = STAGE_PROVISION;
					// "onProvisioningCompleted" will be invoked when provisioning is done
					mTPMController.doProvisioning(true);
				}

			}
		}

		@Override
		public void onDeviceRegistered(final int status, final MDMException e) {
			try {
				// Also accepted when anti-theft mode is on, whatever the stage, and success then
				// turns that mode off. Any exception in this block, including a failed cast of the
				// exception data, ends up in the catch below as a generic login failure.
				if (STAGE_REGISTER_DEVICE == mLoginStageInProgress || LighthouseUtils.isAntiTheftModeOn(mContext)) {
					// The location client is no longer needed once registration has a result, so
					// it is disconnected on both success and failure.
					mGoogleApiClient.disconnect();
					Message msg = Message.obtain();
					if (status == Constants.REST_CALLBACK_STATUS_FAILURE) {
						clearServerUrlFromSharedPreferences();
						msg.arg1 = LOGIN_FAILURE;
						String message = e.getMessage();
						if (TextUtils.isEmpty(message)) {
							// This should never happen
							message = mContext.getString(R.string.login_failed);
						}
						// Handling for some user level errors
						int responseCode = (int)e.getExceptionData();						
						if (HttpURLConnection.HTTP_CONFLICT == responseCode) {							
							message = mContext.getString(R.string.user_failure_conflict);
						} else if (HttpURLConnection.HTTP_FORBIDDEN == responseCode) {
							message = mContext.getString(R.string.user_failure_forbidden);
						}
						msg.obj = message;
						mLoginStageInProgress = -1;
					} else {
						if (LighthouseUtils.isAntiTheftModeOn(mContext)) {
							LighthouseUtils.setAntiTheftMode(mContext, false);
						}
						msg.arg1 = LOGIN_SUCCESS;
						isEnrolled = true;
						// Persists enrollment and the user's email; mUser is the one built by the
						// sign-in method, and if it is null the catch below reports a login
						// failure.
						mSharedPref.edit().putBoolean("is_enrolled", true).commit();
						mSharedPref.edit().putString("UserEmailId", mUser.getEmail()).commit();
					}
					mLoginStageInProgress = -1;
					mHandler.sendMessage(msg);
				}
			} catch (Exception ex) {
				LogUtil.i(TAG, "Exception in onDeviceRegistered");
				Message msg = Message.obtain();
				String message = mContext.getString(R.string.login_failed);
				msg.arg1 = LOGIN_FAILURE;
				msg.obj = message;
				mLoginStageInProgress = -1;
				mHandler.sendMessage(msg);

			}
		}
		@Override
		public void onGetUserRegion(int status, MDMException e, String userRegion) {
			if (status == Constants.REST_CALLBACK_STATUS_FAILURE) {
				//Message format for handler
				mLoginStageInProgress = -1;
				Message msg = Message.obtain();	
				msg.arg1 = LOGIN_FAILURE;
				String message;				
				// Only a NETWORK_NOT_AVAILABLE exception is shown as "network unavailable"; every
				// other failure, including a null exception, is reported as a wrong username or
				// password.
				if(e!=null &&  e.getExceptionType() == MDMException.NETWORK_NOT_AVAILABLE){
					message = getResources().getString(R.string.error_network_unavailable);
				} else {
					message = mContext.getString(R.string.error_msg_incorrect_username_or_password);	
				}
				msg.obj = message;				
				mHandler.sendMessage(msg);		
			} else {				
				SecurePreferences.Editor editor = mSharedPref.edit();
				// The region result becomes the stored server URL. invalidateOptionsMenu rebuilds
				// the menu, so the last item's title shows the new URL.
				editor.putString("server_url",userRegion);
				editor.commit();
				// The stage moves to sign-in before startSignIn, so onSignInCompleted accepts the
				// result.
				mLoginStageInProgress = STAGE_SIGN_IN;		
				invalidateOptionsMenu();
				startSignIn();
			}
		}
	};

	/**
	 * Clears the stored negotiation, token, provisioning, registration and enrolled flags in one
	 * commit, so state from an earlier partial enrollment does not carry into this attempt. Then
	 * the controller signs in with mUser, which must be set, as must mTPMController.
	 */
	private void startSignIn() {

		mSharedPref.edit().remove("key_is_api_negotiation_done").remove("authentication_token")
				.remove("key_is_provisioing_done").remove("key_is_registration_done")
				.remove("is_enrolled").commit();

		// Use the string value of username and password to make a rest call

		mTPMController.signIn(mUser);
	}

	/**
	 * Empties the whole back stack (inclusive pop with a null name), adds the login selection page
	 * and clears the saved error, so a later recreation shows plain instructions.
	 */
	private void showLoginSelectionFragment() {
		getSupportFragmentManager().popBackStackImmediate(null, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
		Fragment loginSelectionFragment = new LoginSelectFragment();
		currentFragment = loginSelectionFragment.getClass().getName();
		mLoginError = "";
		try{
			login_subheader.setText(R.string.sign_in_instructions);
			login_header.setText(getString(R.string.login_device));
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.add(R.id.fragment_container, loginSelectionFragment);
			transaction.addToBackStack(loginSelectionFragment.getClass().getSimpleName());
			transaction.commit();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does nothing when the success or location services page is already current, so repeated
	 * onResume calls do not stack success pages. Otherwise it clears the back stack, shows the
	 * success page with animation, refreshes the menu so the cases item can appear, and schedules
	 * the location check 2.5 seconds later.
	 */
	private void showSuccessFragment(boolean fromOnCreate) {		
		LogUtil.d(TAG, "Showing success fragment");

		if (currentFragment==null || (!currentFragment.equalsIgnoreCase(SuccessFragment.class.getName()) &&
				!currentFragment.equalsIgnoreCase(LocationServicesFragment.class.getName()))) {

			getSupportFragmentManager().popBackStackImmediate(null, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
			Fragment successFragment = new SuccessFragment();
			currentFragment = successFragment.getClass().getName();
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			login_header.setText(getString(R.string.sign_in_success));
			login_subheader.setText(getString(R.string.sign_in_success_sub));
			if (!fromOnCreate) {
				transaction.replace(R.id.fragment_container, successFragment);
				transaction.addToBackStack(null); 
				transaction.setCustomAnimations(R.anim.slide_down,
						R.anim.staystill,
						0,
						R.anim.slide_up);
				transaction.commit();
			} else {
				FragmentManager manager = getSupportFragmentManager(); 
				manager.popBackStack();
				transaction.add(R.id.fragment_container, successFragment); 
				transaction.addToBackStack(null);
				transaction.commit();
			}
			invalidateOptionsMenu();
			Message m = new Message();
			m.arg1 = CHECK_LOCATION_SERVICES;
			mHandler.sendMessageDelayed(m,2500);
		}
	}

	/**
	 * Replaces the top page with the progress page, then waits 1.2 seconds before sign-in so the
	 * slide animation can play. The start message is posted only when the stage is the first step
	 * of the current flow: STAGE_ULR with USE_RDC, otherwise STAGE_SIGN_IN.
	 */
	private void showProgressFragment() {
		Fragment progressFragment = new ProgressFragment();
		currentFragment = progressFragment.getClass().getName();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		getSupportFragmentManager().popBackStackImmediate();
		transaction.setCustomAnimations(R.anim.slide_down,
				R.anim.staystill,
				0,
				R.anim.slide_up);
		transaction.replace(R.id.fragment_container, progressFragment);
		transaction.addToBackStack(null);
		transaction.commit(); 		
		LogUtil.d(TAG, "showProgressFragment: mLoginStageInProgress: " + mLoginStageInProgress);

		if (Config.USE_RDC) {
			if (mLoginStageInProgress == STAGE_ULR) {
				Message msg = new Message();
				msg.arg1 = START_SIGNIN_AFTER_ANIMATION;			
				mHandler.sendMessageDelayed(msg,1200);
			}
		}else{
			if (STAGE_SIGN_IN == mLoginStageInProgress) {
				Message msg = new Message();
				msg.arg1 = START_SIGNIN_AFTER_ANIMATION;			
				mHandler.sendMessageDelayed(msg,1200);
			}
		}
	}

	/**
	 * Pops every back stack entry one by one before showing the location services page. An
	 * IllegalStateException from the fragment calls is logged and ignored, and then the headers
	 * are left unchanged.
	 */
	private void showLocationSettingsFragment(boolean animate) {
		LocationServicesFragment locationServicesFragment = new LocationServicesFragment();
		currentFragment = locationServicesFragment.getClass().getName();
		FragmentManager manager = getSupportFragmentManager();
		try{
			while (manager.getBackStackEntryCount() > 0) {
				manager.popBackStackImmediate();
			}
			FragmentTransaction transaction = manager.beginTransaction();
			if (animate) {
				transaction.setCustomAnimations(R.anim.slide_down,
						R.anim.staystill,
						0,
						R.anim.slide_up);
			} 
			transaction.replace(R.id.fragment_container, locationServicesFragment);
			transaction.addToBackStack(null);
			transaction.commit();
			login_header.setText(getString(R.string.location_services_header));
			login_subheader.setText(getString(R.string.location_services_sub));
		}catch (IllegalStateException e) {
			LogUtil.d(TAG, "nothing we can do: ignore this exception: " + e.getLocalizedMessage());
		}
	}

	/**
	 * The progress text goes in the header and the subheader is emptied.
	 */
	private void updateProgressMessage(String msg) {		
		login_header.setText(msg);
		login_subheader.setText("");
	}

	/**
	 * Builds a PIN user: the PIN is the password and the email is the first Google account on the
	 * device, or an empty string when there is none. Orientation is locked until success or
	 * failure releases it.
	 */
	@Override
	public void onSignInPin(String pin, boolean isDebug) {
		// Lock the orientation during login process
		LighthouseUtils.lockOrientation(AgentLoginActivity.this);
		mUser = new User();
		mUser.setPassword(pin);
		mUser.setAuthority(Authority.PIN.getName());
		isPin = true;

		// Use the first Google account on the device as the user's email
		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.google");
		String googleAccountEmailId = "";
		if (accounts != null && accounts.length > 0) {
			googleAccountEmailId = accounts[0].name;
			for (Account account : accounts) {
				LogUtil.d(TAG, "Google account email id " + account.name);
			}
		} else {
			LogUtil.e(TAG,"There does not exists a Google account on the device,this will be an error for Company-Wide PIN");
		}

		mUser.setEmail(googleAccountEmailId);
		mUser.setDetectedUserName("");

		// In anti-theft mode the sign-in carries a device signature over the device id followed by
		// the current time in milliseconds; for example, id abc and time 123 sign the text abc123.
		if (true == LighthouseUtils.isAntiTheftModeOn(getApplicationContext())) {
			KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(getApplicationContext());
			String timeStamp = String.valueOf(System.currentTimeMillis());
			LogUtil.d(TAG, "Sign-in, timeStamp: " + timeStamp);

			String deviceId = keyStoreUtils.getDeviceId();
			String dataToBeSigned = deviceId + timeStamp;

			String signature = keyStoreUtils.signData(dataToBeSigned.getBytes());
			User.OriginatingDevice oDevice = new User.OriginatingDevice(deviceId, timeStamp, signature);
			mUser.setOriginatingDevice(oDevice);
		}


		boolean isEulaAccepted = mSharedPref.getBoolean("is_eula_accepted", false);
		if (isEulaAccepted) {
			// USE_RDC true gives stage 0 (region lookup first); false gives stage 1 (sign-in
			// first).
			mLoginStageInProgress =!Config.USE_RDC ? STAGE_SIGN_IN : STAGE_ULR;
			showProgressFragment();
		} else {
			// Without an accepted EULA the dialog is shown; onFinishAcceptEula then sets the stage
			// and shows the progress page.
			showEULA();
		}
	}

	/**
	 * Builds an email user from the typed credentials. In debug mode the debug page replaces the
	 * top fragment and no sign-in is started; otherwise the flow matches onSignInPin.
	 */
	@Override
	public void onSignIn(String username, String password, boolean isDebug) {
		// Lock the orientation during login process
		LighthouseUtils.lockOrientation(AgentLoginActivity.this);
		mUser = new User();
		mUser.setEmail(username);
		mUser.setPassword(password);
		mUser.setAuthority(Authority.LIGHTHOUSE.getName());
		isPin = false;

		if (isDebug) {
			DebugFragment debugFragment = new DebugFragment();
			String fragmentName = debugFragment.getClass().getName();
			FragmentManager manager = getSupportFragmentManager();
			manager.popBackStackImmediate();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.setCustomAnimations(R.anim.slide_down,
					R.anim.staystill,
					0,
					R.anim.slide_up);
			transaction.replace(R.id.fragment_container, debugFragment);
			transaction.addToBackStack("debug_fragment");
			transaction.commit();
			currentFragment = fragmentName;
		} else {
			if (true == LighthouseUtils.isAntiTheftModeOn(getApplicationContext())) {
				KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(getApplicationContext());
				String timeStamp = String.valueOf(System.currentTimeMillis());
				LogUtil.d(TAG, "Sign-in, timeStamp: " + timeStamp);

				String deviceId = keyStoreUtils.getDeviceId();
				String dataToBeSigned = deviceId + timeStamp;
				String signature = keyStoreUtils.signData(dataToBeSigned.getBytes());
				User.OriginatingDevice oDevice = new User.OriginatingDevice(deviceId, timeStamp, signature);
				mUser.setOriginatingDevice(oDevice);
			}
			// check if user has accepted the EULA or not

			boolean isEulaAccepted = mSharedPref.getBoolean("is_eula_accepted", false);
			LogUtil.d(TAG, "isEulaAccepted: " + isEulaAccepted);
			if (isEulaAccepted) {

				mLoginStageInProgress = !Config.USE_RDC ? STAGE_SIGN_IN : STAGE_ULR;
				// Progress dialog with login status
				showProgressFragment();
			} else {
				showEULA();
			}			
		}
	}

	@Override
	public void onBackPressed() {
		LogUtil.d(TAG, "Back button pressed");
		LogUtil.d(TAG, "Current fragment: " + currentFragment);
		// Back does nothing while the progress page is current, so a running login cannot be left
		// this way.
		if (!ProgressFragment.class.getName().equalsIgnoreCase(currentFragment)) {
			FragmentManager manager = getSupportFragmentManager();
			manager.popBackStackImmediate();
			// Back from the BYOD page closes the activity.
			if (ByodFragment.class.getName().equalsIgnoreCase(currentFragment)) {
				finish();
			} else {
				Fragment fragment;
				// Back from login selection returns to the BYOD page; back from the email, PIN or
				// debug page returns to login selection. Any other page pops its entry and defers
				// to the default behavior.
				if (LoginSelectFragment.class.getName().equalsIgnoreCase(currentFragment)) {
					fragment = new ByodFragment();	
					login_subheader.setText(getString(R.string.byod_section_instructions));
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
				String fragmentName = fragment.getClass().getName();
				FragmentTransaction transaction = manager.beginTransaction();
				transaction.setCustomAnimations(R.anim.slide_down,
						R.anim.staystill,
						0,
						R.anim.slide_up);
				transaction.replace(R.id.fragment_container, fragment);
				transaction.addToBackStack(null);
				transaction.commit();
				currentFragment = fragmentName;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu nMenu) {
		// The last item's title is the current server URL, so the menu is rebuilt through
		// invalidateOptionsMenu whenever that URL changes.
		menu = nMenu;        
		getMenuInflater().inflate(R.menu.material_test, menu);

		if (true == LighthouseUtils.isOptionalAppsEnabled(mContext))
			menu.add(0, ITEM_APP_CATALOG, ITEM_APP_CATALOG_INDEX, getString(R.string.login_activity_actionbar_app_cataolog));

		menu.add(0, ITEM_CASES, ITEM_CASES_INDEX, getString(R.string.cases));
		menu.add(0, ITEM_HELP_SUPPORT, ITEM_HELP_SUPPORT_INDEX, getResources().getString(R.string.login_activity_actionbar_help_and_support));
		menu.add(0, ITEM_SERVER_URL, ITEM_SERVER_URL_INDEX, LighthouseUtils.getServerUrl(mContext));
		return true;
	}

	/**
	 * The cases item is shown only when the device is enrolled, case submission is enabled and the
	 * stored help request flag is set; any one false hides it.
	 */
	@Override
	public boolean onPrepareOptionsMenu (Menu menu){
		boolean isUserEnrolled = mSharedPref.getBoolean("is_enrolled", false);
		boolean isSubmitHelpRequestEnabled = mSharedPref.getBoolean("submit_help_request", false);

		if (isUserEnrolled == true && LighthouseUtils.isSubmitCaseEnabled(mContext) == true && isSubmitHelpRequestEnabled == true)
			menu.findItem(ITEM_CASES).setVisible(true);
		else
			menu.findItem(ITEM_CASES).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch(itemId){
		case ITEM_APP_CATALOG: {
			Intent intent = new Intent(this, AppGoldListActivity.class);
			startActivity(intent);
			break;
		}
		case ITEM_CASES: {
			Intent listOfCaseActivity = new Intent(this, CaseActivity.class);
			// The cases page gets a URL derived from the current server URL.
			String caseUrl = LighthouseUtils.getICMUrl(LighthouseUtils.getServerUrl(mContext));
			listOfCaseActivity.putExtra("CASE_URL", caseUrl);
			startActivity(listOfCaseActivity);
			break;
		}
		case ITEM_HELP_SUPPORT: {
			Intent settingsActivity = new Intent(this, HelpSupportActivity.class);
			startActivity(settingsActivity);
			break;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Unenrolls the device on a background thread behind a non-cancelable progress dialog, then
	 * closes the activity once the call returns.
	 */
	public class LogoutTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			LHRestHelper.getInstance(mContext).unenrollDevice();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (pd_logoutTask != null) {
				pd_logoutTask.dismiss();
			}
			finish();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd_logoutTask = new ProgressDialog(AgentLoginActivity.this);
			pd_logoutTask.setCancelable(false);
			pd_logoutTask.show();
		}
	}

	/**
	 * The dialog is shown under the tag eula_dialog; onFinishAcceptEula is the public entry that
	 * continues the login once the EULA is accepted.
	 */
	private void showEULA() {
		LogUtil.d(TAG, "User has not accepted eula yet");

		FragmentManager fragmentManager = getSupportFragmentManager();
		EULADialogFragment eulaDialogFragment = new EULADialogFragment();
		eulaDialogFragment.show(fragmentManager, "eula_dialog");


	}

	public void onFinishAcceptEula() {
		LogUtil.d(TAG, "finished accepting the EULA");
		// Same stage choice as the sign-in methods: 0 with USE_RDC, otherwise 1.
		mLoginStageInProgress = !Config.USE_RDC ? STAGE_SIGN_IN : STAGE_ULR;
		showProgressFragment();
	}

	/**
	 * Replaces the top page with the email page and sets currentFragment so back and onResume know
	 * where the user is.
	 */
	@Override
	public void emailOptionSelected(){
		LogUtil.d(TAG, "Email option selected");
		inFragment = true;
		Fragment emailFragment = new UseEmailFragment();
		String fragmentName = emailFragment.getClass().getName();
		FragmentManager manager = getSupportFragmentManager();
		manager.popBackStackImmediate();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_down,
				R.anim.staystill,
				0,
				R.anim.slide_up);
		transaction.replace(R.id.fragment_container, emailFragment);		
		transaction.addToBackStack(null);
		transaction.commit();
		login_subheader.setText(getString(R.string.login_to_existing_account));
		currentFragment = fragmentName;
	}

	/**
	 * Same as emailOptionSelected, but shows the PIN page.
	 */
	@Override
	public void pinOptionSelected() {
		LogUtil.d(TAG, "pin option selected");
		inFragment = true;
		Fragment pinFragment = new UsePinFragment();
		String fragmentName = pinFragment.getClass().getName();
		FragmentManager manager = getSupportFragmentManager();
		manager.popBackStackImmediate();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_down,
				R.anim.staystill,
				0,
				R.anim.slide_up);
		transaction.replace(R.id.fragment_container, pinFragment);		
		transaction.addToBackStack(null);
		transaction.commit();
		login_subheader.setText(getString(R.string.enter_pin_to_login));
		currentFragment = fragmentName;
	}

	/**
	 * Starts AAD sign-in through ADAL. With no network only a toast is shown and the page stays.
	 * Otherwise currentFragment is set to the progress page name and the stage to 4 before ADAL
	 * opens its prompt, so a recreation while the prompt is up restores the progress header.
	 * PromptBehavior.Always makes ADAL ask for credentials every time, and the result comes back
	 * through onActivityResult into azureCallback.
	 */
	@Override
	public void aadOptionSelected() {
		LogUtil.d(TAG, "AAD option selected");
		aadSelected = true;

		boolean isNetworkUp = NetworkUtility.isNetworkAvailable(this);

		// Without network only a toast is shown.
		if(!isNetworkUp){
			Toast.makeText(this, R.string.error_network_unavailable, Toast.LENGTH_LONG).show();
		} else {	
			currentFragment = ProgressFragment.class.getName();
			mLoginStageInProgress = STATE_AWAIT_AZURE_CALLBACK;
			if(mAuthContext != null){
				mAuthContext.acquireToken(this, "https://graph.windows.net/", 
						"YOUR_AAD_CLIENT_ID", 
						"https://www.portal.example/", 
						null, PromptBehavior.Always, "", azureCallback);
							
			}
			
			FragmentManager manager = getSupportFragmentManager();
			// Pops the top page while the ADAL prompt covers the screen.
			manager.popBackStackImmediate();
		}
	}

	/**
	 * Turns an ADAL result into a login: on success it builds an AAD user with the access token as
	 * the password and continues like the other sign-in paths; on error it shows a toast and
	 * returns to login selection 1.2 seconds later.
	 */
	private AuthenticationCallback<AuthenticationResult> azureCallback = new AuthenticationCallback<AuthenticationResult>() {
		@Override
		public void onSuccess(AuthenticationResult result) {
			LogUtil.d(TAG, "returned");
			// The access token must be non-null here, since isEmpty is called on it directly; an
			// empty token is only logged and the screen stays as it is.
			if (result != null && !result.getAccessToken().isEmpty()) {
				//in this case we need to start whatever the login flow is supposed to be
				LogUtil.d(TAG, "token is valid, need to trigger login flow");
				mUser = new User();
				mUser.setEmail(result.getUserInfo().getDisplayableId());
				mUser.setPassword(result.getAccessToken());
				mUser.setAuthority(Authority.AAD.getName());
				
				// Clears the WebView session cookies left by the ADAL sign-in page.
				CookieSyncManager.createInstance(getApplicationContext());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeSessionCookie();
				CookieSyncManager.getInstance().sync();

				if (true == LighthouseUtils.isAntiTheftModeOn(getApplicationContext())) {
					KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(getApplicationContext());
					String timeStamp = String.valueOf(System.currentTimeMillis());
					LogUtil.d(TAG, "Sign-in, timeStamp: " + timeStamp);

					String deviceId = keyStoreUtils.getDeviceId();
					String dataToBeSigned = deviceId + timeStamp;
					String signature = keyStoreUtils.signData(dataToBeSigned.getBytes());
					User.OriginatingDevice oDevice = new User.OriginatingDevice(deviceId, timeStamp, signature);
					mUser.setOriginatingDevice(oDevice);
				}

				boolean isEulaAccepted = mSharedPref.getBoolean("is_eula_accepted", false);
				LogUtil.d(TAG, "isEulaAccepted: " + isEulaAccepted);
				if (isEulaAccepted) {
					mLoginStageInProgress = !Config.USE_RDC ? STAGE_SIGN_IN : STAGE_ULR;
					showProgressFragment();
				} else {
					showEULA();
				}
				
			} else {
				//if we get a good response we would continue to the onSuccess() branch only when we get a valid token
				//so essentially we should never be here
				LogUtil.d(TAG, "token is empty, need to show error message");
			}
		}

		@Override
		public void onError(Exception exc) {
			//we could get here because of a connect exception or some other odd error
			LogUtil.d(TAG, "there was an error. Exception: "+exc.getLocalizedMessage());
			Toast.makeText(AgentLoginActivity.this, getResources().getString(R.string.server_connect_failed_ioerror), Toast.LENGTH_LONG).show();
			Message m = new Message();
			m.arg1 = REMOVE_PROGRESS_FRAGMENT;
			mHandler.sendMessageDelayed(m, 1200);
		}
	};

	/**
	 * Stores the BYOD choice and moves on to login selection. A true value later turns off usage
	 * stats collection and the location services check.
	 */
	@Override
	public void onByodSelectionListener(boolean selectedValue) {
		LogUtil.d(TAG, "got callback. Selected value: " + selectedValue);

		mSharedPref.edit().putBoolean("byod_selection", selectedValue).commit();
		inFragment = true;
		Fragment loginFragment = new LoginSelectFragment();
		String fragmentName = loginFragment.getClass().getName();
		FragmentManager manager = getSupportFragmentManager();
		manager.popBackStackImmediate();
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.slide_down,
				R.anim.staystill,
				0,
				R.anim.slide_up);
		transaction.replace(R.id.fragment_container, loginFragment);		
		transaction.addToBackStack(null);
		transaction.commit();
		login_subheader.setText(getString(R.string.sign_in_instructions));
		login_header.setText(getString(R.string.login_device));
		currentFragment = fragmentName;
	}

	/**
	 * The result arrives in onGetUserRegion, which stores the server URL and starts sign-in.
	 */
	private void getUserRegion() {
		mTPMController.getUserRegion(mUser);
	}

	/**
	 * Method for clearing the server url stored in sharedPref from summary page
	 */
	private void clearServerUrlFromSharedPreferences(){
		if(Config.USE_RDC){
			SecurePreferences.Editor editor = mSharedPref.edit();
			editor.putString("server_url","");
			editor.commit();
			invalidateOptionsMenu();
		}
	}

	/**
	 * Maps the user's authority to an analytics enrollment method: LIGHTHOUSE gives EMAIL, PIN
	 * gives ONE_TIME_PIN, and any other value, including null, gives AAD.
	 */
	private String getDeviceEnrollmentMethodForAnalytics(String userEnrollmentMethod) {
		LogUtil.d(TAG, "In getDeviceEnrollmentMethodForAnalytics");
		String deviceEnrollmentMethod = (Authority.LIGHTHOUSE.getName().equals(userEnrollmentMethod)) ?
				EnrollmentMethod.EMAIL.getName() : (Authority.PIN.getName().equals(userEnrollmentMethod)) ?
						EnrollmentMethod.ONE_TIME_PIN.getName() : EnrollmentMethod.AAD.getName();
						return deviceEnrollmentMethod;
	}

	/**
	 * Sends the registration with analytics of the enrollment method, app version, status and
	 * confirmation choice. It needs mUser and mTPMController to be set; the result arrives in
	 * onDeviceRegistered.
	 */
	private void registerDevice(String deviceEnrollmentStatus, String enrollmentConfirmationSelection) {
		LogUtil.d(TAG, "In registerDevice.. deviceEnrollmentStatus: " + deviceEnrollmentStatus +
				" enrollmentConfirmationSelection: " + enrollmentConfirmationSelection);

		String deviceEnrollmentMethod = getDeviceEnrollmentMethodForAnalytics(mUser.getAuthority());
		AnalyticsData analyticsData = new AnalyticsData();
		analyticsData.setDeviceEnrollmentMethod(deviceEnrollmentMethod);
		analyticsData.setAppVersion(LighthouseUtils.getAppVersionName(mContext, mContext.getPackageName()));
		analyticsData.setDeviceEnrollmentStatus(deviceEnrollmentStatus);
		analyticsData.setEnrollmentConfirmationSelection(enrollmentConfirmationSelection);
		
		mTPMController.registerDevice(mGoogleApiClient, analyticsData);
	}

	/**
	 * Returns false below Lollipop, when app utilization collection is off, or on a BYOD device.
	 * On Lollipop it probes by querying the last 15 minutes of daily stats; an empty list is taken
	 * as no access and opens the settings screen for a result. From Android M on it checks the
	 * usage stats app op. Whenever it opens settings it returns false, so callers start alarms
	 * only on a later check.
	 */
	private boolean hasPermissionToReadAppUsageStats(){
		boolean permission = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && LighthouseUtils.isAppUtilizationCollectionEnabled(mContext) && !mSharedPref.getBoolean("byod_selection", false)) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				UsageStatsManager mUsageStatsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
				// 1000*60*15 = 900000 ms, so the query covers the past 15 minutes.
				List<UsageStats> stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, System.currentTimeMillis() - 1000*60*15, System.currentTimeMillis());
				if (stats.size() == 0) {
					Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
					startActivityForResult(intent, USAGE_STATS_PERMISSION);
				} else
					permission = true;
			} else {
				final AppOpsManager appOps = (AppOpsManager)getSystemService(Context.APP_OPS_SERVICE);
				int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), getPackageName());
				if (mode == AppOpsManager.MODE_ALLOWED) {
					permission = true;
				} else if (mUsageOpListener == null) { // Permission has not been granted yet
					appOps.startWatchingMode(AppOpsManager.OPSTR_GET_USAGE_STATS, getApplicationContext().getPackageName(),
							mUsageOpListener = new AppOpsManager.OnOpChangedListener() {
						@TargetApi(Build.VERSION_CODES.KITKAT)
						@Override
						public void onOpChanged(String op, String packageName) {
							// Op changes can be reported for other modes, so the mode is read
							// again and the watcher waits until access is allowed.
							int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
									android.os.Process.myUid(), getPackageName());
							if (mode != AppOpsManager.MODE_ALLOWED) {
								return;
							}
							appOps.stopWatchingMode(this);
							mUsageOpListener = null;
							Intent intent = new Intent(AgentLoginActivity.this, AgentLoginActivity.class);
							// The restart is launched from the application context, so it needs
							// FLAG_ACTIVITY_NEW_TASK; CLEAR_TASK replaces the current task with a
							// fresh instance of this activity.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							getApplicationContext().startActivity(intent);
						}
					});
					Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
					startActivity(intent);
				}
			}
		}
		return permission;
	}
}
