package com.hp.apmagent.analytics.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlarmManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.hp.apmagent.analytics.controller.KinesisHelper;
import com.hp.apmagent.analytics.model.KinesisAnalyticsPayload;
import com.hp.apmagent.analytics.model.MemoryItem;
import com.hp.apmagent.analytics.model.MobileBatteryItem;
import com.hp.apmagent.analytics.model.StorageItem;
import com.hp.apmagent.analytics.receiver.BatteryInfoReceiver;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.analytics.utils.Constants;
import com.hp.apmagent.json.JsonParser;
import com.hp.apmagent.model.DeviceAppItem;
import com.hp.apmagent.model.Event;
import com.hp.lhagent.data.security.SecurePreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The analytics events as the program runs them: pushed like their producers push them, taken by
 * JobUtils and EventProcessor, collected by AnalyticsImpl and handed to KinesisHelper, whose
 * recorder stays null, so every send is refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsImplTest.ShadowKinesisHelper.class)
public class AnalyticsImplTest {

    /**
     * Keeps the JSON of each payload handed to KinesisHelper, then lets its own send run.
     */
    @Implements(KinesisHelper.class)
    public static class ShadowKinesisHelper {
        static final List<String> sentJson = new CopyOnWriteArrayList<>();

        @RealObject
        private KinesisHelper realHelper;

        @Implementation
        protected boolean sendAnalyticsDataToKinesis(Event event, KinesisAnalyticsPayload analyticsData) {
            sentJson.add(JsonParser.convertKinesisAnalyticsPayloadToJson(analyticsData));
            return reflector(KinesisHelperReflector.class, realHelper).sendAnalyticsDataToKinesis(event, analyticsData);
        }
    }

    @ForType(KinesisHelper.class)
    interface KinesisHelperReflector {
        @Direct
        boolean sendAnalyticsDataToKinesis(Event event, KinesisAnalyticsPayload analyticsData);
    }

    private static final String[] SYNC_KEYS = {
            com.hp.apmagent.utils.Constants.KEY_LAST_APP_UTIL_SYNC,
            com.hp.apmagent.utils.Constants.KEY_LAST_APP_UTIL_FAILED_SYNC,
            Constants.KEY_LAST_NETWORK_STATS_SYNC, Constants.KEY_LAST_NETWORK_STATS_FAILED_SYNC,
            Constants.KEY_LAST_BATTERY_SYNC, Constants.KEY_LAST_BATTERY_FAILED_SYNC,
            Constants.KEY_LAST_STORAGE_SYNC, Constants.KEY_LAST_STORAGE_FAILED_SYNC,
            Constants.KEY_LAST_MEMORY_SYNC, Constants.KEY_LAST_MEMORY_FAILED_SYNC};

    private Context mContext;
    private SecurePreferences mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = SecurePreferences.getInstance(mContext);
        // The preferences and database singletons outlive a test.
        for (String key : SYNC_KEYS) {
            mPrefs.edit().remove(key).commit();
        }
        for (Uri table : new Uri[]{Event.CONTENT_URI, DeviceAppItem.CONTENT_URI, MobileBatteryItem.CONTENT_URI,
                StorageItem.CONTENT_URI, MemoryItem.CONTENT_URI}) {
            mContext.getContentResolver().delete(table, null, null);
        }
        ShadowKinesisHelper.sentJson.clear();
    }

    @Test
    public void startAnalyticsServices_sendsCustomerSystemAndUnsyncedDeviceApps() throws Exception {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.versionName = "2.1";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(mContext.getPackageManager()).installPackage(notes);
        insertDeviceApp("com.example.gone", DeviceAppItem.STATUS.APPLICATION_UNINSTALLED);
        insertDeviceApp("com.example.synced", DeviceAppItem.STATUS.APPLICATION_INSTALLED);

        AnalyticsImpl.getInstance(mContext).startAnalyticsServices();

        awaitFailed(Event.TriggerType.SEND_CUSTOMER_EVENT, Event.Type.CUSTOMER_EVENT);
        awaitFailed(Event.TriggerType.SEND_SYSTEM_EVENT, Event.Type.SYSTEM_EVENT);
        awaitFailed(Event.TriggerType.SEND_DEVICEAPP_EVENT, Event.Type.DEVICE_APP_EVENT);
        assertEquals(Constants.VERSION_CUSTOMER_INFO, events(Constants.ID_CUSTOMER_INFO).get(0).getString("V"));
        assertEquals(Constants.VERSION_MOBILE_SYSTEM, events(Constants.ID_MOBILE_SYSTEM).get(0).getString("V"));

        Map<String, JSONObject> apps = new HashMap<>();
        for (JSONObject app : events(Constants.ID_MOBILE_APP)) {
            apps.put(app.getString("3"), app);
        }
        assertEquals("2.1", apps.get("com.example.notes").getString("4"));
        assertEquals(Constants.DETECTED, apps.get("com.example.notes").getString("6"));
        assertEquals(Constants.MISSING, apps.get("com.example.gone").getString("6"));
        assertFalse(apps.containsKey("com.example.synced"));
        // refused: left for the next try
        assertEquals(DeviceAppItem.STATUS.APPLICATION_INSTALLED_UNSYNC,
                DeviceAppItem.restoreContentWithPackageName(mContext, "com.example.notes").status);
        assertNotNull(DeviceAppItem.restoreContentWithPackageName(mContext, "com.example.gone"));
    }

    @Test
    public void appUtilization_sendsForegroundTimeAndLaunches() throws Exception {
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usageStats = shadowOf((UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE));
        usageStats.addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.mail").setFirstTimeStamp(now - hours(3)).setLastTimeStamp(now - hours(1))
                .setTotalTimeInForeground(90000).build());
        usageStats.addEvent("com.example.mail", now - hours(3), UsageEvents.Event.MOVE_TO_FOREGROUND);
        usageStats.addEvent("com.example.mail", now - hours(2), UsageEvents.Event.MOVE_TO_FOREGROUND);

        push(Event.TriggerType.APP_UTIL_COLLECTION, Event.Type.APP_UTIL);

        JSONObject mail = events(Constants.ID_MOBILE_APPUTIL).get(0);
        assertEquals("com.example.mail", mail.getString("6"));
        assertEquals(90.0, mail.getDouble("9"), 0.001);
        assertEquals(2, mail.getLong("10"));
        assertFailedOnly(com.hp.apmagent.utils.Constants.KEY_LAST_APP_UTIL_SYNC,
                com.hp.apmagent.utils.Constants.KEY_LAST_APP_UTIL_FAILED_SYNC);
    }

    @Test
    public void networkUtilization_withoutStatsServiceRecordsFailedTime() throws Exception {
        // Robolectric publishes no network stats service: the collection fails like a refused send.
        push(Event.TriggerType.NETWORK_UTILIZATION_COLLECTION, Event.Type.NETWORK_UTIL);

        assertFailedOnly(Constants.KEY_LAST_NETWORK_STATS_SYNC, Constants.KEY_LAST_NETWORK_STATS_FAILED_SYNC);
    }

    @Test
    public void batteryInfo_sendsStoredSnapshotsAndKeepsThem() throws Exception {
        insertBattery("Good");
        insertBattery("Overheat");

        push(Event.TriggerType.SEND_BATTERY_EVENT, Event.Type.BATTERY_EVENT);

        List<JSONObject> batteries = events(Constants.ID_BATTERY_INFO);
        assertEquals(2, batteries.size());
        assertEquals("Good", batteries.get(0).getString("4"));
        assertEquals("Overheat", batteries.get(1).getString("4"));
        assertEquals(1, batteries.get(1).getInt("I"));
        assertEquals(2, MobileBatteryItem.restoreAll(mContext).size());
        assertFailedOnly(Constants.KEY_LAST_BATTERY_SYNC, Constants.KEY_LAST_BATTERY_FAILED_SYNC);
    }

    @Test
    public void batteryInfoAlarm_isScheduledAgainAfterTheStopOfALogout() {
        APMUtils.startBatteryInfosAlarm(mContext, System.currentTimeMillis());
        APMUtils.stopBatteryInfoAlarm(mContext);

        APMUtils.startBatteryInfosAlarm(mContext, System.currentTimeMillis());

        assertTrue(shadowOf((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().stream().anyMatch(alarm -> BatteryInfoReceiver.class.getName()
                        .equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
    }

    @Test
    public void storageInfo_recordsTheVolumeUnderANewIdAndSendsTheMissingOne() throws Exception {
        StorageItem old = new StorageItem();
        old.id = 5;
        old.uuid = "OLD-0001";
        old.state = "mounted";
        old.status = "sent";
        old.insert(mContext);
        // Robolectric's one shared storage volume
        String volumeUuid = mContext.getExternalFilesDir(null).getAbsolutePath().split("/Android/data/")[0]
                .replaceAll(".*/", "");

        push(Event.TriggerType.SEND_STORAGE_EVENT, Event.Type.STORAGE_EVENT);

        Map<String, JSONObject> volumes = new HashMap<>();
        for (JSONObject volume : events(Constants.ID_MOBILE_STORAGE)) {
            volumes.put(volume.getString("4"), volume);
        }
        assertEquals(2, volumes.size());
        assertEquals(Constants.MISSING, volumes.get("OLD-0001").getString("1"));
        assertEquals(Constants.DETECTED, volumes.get(volumeUuid).getString("1"));
        assertEquals(6, StorageItem.getStorageItemWithUUID(mContext, volumeUuid).id);
        assertFailedOnly(Constants.KEY_LAST_STORAGE_SYNC, Constants.KEY_LAST_STORAGE_FAILED_SYNC);
    }

    @Test
    public void memoryInfo_afterFailedSendCountsWarningsSinceTheFailure() throws Exception {
        long now = System.currentTimeMillis();
        String failedBefore = APMUtils.getDateTimeInISO8601(now - hours(1));
        mPrefs.edit().putString(Constants.KEY_LAST_MEMORY_FAILED_SYNC, failedBefore).commit();
        insertLowMemory(now - TimeUnit.MINUTES.toMillis(30));
        insertLowMemory(now - hours(48));

        push(Event.TriggerType.SEND_MEMORY_EVENT, Event.Type.MEMORY_EVENT);

        JSONObject memory = events(Constants.ID_MOBILE_MEMORY).get(0);
        assertEquals(failedBefore, memory.getString("1"));
        assertEquals(1, memory.getInt("6"));
        assertNotEquals(failedBefore, mPrefs.getString(Constants.KEY_LAST_MEMORY_FAILED_SYNC, null));
        assertFailedOnly(Constants.KEY_LAST_MEMORY_SYNC, Constants.KEY_LAST_MEMORY_FAILED_SYNC);
    }

    private void push(String triggerType, String eventType) throws Exception {
        Event.pushEvent(mContext, triggerType, eventType);
        awaitFailed(triggerType, eventType);
    }

    /** EventProcessor marks an event failed once its sender has returned without success. */
    private void awaitFailed(String triggerType, String eventType) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (Event.restoreEvents(mContext, triggerType, eventType, Event.Status.FAILED).isEmpty()) {
            if (System.currentTimeMillis() > deadline) {
                fail(triggerType + " was not processed");
            }
            Thread.sleep(20);
        }
    }

    /** The events of the last payload that carries the given event id. */
    private List<JSONObject> events(String eventId) throws Exception {
        List<JSONObject> found = null;
        for (String json : ShadowKinesisHelper.sentJson) {
            JSONArray events = new JSONObject(json).getJSONArray("events");
            if (events.getJSONObject(0).has(eventId)) {
                found = new ArrayList<>();
                for (int i = 0; i < events.length(); i++) {
                    found.add(events.getJSONObject(i).getJSONObject(eventId));
                }
            }
        }
        assertNotNull("no payload " + eventId, found);
        return found;
    }

    private void assertFailedOnly(String syncKey, String failedKey) {
        assertNull(mPrefs.getString(syncKey, null));
        assertNotNull(APMUtils.getDateInISO8601(mPrefs.getString(failedKey, null)));
    }

    private void insertDeviceApp(String packageName, String status) {
        DeviceAppItem item = new DeviceAppItem();
        item.packagename = packageName;
        item.status = status;
        item.insert(mContext);
    }

    private void insertBattery(String health) {
        MobileBatteryItem item = new MobileBatteryItem();
        item.eventdate = APMUtils.getDateTimeInISO8601(System.currentTimeMillis());
        item.detected = Constants.DETECTED;
        item.health = health;
        item.insert(mContext);
    }

    private void insertLowMemory(long capturedTime) {
        MemoryItem item = new MemoryItem();
        item.capturedTime = APMUtils.getDateTimeInISO8601(capturedTime);
        item.memoryLevelType = Constants.RUNNING_LOW;
        item.insert(mContext);
    }

    private static long hours(int hours) {
        return TimeUnit.HOURS.toMillis(hours);
    }
}
