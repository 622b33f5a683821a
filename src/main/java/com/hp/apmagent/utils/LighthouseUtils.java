/*
 * Static helpers for the device agent, grouped around one shared store: SecurePreferences keys
 * that paired setters and getters write and read, each getter supplying its own default when the
 * key is absent. Other helpers query device state, such as location mode, foreground status,
 * signing certificate, password sufficiency, package data and preload status. GCM registration
 * caches its id together with the app version code, so an upgrade forces a new registration.
 * logOut tears the agent down in a fixed order: WiFi entries, stored data, notifications, device
 * admin, timers, keystore, alarms and app rows. Version strings are compared numerically by
 * splitting them on punctuation. Auth tokens are read by Base64URL-decoding their middle segment
 * as JSON.
 */
package com.hp.apmagent.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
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
import android.content.pm.Signature;
import android.graphics.Point;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Display;
import android.view.Surface;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.activity.AgentSecurity;
import com.hp.apmagent.activity.AgentSplashActivity;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.impl.LighthouseImpl;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.manager.WifiConfigManager;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.PeripheralProperties;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.model.lpolicy.WiFiCatalogItem;
import com.hp.apmagent.receiver.TMAppUtilizationReceiver;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.model.PeripheralInfo;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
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

public class LighthouseUtils {

    private static final String TAG = LighthouseUtils.class.getSimpleName();


    /**
     * One formatter shared by getStringRepresentationOfDate and getDateObjectFromString; it uses
     * the device's default time zone, so strings written in one zone parse back to a different
     * instant in another.
     */
    private static final DateFormat simpleDateFormat = new SimpleDateFormat(
            "yyyy/MM/dd HH:mm:ss");


    /**
     * Writes false under the deviceUnauthorized key and commits it synchronously. It then replaces
     * all pending notifications with the unauthorized one, and opens the AgentSecurity screen only
     * when the app is in the foreground, so a background agent just leaves the notification.
     */
    public static void deviceUnauthorized(Context context) {

        SecurePreferences sharedPref = SecurePreferences.getInstance(context);
        sharedPref.edit().putBoolean("deviceUnauthorized", false)
                .commit();
        NotificationController notificationController = NotificationController
                .getInstance(context);
        notificationController.cancelAll();
        notificationController.showDeviceUnauthorizedNotification();

        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, because that context
        // has no task of its own.
        boolean isAppOnForeground = isAppOnForeground(context);
        if (isAppOnForeground) {
            Intent intent = new Intent(context, AgentSecurity.class);
            intent.setAction("deviceUnauthorized");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.getApplicationContext().startActivity(intent);
        }

    }

    /**
     * True only if a process whose name equals the package name has IMPORTANCE_FOREGROUND.
     * Secondary processes named "package:suffix" never match, and a null process list gives false.
     */
    private static boolean isAppOnForeground(Context context) {
        boolean isOnForeground = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        if (appProcesses == null) {
            return isOnForeground;
        }
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                isOnForeground = true;
                break;
            }
        }
        return isOnForeground;
    }

    /**
     * Only camera peripherals are collected. Each one becomes a PeripheralProperties carrying its
     * type as the class and a parameter map with exactly the keys "location" and "enabled". No
     * cameras gives an empty list, not null.
     */
    public static ArrayList<PeripheralProperties> getPeripheralProperties(
            Context context) {
        DeviceManager deviceManager = DeviceManager.getInstance(context);
        ArrayList<PeripheralProperties> peripherals = new ArrayList<PeripheralProperties>();
        ArrayList<PeripheralInfo> cameraProperties = deviceManager
                .getCameraProperties();

        for (PeripheralInfo nextPeripheral : cameraProperties) {
            PeripheralProperties item = new PeripheralProperties();
            item.setPeripheralClass(nextPeripheral.getPeripheralType());

            HashMap<String, Object> peripheralParams = new HashMap<String, Object>();
            peripheralParams.put("location",
                    nextPeripheral.getPeripheralLocation());
            peripheralParams.put("enabled", nextPeripheral.isEnabled());
            item.setParameters(peripheralParams);

            peripherals.add(item);
        }


        return peripherals;
    }

    /**
     * Returns this package's own versionCode. A NameNotFoundException is rethrown unchecked
     * instead of being returned as a sentinel, so callers such as the GCM cache check never see a
     * fake version.
     */
    public static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }

    }

    /**
     * Returns false when location is off. On KitKat and later it reads LOCATION_MODE; on older
     * releases it treats an empty LOCATION_PROVIDERS_ALLOWED list as off.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean getLocationSettings(Context appContext) {
        boolean isDeviceTrackingAllowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = 0;
            try {
                // If the setting is missing, mode keeps its initial 0, which is the value of
                // LOCATION_MODE_OFF, so a missing setting reports tracking as disallowed.
                mode = Settings.Secure.getInt(appContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (Settings.Secure.LOCATION_MODE_OFF == mode) {

                isDeviceTrackingAllowed = false;
            }
        } else {
            String locationProviders = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (TextUtils.isEmpty(locationProviders)) {
                isDeviceTrackingAllowed = false;
            }
        }
        return isDeviceTrackingAllowed;
    }

    /**
     * The stored key records that tracking is disabled, so the result is its negation. With no
     * stored value, false is read and true is returned.
     */
    public static boolean isLocationProviderEnabled(Context context) {
        boolean location_policy_enabled = SecurePreferences.getInstance(context).getBoolean("disable_location_tracking", false);

        return !location_policy_enabled; // toggle the variable
    }

    /**
     * Returns the cached id while it is still valid. Otherwise it unregisters, registers again
     * with SENDER_ID, and stores the new id together with the current versionCode so that
     * getGCMRegistrationID can detect upgrades. GoogleCloudMessaging.register blocks on the
     * network, so this must run off the main thread. Being synchronized keeps two callers from
     * registering at the same time.
     */
    public static synchronized String registerWithGCM(Context context) {
        String regId = getGCMRegistrationID(context);
        if (true == TextUtils.isEmpty(regId)) {
            // Resetting to null makes a failed attempt return null, not the empty string that
            // getGCMRegistrationID uses to flag a version change.
            regId = null;
            try {
                LogUtil.i(TAG, "GCM GoogleCloudMessaging register");
                GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                if (gcm != null) {
                    try {
                        gcm.unregister();
                    } catch (Exception e) {
                        // We don't really care whether the 'unregister'
                        // worked, so ignore ex.
                    }
                    regId = gcm.register(Constants.SENDER_ID);
                    if (!TextUtils.isEmpty(regId)) {
                        SecurePreferences sp = SecurePreferences.getInstance(context);
                        SecurePreferences.Editor e = sp.edit();
                        e.putString("registrationID",
                                regId);
                        e.putInt("appVersion",
                                getAppVersion(context));
                        e.commit();
                        LogUtil.d(TAG, "Registration successful");
                    }
                }

            } catch (Exception e) {
                LogUtil.e(TAG, "Failed registration", e);
                e.printStackTrace();
            }
            // Any failure, whether an exception or an empty id, hands retrying to
            // TPMController.scheduleGCMRegistration, and this call returns null.
            if (true == TextUtils.isEmpty(regId)) {
                TPMController.getInstance(context).scheduleGCMRegistration();
            }
        }
        return regId;
    }

    /**
     * Returns null if no id was ever stored. It returns "" if the id was stored under a different
     * versionCode, for example stored at 41 while the app now reports 42. Callers treat both as
     * "must register".
     */
    public static String getGCMRegistrationID(Context context) {
        SecurePreferences sp = SecurePreferences.getInstance(context);
        String regId = sp.getString("registrationID", null);
        if (!TextUtils.isEmpty(regId)) {
            int registeredVersion = sp.getInt(
                    "appVersion",
                    Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);

            LogUtil.i(TAG, "getGCMRegistrationID registeredVersion:" + registeredVersion);
            LogUtil.i(TAG, "getGCMRegistrationID currentVersion:" + currentVersion);

            if (registeredVersion != currentVersion) {
                LogUtil.i(TAG, "App version changed.");
                regId = "";
            }
        }
        return regId;
    }


    public static String getClientType(Context context) {
        return Constants.CLIENT_TYPE_ANDROID;

    }

    /**
     * Reads the stream to its end in 4096-byte chunks. It returns null if a read fails, and throws
     * for a null stream. The input stream is left open for the caller to close.
     */
    public static byte[] toByteArray(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("Required argument can not be null");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] result = null;

        byte[] buf = new byte[4096];
        try {
            int r;
            while ((r = in.read(buf)) != -1) {
                baos.write(buf, 0, r);
            }
            result = baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * WiFi entries are forgotten before clearApplicationData, which deletes the WiFiCatalogItem
     * rows through clearDatabase.
     */
    public static void logOut(Context context) {
        WifiConfigManager manager = WifiConfigManager.getInstance(context);
        manager.forget(WiFiCatalogItem.restoreAll(context));

        clearApplicationData(context);
        NotificationController.getInstance(context).cancelAll();

        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Removing the admin only when active avoids calling removeActiveAdmin for an admin that
        // was never granted.
        if (dpm.isAdminActive(LighthouseApplication.sDeviceAdmin)) {
            dpm.removeActiveAdmin(LighthouseApplication.sDeviceAdmin);
        }

        LighthouseApplication.unRegisterUserPresentReceiver(context);

        // clear alarms
        LighthouseImpl lighthouseImpl = LighthouseImpl.getInstance(context);
        lighthouseImpl.stopJobPolling();
        lighthouseImpl.stopHeartbeat();
        SecurityImpl securityImpl = SecurityImpl.getInstance(context);
        securityImpl.stopPolicyTimer();

        // The keystore is emptied, re-initialised and saved in that order, so the persisted store
        // is a fresh empty one rather than the old contents.
        KeyStoreUtils keyStoreUtils = KeyStoreUtils.getInstance(context);
        keyStoreUtils.clearKeystore();
        keyStoreUtils.initKeyStore();
        keyStoreUtils.save();
        stopAppUtilAlarm(context);
        // Stop analytics data running status
        APMUtils.stopNetworkStatsAlarm(context);
        APMUtils.stopBatteryInfoAlarm(context);
        APMUtils.stopStorageInfoAlarm(context);
        APMUtils.stopMemoryEventAlarm(context);

        // delete installed apps data from DB on logout
        DeviceAppItem.delete(context, DeviceAppItem.CONTENT_URI, null, null);

    }

    /**
     * Relaunches the splash activity as the root of a new task. CLEAR_TASK finishes any activities
     * already in the agent's task, so back navigation cannot return to pre-restart screens.
     */
    public static void restartTPM(Context context) {

        if (context == null) {
            throw new IllegalArgumentException(
                    "Context can not be null");
        }
        Intent launchIntent = new Intent(context, AgentSplashActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        LogUtil.d(TAG, "launching intent : " + launchIntent.toString());
        context.startActivity(launchIntent);

    }

    /**
     * Preferences are wiped first. The tables are then emptied through the content resolver, and
     * every entry in the app data directory, which is the parent of the cache dir, is deleted
     * except "lib" and "databases". The databases folder survives, so the providers keep working
     * on empty tables.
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
                    if (!"lib".equals(s) && !"databases".equals(s)) {
                        deleteDir(new File(appDir, s));
                    }
                }
            }
        }
        // getShouldCheckAntiTheft defaults to true when the key is missing, so after the clear
        // above the flag must be written back explicitly as false.
        setShouldCheckAntiTheft(context, false);
    }

    /**
     * Each delete passes null selection arguments, which removes all rows. If one delete throws,
     * the deletes after it in the list are skipped.
     */
    private static void clearDatabase(Context context) {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            contentResolver.delete(Job.CONTENT_URI, null, null);
            contentResolver.delete(Event.CONTENT_URI, null, null);
            contentResolver.delete(DeviceProperties.CONTENT_URI, null, null);
            contentResolver.delete(AppCatalogItem.CONTENT_URI, null, null);
            contentResolver.delete(WiFiCatalogItem.CONTENT_URI, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Depth-first: children are deleted before their directory. The first failed deletion stops
     * the walk and returns false. A plain file goes straight to delete().
     */
    private static boolean deleteDir(File dir) {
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


    /**
     * Lets blocking work fail fast with IllegalStateException when it is called on the main
     * looper's thread.
     */
    public static void checkIfUIThread() {
        // If this is running on the main thread we are in trouble, so prevent it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException
                    ("This cannot be called on the main (UI) thread.");
        }
    }

    /**
     * Lazily fills in the default URL and persists it, so later calls return the stored value even
     * if the defaults change.
     */
    public static String getServerUrl(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        String url = preferences.getString("server_url", "");
        if (TextUtils.isEmpty(url)) {
            url = getDefaultServerUrl();
            preferences.edit()
                    .putString("server_url", url)
                    .commit();
        }
        return url;
    }

    /**
     * The host is lowercased and split on dots. A first label of "www" maps to the fixed "us"
     * page. Any other first label becomes the path segment, for example host
     * "tenant1.service-one.example" gives ".../tenant1/enduser_ticket_ui/...". The domain is
     * chosen by whether the host contains "service-one". The url must be absolute with a host;
     * otherwise getHost() returns null and this throws.
     */
    public static String getICMUrl(String url) {
        String tenant = URI.create(url).getHost().toLowerCase();
        String [] splitCaseUrl = tenant.split("\\.");
        String icmUrl ;
        if(splitCaseUrl[0].equalsIgnoreCase("www")){
            icmUrl = "https://micro_ui.service-one.example/us/enduser_ticket_ui/index.html#/";
        }else{
            if(tenant.contains("service-one")){
                icmUrl = "https://micro_ui.service-one.example/" + splitCaseUrl[0]+"/enduser_ticket_ui/index.html#/";
            }else{
                icmUrl = "https://micro_ui.service-two.example/" + splitCaseUrl[0]+"/enduser_ticket_ui/index.html#/";
            }
        }
        return  icmUrl;
    }

    /**
     * Null or empty URLs are ignored, so the stored URL can only be replaced, never cleared here.
     */
    public static void setServerUrl(Context context, String url) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        if (!TextUtils.isEmpty(url)) {
            preferences.edit()
                    .putString("server_url", url)
                    .commit();
        }
    }

    public static void setUnEnrollmentGracePeriodForDebug(Context context, int duration) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putInt("un_enrollment_grace_period", duration)
                .commit();
    }

    /**
     * The stored value overrides Config.UN_ENROLL_GRACE_PERIOD; the unit is whatever callers of
     * the setter use.
     */
    public static int getUnEnrollmentGracePeriodForDebug(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        return preferences.getInt("un_enrollment_grace_period", Config.UN_ENROLL_GRACE_PERIOD);
    }


    /**
     * Optional apps default to off; the other toggles below (unenroll on grace period, submit
     * case, unique device id, app utilization) default to on.
     */
    public static boolean isOptionalAppsEnabled(Context context) {
        boolean isOptionalAppsEnabled = SecurePreferences.getInstance(context).getBoolean("is_optional_apps_enabled", false);
        return isOptionalAppsEnabled;
    }

    public static void setOptionalAppsEnabled(Context context, boolean enabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putBoolean("is_optional_apps_enabled", enabled)
                .commit();
    }

    public static void setUnEnrollONGracePeriodFeatureToggle(Context context,boolean isEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putBoolean("is_unenroll_on_grace_period_exceeded_enabled", isEnabled)
                .commit();
    }

    public static boolean isUnEnrollONGracePeriodExceededEnabled(Context context) {
        boolean isEnabled = SecurePreferences.getInstance(context).getBoolean("is_unenroll_on_grace_period_exceeded_enabled", true);
        return isEnabled;
    }


    public static void setSubmitCaseEnabled(Context context, boolean isEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putBoolean("is_submit_case_enabled", isEnabled)
                .commit();
    }

    public static boolean isSubmitCaseEnabled(Context context) {
        boolean isSubmitCaseEnabled = SecurePreferences.getInstance(context).getBoolean("is_submit_case_enabled", true);
        return isSubmitCaseEnabled;
    }

    public static void setGenerateUniqueDeviceId(Context context, boolean isEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putBoolean("is_generate_unique_device_id_enabled", isEnabled)
                .commit();
    }

    public static boolean isGenerateUniqueDeviceIdEnabled(Context context) {
        boolean isGenerateUniqueDeviceIdEnabled = SecurePreferences.getInstance(context).getBoolean("is_generate_unique_device_id_enabled", true);
        return isGenerateUniqueDeviceIdEnabled;
    }

    public static void setAppUtilizationCollectionEnabled(Context context, boolean isEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putBoolean("is_app_utilization_feature_enabled", isEnabled).commit();

    }

    public static boolean isAppUtilizationCollectionEnabled(Context context) {
        boolean isAppUtilEnabled = SecurePreferences.getInstance(context).getBoolean("is_app_utilization_feature_enabled", true);
        return isAppUtilEnabled;

    }

    /**
     * The switch on Config.SERVER_TYPE (3) yields the case 3 value. The URL list must match
     * getSelectedServerUrl.
     */
    private static String getDefaultServerUrl() {
        // The mapping is identical to getSelectedServerUrl; any type other than 1, 2 or 3 falls to
        // the regression URL.
        String url;
        // server type 3 is the production server
        switch (Config.SERVER_TYPE) {
            case 1:
                url = "https://stabling.service-two.example";
                break;
            case 2:
                url = "https://daily.service-two.example";
                break;
            case 3:
                url = "https://www.service-one.example";
                break;
            default:
                url = "https://regression.service-two.example";
                break;
        }

        return url;
    }

    /**
     * Same table as getDefaultServerUrl, but keyed by the argument. For example, 2 gives the daily
     * URL and 7 gives the regression URL.
     */
    public static String getSelectedServerUrl(int serverType) {
        String url;
        switch (serverType) {
            case 1:
                url = "https://stabling.service-two.example";
                break;
            case 2:
                url = "https://daily.service-two.example";
                break;
            case 3:
                url = "https://www.service-one.example";
                break;
            default:
                url = "https://regression.service-two.example";
                break;
        }

        return url;
    }
    /**
     * This function gets the flag whether to perform anti theft check or not.
     */

    public static boolean getShouldCheckAntiTheft(Context context){
        // Unsupported devices always get false, whatever is stored. On supported devices a missing
        // key reads as true.
        boolean shouldCheck = false;
        boolean isAntiTheftModeSupported = isAntiTheftModeSupported(context);
        if (isAntiTheftModeSupported) {
            SecurePreferences sharedPref = SecurePreferences.getInstance(context);
            shouldCheck = sharedPref.getBoolean("should_check_for_anti_theft", true);
            LogUtil.d(TAG, "getShouldCheckAntiTheft : " + shouldCheck);
        }
        return shouldCheck;
    }

    /**
     * This sets the flag in the secure preferences.
     */
    public static void setShouldCheckAntiTheft(Context context, boolean checkForAntiTheft){
        LogUtil.d(TAG, "setShouldCheckAntiTheft : "+checkForAntiTheft);
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        securePrefs.edit().putBoolean("should_check_for_anti_theft", checkForAntiTheft).commit();
    }

    /**
     * Anti theft mode needs a preloaded apk, the anti theft location on the device and a minimum OS version.
     * @return true if anti theft mode is allowed. false otherwise
     */
    public static boolean isAntiTheftModeSupported(Context context){
        LogUtil.d(TAG, "isAntiTheftModeSupported");
        // The && short-circuits: the path check runs only for a preloaded app, and the OS check
        // only if the path exists.
        return isTPMPreLoaded(context) && isFileExists("/persist/a4b/") && compareOSVersionToAntiTheftMinOS();
    }

    /**
     * Returns true when the release is at least 5.0.2 by numeric comparison. For example, "5.1"
     * splits to [5,1]; against [5,0,2], 0 < 1 ends the loop with no update, so comp is 0 and the
     * result is true. "5.0" gives [5,0]; the minimum has a third part, so an "update" is reported,
     * comp is -1 and the result is false. "10" gives true because 5 < 10.
     */
    public static boolean compareOSVersionToAntiTheftMinOS(){
        boolean result = false;

        String antiTheftAllowedOsVersionMin = "5.0.2";//Target OS
        String currentOsVersion = Build.VERSION.RELEASE; //Device OS

        // compare numerically, so that two-digit releases are not ordered below older ones
        int comp = appHasUpdateAvailable(antiTheftAllowedOsVersionMin, currentOsVersion) ? -1 : 0;

        // If result value is not negative, Device OS is the same as or later than Target OS.
        if (comp >= 0) {
            result = true;
        }
        return result;
    }

    /**
     * Checks whether the apk is preloaded or not.
     * @return true if apk is preloaded. false otherwise.
     */
    public static boolean isTPMPreLoaded(Context context){
        try {
            // FLAG_SYSTEM is set for apps installed on the system image, and it stays set after
            // such an app is updated.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            return (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * This function gets the flag for anti theft mode stored in secure Prefs.
     */
    public static boolean isAntiTheftModeOn(Context context){
        SecurePreferences sharedPref = SecurePreferences.getInstance(context);
        boolean isAntiTheftModeOn = sharedPref.getBoolean("anti_theft_mode", false);
        return isAntiTheftModeOn;
    }

    /**
     * This sets flag for anti theft into secure prefs
     */
    public static void setAntiTheftMode(Context context, boolean isAntitheftModeOn){
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        securePrefs.edit().putBoolean("anti_theft_mode", isAntitheftModeOn).commit();
    }

    public static boolean isFileExists(String path){
        LogUtil.d(TAG, "isFileExists path: " + path);
        boolean bFile = false;

        File file = new File(path);
        if (file != null) {
            bFile = file.exists();
        }

        LogUtil.d(TAG, "isFileExists : "+ bFile);
        return bFile;
    }

    /**
     * Either flag alone is enough; both default to false when absent.
     */
    public static boolean isEnrolledOrAntiTheftModeOn(Context context){
        boolean bIsEnrolled = false;
        boolean isUserEnrolled= SecurePreferences.getInstance(context).getBoolean("is_enrolled", false);

        if (true == isUserEnrolled || true == isAntiTheftModeOn(context)) {
            bIsEnrolled = true;
        }

        LogUtil.d(TAG, "isEnrolledOrAntiTheftModeOn: " +bIsEnrolled);
        return bIsEnrolled;
    }

    /**
     * NEW_TASK allows a non-activity context to start it, and CLEAR_TASK makes AgentSecurity the
     * only activity in that task.
     */
    public static void launchDeviceAdminPrompt(Context context) {

        LogUtil.d(TAG, "Device admin is not active. Launch device admin prompt");
        Intent intent = new Intent(context, AgentSecurity.class);
        intent.setAction("launchDeviceAdminActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static boolean isApiNegotiationAlreadyDone(Context context){
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        return securePrefs.getBoolean("key_is_api_negotiation_done", false);
    }

    /**
     * Sign-in counts as done whenever any non-empty authentication_token is stored; the token
     * itself is not checked here.
     */
    public static boolean isSignInAlreadyDone(Context context){
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        String userAuthToken = securePrefs.getString("authentication_token", null);
        return !TextUtils.isEmpty(userAuthToken);
    }

    public static boolean isProvisioningAlreadyDone(Context context){
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        return securePrefs.getBoolean("key_is_provisioing_done", false);
    }

    public static boolean isRegistrationAlreadyDone(Context context){

        SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        return securePrefs.getBoolean("key_is_registration_done", false);
    }

    /**
     * Reads the same is_enrolled key that isEnrolledOrAntiTheftModeOn checks.
     */
    public static boolean isAuthenticationAlreadyDone(Context context){
        SecurePreferences securePrefs = SecurePreferences.getInstance(context);
        return securePrefs.getBoolean("is_enrolled", false);
    }

    /**
     * Returns true if any signing certificate's subject equals the standard Android debug DN. The
     * loop stops at the first match. Any exception leaves the result at its last value, which is
     * false unless a match was already found.
     */
    public static boolean isDebug(Context context) {
        boolean debuggable = false;

        X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");

        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature signatures[] = pinfo.signatures;

            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            if(signatures != null) {
                for ( int i = 0; i < signatures.length;i++)
                {
                    ByteArrayInputStream stream = new ByteArrayInputStream(signatures[i].toByteArray());
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
                    debuggable = cert.getSubjectX500Principal().equals(DEBUG_DN);
                    if (debuggable) break;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return debuggable;
    }

    /**
     * Returns "0" when the package is not installed; otherwise it returns the package's
     * versionName as reported.
     */
    public static String getAppVersionName(Context context, String appPackage){
        String ver = "0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(appPackage, 0);
            ver = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {; // means the package isn't present
        }

        return ver;
    }


    public static boolean isPackageInstalled(Context context, String appPackage){
        boolean bInstalled;
        try {
            context.getPackageManager().getPackageInfo(appPackage, 0);
            bInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            bInstalled = false; // means the package isn't present
        }

        return bInstalled;
    }

    /**
     * Returns null when the package is not installed, after logging the error.
     */
    public static PackageInfo getInstalledPackage(Context context, String packageName){
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            // means the package isn't present
            LogUtil.e(TAG, "Couldn't find package: " + packageName, e);
        }
        return packageInfo;
    }

    /**
     * Compares part by part over the catalog version's length. The first differing part decides,
     * and a catalog version with more parts than the installed one counts as newer. For example,
     * "1.2.10" against "1.2.9" is true (10 > 9); "1.2" against "1.2.1" is false because only two
     * parts are compared; "1.2.1" against "1.2" is true. An empty catalog version is always false.
     */
    public static boolean appHasUpdateAvailable(String appCatalogVersionString, String installedAppVersionString) {
        ArrayList<Integer> appCatalogVersions = tryToSplitVersion(appCatalogVersionString);
        ArrayList<Integer> installedAppVersions = tryToSplitVersion(installedAppVersionString);
        int appCatalogVersionLength = appCatalogVersions.size();
        int installedAppVersionsLength = installedAppVersions.size();

        LogUtil.d(TAG, "app catalog versions: " + appCatalogVersions.toString());
        LogUtil.d(TAG, "installed versions: " + installedAppVersions.toString());
        // iterate through as many elements as we have version numbers in the app catalog file
        for (int i = 0; i < appCatalogVersionLength; i++) {
            if (i >= installedAppVersionsLength) { // We reached the end of the installed app
                // versions version number string, but still have more sub-version number
                LogUtil.d(TAG, "App catalog version has more sub-version than installed " +
                        "app version - Update is available");
                return true; // Consider this an update
            }
            if (appCatalogVersions.get(i) < installedAppVersions.get(i)) {
                LogUtil.d(TAG, "App catalog sub-version is lower than the installed " +
                        "app sub-version - No update is available");
                return false;
            } else if (appCatalogVersions.get(i) > installedAppVersions.get(i)) {
                LogUtil.d(TAG, "App catalog sub-version is higher than the installed " +
                        "app sub-version - Update is available");
                return true;
            }
        }
        // We didn't find any greater sub-versions, therefore installed version is ok
        // as we have the exact same version, and no update is necessary
        LogUtil.d(TAG, "App version is the same, already installed");
        return false;
    }

    /**
     * Splits at any delimiter character and silently drops non-digits that are not delimiters,
     * such as letters. For example, "1.2b3" gives [1,23], and "1..2" gives [1,2] because empty
     * runs are skipped. Parts too large for an int parse to -1 and are left out. A null string
     * throws.
     */
    private static ArrayList<Integer> tryToSplitVersion(String versionString) {
        ArrayList<Integer> versions = new ArrayList<Integer>();
        StringBuilder  sb = new StringBuilder();
        char[] chars = versionString.toCharArray();
        for (char c : chars) {
            if (!charIsDelimiter(c)) {
                if (charIsNumber(c)) {
                    sb.append(c);
                }
            } else {
                if (sb.length() > 0) {
                    int v = stringToInteger(sb.toString());
                    if (v > -1) versions.add(v);  // skip illegal version numbers
                }
                // use a new string builder
                sb = new StringBuilder();
            }
        }
        if (sb.length() > 0) {
            // don't miss the 'rest'
            int v = stringToInteger(sb.toString());
            if (v > -1) versions.add(v);  // skip illegal version numbers
        }
        return versions;
    }

    /**
     * Returns -1 on NumberFormatException, which tryToSplitVersion uses as its skip marker; only
     * digit runs reach here, so overflow is the only failure.
     */
    private static int stringToInteger(String s) {
        int i;
        try {
            i = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            LogUtil.e(TAG, "Error converting version to string. Skip this batch", e);
            i = -1;
        }
        return i;
    }

    /**
     * Delimiters are every printable ASCII character that is not a digit or letter, plus every
     * character from '{' upward, including non-ASCII. Control characters below space are not
     * delimiters and are dropped as non-digits.
     */
    private static boolean charIsDelimiter(char c) {
        return (c >= ' ' && c <= '/')
                || (c >= ':' && c <= '@')
                || (c >= '[' && c <= '`')
                || (c >= '{');
    }

    private static boolean charIsNumber(char c) {
        return (c >= '0' && c <= '9');
    }

    /**
     * Returns 0 when the package is missing, which callers cannot tell apart from a real timestamp
     * of 0.
     */
    public static long getPackageLastUpdatedTime(Context context, String packageName) {
        long lastUpdateTime = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            lastUpdateTime = packageInfo.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            // means the package isn't present
        }
        return lastUpdateTime;
    }

    /**
     * Locks the activity in its current orientation, except on devices whose type is "Smartphone".
     * The rotation alone is ambiguous because a device's natural orientation may be portrait or
     * landscape, so each case also checks which side of the display is longer.
     */
    @SuppressWarnings("deprecation")
    public static void lockOrientation(Activity activity) {

        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int height;
        int width;
        height = size.y;
        width = size.x;

        if (!(LighthouseApplication.mDeviceType.equalsIgnoreCase("Smartphone"))){ // lock the current orientation on non-smartphone devices
            switch (rotation) {
                // For example, a portrait-natural phone-style device at ROTATION_90 reports width
                // > height and locks LANDSCAPE, while a landscape-natural tablet at ROTATION_90 is
                // taller than it is wide and locks REVERSE_PORTRAIT.
                case Surface.ROTATION_90:
                    if (width > height)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    if (height > width)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    if (width > height)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                // The default case covers ROTATION_0 and picks portrait or landscape from the
                // current dimensions alone.
                default:
                    if (height > width)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }

    }
    /**
     * Get the date object in a String representation. The format that this method uses is yyyy/MM/dd HH:mm:ss.
     */
    public static String getStringRepresentationOfDate(Date date){
        return simpleDateFormat.format(date);
    }


    /**
     * Get the date object from a String representation.
     */
    public static Date getDateObjectFromString(String dateStr){
        // Starts from the current time, so an unparseable string yields "now" rather than null.
        Date date = new Date();
        try {
            date = simpleDateFormat.parse(dateStr);
        } catch (ParseException e) {
            LogUtil.e(TAG, "Incorrect Date format. Parse Exception : " + e.toString());
            e.printStackTrace();
        }
        return date;
    }


    /**
     * This method check whether device is locked Not.
     */

    public static boolean isDeviceLocked(final Context mContext) {
        LogUtil.d(TAG, "in isDeviceLocked() ");
        boolean isDeviceLocked = false;
        try {

            DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) mContext
                    .getSystemService(Context.DEVICE_POLICY_SERVICE);
            int passwordQuality = mDevicePolicyManager
                    .getPasswordQuality(LighthouseApplication.sDeviceAdmin);

            mDevicePolicyManager.setPasswordQuality(
                    LighthouseApplication.sDeviceAdmin,
                    DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

            isDeviceLocked = mDevicePolicyManager.isActivePasswordSufficient();

            mDevicePolicyManager.setPasswordQuality(
                    LighthouseApplication.sDeviceAdmin, passwordQuality);


            LogUtil.d(TAG, "IsDeviceLocked:" + isDeviceLocked);

        } catch (Exception e) {
            isDeviceLocked = false;
            e.printStackTrace();
            LogUtil.d(TAG, "Exception in checking isDeviceLocked :-"
                    + e.toString());
        }
        return isDeviceLocked;

    }

    /**
     * This method extract the tenant from the auth token and return it
     */

    public static String getTenantIdFromAuthToken(Context mContext) {
        LogUtil.d(TAG, "in getTenantIdFromAuthToken() ");
        SecurePreferences sharedpref = SecurePreferences
                .getInstance((mContext));
        String auth_token = sharedpref.getString(
                "authentication_token", "");
        String tenantID = "";

        try {

            String jsonBody = decodeJsonFromAuthToken(auth_token);
            LogUtil.d(TAG, "in getTenantIdFromAuthToken() jsonBody: "
                    + jsonBody);
            JSONObject jsonobject = new JSONObject(jsonBody);
            tenantID = (String) jsonobject.get("tenant");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG,
                    "Exception in getting tenantID from auth_token e="
                            + e.toString());
        }
        LogUtil.d(TAG, "========= tenantID=" + tenantID);
        return tenantID;

    }

    /**
     * This method extract the user from the auth token and return it
     */

    public static String getUserIdFromAuthToken(Context mContext) {
        LogUtil.d(TAG, "in getUserIdFromAuthToken() ");
        SecurePreferences sharedpref = SecurePreferences
                .getInstance((mContext));
        String auth_token = sharedpref.getString(
                "authentication_token", "");
        String userID = "";

        try {

            String jsonBody = decodeJsonFromAuthToken(auth_token);
            LogUtil.d(TAG, "in getTenantIdFromAuthToken() jsonBody: "
                    + jsonBody);
            JSONObject jsonobject = new JSONObject(jsonBody);
            userID = (String) jsonobject.get("user");

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG,
                    "Exception in getting userID from auth_token e="
                            + e.toString());
        }
        LogUtil.d(TAG, "========= ueserID=" + userID);
        return userID;

    }

    /**
     * Treats the token as JWT-style header.payload.signature and returns the decoded payload JSON.
     * The header is decoded only for logging, and the signature is never read. A token without a
     * dot, such as "", throws ArrayIndexOutOfBoundsException to the caller.
     */
    public static String decodeJsonFromAuthToken(String JWTEncoded)
            throws Exception {
        LogUtil.d(TAG, "in decodeJsonFromAuthToken()");
        String jsonBody = "";
        try {
            String[] split = JWTEncoded.split("\\.");
            LogUtil.d("JWT_DECODED", "Header: " + getJson(split[0]));

            jsonBody = getJson(split[1]);
            LogUtil.d("JWT_DECODED", "Body: " + jsonBody);

        } catch (UnsupportedEncodingException e) {
            LogUtil.d(TAG, "UnsupportedEncodingException e="+e.toString());
        }

        return jsonBody;
    }

    /**
     * Uses Base64.URL_SAFE to match the '-' and '_' alphabet of such tokens. Invalid Base64 makes
     * decode throw IllegalArgumentException, which is not caught here.
     */
    private static String getJson(String strEncoded)
            throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    public static void setAppUtilCollectionTimePeriodForDebug(Context context, int duration) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putInt("app_util_collection_time_period", duration)
                .commit();
    }

    public static int getAppUtilCollectionTimePeriodForDebug(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        // The stored value overrides Config.APP_UTIL_COLLECTION_TIME_PERIOD; startAppUtilAlarm
        // reads it as a number of days.
        return preferences.getInt("app_util_collection_time_period", Config.APP_UTIL_COLLECTION_TIME_PERIOD);
    }


    public static void setNetworkUtilTimePeriodForDebug(Context context, int duration) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putInt("network_stats_collection_time_period", duration)
                .commit();
    }

    public static int getNetworkUtilTimePeriodForDebug(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        return preferences.getInt("network_stats_collection_time_period", Config.NETWORK_UTILIZATION_TIME_PERIOD);
    }

    public static boolean isNetworkUtilizationEnabled(Context context) {
        boolean isEnabled = SecurePreferences.getInstance(context).getBoolean("is_network_stats_feature_enabled", true);
        return isEnabled;
    }

    public static void setNetworkUtilizationEnabled(Context context, boolean isEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit()
                .putBoolean("is_network_stats_feature_enabled", isEnabled)
                .commit();
    }

    /**
     * Formats in UTC using the compact basic ISO 8601 form, without separators or zone suffix. A
     * new formatter is built on each call, so nothing is shared with the static formatter.
     */
    public static String getDateTimeInISO8601(long timeInMs){
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df.setTimeZone(tz);
        return df.format(new Date(timeInMs));
    }

    /**
     * Parses the same UTC pattern that getDateTimeInISO8601 writes, and returns null if the text
     * does not match.
     */
    public static Date getDateInISO8601(String formattedDateTime){
        Date date = null;
        try {
            DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            TimeZone tz = TimeZone.getTimeZone("UTC");
            df.setTimeZone(tz);
            date = df.parse(formattedDateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Scans all installed packages linearly and matches the name case-insensitively. It returns
     * "versionName,label" for the first match, or "(unknown),(unknown)" when none matches.
     */
    public static String GetApplicationName(Context context,String packageName){
         String s,appName,version;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++){
            PackageInfo p = packageInfoList.get(i);
            if(p.applicationInfo.packageName.equalsIgnoreCase(packageName)){
                 appName = p.applicationInfo.loadLabel(pm).toString();
                 version = p.versionName;
                 s = version + "," + appName;
                 return s;
            }
        }
          s = "(unknown),(unknown)";
        return s;
    }


    /**
     * This method checks whether application utilization feature alarm is
     * active or not
     */
    public static boolean isAppUtilAlarmActive(Context mContext){
        // FLAG_NO_CREATE returns the existing PendingIntent or null without creating one. The
        // intent for the same receiver and request code 0 must match the one startAppUtilAlarm
        // registers.
        boolean alarmRunning;

        Intent alarm = new Intent(mContext, TMAppUtilizationReceiver.class);
        alarmRunning = (PendingIntent.getBroadcast(mContext, 0, alarm,
                PendingIntent.FLAG_NO_CREATE) != null);
        LogUtil.e(TAG, "In isAppUtilServiceRunning :"+alarmRunning);
        return alarmRunning;
    }

    /**
     * Schedules the app-utilization broadcast only when the feature is enabled and the SDK is
     * Lollipop or later. The repeat interval is the configured period in days, for example 1 day
     * is 86,400,000 ms. An already active alarm is left unchanged, so a new period takes effect
     * only after stopAppUtilAlarm.
     */
    public static void startAppUtilAlarm(Context mContext,long triggerTime) {

        LogUtil.e(TAG, "In startAppUtilService() method");
        if (isAppUtilizationCollectionEnabled(mContext) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )) {
            Intent alarm = new Intent(mContext, TMAppUtilizationReceiver.class);
            // setInexactRepeating lets the system batch deliveries, so triggers can drift from
            // triggerTime plus whole intervals.
            long timeInMs = TimeUnit.DAYS.toMillis(getAppUtilCollectionTimePeriodForDebug(mContext));
            if(!isAppUtilAlarmActive(mContext)) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, alarm, 0);
                AlarmManager alarmManager = (AlarmManager) mContext
                        .getSystemService(Context.ALARM_SERVICE);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                        triggerTime, timeInMs, pendingIntent);

            }
        }
        LogUtil.e(TAG, "End of startAppUtilService() method");
    }


    /**
     * Cancels the alarm and then the PendingIntent itself; the second cancel makes
     * isAppUtilAlarmActive report false afterwards. The two stored sync timestamps are removed
     * only when an alarm was active. Exceptions are logged and swallowed, so logOut continues.
     */
    public static void stopAppUtilAlarm(Context mContext) {
        LogUtil.d(TAG, "In stopAppUtilService() method");
        try {
            SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
            // Canceling the App utilization service
            Intent intent = new Intent(mContext, TMAppUtilizationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_NO_CREATE);
            AlarmManager alarmManager = (AlarmManager) mContext
                    .getSystemService(Context.ALARM_SERVICE);
            if (isAppUtilAlarmActive(mContext)) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                if (mSharedPref.contains("lastApplicationUtilizationSyncTime")) {
                    mSharedPref.edit().remove("lastApplicationUtilizationSyncTime").commit();
                }
                if (mSharedPref.contains("lastApplicationUtilizationSyncFailedTime")) {
                    mSharedPref.edit().remove("lastApplicationUtilizationSyncFailedTime").commit();
                }
            }

        } catch (Exception e) {
            LogUtil.e(TAG, "Error while stopping appUtil service: ", e);
            e.printStackTrace();
        }
        LogUtil.d(TAG, "End of stopAppUtilService() method");
    }

}
