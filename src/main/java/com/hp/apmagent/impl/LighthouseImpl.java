package com.hp.apmagent.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.manager.WifiConfigManager;
import com.hp.apmagent.model.AlertCommandOptions;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.LocationProperties;
import com.hp.apmagent.model.Result;
import com.hp.apmagent.model.SoftwareInventory;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalog;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.model.lpolicy.WiFiCatalog;
import com.hp.apmagent.model.lpolicy.WiFiCatalogItem;
import com.hp.apmagent.receiver.LighthouseReceiver;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.Constants;
import com.hp.apmagent.utils.LightHouseErrorHandler;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LighthouseImpl runs the agent's timers (heartbeat, location and job polling), carries out the
 * remote jobs that are not security jobs (alert, locate, Wi-Fi and app catalogs, global policies)
 * and keeps the software inventory. Every job handler ends in a job response, as SecurityImpl's
 * handlers do, since a job left unanswered is queued again at each start.
 */
public class LighthouseImpl {

    private static final String TAG = LighthouseImpl.class.getSimpleName();
    private static LighthouseImpl instance = null;

    /**
     * Location checks that run before a locate job gives up on a fresh fix and falls back to the
     * last known location.
     */
    private static final int MAX_LOCATION_CHECKS = 3;

    private Context mContext = null;
    private AlarmManager mAlarmManager;
    private SecurePreferences mSharedPref = null;

    // Locate jobs waiting for a fix, the listener asking for it and the checks made so far
    private final ArrayList<Job> mPendingLocationJobs = new ArrayList<>();
    private LocationListener mLocationListener = null;
    private int mLocationChecks = 0;

    // The alert sound while it plays
    private MediaPlayer mAlarmPlayer = null;
    private BroadcastReceiver mVolumeChangedReceiver = null;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Runnable mStopAlarmSound = new Runnable() {
        @Override
        public void run() {
            stopAlarmSound();
        }
    };

    // Serialises the inventory updates of the service, the REST worker and the splash rebuild
    private final Object mInventoryLock = new Object();

    protected LighthouseImpl(Context context) {
        LogUtil.d(TAG, "Into LighthouseImpl constructor");
        mContext = context.getApplicationContext();
        mSharedPref = SecurePreferences.getInstance(mContext);
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Lazy singleton. Only the context from the first call is kept.
     */
    public static synchronized LighthouseImpl getInstance(Context context) {
        if (instance == null) {
            instance = new LighthouseImpl(context);
        }
        return instance;
    }

    // ---------------------------------------------------------------------------------------
    // Timers
    // ---------------------------------------------------------------------------------------

    /**
     * Starts the heartbeat alarm ("updateEvent" every LighthouseApplication.HEARTBEAT_INTERVAL
     * minutes) and the location alarm ("locationEventAction" every
     * Constants.LOCATION_UPDATE_TRIGGER minutes). Both reach LighthouseManagerService through
     * LighthouseReceiver.
     */
    public void startHeartbeat() {
        LogUtil.d(TAG, "Into startHeartbeat() method, interval: "
                + LighthouseApplication.HEARTBEAT_INTERVAL + " minutes");
        startRepeatingAlarm(Constants.ACTION_UPDATE_EVENT, Constants.SYNC_REQUEST_CODE,
                LighthouseApplication.HEARTBEAT_INTERVAL);
        startRepeatingAlarm(Constants.UPDATE_LOCATION_EVENT, Constants.SYNC_REQUEST_CODE,
                Constants.LOCATION_UPDATE_TRIGGER);
    }

    public void stopHeartbeat() {
        LogUtil.d(TAG, "Into stopHeartbeat() method");
        mAlarmManager.cancel(getAlarmIntent(Constants.ACTION_UPDATE_EVENT,
                Constants.SYNC_REQUEST_CODE));
        mAlarmManager.cancel(getAlarmIntent(Constants.UPDATE_LOCATION_EVENT,
                Constants.SYNC_REQUEST_CODE));
    }

    /**
     * Starts the job polling alarm ("jobPolling" every Config.JOB_POLLING_CHECK_TIMER_ALARM
     * minutes).
     */
    public void startJobPolling() {
        LogUtil.d(TAG, "Into startJobPolling() method, interval: "
                + Config.JOB_POLLING_CHECK_TIMER_ALARM + " minutes");
        startRepeatingAlarm(Constants.ACTION_JOB_POLLING, Constants.JOB_POLLING_REQUEST_CODE,
                Config.JOB_POLLING_CHECK_TIMER_ALARM);
    }

    public void stopJobPolling() {
        LogUtil.d(TAG, "Into stopJobPolling() method");
        mAlarmManager.cancel(getAlarmIntent(Constants.ACTION_JOB_POLLING,
                Constants.JOB_POLLING_REQUEST_CODE));
    }

    /**
     * The action and request code identify the alarm: start and stop must build the same intent.
     */
    private PendingIntent getAlarmIntent(String action, int requestCode) {
        Intent intent = new Intent(mContext, LighthouseReceiver.class);
        intent.setAction(action);
        return PendingIntent.getBroadcast(mContext, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private void startRepeatingAlarm(String action, int requestCode, int minutes) {
        PendingIntent pendingIntent = getAlarmIntent(action, requestCode);
        // Cancelling first makes a repeated start replace the schedule instead of adding one.
        mAlarmManager.cancel(pendingIntent);
        long interval = minutes * 60L * 1000L;
        mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval, interval, pendingIntent);
    }

    // ---------------------------------------------------------------------------------------
    // Job responses
    // ---------------------------------------------------------------------------------------

    /**
     * Sends the job response: "finished" (or "inprogress") carries data as the result's
     * parameters; any other status carries errorCode and its message.
     */
    public void sendJobResponse(String status, String data, int errorCode, String jobType,
                                Job job) {
        LogUtil.d(TAG, "Into sendJobResponse() " + jobType + " : " + status);
        Result result = Result.getResult(mContext, status, data, errorCode);
        TPMController.getInstance(mContext).putJobResponse(jobType, status,
                JsonParser.convertResultToJson(result), job);
    }

    private void sendJobSuccess(String jobType, String parameters, Job job) {
        sendJobResponse("finished", parameters, 0, jobType, job);
    }

    private void sendJobFailure(String jobType, int errorCode, Job job) {
        sendJobResponse("failed", null, errorCode, jobType, job);
    }

    /**
     * Parses the job's options, or returns null when they are missing or don't parse.
     */
    private Object parseOptions(Job job, Type type) {
        JSONObject data = job.getJobPayload().getData();
        if (data == null) {
            return null;
        }
        try {
            return JsonParser.parseJsonToType(mContext, data, type);
        } catch (Exception e) {
            LogUtil.e(TAG, "Could not parse job options", e);
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Alert
    // ---------------------------------------------------------------------------------------

    /**
     * cmd-exec-alert: shows the alert's caption and message as a notification and, when audible,
     * plays the alarm sound for sound_duration seconds (Constants.SOUND_ALARM_TIMEOUT when
     * missing) or until the user changes the volume.
     */
    public void alarmDevice(Job job) {
        LogUtil.d(TAG, "Into alarmDevice() method");
        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }

        AlertCommandOptions options = (AlertCommandOptions) parseOptions(job,
                new TypeToken<AlertCommandOptions>() {
                }.getType());
        if (options == null) {
            sendJobFailure(Job.Type.ALARM, LightHouseErrorHandler.ERROR_INVALID_PARAMETERS, job);
            return;
        }

        NotificationController.getInstance(mContext).showLighthouseNotification(
                NotificationController.NOTIFICATION_ID_LIGHTHOUSE_ALARM, options.getCaption(),
                options.getMessage());

        if (options.isAudible()) {
            long duration = options.getSoundDuration() > 0
                    ? options.getSoundDuration() * 1000L : Constants.SOUND_ALARM_TIMEOUT;
            if (!playAlarmSound(duration)) {
                sendJobFailure(Job.Type.ALARM, LightHouseErrorHandler.ERROR_JOB_FAILED, job);
                return;
            }
        }
        sendJobSuccess(Job.Type.ALARM, null, job);
    }

    private synchronized boolean playAlarmSound(long durationMs) {
        // A new alert replaces the one still sounding.
        stopAlarmSound();
        try {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            MediaPlayer player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.setDataSource(mContext, soundUri);
            player.setLooping(true);
            player.prepare();
            player.start();
            mAlarmPlayer = player;
        } catch (Exception e) {
            LogUtil.e(TAG, "Could not play the alert sound", e);
            stopAlarmSound();
            return false;
        }

        // Pressing a volume key silences the alert.
        mVolumeChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                stopAlarmSound();
            }
        };
        mContext.registerReceiver(mVolumeChangedReceiver,
                new IntentFilter(Constants.ACTION_VOLUME_CHANGED));
        mMainHandler.postDelayed(mStopAlarmSound, durationMs);
        return true;
    }

    private synchronized void stopAlarmSound() {
        mMainHandler.removeCallbacks(mStopAlarmSound);
        if (mVolumeChangedReceiver != null) {
            try {
                mContext.unregisterReceiver(mVolumeChangedReceiver);
            } catch (IllegalArgumentException e) {
                // already unregistered
            }
            mVolumeChangedReceiver = null;
        }
        if (mAlarmPlayer != null) {
            try {
                mAlarmPlayer.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            mAlarmPlayer.release();
            mAlarmPlayer = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Locate
    // ---------------------------------------------------------------------------------------

    /**
     * cmd-get-device-location: asks the enabled providers for one fix and answers with it.
     * Location turned off in the settings answers 264. Each "locationUpdateCheck" alarm
     * (checkLocationRequest) asks again; after MAX_LOCATION_CHECKS the last known location is
     * sent, or 265 when there is none.
     */
    public void getDeviceLocation(Job job) {
        LogUtil.d(TAG, "Into getDeviceLocation() method");
        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }

        if (!LighthouseUtils.getLocationSettings(mContext)) {
            sendJobFailure(Job.Type.GET_DEVICE_LOCATION,
                    LightHouseErrorHandler.ERROR_LOCATION_SETTINGS_DISABLED, job);
            return;
        }

        synchronized (mPendingLocationJobs) {
            mPendingLocationJobs.add(job);
            mLocationChecks = 0;
            if (!requestLocationUpdates()) {
                failPendingLocationJobs(LightHouseErrorHandler.ERROR_LOCATION_SETTINGS_UNAVAILABLE);
                return;
            }
            scheduleLocationCheck();
        }
    }

    /**
     * Runs on the "locationUpdateCheck" alarm: asks again for a fix while checks are left, then
     * answers the waiting jobs with the last known location or 265.
     */
    public void checkLocationRequest() {
        LogUtil.d(TAG, "Into checkLocationRequest() method");
        synchronized (mPendingLocationJobs) {
            if (mPendingLocationJobs.isEmpty()) {
                stopLocationRequest();
                return;
            }
            mLocationChecks++;
            if (mLocationChecks < MAX_LOCATION_CHECKS && requestLocationUpdates()) {
                scheduleLocationCheck();
                return;
            }

            Location lastKnown = getLastKnownLocation();
            if (lastKnown != null) {
                answerPendingLocationJobs(lastKnown);
            } else {
                failPendingLocationJobs(LightHouseErrorHandler.ERROR_LOCATION_SETTINGS_UNAVAILABLE);
            }
        }
    }

    private List<String> getEnabledProviders(LocationManager locationManager) {
        ArrayList<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER,
                LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(provider)
                    && locationManager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /**
     * Registers the listener with every enabled provider; false when none can be asked.
     */
    private boolean requestLocationUpdates() {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (mLocationListener != null) {
            locationManager.removeUpdates(mLocationListener);
        }
        mLocationListener = new DeviceLocationListener();
        boolean requested = false;
        try {
            for (String provider : getEnabledProviders(locationManager)) {
                locationManager.requestLocationUpdates(provider,
                        Constants.LOCATION_REQUEST_INTERVAL, 0, mLocationListener,
                        Looper.getMainLooper());
                requested = true;
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "No location permission", e);
        }
        return requested;
    }

    private Location getLastKnownLocation() {
        LocationManager locationManager = (LocationManager) mContext
                .getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        if (locationManager == null) {
            return null;
        }
        try {
            for (String provider : getEnabledProviders(locationManager)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            LogUtil.e(TAG, "No location permission", e);
        }
        return best;
    }

    private PendingIntent getLocationCheckIntent() {
        return getAlarmIntent(Constants.ACTION_LOCATION_UPDATE_CHECK,
                Constants.CHECK_LOCATION_REQUEST_CODE);
    }

    private void scheduleLocationCheck() {
        mAlarmManager.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + Constants.LOCATION_REQUEST_EXPIRATION_DURATION,
                getLocationCheckIntent());
    }

    private void stopLocationRequest() {
        mAlarmManager.cancel(getLocationCheckIntent());
        if (mLocationListener != null) {
            LocationManager locationManager = (LocationManager) mContext
                    .getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                locationManager.removeUpdates(mLocationListener);
            }
            mLocationListener = null;
        }
        mLocationChecks = 0;
    }

    private void answerPendingLocationJobs(Location location) {
        LocationProperties properties = new LocationProperties();
        properties.setLatitude(location.getLatitude());
        properties.setLongitude(location.getLongitude());
        properties.setAltitude(location.getAltitude());
        properties.setPrecision(location.getAccuracy());
        properties.setTimeStamp(MDMUtils.convertTimeIntoISO8601Format(location.getTime()));
        String parameters = JsonParser.convertToJsonExcludingExpose(properties);

        for (Job job : mPendingLocationJobs) {
            sendJobSuccess(Job.Type.GET_DEVICE_LOCATION, parameters, job);
        }
        mPendingLocationJobs.clear();
        stopLocationRequest();
    }

    private void failPendingLocationJobs(int errorCode) {
        for (Job job : mPendingLocationJobs) {
            sendJobFailure(Job.Type.GET_DEVICE_LOCATION, errorCode, job);
        }
        mPendingLocationJobs.clear();
        stopLocationRequest();
    }

    private class DeviceLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            LogUtil.d(TAG, "Location received from " + location.getProvider());
            synchronized (mPendingLocationJobs) {
                // A listener replaced by a retry may still deliver; its fix is as good.
                if (!mPendingLocationJobs.isEmpty()) {
                    answerPendingLocationJobs(location);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    // ---------------------------------------------------------------------------------------
    // Wi-Fi catalog
    // ---------------------------------------------------------------------------------------

    /**
     * cmd-exec-set-network: the job's parameters are the whole Wi-Fi catalog, a JSON array of
     * WiFiCatalogItem ({"network":{...},"proxy":{...}}). Networks new to the catalog are added,
     * changed ones updated, and the stored networks the catalog no longer holds are forgotten.
     * A network that can't be added or updated answers 238, one that can't be forgotten 239.
     */
    public void processWiFiGoldList(Job job) {
        LogUtil.d(TAG, "Into processWiFiGoldList() method");
        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }

        String data = job.getData();
        if (TextUtils.isEmpty(data)) {
            sendJobFailure(Job.Type.WIFI_GOLD_LIST,
                    LightHouseErrorHandler.ERROR_INVALID_PARAMETERS, job);
            return;
        }
        WiFiCatalog catalog;
        try {
            ArrayList<WiFiCatalogItem> list = JsonParser.parse(mContext, new JSONArray(data),
                    new TypeToken<ArrayList<WiFiCatalogItem>>() {
                    }.getType());
            catalog = new WiFiCatalog(list);
        } catch (Exception e) {
            LogUtil.e(TAG, "Could not parse the Wi-Fi catalog", e);
            catalog = null;
        }
        if (catalog == null || !catalog.isValid()) {
            sendJobFailure(Job.Type.WIFI_GOLD_LIST,
                    LightHouseErrorHandler.ERROR_JOB_FAILED_INVALID_PARAMS, job);
            return;
        }

        WifiConfigManager wifiManager = WifiConfigManager.getInstance(mContext);
        HashMap<String, WiFiCatalogItem> stored = new HashMap<>();
        for (WiFiCatalogItem item : WiFiCatalogItem.restoreAll(mContext)) {
            stored.put(item.mWLANProperties.mSSID, item);
        }

        boolean addFailed = false;
        boolean forgetFailed = false;
        ArrayList<String> catalogSsids = new ArrayList<>();
        for (WiFiCatalogItem item : catalog.mWiFiGoldList) {
            catalogSsids.add(item.mWLANProperties.mSSID);
            item.mJobId = job.getJobId();
            WiFiCatalogItem old = stored.get(item.mWLANProperties.mSSID);
            boolean configured;
            if (old != null && old.isConfigured()) {
                item.mNetworkId = old.mNetworkId;
                old.decryptPasswords(mContext);
                if (item.equals(old)) {
                    configured = true;
                } else if (hasSameSecurity(item, old)) {
                    configured = wifiManager.updateWifiConfig(item, old);
                } else {
                    // updateWifiConfig leaves the security settings as they are, so a network
                    // whose security or password changed is set up again.
                    wifiManager.forget(old.mNetworkId);
                    configured = wifiManager.addWifiConfig(item);
                }
            } else {
                configured = wifiManager.addWifiConfig(item);
            }
            if (!configured) {
                addFailed = true;
            }
        }
        // Stored with its network id even when the network could not be set up, so the
        // compliance check on the next connectivity change tries again.
        catalog.save(mContext);

        for (WiFiCatalogItem old : stored.values()) {
            if (!catalogSsids.contains(old.mWLANProperties.mSSID)) {
                if (old.isConfigured() && !wifiManager.forget(old.mNetworkId)) {
                    forgetFailed = true;
                }
                WiFiCatalogItem.delete(mContext, old.mWLANProperties.mSSID);
            }
        }

        if (addFailed) {
            sendJobFailure(Job.Type.WIFI_GOLD_LIST, LightHouseErrorHandler.ERROR_ADD_NETWORK, job);
        } else if (forgetFailed) {
            sendJobFailure(Job.Type.WIFI_GOLD_LIST,
                    LightHouseErrorHandler.ERROR_DELETE_NETWORK, job);
        } else {
            sendJobSuccess(Job.Type.WIFI_GOLD_LIST, null, job);
        }
    }

    private static boolean hasSameSecurity(WiFiCatalogItem item, WiFiCatalogItem old) {
        return TextUtils.equals(item.mWLANProperties.mSecurity, old.mWLANProperties.mSecurity)
                && TextUtils.equals(item.mWLANProperties.mSecurityDetail,
                old.mWLANProperties.mSecurityDetail)
                && TextUtils.equals(item.mWLANProperties.mPassword,
                old.mWLANProperties.mPassword);
    }

    // ---------------------------------------------------------------------------------------
    // App catalog
    // ---------------------------------------------------------------------------------------

    /**
     * cmd-install-application-catalog: the job's parameters are an AppCatalog ({"mode",
     * "apps":[...]}). In APPLY mode the catalog replaces the stored one, each app's status is
     * set from what is installed, the gold list notification is refreshed and an apps-status
     * event reports the statuses. TEST mode only checks the catalog.
     */
    public void processAppGoldList(Job job) {
        LogUtil.d(TAG, "Into processAppGoldList() method");
        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }
        int errorCode = applyAppCatalog(job);
        if (errorCode == 0) {
            sendJobSuccess(Job.Type.APPS_GOLD_LIST, null, job);
        } else {
            sendJobFailure(Job.Type.APPS_GOLD_LIST, errorCode, job);
        }
    }

    /**
     * Called for a catalog job whose response is still to be put. A job that failed is
     * processed again, and when that succeeds its stored response is rewritten as finished, so
     * the response put next carries the new outcome.
     */
    public void retryProcessAppGoldList(Context context, Job job) {
        LogUtil.d(TAG, "Into retryProcessAppGoldList() method");
        if (job == null || !"failed".equals(job.getProcessingState())) {
            return;
        }
        if (applyAppCatalog(job) == 0) {
            Result result = Result.getResult(mContext, "finished", null, 0);
            job.setProcessingState("finished");
            job.setJobResponse(Job.getJobResponse(mContext, JsonParser.convertResultToJson(result),
                    "finished", job));
            job.updateJob(mContext);
        }
    }

    /**
     * Returns 0 on success, else the error code of the response.
     */
    private int applyAppCatalog(Job job) {
        if (job.getJobPayload().getData() == null) {
            return LightHouseErrorHandler.ERROR_INVALID_PARAMETERS;
        }
        AppCatalog catalog = (AppCatalog) parseOptions(job, new TypeToken<AppCatalog>() {
        }.getType());
        if (catalog == null || !catalog.isValid()) {
            return LightHouseErrorHandler.ERROR_JOB_FAILED_INVALID_PARAMS;
        }
        if (AppCatalog.AppGoldListMode.TEST.name().equalsIgnoreCase(catalog.mMode)) {
            LogUtil.d(TAG, "App catalog in TEST mode, nothing applied");
            return 0;
        }

        ArrayList<String> catalogPackages = new ArrayList<>();
        for (AppCatalogItem app : catalog.mGoldList) {
            catalogPackages.add(app.mPackageName);
        }
        // Apps dropped from the catalog leave the gold list.
        for (AppCatalogItem stored : AppCatalogItem.restoreAll(mContext)) {
            if (!catalogPackages.contains(stored.mPackageName)) {
                stored.deleteSetting(mContext);
            }
        }

        for (AppCatalogItem app : catalog.mGoldList) {
            app.mJobId = job.getJobId();
            AppCatalogItem stored = AppCatalogItem.restore(mContext, app.mPackageName);
            PackageInfo installed = LighthouseUtils.getInstalledPackage(mContext, app.mPackageName);
            if (installed == null) {
                app.mStatus = AppCatalogItem.AppStatus.NOT_INSTALLED.name();
            } else if (!TextUtils.isEmpty(app.mAppVersion) && installed.versionName != null
                    && LighthouseUtils.appHasUpdateAvailable(app.mAppVersion,
                    installed.versionName)) {
                app.mStatus = AppCatalogItem.AppStatus.UPDATE_AVAILABLE.name();
            } else if (stored != null
                    && AppCatalogItem.AppStatus.INSTALLED.name().equals(stored.mStatus)) {
                // Installed from the catalog earlier
                app.mStatus = AppCatalogItem.AppStatus.INSTALLED.name();
            } else {
                app.mStatus = AppCatalogItem.AppStatus.ALREADY_INSTALLED.name();
            }
            app.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);
            app.insertOrUpdateSetting(mContext);
        }

        NotificationController.getInstance(mContext).showAppGoldListNotification();
        Event.pushEvent(mContext, Event.TriggerType.SOFTWARE_INVENTORY_CHANGE,
                Event.Type.APP_GOLD_LIST_STATE);
        return 0;
    }

    // ---------------------------------------------------------------------------------------
    // Global policies
    // ---------------------------------------------------------------------------------------

    /**
     * change-global-policy: {"disable_location_tracking": true|false}.
     */
    public void changeLocationPolicy(Job job) {
        LogUtil.d(TAG, "Into changeLocationPolicy() method");
        Boolean disabled = readBooleanOption(job, Job.Type.CHANGE_GLOBAL_POLICY,
                Constants.GLOBAL_LOCATION_POLICY_KEY);
        if (disabled != null) {
            mSharedPref.edit().putBoolean(Constants.GLOBAL_LOCATION_POLICY_KEY, disabled).commit();
            sendJobSuccess(Job.Type.CHANGE_GLOBAL_POLICY, null, job);
        }
    }

    /**
     * ChangeDeviceOwnership: {"byod": true|false} into the BYOD choice; the changed property is
     * then reported.
     */
    public void changeDeviceOwnership(Job job) {
        LogUtil.d(TAG, "Into changeDeviceOwnership() method");
        Boolean byod = readBooleanOption(job, Job.Type.CHANGE_DEVICE_OWNERSHIP,
                Constants.CHANGE_DEVICE_OWNERSHIP_KEY);
        if (byod != null) {
            mSharedPref.edit().putBoolean(Constants.BYOD_SELECTION_VALUE, byod).commit();
            Event.pushEvent(mContext, Event.TriggerType.PROPERTY_CHANGE, Event.Type.CHANGE);
            sendJobSuccess(Job.Type.CHANGE_DEVICE_OWNERSHIP, null, job);
        }
    }

    /**
     * MPIPolicyOptions: {"submit_help_request": true|false}, which shows or hides the help
     * request (submit case) option.
     */
    public void changeSubmitHelpRequestOption(Job job) {
        LogUtil.d(TAG, "Into changeSubmitHelpRequestOption() method");
        Boolean enabled = readBooleanOption(job, Job.Type.MPI_POLICY_OPTIONS,
                Constants.KEY_SUBMIT_HELP_REQUEST);
        if (enabled != null) {
            mSharedPref.edit().putBoolean(Constants.KEY_SUBMIT_HELP_REQUEST, enabled).commit();
            sendJobSuccess(Job.Type.MPI_POLICY_OPTIONS, null, job);
        }
    }

    /**
     * Reads the job's boolean option jsonKey. When it is missing or not a boolean the job is
     * answered failed and null returned.
     */
    private Boolean readBooleanOption(Job job, String jobType, String jsonKey) {
        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }
        JSONObject data = job.getJobPayload().getData();
        if (data == null) {
            sendJobFailure(jobType, LightHouseErrorHandler.ERROR_INVALID_PARAMETERS, job);
            return null;
        }
        Object value = data.opt(jsonKey);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ("true".equalsIgnoreCase(String.valueOf(value))
                || "false".equalsIgnoreCase(String.valueOf(value))) {
            return Boolean.valueOf(String.valueOf(value));
        }
        sendJobFailure(jobType, LightHouseErrorHandler.ERROR_JOB_FAILED_INVALID_PARAMS, job);
        return null;
    }

    /**
     * AnalyticsConfigurationPolicies: asks for the web history, which nothing on this client
     * collects (Android gives apps no access to the browser's history), so the job is answered
     * as one the client cannot process.
     */
    public void getWebHistory(Job job) {
        LogUtil.d(TAG, "Into getWebHistory() method");
        if (job == null) {
            throw new IllegalArgumentException("Required parameter can not be NULL#");
        }
        sendJobFailure(Job.Type.WEB_HISTORY, LightHouseErrorHandler.ERROR_JOB_FAILED, job);
    }

    // ---------------------------------------------------------------------------------------
    // Software inventory
    // ---------------------------------------------------------------------------------------

    /**
     * Stores the full inventory of installed packages and announces it.
     */
    public void getSoftwareInventory() {
        LogUtil.d(TAG, "Into getSoftwareInventory() method");
        synchronized (mInventoryLock) {
            syncSoftwareInventory();
            announceInventoryChange();
        }
    }

    public void deleteSoftwareInventoryDatabase() {
        LogUtil.d(TAG, "Into deleteSoftwareInventoryDatabase() method");
        synchronized (mInventoryLock) {
            SoftwareInventoryItem.deleteAll(mContext);
        }
    }

    /**
     * Brings the stored inventory in line with the installed packages after a boot, and
     * announces it when something changed while the agent was not running.
     */
    public void updateSoftwareInventoryFromBoot() {
        LogUtil.d(TAG, "Into updateSoftwareInventoryFromBoot() method");
        synchronized (mInventoryLock) {
            if (syncSoftwareInventory()) {
                announceInventoryChange();
            }
        }
    }

    /**
     * One package added, replaced (Intent.ACTION_PACKAGE_ADDED/REPLACED) or removed
     * (Intent.ACTION_PACKAGE_REMOVED).
     */
    public void updateSoftwareInventory(String packageName, String action) {
        LogUtil.d(TAG, "Into updateSoftwareInventory() " + packageName + " : " + action);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        synchronized (mInventoryLock) {
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                PackageInfo packageInfo = LighthouseUtils.getInstalledPackage(mContext,
                        packageName);
                if (packageInfo == null) {
                    return;
                }
                toInventoryItem(packageInfo).insertOrUpdateSoftware(mContext);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                SoftwareInventoryItem.delete(mContext, packageName);
            } else {
                return;
            }
            announceInventoryChange();
        }
    }

    /**
     * Called on every splash: brings the stored inventory up to date off the main thread, for
     * an enrolled device only.
     */
    public void rebuildSoftwareInventoryCache() {
        LogUtil.d(TAG, "Into rebuildSoftwareInventoryCache() method");
        if (!LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                updateSoftwareInventoryFromBoot();
            }
        }, "SoftwareInventoryCache").start();
    }

    /**
     * trigger_inventory_change / announce-inventory-changed: sends the stored inventory, a JSON
     * array of SoftwareInventoryItem, as an event of the software inventory service. The row is
     * deleted once the server has it.
     */
    public void sendSoftwareInventoryEvent(Event event) {
        LogUtil.d(TAG, "Into sendSoftwareInventoryEvent() method");
        if (event == null) {
            return;
        }
        ArrayList<SoftwareInventoryItem> items = SoftwareInventoryItem.restoreAll(mContext);

        EventImpl.getInstance(mContext).sendEvent(event,
                Constants.SERVICE_KEY_SOFTWARE_INVENTORY, items);
    }

    private void announceInventoryChange() {
        Event.pushEvent(mContext, Event.TriggerType.SOFTWARE_INVENTORY_CHANGE,
                Event.Type.SOFTWARE_ANNOUNCE_CHANGE);
    }

    /**
     * Stores every installed package, updating the changed ones, and deletes the rows of
     * packages no longer installed. Returns true when a row changed.
     */
    private boolean syncSoftwareInventory() {
        PackageManager packageManager = mContext.getPackageManager();
        HashMap<String, SoftwareInventoryItem> stored = new HashMap<>();
        for (SoftwareInventoryItem item : SoftwareInventoryItem.restoreAll(mContext)) {
            stored.put(item.package_name, item);
        }

        boolean changed = false;
        ArrayList<SoftwareInventoryItem> changedItems = new ArrayList<>();
        ArrayList<String> installedPackages = new ArrayList<>();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            SoftwareInventoryItem item = toInventoryItem(packageInfo);
            installedPackages.add(item.package_name);
            SoftwareInventoryItem old = stored.get(item.package_name);
            if (old == null || !item.equals(old)) {
                changedItems.add(item);
            }
        }
        if (!changedItems.isEmpty()) {
            new SoftwareInventory(changedItems).save(mContext);
            changed = true;
        }

        for (String packageName : stored.keySet()) {
            if (!installedPackages.contains(packageName)) {
                SoftwareInventoryItem.delete(mContext, packageName);
                changed = true;
            }
        }
        return changed;
    }

    private SoftwareInventoryItem toInventoryItem(PackageInfo packageInfo) {
        PackageManager packageManager = mContext.getPackageManager();
        SoftwareInventoryItem item = new SoftwareInventoryItem();
        item.package_name = packageInfo.packageName;
        // The publisher has no column; a restored item repeats the package name, so a fresh
        // one does too.
        item.publisher = packageInfo.packageName;
        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
        item.name = applicationInfo != null
                ? String.valueOf(packageManager.getApplicationLabel(applicationInfo))
                : packageInfo.packageName;
        item.version = packageInfo.versionName != null ? packageInfo.versionName : "";
        item.store_version = String.valueOf(packageInfo.versionCode);
        item.install_date = MDMUtils.convertTimeIntoISO8601Format(packageInfo.firstInstallTime);
        item.last_update = MDMUtils.convertTimeIntoISO8601Format(packageInfo.lastUpdateTime);
        item.install_location = applicationInfo != null
                && (applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0
                ? "external" : "internal";
        return item;
    }
}
