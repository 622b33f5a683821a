/*
 * Static helpers shared across the agent: they read and write flags, URLs and tokens in the
 * SecurePreferences store, query the package manager and the device policy, alarm and settings
 * services, and drive sign-out and relaunch. Many getters and setters come in pairs over one
 * preference key, with a default that applies until the setter has run. logOut ties the pieces
 * together: it forgets Wi-Fi networks, wipes preferences, content-provider tables and app files,
 * gives up device-admin rights, stops background timers, resets the key store and cancels the
 * app-utilization alarm. Version strings are compared as integer sub versions, and the minimum-OS
 * check for anti-theft support relies on that comparison.
 */
package com.hp.lhagent.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.model.PeripheralInfo;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.activity.AgentSecurity;
import com.hp.lhagent.activity.AgentSplashActivity;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.impl.LighthouseImpl;
import com.hp.lhagent.impl.SecurityImpl;
import com.hp.lhagent.manager.WifiConfigManager;
import com.hp.lhagent.model.DeviceProperties;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.PeripheralProperties;
import com.hp.lhagent.model.lpolicy.AppCatalogItem;
import com.hp.lhagent.model.lpolicy.WiFiCatalogItem;
import com.hp.lhagent.receiver.TMAppUtilizationReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/**
 * This is an utility class to hold all common methods used across different classes to prevent redundant code
 */

public class LighthouseUtils {

	private static final String TAG = LighthouseUtils.class.getSimpleName();
	/**
	 * Shared formatter for the local-time pattern year/month/day hour:minute:second on a 24-hour
	 * clock. getStringRepresentationOfDate and getDateObjectFromString both use it, so a string
	 * written by one parses back to the same second in the other. It uses the device's default
	 * time zone.
	 */
	private static final DateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

	/**
	 * This method is invoked when device is un authorized. It updates preference,
	 * Creates notification and shows up device unauthorized activity
	 * 
	 * @param context
	 */
	public static void deviceUnauthorized(Context context) {

		// commit() writes synchronously, so the stored value is in place before the notification
		// and the activity are shown.
		SecurePreferences sharedPref = SecurePreferences.getInstance(context);
		sharedPref.edit().putBoolean("deviceUnauthorized", false).commit();
		NotificationController notificationManager = NotificationController.getInstance(context);
		// Every pending notification is cancelled first, so the unauthorized notice is the only
		// one left.
		notificationManager.cancelAll();
		notificationManager.showDeviceUnauthorizedNotification();

		// The activity is opened only while a process of this app is in the foreground; otherwise
		// the notification alone tells the user. Starting from the application context needs
		// FLAG_ACTIVITY_NEW_TASK because that context has no task of its own.
		if (isAppOnForeground(context)) {
			Intent sIntent = new Intent(context, AgentSecurity.class);
			sIntent.setAction("deviceUnauthorized");
			sIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(sIntent);
		}
	}
	
	/**
	 * Looks for a running process whose name equals the package name, which is the app's main
	 * process, with foreground importance. A null process list yields false. The loop does not
	 * stop at a match, but the result can only move from false to true.
	 */
	private static boolean isAppOnForeground(Context context) { 
		boolean isInForeground = false;
	    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE); 
	    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses(); 
	    if (appProcesses == null) { 
	        return isInForeground; 
	    } 
	    final String packageName = context.getPackageName(); 
	    for (RunningAppProcessInfo appProcess : appProcesses) { 
	        if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
	                && appProcess.processName.equals(packageName)) { 
	        	isInForeground = true; 
	           
	        } 
	    } 
	    return isInForeground; 
	} 

	/**
	 * This method fetches the list of all the peripherals of a device & returns the same. It invokes the DKM library for this purpose.
	 * 
	 * @return ArrayList<PeripheralProperties>
	 */
	public static ArrayList<PeripheralProperties> getPeripheralProperties(
			Context context) {
		// Only camera peripherals are queried. Each camera becomes one PeripheralProperties whose
		// class is the peripheral type and whose parameter map holds the keys location and
		// enabled. An empty camera list gives an empty result list.
		DeviceManager deviceManager = DeviceManager.getInstance(context);
		ArrayList<PeripheralProperties> peripheralsList = new ArrayList<PeripheralProperties>();

		List<PeripheralInfo> cameraList = deviceManager.getCameraProperties();

		for (PeripheralInfo pi : cameraList) {
			PeripheralProperties peripheralProperties = new PeripheralProperties();

			peripheralProperties.setPeripheralClass(pi.getPeripheralType());

			HashMap<String, Object> peripheralParamsList = new HashMap<String, Object>();
			peripheralParamsList.put("location", pi.getPeripheralLocation());
			peripheralParamsList.put("enabled", pi.isEnabled());
			peripheralProperties.setParameters(peripheralParamsList);

			peripheralsList.add(peripheralProperties);
		}

		return peripheralsList;
	}
	

	/**
	 * Returns this app's versionCode. registerWithGCM stores it next to the registration id so
	 * that getGCMRegistrationID can detect a later upgrade.
	 */
	public static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	@TargetApi(19)
	public static boolean getLocationSettings(Context context) {
		// Location counts as enabled unless the system says otherwise. On API 19 and later
		// LOCATION_MODE is read, and 0, the off mode, means disabled; a missing setting leaves
		// locationMode at 0 and also reports disabled. Older releases only offer the
		// comma-separated list of allowed providers, where an empty or null string means disabled.
		boolean locationEnabled = true;
		if (Build.VERSION.SDK_INT >= 19) {
			int locationMode = 0;
			try {
				locationMode = Settings.Secure.getInt(
						context.getContentResolver(),
						Settings.Secure.LOCATION_MODE);
			} catch (SettingNotFoundException e) {
				e.printStackTrace();
			}
			if (locationMode == 0) {
				locationEnabled = false;
			}
		} else {
			String locationProviders = Settings.Secure.getString(
					context.getContentResolver(),
					Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			if (TextUtils.isEmpty(locationProviders)) {
				locationEnabled = false;
			}
		}
		return locationEnabled;
	}
	
	/**
	 * Does not consult the system setting. It only inverts the disable_location_tracking policy
	 * flag, so it returns true until true is stored under that key.
	 */
	public static boolean isLocationProviderEnabled(Context context) {
		boolean location_policy_enabled = SecurePreferences.getInstance(context).getBoolean("disable_location_tracking", false);
		return !location_policy_enabled;
	}

	/**
	 * This function checks if we have valid registration id with Google
	 * If not, it checks for app version, if yes gets new registration id
	 * If no, tries to schedule the registration with GCM
	 * @param context
	 * @return null if failed to register, else registration id string
	 */
	public static synchronized String registerWithGCM(Context context) {
		// A stored id is reused only if it was saved under the current app version; a null or
		// empty value from getGCMRegistrationID forces a fresh registration. The method is
		// synchronized, so two callers cannot register at the same time and overwrite each other's
		// id.
		String regId = getGCMRegistrationID(context);
		String returnValue = null;
		if (true == TextUtils.isEmpty(regId)) {
			/* Try to register with GCM if we don't already have a valid regId */
			try {
				LogUtil.i(TAG, "GCM GoogleCloudMessaging register");
				// register() is a blocking network call, so this path belongs on a worker thread.
				// Any exception is logged and leaves regId as it was, null or empty.
				GoogleCloudMessaging mGCMService = GoogleCloudMessaging.getInstance(context);
				if (null != mGCMService) {
					/* Unregister previous registration if any*/
					try {
						mGCMService.unregister();
					} catch (Exception ex) {
						/* Ignore if we cannot unregister old registration id because we failed to find it*/
					}
					/* Register with Google*/
					regId = mGCMService.register(Constants.SENDER_ID);
					// returnValue takes exactly what register() returned, so an empty result is
					// passed back as is rather than turned into null.
					returnValue = regId;

					/* Save regId in preferences if we got regId properly */
					if (!TextUtils.isEmpty(regId)) {
						SecurePreferences sp = SecurePreferences.getInstance(context);
						SecurePreferences.Editor editor = sp.edit();
						// The app version is saved with the id, so getGCMRegistrationID can
						// discard the id after an upgrade.
						editor.putString("registrationID", regId)
						.putInt("appVersion", LighthouseUtils.getAppVersion(context)).commit();
						LogUtil.d(TAG, "Registration successful");
					}
				}
			} catch (Exception ex) {
				LogUtil.e(TAG, "Failed registration", ex);
				ex.printStackTrace();				
			}
			
			// If neither the stored id nor a new registration produced a value, TPMController is
			// asked to schedule a retry. The caller still gets null or an empty string for now.
			if(true == TextUtils.isEmpty(regId)) {
				/* If we still don't have a regId after try of registering with GCM*/
				TPMController.getInstance(context).scheduleGCMRegistration();
			}
		}
		else {
			/* We have a previously registered regId, use that*/
			returnValue = regId;
		}
		return returnValue;
	}
	
	public static String getGCMRegistrationID(Context context) {
		SecurePreferences sp = SecurePreferences.getInstance(context);
		String registrationId = sp.getString("registrationID", null);
		if (!TextUtils.isEmpty(registrationId)) {
			// The Integer.MIN_VALUE default means an id stored without a version never matches a
			// real versionCode and is discarded. The method returns null when no id is stored, an
			// empty string when the stored id belongs to another app version, and the stored id
			// otherwise. Example: an id saved at versionCode 12 while the app is now at 13 gives
			// an empty string, which registerWithGCM treats as no id.
			final int registeredVersion = sp.getInt("appVersion", Integer.MIN_VALUE);
			final int currentVersion = getAppVersion(context);
			LogUtil.i(TAG, "getGCMRegistrationID registeredVersion:" +registeredVersion);
			LogUtil.i(TAG, "getGCMRegistrationID currentVersion:" +currentVersion);
			if (registeredVersion != currentVersion) {
				// App version changed or the registration ID is no longer
				// valid, so need to clear the invalid registration ID.
				LogUtil.i(TAG, "App version changed.");
				registrationId = "";
			}
		}
		return registrationId;
	}

	/**
	 * Identify the type of client device: Android/iOS
	 * 
	 * @param context
	 * @return
	 */
	public static String getClientType(Context context) {
		// Always reports Android; the context argument is not used.
		return Constants.CLIENT_TYPE_ANDROID;
	}

	public static byte[] toByteArray(InputStream in) {
		if (in == null) {
			throw new IllegalArgumentException("Required argument can not be null");
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the stream in 4096-byte chunks until read() returns -1, the end of the stream. On
		// an IOException the partial data is dropped and null is returned. Only the in-memory
		// output is closed here, so the caller keeps ownership of the input stream and must close
		// it.
		final byte[] buf = new byte[4096];
		byte[] result = null;
		try {
			for (;;) {
				final int r = in.read(buf);
				if (r == -1) {
					break;
				}
				out.write(buf, 0, r);
			}
			result = out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Sign-out sequence. Wi-Fi networks are forgotten first, because restoreAll reads the Wi-Fi
	 * catalog that clearApplicationData empties next. In the other order the catalog would already
	 * be empty, and those networks would stay configured.
	 */
	public static void logOut(Context context) {
		/* Forget Previously connected Wi-Fi networks */
		WifiConfigManager.getInstance(context).forget(WiFiCatalogItem.restoreAll(context));
		// Wipes preferences, provider tables and app files before the services below are stopped.
		LighthouseUtils.clearApplicationData(context);
		NotificationController.getInstance(context).cancelAll();
		DevicePolicyManager mDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// The admin component is checked first, so removal runs only while it is active.
		if(mDPM.isAdminActive(LighthouseApplication.sDeviceAdmin))
		{
			mDPM.removeActiveAdmin(LighthouseApplication.sDeviceAdmin);
		}
		LighthouseApplication.unRegisterUserPresentReceiver(context);
		// Job polling, the heartbeat and the policy timer are stopped so that no scheduled work
		// keeps running after the wipe.
		LighthouseImpl lighthouse = LighthouseImpl.getInstance(context);
		lighthouse.stopJobPolling();
		lighthouse.stopHeartbeat();
		SecurityImpl security = SecurityImpl.getInstance(context);
		security.stopPolicyTimer();
		// The key store is cleared, re-initialised and saved, which leaves a fresh empty store on
		// disk rather than the old contents.
		KeyStoreUtils keystoreObj = KeyStoreUtils.getInstance(context);
		keystoreObj.clearKeystore();
		keystoreObj.initKeyStore();
		keystoreObj.save();
		
		// The app-utilization alarm is cancelled last. Its sync timestamps were already removed
		// when the preferences were cleared.
		stopAppUtilAlarm(context);
	}
	
	
	
	public static void restartTPM(Context context) {
		
        if(context == null) {
            throw new IllegalArgumentException("Context can not be null");
        }
        
        Intent intent = new Intent(context, AgentSplashActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // CLEAR_TASK together with NEW_TASK discards the existing task, so the app starts over
        // from the splash screen as if launched from the home screen. A null context is rejected
        // up front with IllegalArgumentException.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        LogUtil.d(TAG, "launching intent : " + intent.toString());
        context.startActivity(intent);
    }

	/**
	 * Wipes all local state in a fixed order: secure preferences, then the provider tables, then
	 * every entry in the app's data directory (the parent of the cache dir) except lib and
	 * databases. Database files stay on disk; their rows are deleted through the provider instead.
	 */
	private static void clearApplicationData(Context context) {
	
			SecurePreferences.getInstance(context).clear();
		
			clearDatabase(context);

			File cache = context.getCacheDir();
			if (cache != null) {
				File appDir = new File(cache.getParent());
				if (appDir != null && appDir.exists()) {
					String[] children = appDir.list();
					for (String s : children) {
						// lib holds the app's native libraries and databases was just emptied
						// through clearDatabase, so both are kept.
						if (!"lib".equals(s) && !"databases".equals(s)) {
							deleteDir(new File(appDir, s));
						}
					}
				}
			}
			// Written after the wipe, so the anti-theft check ends up explicitly off instead of
			// falling back to its default of true.
			setShouldCheckAntiTheft(context, false);
		}

	/**
	 * Clear local database tables
	 */
	private static void clearDatabase(Context context) {
		// Deletes every row of five provider tables. All five deletes share one try block, so a
		// failure on one skips the tables after it and is only logged.
		try {
			ContentResolver resolver = context.getContentResolver();
			resolver.delete(Job.CONTENT_URI, null, null);
			resolver.delete(Event.CONTENT_URI, null, null);
			resolver.delete(DeviceProperties.CONTENT_URI, null, null);
			resolver.delete(AppCatalogItem.CONTENT_URI, null, null);
			resolver.delete(WiFiCatalogItem.CONTENT_URI, null, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	private static boolean deleteDir(File dir) {
		// Depth-first delete: children are removed before their directory because File.delete()
		// fails on a non-empty directory. The first child that cannot be deleted stops the walk
		// and returns false, leaving the remaining entries in place.
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}
	
	public static void checkIfUIThread() {
		// Guard for blocking work. It throws IllegalStateException when the current thread's
		// looper is the main looper and returns quietly on any other thread, including threads
		// without a looper.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new IllegalStateException(
					"This cannot be called on the main (UI) thread.");
		}
	}
	
	/**
	 * This function returns the current server url. 
	 * @param context context
	 * @return the server Url
	 */
	public static String getServerUrl(Context context) {
		SecurePreferences preferences =  SecurePreferences.getInstance(context);
		String url = preferences.getString("server_url", "");
		// On the first read the default URL is returned and also persisted, so later reads find a
		// stored value. setServerUrl replaces it.
		if (TextUtils.isEmpty(url)) {
			url = getDefaultServerUrl();
			preferences.edit().putString("server_url", url).commit();
		}

		return url;
	}

	/**
	 * This function sets a new URL
	 * @param context context
	 * @param url the url
	 */
	public static void setServerUrl(Context context, String url) {
		SecurePreferences preferences =  SecurePreferences.getInstance(context);		
		// Null or empty input is ignored, and the previous URL stays.
		if (!TextUtils.isEmpty(url)) {
			preferences.edit().putString("server_url", url).commit();
		}
	}

	
	public static void setUnEnrollmentGracePeriodForDebug(Context context, int duration) {
	   SecurePreferences preferences =  SecurePreferences.getInstance(context);		
	   preferences.edit().putInt("un_enrollment_grace_period", duration).commit();
	}

	public static int getUnEnrollmentGracePeriodForDebug(Context context) {
	    SecurePreferences preferences =  SecurePreferences.getInstance(context);
	    // Config.UN_ENROLL_GRACE_PERIOD applies until setUnEnrollmentGracePeriodForDebug stores a
	    // value.
	    return preferences.getInt("un_enrollment_grace_period", Config.UN_ENROLL_GRACE_PERIOD);
	}
	
	public static boolean isOptionalAppsEnabled(Context context){
		// This toggle and the feature toggles below default to true, so each feature is on until
		// its setter stores false.
		boolean isOptionalAppsEnabled = SecurePreferences.getInstance(context).getBoolean("is_optional_apps_enabled", true) ;		
		return isOptionalAppsEnabled;
	}
	
	public static void setOptionalAppsEnabled(Context context,boolean isEnabled){
		SecurePreferences preferences =  SecurePreferences.getInstance(context);		
		preferences.edit().putBoolean("is_optional_apps_enabled", isEnabled).commit();
	}

	public static void setUnEnrollONGracePeriodFeatureToggle(Context context, boolean isEnabled) {
		SecurePreferences preferences =  SecurePreferences.getInstance(context);		
		preferences.edit().putBoolean("is_unenroll_on_grace_period_exceeded_enabled", isEnabled).commit();
	}

	public static boolean isUnEnrollONGracePeriodExceededEnabled(Context context) {
		boolean isEnabled = SecurePreferences.getInstance(context).getBoolean("is_unenroll_on_grace_period_exceeded_enabled", true);
		return isEnabled;
	}
	
	public static void setSubmitCaseEnabled(Context context, boolean isEnabled) {
		SecurePreferences preferences =  SecurePreferences.getInstance(context);		
		preferences.edit().putBoolean("is_submit_case_enabled", isEnabled).commit();
	}
	
	public static boolean isSubmitCaseEnabled(Context context){
		boolean isSubmitCaseEnabled = SecurePreferences.getInstance(context).getBoolean("is_submit_case_enabled", true);
		return isSubmitCaseEnabled;
	}

	
	public static void setGenerateUniqueDeviceId(Context context, boolean isEnabled) {
		SecurePreferences preferences =  SecurePreferences.getInstance(context);		
		preferences.edit().putBoolean("is_generate_unique_device_id_enabled", isEnabled).commit();
	}
	
	public static boolean isGenerateUniqueDeviceIdEnabled(Context context){
		boolean isGenerateUniqueDeviceIdEnabled = SecurePreferences.getInstance(context).getBoolean("is_generate_unique_device_id_enabled", true);
		return isGenerateUniqueDeviceIdEnabled;
	}
	
	public static void setAppUtilizationCollectionEnabled(Context context, boolean isEnabled) {
		SecurePreferences preferences =  SecurePreferences.getInstance(context);		
		preferences.edit().putBoolean("is_app_utilization_feature_enabled", isEnabled).commit();
	}

	public static boolean isAppUtilizationCollectionEnabled(Context context){
		boolean isAppUtilEnabled = SecurePreferences.getInstance(context).getBoolean("is_app_utilization_feature_enabled", true);
		return isAppUtilEnabled ;
	}

	/**
	 * @return Default server URL (default server to connect to)
	 */
	private static String getDefaultServerUrl() {
		String url;
		/* Server type is fixed at build time: 1 stabling, 2 daily, 3 production, otherwise regression */
		switch (3) {
		case 1:
			url = "https://stabling.agent.example";
			break;
		case 2:
			url = "https://daily.agent.example";
			break;
		case 3:
			url = "https://www.agent.example"; 
			break;
		default:
			url = "https://regression.agent.example"; 
		}
		return url;
	}

	/**
	 * This method will always return the server URL that is passed as argument to it.  
	 * Used by developer/tester to select server URL from UI
	 * @param selectedServerType
	 * @return Server URL from configurations
	 */
	public static String getSelectedServerUrl(int selectedServerType) {
		String url;
		// The number comes from the caller. 1, 2 and 3 map to the same URLs as
		// getDefaultServerUrl, and any other number, such as 0 or 4, falls to the regression
		// server.
		switch (selectedServerType) {
		case 1:
			url = "https://stabling.agent.example";
			break;
		case 2:
			url = "https://daily.agent.example";
			break;
		case 3:
			url = "https://www.agent.example"; 
			break;
		default:
			url = "https://regression.agent.example"; 
		}
		return url;

	}

	public static boolean getShouldCheckAntiTheft(Context context) {
		boolean shouldCheckAntiTheftMode;
		// The stored flag is read only when the device supports anti-theft. On unsupported devices
		// the result is false whatever was saved; on supported devices it is true until
		// setShouldCheckAntiTheft stores false.
		if (isAntiTheftModeSupported(context)) {
			SecurePreferences securePrefs = SecurePreferences.getInstance(context);
			shouldCheckAntiTheftMode = securePrefs.getBoolean("should_check_for_anti_theft", true);
			LogUtil.d(TAG, "getShouldCheckAntiTheft : " + shouldCheckAntiTheftMode);
		} else {
			shouldCheckAntiTheftMode = false;
		}
		
		return shouldCheckAntiTheftMode;

	}

	public static void setShouldCheckAntiTheft(Context context, boolean checkForAntiTheft) {
		LogUtil.d(TAG, "setShouldCheckAntiTheft : " + checkForAntiTheft);
		SecurePreferences securePrefs = SecurePreferences.getInstance(context);
		securePrefs.edit().putBoolean("should_check_for_anti_theft",checkForAntiTheft).commit();
	}

	public static boolean isAntiTheftModeSupported(Context context) {
		LogUtil.d(TAG, "isAntiTheftModeSupported");
		// All three conditions must hold: the app is installed as a system app, /persist/a4b/
		// exists, and the OS release is at least 5.0.2. The && chain stops at the first false
		// check, so the later checks and their log lines may not run.
		boolean antiTheftSupportedByDevice = isTPMPreLoaded(context) && isFileExists("/persist/a4b/")
				&& compareOSVersionToAntiTheftMinOS();
		return antiTheftSupportedByDevice;
	}

	public static boolean compareOSVersionToAntiTheftMinOS() {
		boolean result = false;
		// Reuses the catalog comparison with 5.0.2 as the catalog version, so "update available"
		// means the running release is older. Release 6.0 gives 5 < 6, no update, so the result is
		// true. Release 4.4.4 gives 5 > 4, so false. Release 5.0 matches on two parts, but 5.0.2
		// has a third part, so false.
		int comp = appHasUpdateAvailable("5.0.2",
				Build.VERSION.RELEASE) ? -1 : 0;
		if (comp >= 0) {
			result = true;
		}
		return result;
	}

	public static boolean isTPMPreLoaded(Context context) {
		boolean tpmPath = false;
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), 0);
			// FLAG_SYSTEM is set for packages installed in the system image. The
			// NameNotFoundException branch also yields false.
			if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
				tpmPath = true;
			}
		} catch (NameNotFoundException e) {
			tpmPath = false;
		}
		return tpmPath;
	}

	public static boolean isAntiTheftModeOn(Context context) {
		boolean isAntiTheftModeOn =  SecurePreferences.getInstance(context).getBoolean("anti_theft_mode", false);
		return isAntiTheftModeOn;
	}

	public static void setAntiTheftMode(Context context, boolean isAntitheftModeOn) {
		SecurePreferences securePrefs = SecurePreferences.getInstance(context);
		securePrefs.edit().putBoolean("anti_theft_mode", isAntitheftModeOn).commit();
	}

	public static boolean isFileExists(String filePath) {
		LogUtil.d(TAG, "isFileExists path: " + filePath);
		boolean fileExists = false;
		File file = new File(filePath);
		// new File never returns null, so exists() alone decides. A directory path, like the one
		// passed by isAntiTheftModeSupported, counts as existing.
		if (file != null) {
			fileExists = file.exists();
		}
		LogUtil.d(TAG, "isFileExists : " + fileExists);
		return fileExists;
	}
	
	
	public static boolean isEnrolledOrAntiTheftModeOn(Context ctx) {
		boolean isUserEnrolled = false;
		boolean result = false;
		isUserEnrolled = SecurePreferences.getInstance(ctx).getBoolean("is_enrolled",false);
		// True when either the is_enrolled flag or the anti_theft_mode flag is set; both default
		// to false.
		if(true == isUserEnrolled || true == isAntiTheftModeOn(ctx)) {
			result = true;
		}
		LogUtil.d(TAG, "isEnrolledOrAntiTheftModeOn: " + result);
		return result;
	}
	
	public static void launchDeviceAdminPrompt(Context ctx) {
		LogUtil.d(TAG, "Device admin is not active. Launch device admin prompt");
		// Opens the security activity with the launchDeviceAdminActivity action. NEW_TASK lets a
		// non-activity context start it, and CLEAR_TASK drops any existing task first.
		Intent activationIntent = new Intent(ctx, AgentSecurity.class);
		activationIntent.setAction("launchDeviceAdminActivity");
		activationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		ctx.startActivity(activationIntent);
	}

	/**
	 * Each onboarding step is tracked by its own flag, all defaulting to false. Sign-in is judged
	 * by a non-empty authentication_token instead of a flag, and authentication reads the same
	 * is_enrolled key as isEnrolledOrAntiTheftModeOn.
	 */
	public static boolean isApiNegotiationAlreadyDone(Context ctx) {
		return SecurePreferences.getInstance(ctx).getBoolean("key_is_api_negotiation_done", false);
	}
	
	public static boolean isSignInAlreadyDone(Context ctx) {
		String userAuthToken = SecurePreferences.getInstance(ctx).getString(
				"authentication_token", null);
		return !TextUtils.isEmpty(userAuthToken);
	}
	
	public static boolean isProvisioningAlreadyDone(Context ctx) {
		return SecurePreferences.getInstance(ctx).getBoolean("key_is_provisioing_done", false);
	}
	
	public static boolean isRegistrationAlreadyDone(Context ctx) {
		return SecurePreferences.getInstance(ctx).getBoolean("key_is_registration_done", false);
	}
	
	public static boolean isAuthenticationAlreadyDone(Context ctx) {
		return SecurePreferences.getInstance(ctx).getBoolean("is_enrolled", false);
	}
	
	public static boolean isDebug (Context ctx) {
	    boolean isDebuggable= false;
		// Compares the subject of each signing certificate with the distinguished name of the
		// Android SDK's generated debug key. The loop stops at the first match, so true means some
		// certificate matched. Any failure, such as a certificate that cannot be parsed, is logged
		// and gives false.
		X500Principal DEBUG_DN = new X500Principal(
			     "CN=Android Debug,O=Android,C=US" );
		try {
			PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature signatures[] = pinfo.signatures;
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			if(null != signatures) {
				for ( int i = 0; i < signatures.length;i++)
				{   
				    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
				    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
				    isDebuggable =  cert.getSubjectX500Principal().equals(DEBUG_DN);
				    if (isDebuggable)
				        break;
				} 
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	    return isDebuggable;
	}
	
	public static String getAppVersionName(Context mContext, String packageName) {
		// Falls back to "0" when the package is not installed. An installed package without a
		// versionName yields null.
		String version = "0";
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
			version = pInfo.versionName;
			
		} catch (NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * This method is used to check if given package name is installed or not
	 * @param mContext
	 * @param packageName
	 * @return true if package is installed
	 */
	public static boolean isPackageInstalled(Context mContext, String packageName) {
		boolean isPackageInstalled = false;
		try {       
			mContext.getPackageManager().getPackageInfo(packageName, 0);
			isPackageInstalled = true;
		} 
		catch (NameNotFoundException e) {
		}

		return isPackageInstalled;
	}
	
	/**
	 * This method will get the installed package information for a given package.
	 * @param context
	 * @param packageName
	 * @return the package information, or null if the package is not installed
	 */
	public static PackageInfo getInstalledPackage(Context context, String packageName) {
		PackageInfo packageInfo = null;
		try {
			// Unlike isPackageInstalled, a missing package is logged as an error before null is
			// returned.
			packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
		}
		catch (NameNotFoundException e) {
			LogUtil.e(TAG, "Couldn't find package: " + packageName, e);
		}
		return packageInfo;
	}
	
	/**
	 * This method has logic to check if given installed package has lower version than available package 
	 * in catalog. The version string splits into sub versions and then each sub version is being compared
	 * in order; the first sub version that differs decides the result.
	 * Example: If app catalog version is 1.2.3 and installed app version is 1.1.4,
	 * the first sub versions are equal and the second sub version 2 > 1, so an update is available.
	 * If all compared sub versions are equal but the catalog version has more sub versions, an update is available.
	 *   
	 * @param appCatalogVersionString
	 * @param installedAppVersionString
	 * @return true if the catalog version is newer than the installed version
	 */
	public static boolean appHasUpdateAvailable(String appCatalogVersionString,
			String installedAppVersionString) {
		/* Split the version string */
		ArrayList<Integer> appCatalogVersions = tryToSplitVersion(appCatalogVersionString);
		// Both strings become integer lists first, so the comparison is numeric. Catalog 1.10 is
		// newer than installed 1.9 because 10 > 9, even though a plain string comparison would
		// order them the other way.
		ArrayList<Integer> installedAppVersions = tryToSplitVersion(installedAppVersionString);

		int appCatalogVersionLength = appCatalogVersions.size();
		int installedAppVersionsLength = installedAppVersions.size();

		LogUtil.d(TAG, "app catalog versions: " + appCatalogVersions.toString());
		LogUtil.d(TAG, "installed versions: " + installedAppVersions.toString());

		/* Compare each sub version with respective sub version */
		for (int i = 0; i < appCatalogVersionLength; i++) {
			// By this rule catalog 1.0 against installed 1 also counts as newer.
			if (i >= installedAppVersionsLength) {
				/* If the versions are the same, but catalog version has more sub versions => catalog version is newer*/
				LogUtil.d(TAG, "App catalog version has more sub-version than installed app version - Update is available");

				return true;
			}
			else if (appCatalogVersions.get(i) < installedAppVersions.get(i)) {
				LogUtil.d(TAG, "App catalog sub-version is lower than the installed app sub-version - No update is available");
				return false;
			}
			else if (appCatalogVersions.get(i) > installedAppVersions.get(i)) {
				LogUtil.d(TAG, "App catalog sub-version is higher than the installed app sub-version - Update is available");
				return true;
			}
		}

		LogUtil.d(TAG, "App version is the same, already installed");

		// Reached when every catalog part matched and the installed version has at least as many
		// parts. For example, catalog 2.0 against installed 2.0 or 2.0.1 gives false.
		return false;
	}


	/**
	 * Try to split the version string into different versions
	 * Note: Assume subversions only contain numbers,
	 * i.e. 1.0.0 is acceptable, 1.0.A is NOT
	 * @param versionString
	 * @return list of subversions
	 */
	private static ArrayList<Integer> tryToSplitVersion(String versionString) {
		ArrayList<Integer> versions = new ArrayList<Integer>();

		StringBuilder versionItem = new StringBuilder();
		// Each run of digits becomes one number, and any delimiter character ends the current run.
		// Characters that are neither, such as letters and control characters, are skipped without
		// ending the run. "1.0.A" gives [1, 0], "1.2a3" gives [1, 23] because the letter does not
		// split the digits, and "v2" gives [2]. Doubled delimiters add nothing because an empty
		// run is not parsed.
		for (char character : versionString.toCharArray()) {
			if (charIsDelimiter(character)) {
				if (versionItem.length() > 0) {
					int versionNumber = stringToInteger(versionItem.toString());
					if (versionNumber > -1) {
						versions.add(versionNumber);
					}
					versionItem = new StringBuilder();
				}
			}
			else if (charIsNumber(character)) {
				versionItem.append(character);
			}
		}

		// Flushes the last run, which has no trailing delimiter in strings such as 1.2.3.
		if (versionItem.length() > 0) {
			int versionNumber = stringToInteger(versionItem.toString());
			if (versionNumber > -1) {
				versions.add(versionNumber);
			}
		}

		return versions;
	}

	/**
	 * Returns -1 when parsing fails, and callers skip that run. Runs hold only digits, so failure
	 * happens on overflow, for example the eleven digits of 99999999999, which exceed
	 * Integer.MAX_VALUE.
	 */
	private static int stringToInteger(String versionItem) {
		int versionNumber = -1;
		try {
			versionNumber = Integer.parseInt(versionItem);
		}
		catch (NumberFormatException e) {
			e.printStackTrace();
			LogUtil.e(TAG, "Error converting version to string. Skip this batch", e);
		}
		return versionNumber;
	}

	/**
	 * Delimiters are the ASCII space and punctuation ranges 32-47, 58-64 and 91-96, plus every
	 * char from 123 up, which covers all non-ASCII characters. Digits (48-57) and letters fall
	 * outside these ranges.
	 */
	private static boolean charIsDelimiter(char character) {
		return (character >= 32 && character <= 47) ||
				(character >= 58 && character <= 64) ||
				(character >= 91 && character <= 96) ||
				(character >= 123);
	}

	private static boolean charIsNumber(char character) {
		return (character >= 48 && character <= 57);
	}

	/**
	 * This method is used to get last updated time for the package
	 * @param mContext
	 * @param packageName
	 * @return last updated time for the package
	 */
	public static long getPackageLastUpdatedTime(Context mContext, String packageName) {
		// Returns 0 when the package is not installed; otherwise lastUpdateTime in milliseconds
		// since the epoch.
		long lastUpdatedTime = 0l;
		try {       
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
			lastUpdatedTime = packageInfo.lastUpdateTime;
		} catch (NameNotFoundException e) {
		}
		return lastUpdatedTime;
	}
	
	/**
	 * This method help lock orientation to the one in which the device is being used currently
	 */
	public static void lockOrientation(Activity resume) {
		
		// TODO check if we can restrict the orientation at the application level for phones
		final Display display = resume.getWindowManager().getDefaultDisplay();
		final int rotation = display.getRotation();
		Point size = new Point();
		display.getSize(size);
		final int height = size.y;
		final int width = size.x;
		
		// Devices whose type is Smartphone, compared without case, keep their orientation
		// unlocked.
		if (!LighthouseApplication.mDeviceType.equalsIgnoreCase("Smartphone"))
		{
		// getRotation is relative to the display's natural orientation, so rotation alone cannot
		// tell portrait from landscape, and the current width and height settle it. Example:
		// ROTATION_90 at 1280x800 is a natural-portrait device turned sideways and locks to
		// LANDSCAPE. At 800x1280 it is a natural-landscape device turned, and locks to
		// REVERSE_PORTRAIT.
		switch (rotation) {
		case Surface.ROTATION_90:
			if (width > height) {
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
			break;

		case Surface.ROTATION_180:
			if (height > width) {
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			} else { 
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			}
			break;

		case Surface.ROTATION_270:
			if (width > height) {
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			break;

		default :
			// Natural orientation: the lock follows whichever side is longer right now, and a
			// square display locks to landscape.
			if ((height > width)) {
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else { 
				resume.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		}
	}
	
	/* Convert Date to String*/
	public static String getStringRepresentationOfDate(Date date) {
		return simpleDateFormat.format(date);
	}

	/* Convert String to Date*/
	public static Date getDateObjectFromString(String dateStr) {
		// The current time is the fallback, so a string that cannot be parsed yields now rather
		// than null or an exception.
		Date date = new Date();
		try {
			date = simpleDateFormat.parse(dateStr);
		} catch (ParseException e) {
			LogUtil.e(TAG, "Incorrect Date format. Parse Exception : " + e.toString());
			e.printStackTrace();
		}
		return date;
	}
	
	
	public static boolean isDeviceLocked(Context mContext) {
		DevicePolicyManager mDevicePolicyManager;
		boolean IsDeviceLocked = false;
		LogUtil.d(TAG, "in isDeviceLocked() ");
		try {
			mDevicePolicyManager = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// The current quality is read first so it can be restored after the probe.
			int currentPasswordQuality = 	mDevicePolicyManager.getPasswordQuality(LighthouseApplication.sDeviceAdmin);
			/* Temporarily require any kind of password to test whether one is set */
			mDevicePolicyManager.setPasswordQuality(	LighthouseApplication.sDeviceAdmin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

			// isActivePasswordSufficient checks the current screen lock against the policy just
			// set. With SOMETHING, any PIN, pattern or password counts as locked.
			IsDeviceLocked = mDevicePolicyManager.isActivePasswordSufficient();
			/* Reset the policy back to what it was before we made our change above */ 
			mDevicePolicyManager.setPasswordQuality(LighthouseApplication.sDeviceAdmin,currentPasswordQuality);

			LogUtil.d(TAG, "IsDeviceLocked:"+IsDeviceLocked);
		} catch(Exception e) {
			// Any failure, such as the admin component not being active, reports the device as not
			// locked.
			IsDeviceLocked = false;
			e.printStackTrace() ;
			LogUtil.d(TAG, "Exception in checking isDeviceLocked :-"+e.toString());
		}

		return IsDeviceLocked;
	}
	
	//returns the tenant ID from auth_token JWT encoded
		public static String getTenantIdFromAuthToken(Context mContext) {
			
			LogUtil.d(TAG, "in getTenantIdFromAuthToken() ");

			String auth_token = SecurePreferences.getInstance(mContext).getString("authentication_token", "");
			String tenantID = "";
			try {
				// A missing token becomes an empty string, whose split has no payload part. The
				// resulting exception, like a missing or non-string tenant claim, is caught and
				// leaves tenantID empty.
				String jsonBody = decodeJsonFromAuthToken(auth_token);
				JSONObject jsonObj = new JSONObject(jsonBody);
				tenantID = (String) jsonObj.get("tenant");
				
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.d(TAG, "Exception in getting tenantID from auth_token e="+e.toString());				
			}
			LogUtil.d(TAG, "========= tenantID="+tenantID);
			return tenantID;					
		}
		
		public static String decodeJsonFromAuthToken(String JWTEncoded) throws Exception {
			LogUtil.d(TAG, "in decodeJsonFromAuthToken()");
			String jsonBody = "";
			String[] split;
			try {
				// split takes a regex, so the dot is escaped. A JWT has header, payload and
				// signature parts; only the first two are decoded, and the header only for
				// logging. Fewer than two parts throws ArrayIndexOutOfBoundsException to the
				// caller, because only encoding errors are caught here.
				split = JWTEncoded.split("\\.");
				LogUtil.d("JWT_DECODED", "Header: " + getJson(split[0]));
				jsonBody = getJson(split[1]);
				LogUtil.d("JWT_DECODED", "Body: " + jsonBody);
			} catch (UnsupportedEncodingException e) {
				LogUtil.d(TAG, "UnsupportedEncodingException e="+e.toString());
			}
			return jsonBody;	
		}
		
		
		private static String getJson(String strEncoded) throws UnsupportedEncodingException{        
		    // JWT parts use the URL-safe Base64 alphabet, hence URL_SAFE. The decoded bytes are
		    // read as UTF-8 JSON text.
		    byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
		    return new String(decodedBytes, "UTF-8");
	   }

		public static void setAppUtilCollectionTimePeriodForDebug(Context context, int duration) {
			SecurePreferences preferences =  SecurePreferences.getInstance(context);		
			preferences.edit().putInt("app_util_collection_time_period", duration).commit();
		}

		public static int getAppUtilCollectionTimePeriodForDebug(Context context) {
		    SecurePreferences preferences =  SecurePreferences.getInstance(context);
		    // The period is in days, since startAppUtilAlarm converts it with TimeUnit.DAYS.
		    // Config.APP_UTIL_COLLECTION_TIME_PERIOD applies until a value is stored.
		    return preferences.getInt("app_util_collection_time_period", Config.APP_UTIL_COLLECTION_TIME_PERIOD);
		}

		public static String getDateTimeInISO8601(long timeInMs) {
			// Compact basic ISO 8601 form: four-digit year, month and day, a literal T, then
			// hours, minutes and seconds on a 24-hour clock, always in UTC whatever the device's
			// zone.
			DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
			TimeZone tz = TimeZone.getTimeZone("UTC");
			df.setTimeZone(tz);
			return df.format(new Date(timeInMs)); 
		}
		
		public static Date getDateInISO8601(String formattedDateTime) {
			Date date = null;
			try {
				DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
				TimeZone tz = TimeZone.getTimeZone("UTC");
				df.setTimeZone(tz);
				// Parses the UTC form written by getDateTimeInISO8601 with a new formatter on each
				// call. Unlike getDateObjectFromString, it returns null for a string it cannot
				// parse.
				date = df.parse(formattedDateTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			return date; 
		}

		/**
		 * Returns "versionName,label" of the given installed package, or "(unknown),(unknown)" if not found
		 */
		public static String GetApplicationName(Context context, String packageName) {
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
			// Walks every installed package and returns at the first whose package name matches
			// without regard to case. The result is the versionName and the label joined by a
			// comma.
			for (int i = 0; i < packageInfoList.size(); i++) {
				PackageInfo packageInfo = packageInfoList.get(i);
				if (packageInfo.applicationInfo.packageName.equalsIgnoreCase(packageName)) {
					return packageInfo.versionName + "," + packageInfo.applicationInfo.loadLabel(pm).toString();
				}
			}
			return "(unknown),(unknown)";
		}
		
		public static boolean isAppUtilAlarmActive(Context mContext) {
			
			boolean isAlarmRunning = false;
			Intent intent = new Intent(mContext, TMAppUtilizationReceiver.class);
			// FLAG_NO_CREATE returns the existing broadcast PendingIntent, or null, without
			// creating one. A non-null result means startAppUtilAlarm registered it and
			// stopAppUtilAlarm has not cancelled it yet. The intent target and request code 0 must
			// match those used when scheduling, or the lookup misses.
			PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
			isAlarmRunning = (pIntent != null);
			LogUtil.e(TAG, "In isAppUtilServiceRunning :" + isAlarmRunning);
			return isAlarmRunning;
		}

		public static void startAppUtilAlarm(Context mContext, long triggerTime) {
			LogUtil.e(TAG, "In startAppUtilService() method");
			// Nothing is scheduled while the app-utilization toggle is off.
			if (isAppUtilizationCollectionEnabled(mContext)) {
			    Intent alarm = new Intent(mContext, TMAppUtilizationReceiver.class);
		        // The stored period is in days; 7 days, for example, becomes 604800000 ms between
		        // repeats.
		        long timeInMs = TimeUnit.DAYS.toMillis(getAppUtilCollectionTimePeriodForDebug(mContext));
		        // Scheduling is skipped when a PendingIntent already exists, so repeated calls
		        // keep the first trigger time instead of restarting the schedule.
		        if(!isAppUtilAlarmActive(mContext)){
		    			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarm, 0);
		    	        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		    	        // With RTC_WAKEUP, triggerTime is wall-clock milliseconds and the device
		    	        // wakes for it. Inexact repeating lets the system shift deliveries to
		    	        // batch them.
		    	        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, triggerTime, timeInMs, pendingIntent);
	        	}
			}
			LogUtil.e(TAG, "End of startAppUtilService() method");
		}

		public static void stopAppUtilAlarm(Context mContext) {
			LogUtil.d(TAG, "In stopAppUtilService() method");
			try {
				SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
				Intent intent = new Intent(mContext, TMAppUtilizationReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
		        AlarmManager alarmManager = (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
		        // When the PendingIntent exists, both the alarm and the PendingIntent are
		        // cancelled; cancelling the PendingIntent makes isAppUtilAlarmActive return false
		        // afterwards. The stored sync timestamps are removed as well, so a later start
		        // begins without old sync times.
		        if(isAppUtilAlarmActive(mContext)){
		        	alarmManager.cancel(pendingIntent);
		        	pendingIntent.cancel();
		        	if(mSharedPref.contains("lastApplicationUtilizationSyncTime"))
		        		mSharedPref.edit().remove("lastApplicationUtilizationSyncTime").commit();
		        	if(mSharedPref.contains("lastApplicationUtilizationSyncFailedTime"))
		        		mSharedPref.edit().remove("lastApplicationUtilizationSyncFailedTime").commit();
		        }
			} catch(Exception e) {
				LogUtil.e(TAG, "Error while stopping appUtil service: ", e);
				e.printStackTrace();
			}
			LogUtil.d(TAG, "End of stopAppUtilService() method");
		}
}
