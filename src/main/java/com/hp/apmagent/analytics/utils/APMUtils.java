/*
 * Static helpers for an analytics agent: package metadata lookup, UTC timestamp formatting and
 * parsing, gzip compression, byte-size formatting, and scheduling of four repeating collection
 * alarms (network stats, battery info, storage info, memory events). Each feature keeps an enabled
 * flag and a period in minutes in SecurePreferences. Its start method checks the flag (and for
 * three of them an SDK level), probes for an existing PendingIntent with FLAG_NO_CREATE, and
 * schedules only when none exists. Its stop method cancels the alarm and PendingIntent and clears
 * that feature's last-sync and failed-sync keys. getCollectionTiming turns caller-named sync keys
 * into a start/end window, and the battery path keeps a dynamically registered receiver in a
 * static field that only stopBatteryInfoAlarm releases.
 */
package com.hp.apmagent.analytics.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;

import com.hp.apmagent.R;
import com.hp.apmagent.analytics.model.MemoryItem;
import com.hp.apmagent.analytics.receiver.BatteryInfoReceiver;
import com.hp.apmagent.analytics.receiver.BatteryStatusChangedReceiver;
import com.hp.apmagent.analytics.receiver.MemoryEventReceiver;
import com.hp.apmagent.analytics.receiver.NetworkStatisticsReceiver;
import com.hp.apmagent.analytics.receiver.StorageInfoReceiver;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

public class APMUtils {
    private static final String TAG = APMUtils.class.getSimpleName();
    /**
     * Holds the receiver registered by startBatteryInfosAlarm so stopBatteryInfoAlarm can
     * unregister that same instance; it is null before any registration and after a stop, and
     * lasts only as long as the process.
     */
    private static BatteryStatusChangedReceiver sBatteryStatusChangedReceiver;

    /**
     * Returns "0" when the lookup throws, for example an uninstalled package; a successful lookup
     * returns PackageInfo.versionName as is, which can be null if the package declares none.
     */
    public static String getProviderVersionName(Context context, String packageName) {
        String versionName = "0";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Resolves this app's own label through its ApplicationInfo; any failure leaves the result
     * null, so callers must handle null.
     */
    public static String getProviderName(Context context) {
        String providerName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            providerName = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
        } catch (Exception e) {
        }
        return providerName;
    }


    /**
     * Formats epoch milliseconds as compact ISO 8601 basic form in UTC with no zone suffix, e.g. 0
     * gives "19700101T000000". A new SimpleDateFormat is built per call because that class is not
     * thread-safe.
     */
    public static String getDateTimeInISO8601(long time) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df.setTimeZone(tz);
        return df.format(new Date(time));
    }



    /**
     * Inverse of getDateTimeInISO8601, reading the text as UTC; input that does not match the
     * pattern prints the stack trace and returns null.
     */
    public static Date getDateInISO8601(String dateTime) {
        Date date = null;
        try {
            DateFormat df = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            TimeZone tz = TimeZone.getTimeZone("UTC");
            df.setTimeZone(tz);
            date = df.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }


    /**
     * A missing key counts as enabled, so the feature is on until something stores false.
     */
    public static boolean isNetworkStatsEnabled(Context mContext) {
        SecurePreferences preferences = SecurePreferences.getInstance(mContext);
        LogUtil.e(TAG, "In isNetworkStatsEnabled stable :"+preferences.getBoolean("is_network_stats_feature_enabled", true));
        return preferences.getBoolean("is_network_stats_feature_enabled", true);
    }


    /**
     * Only the log line in startNetworkStatsAlarm reads this value; the alarm interval there comes
     * from LighthouseUtils instead.
     */
    public static int getNetworkUtilTimePeriod(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        return preferences.getInt("network_stats_collection_time_period", Config.NETWORK_UTILIZATION_TIME_PERIOD);
    }


    /**
     * FLAG_NO_CREATE returns null instead of creating a PendingIntent, so this reports whether a
     * broadcast PendingIntent with request code 0 for NetworkStatisticsReceiver currently exists.
     * It does not query AlarmManager itself.
     */
    public static boolean isNetworkStatsAlarmActive(Context mContext) {
        Intent networkStatsIntent = new Intent(mContext, NetworkStatisticsReceiver.class);
        boolean alarmRunning = (PendingIntent.getBroadcast(mContext, 0,
                networkStatsIntent, PendingIntent.FLAG_NO_CREATE) != null);
        LogUtil.e(TAG, "In isNetworkStatsAlarmActive :"+alarmRunning);

        return alarmRunning;
    }

    /**
     * long_new_time is the first trigger as wall-clock epoch milliseconds (RTC_WAKEUP). Nothing is
     * scheduled when the feature is disabled or the device is below API 23.
     */
    public static void startNetworkStatsAlarm(Context mContext, long long_new_time) {

        LogUtil.e(TAG, "***@ In startNetworkStatsAlarm() method:"+getNetworkUtilTimePeriod(mContext));
        if(isNetworkStatsEnabled(mContext)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

            Intent networkStatsIntent = new Intent(mContext, NetworkStatisticsReceiver.class);
            // The period is taken as minutes, e.g. 15 becomes 900000 ms for the repeat interval.
            long timeInMs = TimeUnit.MINUTES.toMillis(LighthouseUtils.getNetworkUtilTimePeriodForDebug(mContext));
            LogUtil.e(TAG, "***@ In startNetworkStatsAlarm timeInMs:"+timeInMs);

            boolean alarmRunning = isNetworkStatsAlarmActive(mContext);
            // Skipping when a PendingIntent already exists keeps repeated calls from resetting the
            // first trigger time and interval of a running alarm.
            if (!alarmRunning) {

                // Flags 0 creates the PendingIntent, which is what isNetworkStatsAlarmActive finds
                // on later calls.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        0,
                        networkStatsIntent, 0);

                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                // Inexact repeating lets the system batch wakeups, so deliveries drift around the
                // requested times rather than landing exactly on them.
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, long_new_time, timeInMs, pendingIntent);
                LogUtil.e(TAG, "***@ In startNetworkStatsAlarm service started:");
            }

        }

        LogUtil.e(TAG, "***@ End of startNetworkStatsAlarm() method");
    }


    /**
     * Exceptions are logged and swallowed, so callers get no signal if stopping fails.
     */
    public static void stopNetworkStatsAlarm(Context mContext) {
        LogUtil.d(TAG, "In stopAppUtilService() method");
        try{
            SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
            Intent intent = new Intent(mContext, NetworkStatisticsReceiver.class);
            // This is non-null only when the alarm's PendingIntent exists, the same condition the
            // branch below checks before using it.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
            // Stop the service by canceling the pending intent
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (isNetworkStatsAlarmActive(mContext)) {
                alarmManager.cancel(pendingIntent);
                // Cancelling the PendingIntent itself, not just the alarm, makes the
                // FLAG_NO_CREATE probe return null afterwards, so a later start can schedule
                // again.
                pendingIntent.cancel();
                // Removing both sync keys means a window computed afterwards from these keys takes
                // the first-run branch of getCollectionTiming.
                if(mSharedPref.contains("lastNetworkStatsSyncTime"))
                    mSharedPref.edit().remove("lastNetworkStatsSyncTime").commit();

                if(mSharedPref.contains("lastNetworkStatsSyncFailedTime"))
                    mSharedPref.edit().remove("lastNetworkStatsSyncFailedTime").commit();

            }

        }catch(Exception e){
            LogUtil.e(TAG, "Error while stopping appUtil service: ", e);
            e.printStackTrace();
        }
        LogUtil.d(TAG, "End of stopAppUtilService() method");
    }


    /**
     * Encodes with the platform default charset and returns the complete gzip stream, or null on
     * IOException; a null str throws NullPointerException. The capacity argument is only an
     * initial buffer hint.
     */
    public static byte[] compressStringUsingGzip(String str) {
        byte[] out= null;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream(str.length());
            GZIPOutputStream gos = new GZIPOutputStream(os);
            gos.write(str.getBytes());
            // The gzip stream must be closed before reading the buffer, because close writes the
            // remaining compressed data and the trailer; reading earlier would yield a truncated
            // archive.
            gos.close();
            out = os.toByteArray();
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out;
    }


    /**
     * Returns total device RAM as readable text, or null below API 16, where MemoryInfo.totalMem
     * is not available.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static String getSystemMemory(Context mContext) {
        String totalMemory = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager actManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            totalMemory = convertBytesToReadbleFormat(memInfo.totalMem);
        }
        return totalMemory;
    }


    /**
     * Converts size into human readable format(e.g, 1024 KB, 1 GB)
     *
     * @param size size in bytes
     */
    public static String convertBytesToReadbleFormat(long size) {
        // Uses binary 1024 steps and picks the largest unit whose value is strictly greater than
        // 1, so 1536 gives "1.50 KB" but exactly 1024 gives "1024.00 B" and exactly 1048576 gives
        // "1024.00 KB". Zero and negative sizes fall through to bytes. DecimalFormat follows the
        // default locale, so the decimal separator may be a comma.
        String hrSize = null;

        double b = size;
        double k = size/1024.0;
        double m = ((size/1024.0)/1024.0);
        double g = (((size/1024.0)/1024.0)/1024.0);
        double t = ((((size/1024.0)/1024.0)/1024.0)/1024.0);

        DecimalFormat dec = new DecimalFormat("0.00");

        if ( t>1 ) {
            hrSize = dec.format(t).concat(" TB");
        } else if ( g>1 ) {
            hrSize = dec.format(g).concat(" GB");
        } else if ( m>1 ) {
            hrSize = dec.format(m).concat(" MB");
        } else if ( k>1 ) {
            hrSize = dec.format(k).concat(" KB");
        } else {
            hrSize = dec.format(b).concat(" B");
        }

        return hrSize;
    }


    /**
     * Maps battery health to corresponding string
     * @param health
     */
    public static String getBatteryHealth(int health){
       // Known constants map to fixed labels spelled as below; any other value is returned as its
       // decimal text, e.g. 42 becomes "42".
       String batteryHealthString = "";
        switch (health) {
            case BatteryManager.BATTERY_HEALTH_COLD:
                batteryHealthString = "Cold";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                batteryHealthString = "Dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                batteryHealthString = "Good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                batteryHealthString = "Overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                batteryHealthString = "OverVoltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                batteryHealthString = "unknown";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                batteryHealthString = "Unspecified Failure";
                break;
            default:
                batteryHealthString = ""+health;
                break;
        }

        return batteryHealthString;
    }


    /**
     * The value is treated as minutes by startBatteryInfosAlarm. commit writes synchronously
     * before returning.
     */
    public static void setBatteryInfoCollectionTimePeriod(Context context, int timePeriod) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putInt("battery_info_collection_time_period", timePeriod).commit();
    }


    public static int getBatteryInfoCollectionTimePeriod(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        return preferences.getInt("battery_info_collection_time_period", Config.BATTERY_INFO_TIME_PERIOD);
    }


    /**
     * Defaults to enabled when the key was never written.
     */
    public static boolean isBatteryInfoEnabled(Context mContext) {
        SecurePreferences preferences = SecurePreferences.getInstance(mContext);
        LogUtil.e(TAG, "In isBatteryInfoEnabled :"+preferences.getBoolean("is_battery_info_feature_enabled", true));
        return preferences.getBoolean("is_battery_info_feature_enabled", true);
    }

    public static void setBatteryInfoEnabled(Context context, boolean isBatteryInfoEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putBoolean("is_battery_info_feature_enabled", isBatteryInfoEnabled).commit();
    }


    /**
     * Requires API 21 and the enabled flag. When it schedules a new alarm it also registers a
     * power and battery-level receiver on the application context, so the registration is not tied
     * to an activity's lifetime.
     */
    public static void startBatteryInfosAlarm(Context mContext, long long_new_time) {

        LogUtil.e(TAG, "***@ In startBatteryInfosAlarm() method:"+getBatteryInfoCollectionTimePeriod(mContext));
        if(isBatteryInfoEnabled(mContext)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            Intent batteryInfoIntent = new Intent(mContext, BatteryInfoReceiver.class);
            long timeInMs = TimeUnit.MINUTES.toMillis(APMUtils.getBatteryInfoCollectionTimePeriod(mContext));
            LogUtil.e(TAG, "***@ In startBatteryInfosAlarm timeInMs:"+timeInMs);

            boolean alarmRunning = isBatteryInfoAlarmActive(mContext);
            // The receiver is registered only in this branch, so calling start again while the
            // alarm exists does not register a second receiver.
            if (!alarmRunning) {

                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        0,
                        batteryInfoIntent, 0);

                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, long_new_time, timeInMs, pendingIntent);
                LogUtil.e(TAG, "***@ In startBatteryInfosAlarm service started:");

                //Register Battery Status changed receiver
                LogUtil.e(TAG, "Register receiver for BatteryStatusChangedReceiver");
                BatteryStatusChangedReceiver receiver = new BatteryStatusChangedReceiver();
                IntentFilter ifilter = new IntentFilter();
                ifilter.addAction(Intent.ACTION_POWER_CONNECTED);
                ifilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
                ifilter.addAction(Intent.ACTION_BATTERY_LOW);
                ifilter.addAction(Intent.ACTION_BATTERY_OKAY);
                mContext.getApplicationContext().registerReceiver(receiver, ifilter);
                // Kept so stopBatteryInfoAlarm can unregister this instance; if it is lost, that
                // receiver stays registered for the life of the application context.
                sBatteryStatusChangedReceiver = receiver;
            }

        }
        LogUtil.e(TAG, "***@ End of startBatteryInfosAlarm() method");
    }


    /**
     * Unregisters the receiver only when the static field is set, then nulls it so a repeated stop
     * does not unregister twice. Errors are logged and swallowed.
     */
    public static void stopBatteryInfoAlarm(Context mContext) {
        LogUtil.d(TAG, "In stopBatteryInfoAlarm() method");
        try{
            SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
            Intent intent = new Intent(mContext, BatteryInfoReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
            // Stop the service by canceling the pending intent
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (isBatteryInfoAlarmActive(mContext)) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                if (sBatteryStatusChangedReceiver != null) {
                    mContext.getApplicationContext().unregisterReceiver(sBatteryStatusChangedReceiver);
                    sBatteryStatusChangedReceiver = null;
                }
                if(mSharedPref.contains("lastBatteryInfoSyncTime"))
                    mSharedPref.edit().remove("lastBatteryInfoSyncTime").commit();

                if(mSharedPref.contains("lastBatteryInfoFailedTime"))
                    mSharedPref.edit().remove("lastBatteryInfoFailedTime").commit();

            }

        }catch(Exception e){
            LogUtil.e(TAG, "Error while stopping battery Info service: ", e);
            e.printStackTrace();
        }
        LogUtil.d(TAG, "End of stopBatteryInfoAlarm() method");
    }



    /**
     * Same FLAG_NO_CREATE existence probe as the network check, here for BatteryInfoReceiver.
     */
    public static boolean isBatteryInfoAlarmActive(Context mContext) {
        Intent batteryInfosIntent = new Intent(mContext, BatteryInfoReceiver.class);
        boolean alarmRunning = (PendingIntent.getBroadcast(mContext, 0,
                batteryInfosIntent, PendingIntent.FLAG_NO_CREATE) != null);
        LogUtil.e(TAG, "In isBatteryInfoAlarmActive :"+alarmRunning);

        return alarmRunning;
    }


    /**
     * Saves data posted to Kinesis as a JSON file on external storage
     * @param mContext
     * @param filename
     * @param mJsonResponse
     */
    public static void saveKinesisDataAsJson(Context mContext, String filename, String mJsonResponse){
        // Writes to a folder named after the app's label resource directly under external storage.
        // mkdir creates only that one level, and FileWriter truncates any existing file of the
        // same name. The finally block closes the writer even if the write fails; only IOException
        // is caught, so other exceptions reach the caller.
        try{
            String app_name = mContext.getResources().getString(R.string.app_name);
            String  path= Environment.getExternalStorageDirectory()+"/"+app_name;
            String filePath = path +File.separator+filename;
            File folder = new File(path);
            if(!folder.exists())
                folder.mkdir();
            FileWriter file = new FileWriter(filePath);
            try {
                file.write(mJsonResponse);
                file.flush();
            } finally {
                file.close();
            }
            LogUtil.e(TAG, "saveKinesisDataAsJson Path:"+filePath);
        }catch (IOException e){
            LogUtil.e(TAG,"Error in Writing: "+e.getLocalizedMessage());
        }

    }


    /**
     * Returns {start, end} in epoch milliseconds. calendar_diff is a Calendar field: Calendar.DATE
     * makes collectionTime days, and any other field is treated as minutes in the duration math.
     * There are three cases: no stored times, a stored success only, or a stored failure (with or
     * without a success).
     */
    public static Long[] getCollectionTiming(Context context, String key_lastSyncTime, String key_failedSyncTime, int collectionTime, int calendar_diff){
        LogUtil.e(TAG, "Into getCollectionTiming()");
        SecurePreferences mSharedPref = SecurePreferences.getInstance(context);
        // endTime 0 marks "not set yet"; only the first-run branch fills it, and the others get
        // start plus one period at the end.
        long startTime, endTime = 0;
       if(mSharedPref.getString(key_lastSyncTime, null) == null
               && mSharedPref.getString(key_failedSyncTime, null) == null){
           /** First Time */
           collectionTime *= (-1);
           Calendar calStartTime = Calendar.getInstance();
           calStartTime.add(calendar_diff, collectionTime);
           startTime = calStartTime.getTimeInMillis();
           endTime = new Date().getTime();

       }else if(mSharedPref.getString(key_lastSyncTime, null) != null
               && mSharedPref.getString(key_failedSyncTime, null) == null){
            /** Last Data sync was successful */
            startTime = LighthouseUtils.getDateInISO8601(mSharedPref.getString(key_lastSyncTime, null)).getTime();

        }else{
            /** Last data sync failed */
            long failedtime = LighthouseUtils.getDateInISO8601(mSharedPref.getString(key_failedSyncTime, null)).getTime();
            Calendar calStartTime = Calendar.getInstance();
            // Elapsed time since the failure, truncated to whole days or minutes; e.g. 47 hours
            // counts as 1 day.
            long diff = (calStartTime.getTimeInMillis() - failedtime);
            if (calendar_diff == Calendar.DATE)
                diff = TimeUnit.MILLISECONDS.toDays(diff);
            else{
                diff = TimeUnit.MILLISECONDS.toMinutes(diff);
            }
            /** If the failure is more recent than the collection period, startTime is lastSyncedTime (if any), else failedTime */
            if (diff < collectionTime && mSharedPref.getString(key_lastSyncTime, null) != null) {
                startTime = LighthouseUtils.getDateInISO8601(mSharedPref.getString(key_lastSyncTime, null)).getTime();
            } else {
                startTime = LighthouseUtils.getDateInISO8601(mSharedPref.getString(key_failedSyncTime, null)).getTime();
            }
        }
        if(endTime ==0){
            if(calendar_diff == Calendar.DATE)
                endTime = startTime + TimeUnit.DAYS.toMillis(collectionTime);
            else
                endTime = startTime + TimeUnit.MINUTES.toMillis(collectionTime);
        }
        // Index 0 is start and index 1 is end.
        Long[] timingArray = {startTime, endTime};
        return timingArray;
    }


    public static void setSaveKinesisDataLocallyEnabled(Context context, boolean isEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putBoolean("is_save_kinesis_data_locally_enabled", isEnabled).commit();
    }


    /**
     * Defaults to false, so local JSON copies are off until enabled.
     */
    public static boolean isSaveKinesisDataLocallyEnabled(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        boolean isEnabled = preferences.getBoolean("is_save_kinesis_data_locally_enabled", false);
        return isEnabled;
    }


    /**
     * A missing key counts as enabled.
     */
    public static boolean isStorageInfoEnabled(Context mContext) {
        SecurePreferences preferences = SecurePreferences.getInstance(mContext);
        LogUtil.e(TAG, "In isStorageInfoEnabled :"+preferences.getBoolean("is_storage_info_feature_enabled", true));
        return preferences.getBoolean("is_storage_info_feature_enabled", true);
    }


    /**
     * Stores the storage feature's enabled flag read by isStorageInfoEnabled.
     */
    public static void setStorageInfo(Context context, boolean isStorageInfoEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putBoolean("is_storage_info_feature_enabled", isStorageInfoEnabled).commit();

    }

    /**
     * Set storage info collection time period in SharedPref
     * @param context
     * @param timePeriod
     */
    public static void setStorageInfoCollectionTimePeriod(Context context, int timePeriod) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putInt("storage_info_collection_time_period", timePeriod).commit();
    }


    public static int getStorageInfoCollectionTimePeriod(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        return preferences.getInt("storage_info_collection_time_period", Config.STORAGE_INFO_TIME_PERIOD);
    }


    /**
     * Unlike the other start methods there is no SDK-level check; the alarm depends only on the
     * enabled flag and the absence of an existing PendingIntent.
     */
    public static void startStorageInfosAlarm(Context mContext, long long_new_time) {
        LogUtil.e(TAG, "***@ In startStorageInfosAlarm() method:"+getStorageInfoCollectionTimePeriod(mContext));
        if(isStorageInfoEnabled(mContext)){

            Intent storageInfoIntent = new Intent(mContext, StorageInfoReceiver.class);
            // The stored period is minutes, converted to the repeat interval in milliseconds.
            long timeInMs = TimeUnit.MINUTES.toMillis(APMUtils.getStorageInfoCollectionTimePeriod(mContext));
            LogUtil.e(TAG, "***@ In startStorageInfosAlarm timeInMs:"+timeInMs);

            boolean alarmRunning = isStorageInfoAlarmActive(mContext);
            if (!alarmRunning) {

                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        0,
                        storageInfoIntent, 0);

                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, long_new_time, timeInMs, pendingIntent);
                LogUtil.e(TAG, "***@ In startStorageInfosAlarm service started:");
            }

        }
        LogUtil.e(TAG, "***@ End of startBatteryInfosAlarm() method");
    }


    /**
     * Same cancel-then-clear sequence as the other stop methods, clearing the storage sync keys;
     * errors are logged and swallowed.
     */
    public static void stopStorageInfoAlarm(Context mContext) {
        LogUtil.d(TAG, "In stopStorageInfoAlarm() method");
        try{
            SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
            Intent intent = new Intent(mContext, StorageInfoReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
            // Stop the service by canceling the pending intent
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (isStorageInfoAlarmActive(mContext)) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                if(mSharedPref.contains("laststorageInfoSyncTime"))
                    mSharedPref.edit().remove("laststorageInfoSyncTime").commit();

                if(mSharedPref.contains("laststorageInfoFailedTime"))
                    mSharedPref.edit().remove("laststorageInfoFailedTime").commit();

            }

        }catch(Exception e){
            LogUtil.e(TAG, "Error while stopping storage Info service: ", e);
            e.printStackTrace();
        }
        LogUtil.d(TAG, "End of stopStorageInfoAlarm() method");
    }



    /**
     * FLAG_NO_CREATE existence probe for StorageInfoReceiver's PendingIntent.
     */
    public static boolean isStorageInfoAlarmActive(Context mContext) {
        Intent storageInfosIntent = new Intent(mContext, StorageInfoReceiver.class);
        boolean alarmRunning = (PendingIntent.getBroadcast(mContext, 0,
                storageInfosIntent, PendingIntent.FLAG_NO_CREATE) != null);
        LogUtil.e(TAG, "In isStorageInfoAlarmActive :"+alarmRunning);

        return alarmRunning;
    }


    public static void setMemoryEventCollectionTimePeriod(Context context, int timePeriod) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putInt("memory_info_collection_time_period", timePeriod).commit();
    }


    /**
     * Period in minutes, defaulting to Config.MEMORY_EVENT_TIME_PERIOD when unset.
     */
    public static int getMemoryEventCollectionTimePeriod(Context context) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        return preferences.getInt("memory_info_collection_time_period", Config.MEMORY_EVENT_TIME_PERIOD);
    }


    /**
     * Unlike the battery, storage and network flags this defaults to false, so memory events stay
     * off until explicitly enabled.
     */
    public static boolean isMemoryEventEnabled(Context mContext) {
        SecurePreferences preferences = SecurePreferences.getInstance(mContext);
        LogUtil.e(TAG, "In isMemoryEventEnabled :"+preferences.getBoolean("is_memory_event_feature_enabled", false));
        return preferences.getBoolean("is_memory_event_feature_enabled", false);
    }


    public static void setMemoryEventEnabled(Context context, boolean isMemoryEventEnabled) {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        preferences.edit().putBoolean("is_memory_event_feature_enabled", isMemoryEventEnabled).commit();
    }


    /**
     * Requires API 16 and the enabled flag; otherwise it only logs.
     */
    public static void startMemoryEventsAlarm(Context mContext, long long_new_time) {

            LogUtil.e(TAG, "***@ In startMemoryEventsAlarm() method:"+getMemoryEventCollectionTimePeriod(mContext));
        if(isMemoryEventEnabled(mContext)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){

            // This intent targets MemoryEventReceiver, so the alarm and the active check below
            // both key on that receiver.
            Intent batteryInfoIntent = new Intent(mContext, MemoryEventReceiver.class);
            long timeInMs = TimeUnit.MINUTES.toMillis(APMUtils.getMemoryEventCollectionTimePeriod(mContext));
            LogUtil.e(TAG, "***@ In startMemoryEventsAlarm timeInMs:" + timeInMs);

            boolean alarmRunning = isMemoryEventAlarmActive(mContext);
            if (!alarmRunning) {

                PendingIntent pendingIntent = PendingIntent.getBroadcast(
                        mContext,
                        0,
                        batteryInfoIntent, 0);

                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, long_new_time, timeInMs, pendingIntent);
                LogUtil.e(TAG, "***@ In startMemoryEventsAlarm service started:");
            }

        }
        LogUtil.e(TAG, "***@ End of startMemoryEventsAlarm() method");
    }




    /**
     * FLAG_NO_CREATE existence probe for MemoryEventReceiver's PendingIntent.
     */
    public static boolean isMemoryEventAlarmActive(Context mContext) {
        Intent batteryInfosIntent = new Intent(mContext, MemoryEventReceiver.class);
        boolean alarmRunning = (PendingIntent.getBroadcast(mContext, 0,
                batteryInfosIntent, PendingIntent.FLAG_NO_CREATE) != null);
        LogUtil.e(TAG, "In isMemoryEventAlarmActive :"+alarmRunning);

        return alarmRunning;
    }


    /**
     * Cancels the memory alarm and its PendingIntent, then clears the memory sync keys; errors are
     * logged and swallowed.
     */
    public static void stopMemoryEventAlarm(Context mContext) {
        LogUtil.d(TAG, "In stopMemoryEventAlarm() method");
        try{
            SecurePreferences mSharedPref = SecurePreferences.getInstance(mContext);
            Intent intent = new Intent(mContext, MemoryEventReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
            // Stop the service by canceling the pending intent
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (isMemoryEventAlarmActive(mContext)) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
                if(mSharedPref.contains("lastMemoryInfoSyncTime"))
                    mSharedPref.edit().remove("lastMemoryInfoSyncTime").commit();

                if(mSharedPref.contains("lastMemoryInfoFailedTime"))
                    mSharedPref.edit().remove("lastMemoryInfoFailedTime").commit();

            }

        }catch(Exception e){
            LogUtil.e(TAG, "Error while stopping memory event service: ", e);
            e.printStackTrace();
        }
        LogUtil.d(TAG, "End of stopMemoryEventAlarm() method");
    }


    /**
     * Divides by decimal megabytes (1,000,000 bytes) and truncates toward zero, e.g. 1999999 gives
     * 1. Values above Integer.MAX_VALUE megabytes saturate at Integer.MAX_VALUE through the
     * double-to-int cast.
     */
    public static int bytesToMB(long bytes) {
        double SPACE_KB = 1000;
        double SPACE_MB = 1000 * SPACE_KB;
        double SPACE_GB = 1000 * SPACE_MB;
        double SPACE_TB = 1000 * SPACE_GB;
        DecimalFormat dec = new DecimalFormat();
        dec.setMaximumFractionDigits(2);
        return (int) (bytes / SPACE_MB);
    }

    /**
     * Inserts low memory data into DB
     * @param context
     * @param trim_level Trim level is an integer, specified by the calling method
     * @param trim_level_type Trim level type is a string, specified by the calling method
     */
    public static void insertLowMemoryDataIntoDB(Context context, int trim_level, String trim_level_type){

        // Captures available memory at the moment of the call, not at the time of the trim event,
        // and stamps it with the current UTC time from getDateTimeInISO8601.
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        MemoryItem memoryItem = new MemoryItem();
        memoryItem.capturedTime = APMUtils.getDateTimeInISO8601(new Date().getTime());
        memoryItem.memoryLevelType = trim_level_type;
        // Trim level and its type text are stored exactly as the caller passes them, with no
        // validation.
        memoryItem.memoryLevel = trim_level;
        memoryItem.availMemory = mi.availMem;
        // The record is handed to MemoryItem.insert with the given context for storage.
        memoryItem.insert(context);
        LogUtil.e(TAG, "onTrimMemory insert data into memory Table:"+memoryItem.toString());
    }
}
