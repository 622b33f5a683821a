/*
 * Runs the agent's process-wide startup and holds state shared through static fields. onCreate
 * sets the push sender and client type from the system-app flag, restores jobs, upgrades
 * preferences, initialises and saves the key store, points the API urls at SERVER_IP and picks the
 * heartbeat interval. It then resets job, catalog and event states before starting the job
 * processors. Static helpers register and unregister a single user-present receiver. getContext
 * returns null until onCreate has run.
 */
package com.hp.lhagent;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.controller.JobUtils;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.model.ApiUrl;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;
import com.hp.lhagent.receiver.LighthouseAdminReceiver;
import com.hp.lhagent.receiver.UserPresentBroadcastReceiver;
import com.hp.lhagent.utils.Config;
import com.hp.lhagent.utils.Constants;
import com.hp.lhagent.utils.LighthouseUtils;
import com.hp.lhagent.utils.NotificationController;

public class LighthouseApplication extends Application {

	/**
	 * Context of app
	 */
	private static Context context;

	public static ComponentName sDeviceAdmin;

	private static final String TAG = LighthouseApplication.class
			.getSimpleName();

	/**
	 * initializeHosts copies whatever this holds at call time into every ApiUrl slot, so a new
	 * value reaches ApiUrl only after initializeHosts runs again.
	 */
	public static String SERVER_IP = "";
	/**
	 * The value 180 holds only until onCreate, which overwrites it on both branches.
	 */
	public static int HEARTBEAT_INTERVAL = 3 * 60;
	public static String mDeviceType = null;

	public static boolean mIsPasswordChanged = false;

	public static boolean mIsBeingLockedByAdmin = false;
    private static UserPresentBroadcastReceiver mUserPresentBroadcastReceiver = null;

	@Override
	public void onCreate() {

		context = getApplicationContext();

		try {
			ApplicationInfo applicationInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), 0);
			LogUtil.d(
					TAG,
					"Is application system app? "
							+ ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));

			// A system-image install has the FLAG_SYSTEM bit set and gets the OEM sender id and
			// client type. If the package lookup fails, neither Constants value is set here.
			if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				Constants.SENDER_ID = "YOUR_OEM_GCM_SENDER_ID";
				Constants.CLIENT_TYPE_ANDROID = "A4B-OEM";
			}
			else
			{
			    Constants.SENDER_ID =  "YOUR_GCM_SENDER_ID";
			    Constants.CLIENT_TYPE_ANDROID = "Android";  
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		LogUtil.d(TAG, "Into onCreate()");

		sDeviceAdmin = new ComponentName(context,
				LighthouseAdminReceiver.class);

		SecurePreferences pref = SecurePreferences.getInstance(context);

		try {
			// Failures are only printed, so startup continues even if restoring jobs throws.
			Job.restoreJobsWithJobID(context, -1);
		} catch (Exception e) {
			e.printStackTrace();

		}

		pref.upgradePreferencesFromV1ToV2();

		MDMUtils.enableDebugging(false);
		// Make sure the key store is initialised and persisted
		KeyStoreUtils lKeyStoreUtils = KeyStoreUtils.getInstance(context);

		lKeyStoreUtils.initKeyStore();

		lKeyStoreUtils.save();

		// -1 marks an absent value. A stored heartbeat, say 30, replaces the Config timeout below;
		// otherwise Config.SERVER_HEARTBEAT_TIMEOUT is used.
		int lDebugHeartbeatValue = pref.getInt("heartbeat", -1);

		// Point all API urls at the configured server
		initializeHosts(context);

		if (lDebugHeartbeatValue != -1) {
			HEARTBEAT_INTERVAL = lDebugHeartbeatValue;
		} else {
			HEARTBEAT_INTERVAL = Config.SERVER_HEARTBEAT_TIMEOUT;
		}

		LogUtil.d(TAG, "Configured Server URL : " + SERVER_IP);
		LogUtil.d(TAG, "Heartbeat interval : " + HEARTBEAT_INTERVAL);

		int expireState = pref.getInt("expireState", -1);

		// 0 shows the expiring notice and 1 the expired notice; -1 (absent) or any other value
		// shows nothing.
		if (expireState == 0) {
			NotificationController.getInstance(context)
					.showPasswordExpiringNotification();
		} else if (expireState == 1) {
			NotificationController.getInstance(context)
					.showPasswordExpiredNotification();
 		}

		if (TextUtils.isEmpty(mDeviceType)) {
			DeviceManager deviceManager = DeviceManager.getInstance(context);
			mDeviceType = deviceManager.getDeviceType();
		}

		// These resets run before startJobProcessors below, so the processors start from the reset
		// states and not from states left by an earlier run.
		Job.resetJobStates(context);
		AppCatalogItem.resetSyncStatus(context);
		Event.resetEventStates(context, "in_progress");

		// Start all the job processors on application start/service restarts
		JobUtils.getInstance(this).startJobProcessors();

		if (LighthouseUtils.isAntiTheftModeOn(context)) {
			TPMController.getInstance(context).forceActivateDPM();
		}

		TPMController.getInstance(context).validateGCMKeyAsync();

		super.onCreate();
	}

	public static void initializeHosts(Context context) {
		// Each of slots 0 to 7 gets the same server value.
		ApiUrl.getInstance(context).setApiUrl(0, SERVER_IP);
		ApiUrl.getInstance(context).setApiUrl(1, SERVER_IP);
		ApiUrl.getInstance(context).setApiUrl(2, SERVER_IP);
		ApiUrl.getInstance(context).setApiUrl(3, SERVER_IP);
		ApiUrl.getInstance(context).setApiUrl(4, SERVER_IP);
		ApiUrl.getInstance(context).setApiUrl(5, SERVER_IP);
		ApiUrl.getInstance(context).setApiUrl(6, SERVER_IP);
		ApiUrl.getInstance(context).setApiUrl(7, SERVER_IP);
	}

	/**
	 * Registers BroadcastReceiver for user present after unlock the device.
	 */
	public static void registerUserPresentReceiver(Context context) {

		LogUtil.d(TAG, "Into registerUserPresentReceiver()");
		final IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.USER_PRESENT");
		filter.addAction("android.intent.action.SCREEN_ON");

        // A new receiver is built on each call and registered on the application context, so the
        // registration is not tied to the context passed in.
        mUserPresentBroadcastReceiver = new UserPresentBroadcastReceiver();
		context.getApplicationContext().registerReceiver(
				mUserPresentBroadcastReceiver, filter);
	}

	/**
	 * Unregisters the user present BroadcastReceiver, if registered.
	 */
	public static void unRegisterUserPresentReceiver(Context context) {
		LogUtil.d(TAG, "Into Un-registerUserPresentReceiver()");
        // The null check makes a call with nothing registered a no-op, and clearing the field
        // afterwards makes a repeated call do nothing.
        if(mUserPresentBroadcastReceiver!=null)
        {context.getApplicationContext().unregisterReceiver(mUserPresentBroadcastReceiver);}
        mUserPresentBroadcastReceiver = null;
	}

	/**
	 * Used to get the context of the application
	 */
	public static Context getContext() {
		return context;
	}

}
