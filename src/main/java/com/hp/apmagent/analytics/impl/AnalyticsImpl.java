package com.hp.apmagent.analytics.impl;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.telephony.TelephonyManager;

import com.hp.apmagent.analytics.controller.KinesisHelper;
import com.hp.apmagent.analytics.model.AnalyticsUnit;
import com.hp.apmagent.analytics.model.AppUtilizationModel;
import com.hp.apmagent.analytics.model.AppUtilizationModelPayload;
import com.hp.apmagent.analytics.model.CustomerModel;
import com.hp.apmagent.analytics.model.CustomerModelPayload;
import com.hp.apmagent.analytics.model.KinesisAnalyticsPayload;
import com.hp.apmagent.analytics.model.MemoryItem;
import com.hp.apmagent.analytics.model.MemoryModel;
import com.hp.apmagent.analytics.model.MemoryModelPayload;
import com.hp.apmagent.analytics.model.MobileApplicationModel;
import com.hp.apmagent.analytics.model.MobileApplicationModelPayload;
import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.analytics.model.MobileBatteryModel;
import com.hp.apmagent.analytics.model.MobileBatteryModelPayload;
import com.hp.apmagent.analytics.model.NetworkUtilizationModel;
import com.hp.apmagent.analytics.model.NetworkUtilizationModelPayload;
import com.hp.apmagent.analytics.model.StorageItem;
import com.hp.apmagent.analytics.model.StorageModel;
import com.hp.apmagent.analytics.model.StorageModelPayload;
import com.hp.apmagent.analytics.model.SystemModel;
import com.hp.apmagent.analytics.model.SystemModelPayload;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.analytics.utils.Constants;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.IAnalyticsEventPayload;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.manager.DeviceManager;
import com.hp.dmapplib.model.DeviceInfo;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMUtils;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * AnalyticsImpl collects the device analytics (app utilization, network utilization, hardware
 * health, battery, customer, device apps, storage and memory) and hands each collection to
 * KinesisHelper as one KinesisAnalyticsPayload.
 *
 * A send that KinesisHelper accepts records the last sync time and clears the last failed time of
 * the collection; a refused one records the last failed time and leaves the collected rows and the
 * event in place for the next try (EventProcessor marks the event failed and JobUtils queues it
 * again on the next poke).
 */
public class AnalyticsImpl {

    private static final String TAG = AnalyticsImpl.class.getSimpleName();

    /**
     * storage_status of a mobile_storage row whose data reached Kinesis. Rows still to be sent
     * have an empty status (StorageItem.restoreAllWithEmptyStatus).
     */
    private static final String STORAGE_STATUS_SENT = "sent";

    /** Type of the primary, non-removable shared storage volume. */
    private static final String STORAGE_TYPE_INTERNAL = "Internal";

    /** Marks the start of the app-specific part of a path from Context.getExternalFilesDirs. */
    private static final String APP_FILES_DIR_PART = "/Android/data/";

    private static AnalyticsImpl instance = null;

    private Context mContext = null;
    private SecurePreferences mSharedPref = null;

    protected AnalyticsImpl(Context context) {
        LogUtil.d(TAG, "Into AnalyticsImpl constructor");
        // The singleton outlives the caller, so it keeps the application context.
        mContext = context.getApplicationContext();
        mSharedPref = SecurePreferences.getInstance(mContext);
    }

    /**
     * Lazy singleton. Only the context from the first call is kept.
     */
    public static synchronized AnalyticsImpl getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsImpl(context);
        }
        return instance;
    }

    /**
     * Starts the analytics that no alarm produces: the customer and system (hardware health)
     * events, and the device-app baseline (every installed app recorded as not yet synced,
     * followed by a device-app event). The periodic collections run on the alarms that APMUtils
     * and LighthouseUtils set.
     */
    public void startAnalyticsServices() {
        LogUtil.d(TAG, "Into startAnalyticsServices() method");

        Event.pushEvent(mContext, Event.TriggerType.SEND_CUSTOMER_EVENT, Event.Type.CUSTOMER_EVENT);
        Event.pushEvent(mContext, Event.TriggerType.SEND_SYSTEM_EVENT, Event.Type.SYSTEM_EVENT);

        // Reading every installed package takes a while, so the baseline is built off the caller's
        // (UI) thread.
        Thread baseline = new Thread() {
            @Override
            public void run() {
                recordInstalledApps();
                Event.pushEvent(mContext, Event.TriggerType.SEND_DEVICEAPP_EVENT, Event.Type.DEVICE_APP_EVENT);
            }
        };
        baseline.start();
    }

    /**
     * Sends the foreground time and launch count of every app used in the collection window
     * (event id 11.7).
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void sendAppUtilizationEvent(Event event) {
        LogUtil.d(TAG, "Into sendAppUtilizationEvent() method");
        String syncKey = com.hp.apmagent.utils.Constants.KEY_LAST_APP_UTIL_SYNC;
        String failedKey = com.hp.apmagent.utils.Constants.KEY_LAST_APP_UTIL_FAILED_SYNC;
        try {
            Long[] timing = APMUtils.getCollectionTiming(mContext, syncKey, failedKey,
                    LighthouseUtils.getAppUtilCollectionTimePeriodForDebug(mContext), Calendar.DATE);
            long startTime = timing[0];
            long endTime = timing[1];

            UsageStatsManager usageStatsManager = (UsageStatsManager) mContext
                    .getSystemService(Context.USAGE_STATS_SERVICE);
            Map<String, UsageStats> usageStatsMap = usageStatsManager.queryAndAggregateUsageStats(startTime, endTime);

            // Launches are the times an app came to the foreground in the window.
            Map<String, Long> launchCounts = new HashMap<>();
            UsageEvents usageEvents = usageStatsManager.queryEvents(startTime, endTime);
            UsageEvents.Event usageEvent = new UsageEvents.Event();
            while (usageEvents != null && usageEvents.hasNextEvent()) {
                usageEvents.getNextEvent(usageEvent);
                if (usageEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                    Long count = launchCounts.get(usageEvent.getPackageName());
                    launchCounts.put(usageEvent.getPackageName(), count == null ? 1L : count + 1);
                }
            }

            String eventDate = APMUtils.getDateTimeInISO8601(System.currentTimeMillis());
            List<IAnalyticsEventPayload> data = new ArrayList<>();
            int instanceNo = 0;
            for (UsageStats usageStats : usageStatsMap.values()) {
                if (usageStats.getTotalTimeInForeground() <= 0) {
                    continue;
                }
                String packageName = usageStats.getPackageName();
                // "versionName,label"; the label may itself hold commas
                String[] versionAndName = LighthouseUtils.GetApplicationName(mContext, packageName).split(",", 2);
                Long launches = launchCounts.get(packageName);

                AppUtilizationModel model = new AppUtilizationModel()
                        .withClassver(Constants.VERSION_MOBILE_APPUTIL)
                        .withEventdate(eventDate)
                        .withStarttime(APMUtils.getDateTimeInISO8601(startTime))
                        .withEndtime(APMUtils.getDateTimeInISO8601(endTime))
                        .withAppid(packageName)
                        .withAppname(versionAndName.length > 1 ? versionAndName[1] : null)
                        .withAppversion(versionAndName[0])
                        .withApppackage(packageName)
                        .withAppos(Constants.OS_NAME)
                        // seconds in the foreground
                        .withTotaltime(usageStats.getTotalTimeInForeground() / 1000f)
                        .withFreqofuse(launches == null ? 0L : launches)
                        .withInstance(instanceNo++);

                AppUtilizationModelPayload payload = new AppUtilizationModelPayload();
                payload.setAppUtilizationModel(model.getOrderMap());
                data.add(payload);
            }

            sendToKinesis(event, data, syncKey, failedKey);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending app utilization: ", e);
            recordFailedSync(failedKey);
        }
    }

    /**
     * Sends the bytes and packets moved over Wi-Fi and over each active mobile subscription in the
     * collection window (event id 11.10).
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void sendNetworkUtilizationEvent(Event event) {
        LogUtil.d(TAG, "Into sendNetworkUtilizationEvent() method");
        String syncKey = Constants.KEY_LAST_NETWORK_STATS_SYNC;
        String failedKey = Constants.KEY_LAST_NETWORK_STATS_FAILED_SYNC;
        try {
            Long[] timing = APMUtils.getCollectionTiming(mContext, syncKey, failedKey,
                    LighthouseUtils.getNetworkUtilTimePeriodForDebug(mContext), Calendar.MINUTE);
            long startTime = timing[0];
            long endTime = timing[1];

            NetworkStatsManager networkStatsManager = (NetworkStatsManager) mContext
                    .getSystemService(Context.NETWORK_STATS_SERVICE);
            NetworkUtils networkUtils = new NetworkUtils();
            String eventDate = APMUtils.getDateTimeInISO8601(System.currentTimeMillis());
            List<IAnalyticsEventPayload> data = new ArrayList<>();

            // Wi-Fi has no subscriber
            NetworkStats.Bucket bucket = networkStatsManager.querySummaryForDevice(
                    ConnectivityManager.TYPE_WIFI, null, startTime, endTime);
            addNetworkUtilization(data, networkUtils, bucket, ConnectivityManager.TYPE_WIFI, null, null,
                    eventDate, startTime, endTime);

            TelephonyManager telephonyManager = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            List<NetworkUtils.SubscriberInfo> subscribers = networkUtils.getSubscriberList(mContext, telephonyManager);
            if (subscribers != null) {
                for (NetworkUtils.SubscriberInfo subscriber : subscribers) {
                    bucket = networkStatsManager.querySummaryForDevice(ConnectivityManager.TYPE_MOBILE,
                            subscriber.getSubscriberId(), startTime, endTime);
                    addNetworkUtilization(data, networkUtils, bucket, ConnectivityManager.TYPE_MOBILE,
                            subscriber.getSubscriberId(), subscriber.getCarrierName(), eventDate, startTime, endTime);
                }
            }

            sendToKinesis(event, data, syncKey, failedKey);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending network utilization: ", e);
            recordFailedSync(failedKey);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    private void addNetworkUtilization(List<IAnalyticsEventPayload> data, NetworkUtils networkUtils,
                                       NetworkStats.Bucket bucket, int networkType, String subscriberId,
                                       String carrierName, String eventDate, long startTime, long endTime) {
        if (bucket == null) {
            return;
        }
        // A device summary covers all states; metered and roaming are known from API 24 on.
        int metered = NetworkStats.Bucket.METERED_ALL;
        int roaming = NetworkStats.Bucket.ROAMING_ALL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            metered = bucket.getMetered();
            roaming = bucket.getRoaming();
        }
        NetworkUtilizationModel model = new NetworkUtilizationModel()
                .withClassver(Constants.VERSION_NETWORK_UTIL)
                .withEventdate(eventDate)
                .withStarttime(APMUtils.getDateTimeInISO8601(startTime))
                .withEndtime(APMUtils.getDateTimeInISO8601(endTime))
                .withSubscriberid(subscriberId)
                .withCarriername(carrierName)
                .withNetworktype(networkUtils.getNetworkType(networkType))
                .withMstate(networkUtils.getMeteredState(metered))
                .withRstate(networkUtils.getRoamingState(roaming))
                .withGstate(networkUtils.getState(bucket.getState()))
                .withTxbytes(bucket.getTxBytes())
                .withTxpackets(bucket.getTxPackets())
                .withRxbytes(bucket.getRxBytes())
                .withRxpackets(bucket.getRxPackets())
                .withInstance(data.size());

        NetworkUtilizationModelPayload payload = new NetworkUtilizationModelPayload();
        payload.setNetworkUtilizationModel(model.getOrderMap());
        data.add(payload);
    }

    /**
     * Sends the device's hardware description (event id 11.4).
     */
    public void sendHardwareHealthEvent(Event event) {
        LogUtil.d(TAG, "Into sendHardwareHealthEvent() method");
        try {
            DeviceManager deviceManager = DeviceManager.getInstance(mContext);
            SystemModel model = new SystemModel()
                    .withClassver(Constants.VERSION_MOBILE_SYSTEM)
                    .withEventdate(APMUtils.getDateTimeInISO8601(System.currentTimeMillis()))
                    .withDevicename(deviceManager.getDeviceName())
                    .withDevicetype(deviceManager.getDeviceType())
                    .withDeviceos(Constants.OS_NAME + " " + Build.VERSION.RELEASE)
                    .withFwvers(Build.DISPLAY)
                    .withHwvers(Build.HARDWARE)
                    .withProcessor(deviceManager.getCPUVendor())
                    // bytes
                    .withDisksize(Environment.getDataDirectory().getTotalSpace())
                    .withMemory(APMUtils.getSystemMemory(mContext))
                    .withInstance(0);

            SystemModelPayload payload = new SystemModelPayload();
            payload.setHardwareHealth(model.getOrderMap());
            sendToKinesis(event, Collections.<IAnalyticsEventPayload>singletonList(payload), null, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending hardware health: ", e);
        }
    }

    /**
     * Sends the battery snapshots that BatteryStatusChangedReceiver stored (event id 11.5). Sent
     * rows are deleted; the receiver stores a new snapshot on the next battery change.
     */
    public void sendBatteryInfoEvent(Event event) {
        LogUtil.d(TAG, "Into sendBatteryInfoEvent() method");
        String syncKey = Constants.KEY_LAST_BATTERY_SYNC;
        String failedKey = Constants.KEY_LAST_BATTERY_FAILED_SYNC;
        try {
            Long[] timing = APMUtils.getCollectionTiming(mContext, syncKey, failedKey,
                    APMUtils.getBatteryInfoCollectionTimePeriod(mContext), Calendar.MINUTE);
            String startTime = APMUtils.getDateTimeInISO8601(timing[0]);
            String endTime = APMUtils.getDateTimeInISO8601(timing[1]);

            ArrayList<MobileBatteryItem> batteryItems = MobileBatteryItem.restoreAll(mContext);
            List<IAnalyticsEventPayload> data = new ArrayList<>();
            for (MobileBatteryItem item : batteryItems) {
                MobileBatteryModel model = new MobileBatteryModel()
                        .withClassver(Constants.VERSION_BATTERY_INFO)
                        .withEventdate(item.eventdate)
                        .withDetected(item.detected)
                        .withStarttime(startTime)
                        .withEndtime(endTime)
                        .withHealth(item.health)
                        .withTech(item.tech)
                        .withDesigncap(item.designcap)
                        .withRemaincap(item.remaincap)
                        .withAvgcurrent(item.avgcurrent)
                        .withCurrent(item.current)
                        .withVoltage(item.voltage)
                        .withTemperature(item.temperature)
                        .withInstance(data.size());

                MobileBatteryModelPayload payload = new MobileBatteryModelPayload();
                payload.setMobileBatteryModel(model.getOrderMap());
                data.add(payload);
            }

            if (sendToKinesis(event, data, syncKey, failedKey)) {
                for (MobileBatteryItem item : batteryItems) {
                    item.delete(mContext);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending battery info: ", e);
            recordFailedSync(failedKey);
        }
    }

    /**
     * Sends the company, user and device the agent is enrolled with (event id 11.6).
     */
    public void sendCustomerInfo(Event event) {
        LogUtil.d(TAG, "Into sendCustomerInfo() method");
        try {
            CustomerModel model = new CustomerModel()
                    .withClassversion(Constants.VERSION_CUSTOMER_INFO)
                    .withDatetime(APMUtils.getDateTimeInISO8601(System.currentTimeMillis()))
                    .withCompanyid(LighthouseUtils.getTenantIdFromAuthToken(mContext))
                    .withUserid(LighthouseUtils.getUserIdFromAuthToken(mContext))
                    .withDeviceid(KeyStoreUtils.getInstance(mContext).getDeviceId())
                    .withDevicename(DeviceManager.getInstance(mContext).getDeviceName())
                    .withDevicestate(LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext) ? "Enrolled" : "Unenrolled")
                    .withInstance(0);

            CustomerModelPayload payload = new CustomerModelPayload();
            payload.setCustomerModel(model.getOrderMap());
            sendToKinesis(event, Collections.<IAnalyticsEventPayload>singletonList(payload), null, null);
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending customer info: ", e);
        }
    }

    /**
     * Sends the apps installed, updated or removed since the last send (event id 11.8). Once sent,
     * removed apps are deleted from the table and the others are marked installed (synced).
     */
    public void sendDeviceAppData(Event event) {
        LogUtil.d(TAG, "Into sendDeviceAppData() method");
        try {
            ArrayList<DeviceAppItem> appItems = new ArrayList<>();
            appItems.addAll(DeviceAppItem.restoreContentWithStatus(mContext,
                    DeviceAppItem.STATUS.APPLICATION_INSTALLED_UNSYNC));
            appItems.addAll(DeviceAppItem.restoreContentWithStatus(mContext,
                    DeviceAppItem.STATUS.APPLICATION_UPDATED));
            appItems.addAll(DeviceAppItem.restoreContentWithStatus(mContext,
                    DeviceAppItem.STATUS.APPLICATION_UNINSTALLED));

            PackageManager packageManager = mContext.getPackageManager();
            String eventDate = APMUtils.getDateTimeInISO8601(System.currentTimeMillis());
            List<IAnalyticsEventPayload> data = new ArrayList<>();
            for (DeviceAppItem item : appItems) {
                boolean isRemoved = DeviceAppItem.STATUS.APPLICATION_UNINSTALLED.equals(item.status);
                // Preinstalled (system) apps are bundled with the device; unknown once removed.
                String bundled = null;
                if (!isRemoved) {
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(item.packagename, 0);
                        bundled = String.valueOf((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    } catch (PackageManager.NameNotFoundException nE) {
                        LogUtil.e(TAG, "Package not found: " + item.packagename);
                    }
                }

                MobileApplicationModel model = new MobileApplicationModel()
                        .withClassver(Constants.VERSION_MOBILE_APP)
                        .withEventdate(eventDate)
                        .withAppid(item.packagename)
                        .withAppname(item.appname)
                        .withAppos(Constants.OS_NAME)
                        .withPkgname(item.packagename)
                        .withPkgversion(item.packageversion)
                        .withUpdatedate(item.updatedate)
                        .withInstance(data.size())
                        .withDetected(isRemoved ? Constants.MISSING : Constants.DETECTED)
                        .withBundled(bundled);

                MobileApplicationModelPayload payload = new MobileApplicationModelPayload();
                payload.setMobileAppModel(model.getOrderMap());
                data.add(payload);
            }

            if (sendToKinesis(event, data, null, null)) {
                for (DeviceAppItem item : appItems) {
                    if (DeviceAppItem.STATUS.APPLICATION_UNINSTALLED.equals(item.status)) {
                        item.delete(mContext);
                    } else {
                        item.status = DeviceAppItem.STATUS.APPLICATION_INSTALLED;
                        item.update(mContext);
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending device apps: ", e);
        }
    }

    /**
     * Records the storage volumes found now and sends those that changed since the last send
     * (event id 11.11): every volume found now, and a volume that went missing once.
     */
    public void sendStorageInfoEvent(Event event) {
        LogUtil.d(TAG, "Into sendStorageInfoEvent() method");
        String syncKey = Constants.KEY_LAST_STORAGE_SYNC;
        String failedKey = Constants.KEY_LAST_STORAGE_FAILED_SYNC;
        try {
            Long[] timing = APMUtils.getCollectionTiming(mContext, syncKey, failedKey,
                    APMUtils.getStorageInfoCollectionTimePeriod(mContext), Calendar.MINUTE);

            updateStorageItems();

            String eventDate = APMUtils.getDateTimeInISO8601(System.currentTimeMillis());
            int osSize = APMUtils.bytesToMB(Environment.getRootDirectory().getTotalSpace());
            List<IAnalyticsEventPayload> data = new ArrayList<>();
            for (StorageItem item : StorageItem.restoreAllWithEmptyStatus(mContext)) {
                StorageModel model = new StorageModel()
                        .withClassver(Constants.VERSION_MOBILE_STORAGE)
                        .withEventdate(eventDate)
                        .withInstance(data.size())
                        .withDetected(Constants.MISSING.equals(item.state) ? Constants.MISSING : Constants.DETECTED)
                        .withStarttime(APMUtils.getDateTimeInISO8601(timing[0]))
                        .withEndtime(APMUtils.getDateTimeInISO8601(timing[1]))
                        .withUuid(item.uuid)
                        .withType(item.type)
                        .withRemovable(item.removable)
                        .withStorageinstance(item.storageInstance)
                        .withState(item.state)
                        .withSize(item.size)
                        .withFreespace(item.freespace)
                        .withSizeOS(osSize);

                StorageModelPayload payload = new StorageModelPayload();
                payload.setMobileStorage(model.getOrderMap());
                data.add(payload);
            }

            if (sendToKinesis(event, data, syncKey, failedKey)) {
                StorageItem.updateAllWithStatus(mContext, STORAGE_STATUS_SENT);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending storage info: ", e);
            recordFailedSync(failedKey);
        }
    }

    /**
     * Brings the mobile_storage table up to date with the shared storage volumes available now. A
     * volume is known by the name of its root directory (the file system id of a card, "0" for the
     * primary storage of the first user). New rows get the next free storage_id: StorageItem
     * leaves it to the caller.
     */
    private void updateStorageItems() {
        ArrayList<StorageItem> storedItems = StorageItem.restoreAll(mContext);
        int nextId = 1;
        for (StorageItem item : storedItems) {
            nextId = Math.max(nextId, item.id + 1);
        }

        StorageManager storageManager = (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        Set<String> foundUuids = new HashSet<>();
        // One app files directory per shared storage volume, the primary one first; null for a
        // volume that is not available.
        File[] appDirs = mContext.getExternalFilesDirs(null);
        for (int i = 0; i < appDirs.length; i++) {
            File appDir = appDirs[i];
            if (appDir == null) {
                continue;
            }
            String appDirPath = appDir.getAbsolutePath();
            int appPartIndex = appDirPath.indexOf(APP_FILES_DIR_PART);
            File root = appPartIndex > 0 ? new File(appDirPath.substring(0, appPartIndex)) : appDir;
            String uuid = root.getName();

            StorageItem item = StorageItem.getStorageItemWithUUID(mContext, uuid);
            boolean isNew = (item == null);
            if (isNew) {
                item = new StorageItem();
                item.id = nextId++;
                item.uuid = uuid;
            }
            boolean isRemovable = Environment.isExternalStorageRemovable(appDir);
            item.path = root.getAbsolutePath();
            item.removable = String.valueOf(isRemovable);
            item.type = isRemovable ? Constants.SDCARD : (i == 0 ? STORAGE_TYPE_INTERNAL : Constants.SECONDARY);
            item.storageInstance = String.valueOf(i);
            item.state = Environment.getExternalStorageState(appDir);
            item.size = APMUtils.bytesToMB(appDir.getTotalSpace());
            item.freespace = APMUtils.bytesToMB(appDir.getFreeSpace());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && storageManager != null) {
                StorageVolume volume = storageManager.getStorageVolume(appDir);
                if (volume != null) {
                    item.description = volume.getDescription(mContext);
                }
            }
            // to be sent
            item.status = "";
            if (isNew) {
                item.insert(mContext);
            } else {
                item.update(mContext);
            }
            foundUuids.add(uuid);
        }

        // A volume that is gone is sent once as missing.
        for (StorageItem item : storedItems) {
            if (!foundUuids.contains(item.uuid) && !Constants.MISSING.equals(item.state)) {
                item.state = Constants.MISSING;
                item.status = "";
                item.update(mContext);
            }
        }
    }

    /**
     * Sends the device memory with the number of low-memory warnings that
     * LighthouseApplication.onTrimMemory stored in the collection window (event id 11.12). Counted
     * rows are deleted once sent.
     */
    public void sendMemoryInfoEvent(Event event) {
        LogUtil.d(TAG, "Into sendMemoryInfoEvent() method");
        String syncKey = Constants.KEY_LAST_MEMORY_SYNC;
        String failedKey = Constants.KEY_LAST_MEMORY_FAILED_SYNC;
        try {
            Long[] timing = APMUtils.getCollectionTiming(mContext, syncKey, failedKey,
                    APMUtils.getMemoryEventCollectionTimePeriod(mContext), Calendar.MINUTE);
            String startTime = APMUtils.getDateTimeInISO8601(timing[0]);
            String endTime = APMUtils.getDateTimeInISO8601(timing[1]);

            ArrayList<MemoryItem> lowMemoryItems = MemoryItem.restoreContentWithCapturedTime(mContext, startTime, endTime);

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);

            // sizes in MB
            MemoryModel model = new MemoryModel()
                    .withClassver(Constants.VERSION_MOBILE_MEMORY)
                    .withEventdate(APMUtils.getDateTimeInISO8601(System.currentTimeMillis()))
                    .withInstance(0)
                    .withStarttime(startTime)
                    .withEndtime(endTime)
                    .withMemeory(APMUtils.bytesToMB(memoryInfo.totalMem))
                    .withAvailmemory(APMUtils.bytesToMB(memoryInfo.availMem))
                    .withThreshold(APMUtils.bytesToMB(memoryInfo.threshold))
                    .withLowthresholdCount(lowMemoryItems.size());

            MemoryModelPayload payload = new MemoryModelPayload();
            payload.setMobileMemory(model.getOrderMap());
            if (sendToKinesis(event, Collections.<IAnalyticsEventPayload>singletonList(payload), syncKey, failedKey)) {
                for (MemoryItem item : lowMemoryItems) {
                    item.delete(mContext);
                }
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "Error while sending memory info: ", e);
            recordFailedSync(failedKey);
        }
    }

    /**
     * Wraps the collected events with the analytics unit and hands them to KinesisHelper, which
     * deletes the event when it takes the payload. With nothing collected the event is deleted
     * here and the collection counts as synced.
     *
     * @param syncKey   key of the last sync time, or null for a collection that keeps none
     * @param failedKey key of the last failed time, or null for a collection that keeps none
     * @return true if the payload was taken (or there was nothing to send)
     */
    private boolean sendToKinesis(Event event, List<IAnalyticsEventPayload> data, String syncKey, String failedKey) {
        boolean isSent;
        if (data.isEmpty()) {
            LogUtil.d(TAG, "Nothing to send for " + event.getEventTriggerType());
            event.deleteEvent(mContext);
            isSent = true;
        } else {
            KinesisAnalyticsPayload analyticsPayload = new KinesisAnalyticsPayload();
            analyticsPayload.setAnalyticsUnit(getAnalyticsUnit());
            analyticsPayload.setData(data);
            isSent = KinesisHelper.getInstance(mContext).sendAnalyticsDataToKinesis(event, analyticsPayload);
        }
        LogUtil.d(TAG, event.getEventTriggerType() + " sent to Kinesis: " + isSent);

        if (isSent) {
            if (syncKey != null) {
                mSharedPref.edit().putString(syncKey, APMUtils.getDateTimeInISO8601(System.currentTimeMillis()))
                        .remove(failedKey).commit();
            }
        } else {
            recordFailedSync(failedKey);
        }
        return isSent;
    }

    private void recordFailedSync(String failedKey) {
        if (failedKey != null) {
            mSharedPref.edit().putString(failedKey, APMUtils.getDateTimeInISO8601(System.currentTimeMillis())).commit();
        }
    }

    /**
     * Describes this device and this agent (m_unit of every payload).
     */
    private AnalyticsUnit getAnalyticsUnit() {
        DeviceManager deviceManager = DeviceManager.getInstance(mContext);
        DeviceInfo deviceInfo = null;
        try {
            deviceInfo = deviceManager.getDeviceInfo();
        } catch (Exception e) {
            LogUtil.e(TAG, "Unable to read the device info: " + e.getMessage());
        }

        String imei = null;
        String meid = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imei = telephonyManager.getImei();
                meid = telephonyManager.getMeid();
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                meid = telephonyManager.getDeviceId();
            } else {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            // Without the phone state permission the identifiers stay unknown.
            LogUtil.e(TAG, "Unable to read the device identifiers: " + e.getMessage());
        }

        return new AnalyticsUnit()
                .withUnitclassver(Constants.VERSION_MOBILE_UNIT)
                .withUniteventdate(APMUtils.getDateTimeInISO8601(System.currentTimeMillis()))
                .withSerialnumber(deviceInfo != null ? deviceInfo.getDeviceSerialNo() : null)
                .withUuid(KeyStoreUtils.getInstance(mContext).getDeviceId())
                .withImei(imei)
                .withMeid(meid)
                .withUnittype(deviceManager.getDeviceType())
                .withUnitcountry(deviceInfo != null ? deviceInfo.getCountryCode() : null)
                .withUnitmfg(deviceInfo != null ? deviceInfo.getMake() : Build.MANUFACTURER)
                .withUnitmodel(deviceInfo != null ? deviceInfo.getModel() : Build.MODEL)
                .withProductid(deviceInfo != null ? deviceInfo.getProductNumber() : null)
                .withProvidername(APMUtils.getProviderName(mContext))
                .withProviderver(APMUtils.getProviderVersionName(mContext, mContext.getPackageName()))
                // one id per payload
                .withCollectionid(UUID.randomUUID().toString());
    }

    /**
     * Records every installed app not yet in the device-app table as installed but not synced.
     */
    private void recordInstalledApps() {
        Set<String> knownPackages = new HashSet<>();
        for (DeviceAppItem item : DeviceAppItem.restoreAll(mContext)) {
            knownPackages.add(item.packagename);
        }

        PackageManager packageManager = mContext.getPackageManager();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            if (knownPackages.contains(packageInfo.packageName)) {
                continue;
            }
            DeviceAppItem deviceAppItem = new DeviceAppItem();
            deviceAppItem.packagename = packageInfo.packageName;
            deviceAppItem.appname = packageInfo.applicationInfo != null
                    ? String.valueOf(packageManager.getApplicationLabel(packageInfo.applicationInfo))
                    : packageInfo.packageName;
            deviceAppItem.packageversion = packageInfo.versionName;
            deviceAppItem.updatedate = MDMUtils.convertTimeIntoISO8601Format(packageInfo.lastUpdateTime);
            deviceAppItem.status = DeviceAppItem.STATUS.APPLICATION_INSTALLED_UNSYNC;
            deviceAppItem.insert(mContext);
        }
    }
}
