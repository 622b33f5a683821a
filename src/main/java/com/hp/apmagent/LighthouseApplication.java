/*
 * Starts the agent process and holds state shared through static fields. onCreate first stores the
 * application context, because every later step depends on it. It then picks the sender ID and
 * client type by whether the app is installed as a system app, restores jobs, upgrades preferences
 * and prepares the key store. Next it sets the server host and heartbeat, shows any pending
 * password notice, and clears work left in progress before starting the job processors. Static
 * helpers register and unregister a receiver for user-present and screen-on broadcasts.
 * onTrimMemory records three running memory-pressure levels into a database.
 */
package com.hp.apmagent;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.controller.JobUtils;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.model.ApiUrl;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.receiver.LighthouseAdminReceiver;
import com.hp.apmagent.receiver.UserPresentBroadcastReceiver;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.Constants;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

public class LighthouseApplication extends Application {

    private final static String TAG = LighthouseApplication.class
            .getSimpleName();
    /**
     * Set at the start of onCreate; getContext returns null if called before then.
     */
    private static Context context;
    public static ComponentName sDeviceAdmin;
    public static String SERVER_IP = "";
    /**
     * The default of 180 is always overwritten in onCreate, either by a stored "heartbeat"
     * preference or by the configured value.
     */
    public static int HEARTBEAT_INTERVAL = 180;
    /**
     * Looked up once from DeviceManager when still null or empty, so later onCreate runs in the
     * same process reuse it.
     */
    public static String mDeviceType = null;
    public static boolean mIsPasswordChanged = false;
    public static boolean mIsBeingLockedByAdmin = false;
    /**
     * Kept so that unregistering can pass the same instance that was registered; null means
     * nothing is registered through these helpers.
     */
    private static UserPresentBroadcastReceiver mUserPresentBroadcastReceiver = null;

    @Override
    public void onCreate() {
        context = getApplicationContext();
        // Identify the type of app
        ApplicationInfo appInfo = null;
        try {
            appInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), 0);
            LogUtil.d(
                    TAG,
                    "Is application system app? "
                            + ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0));
            // A set FLAG_SYSTEM bit selects the OEM sender ID and the "A4B-OEM" client type. If
            // the package lookup throws, both Constants keep whatever values they already had.
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                Constants.SENDER_ID = "YOUR_OEM_GCM_SENDER_ID";
                Constants.CLIENT_TYPE_ANDROID = "A4B-OEM";
            } else {
                Constants.SENDER_ID = "YOUR_GCM_SENDER_ID";
                Constants.CLIENT_TYPE_ANDROID = "Android";
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        LogUtil.d(TAG, "Into onCreate()");

        sDeviceAdmin = new ComponentName(context, LighthouseAdminReceiver.class);

        SecurePreferences pref = SecurePreferences.getInstance(context);
        try {
            // A failed restore is only printed, so startup goes on without restored jobs.
            Job.restoreJobsWithJobID(context, -1);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        pref.upgradePreferencesFromV1ToV2();

        // Debugging is enabled only in debug builds
        MDMUtils.enableDebugging(BuildConfig.DEBUG);


        // The key store is initialised and saved before any later step that may read stored
        // secrets.
        KeyStoreUtils utils = KeyStoreUtils.getInstance(context);
        utils.initKeyStore();
        utils.save();

        // -1 is the value used when no debug heartbeat was stored.
        int debugHeartbeatValue = pref.getInt("heartbeat",
                -1);

        // Copies the current SERVER_IP into every API URL slot before it is logged.
        initializeHosts(context);
        // A stored heartbeat value overrides the configured one, for debugging only
        if(debugHeartbeatValue != -1){
            // For example, a stored value of 60 gives an interval of 60, while a missing value
            // falls back to Config.SERVER_HEARTBEAT_TIMEOUT.
            HEARTBEAT_INTERVAL = debugHeartbeatValue;
        }else {
            HEARTBEAT_INTERVAL = Config.SERVER_HEARTBEAT_TIMEOUT;
        }
        LogUtil.d(TAG, "Configured Server URL : " + SERVER_IP);

        LogUtil.d(TAG, "Heartbeat interval : " + HEARTBEAT_INTERVAL);

        // A missing value (-1), or any value other than 0 or 1, shows no notification.
        int passwordState = pref.getInt("expireState",
                -1);
        // 0 - password has not expired but will expire soon and 1 - expired
        // immediately
        if (passwordState == 0) {
            NotificationController.getInstance(context)
                    .showPasswordExpiringNotification();
        } else if (passwordState == 1) {
            NotificationController.getInstance(context)
                    .showPasswordExpiredNotification();
        }

        if (TextUtils.isEmpty(mDeviceType)) {
            DeviceManager deviceManager = DeviceManager.getInstance(context);
            mDeviceType = deviceManager.getDeviceType();
        }
        // Reset jobs and events left in progress
        Job.resetJobStates(context);
        AppCatalogItem.resetSyncStatus(context);
        Event.resetEventStates(context,
                "in_progress");
        // Start the job processors
        JobUtils jobUtils = JobUtils.getInstance(this);
        jobUtils.startJobProcessors();
        // Re-activate the device admin if anti-theft mode is on
        if (LighthouseUtils.isAntiTheftModeOn(context)) {
            // Runs only when anti-theft mode is on, so the device admin is forced active again on
            // every process start.
            TPMController.getInstance(context).forceActivateDPM();
        }
        // Validate the GCM key asynchronously
        TPMController.getInstance(context).validateGCMKeyAsync();
        super.onCreate();
    }

    /**
     * Writes the same SERVER_IP into URL slots 0 through 7. The method is public so callers can
     * repeat it after SERVER_IP changes.
     */
    public static void initializeHosts(Context context) {
        ApiUrl.getInstance(context).setApiUrl(
                0, SERVER_IP);
        ApiUrl.getInstance(context).setApiUrl(
                1, SERVER_IP);
        ApiUrl.getInstance(context).setApiUrl(
                2, SERVER_IP);
        ApiUrl.getInstance(context).setApiUrl(
                3, SERVER_IP);
        ApiUrl.getInstance(context).setApiUrl(
                4, SERVER_IP);
        ApiUrl.getInstance(context).setApiUrl(
                5, SERVER_IP);
        ApiUrl.getInstance(context).setApiUrl(
                6, SERVER_IP);
        ApiUrl.getInstance(context).setApiUrl(
                7, SERVER_IP);
    }

    public static void registerUserPresentReceiver(Context context) {
        LogUtil.d(TAG, "Into registerUserPresentReceiver()");
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        mUserPresentBroadcastReceiver = new UserPresentBroadcastReceiver();
        // Registered on the application context, so the registration is not tied to the lifetime
        // of the caller's context.
        context.getApplicationContext().registerReceiver(
                mUserPresentBroadcastReceiver, filter);
    }

    public static void unRegisterUserPresentReceiver(Context context) {
        LogUtil.d(TAG, "Into Un-registerUserPresentReceiver()");
        // Skips the unregister call when no receiver is held; the field is cleared in both cases.
        if (mUserPresentBroadcastReceiver != null) {
            context.getApplicationContext().unregisterReceiver(
                    mUserPresentBroadcastReceiver);
        }
        mUserPresentBroadcastReceiver = null;
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        LogUtil.e(TAG, "onTrimMemory level:" + level);

        // Only the three RUNNING levels are stored, each with its numeric level and a label.
        // Background and UI-hidden levels fall through to default and are only logged.
        switch (level) {
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
                APMUtils.insertLowMemoryDataIntoDB(getApplicationContext(), ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE,
                        "RUNNING_MODERATE");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                APMUtils.insertLowMemoryDataIntoDB(getApplicationContext(), ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW,
                        "RUNNING_LOW");
                break;
            case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                APMUtils.insertLowMemoryDataIntoDB(getApplicationContext(), ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL,
                        "RUNNING_CRITICAL");
                break;
            default://Do nothing
                break;
        }
    }
}
