package com.hp.apmagent.impl;

import static com.hp.apmagent.controller.ServerRoundTripTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.controller.CommandProcessor;
import com.hp.apmagent.controller.JobUtils;
import com.hp.apmagent.controller.SettingsProcessor;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.SoftwareInventoryItem;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.model.lpolicy.WiFiCatalogItem;
import com.hp.apmagent.receiver.LighthouseReceiver;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The agent's timers, its remote jobs (each a Job of the test's making, run by CommandProcessor or
 * SettingsProcessor as JobUtils queues it) and the software inventory. The device is offline, so
 * each job's signed response stays in its row, as LHRestHelper leaves it for the next retry.
 */
@RunWith(RobolectricTestRunner.class)
public class LighthouseImplTest {

    private Application app;
    private int nextJobId = 100;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @After
    public void tearDown() {
        ShadowMediaPlayer.setCreateListener(null);
    }

    @Test
    public void alertJobShowsItsNotificationAndSoundsForItsDuration() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(
                source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        JSONObject result = run(Job.Type.ALARM,
                "{\"message\":\"Please call IT\",\"caption\":\"Lost phone\",\"audible\":true,"
                        + "\"sound_duration\":5}");

        assertTrue(result.getBoolean("success"));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationController.NOTIFICATION_ID_LIGHTHOUSE_ALARM);
        assertEquals("Lost phone", shadowOf(notification).getContentTitle());
        assertEquals("Please call IT", shadowOf(notification).getContentText());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());

        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void locateJobAnswersWithTheFixThatArrives() throws Exception {
        LocationManager locationManager = enableLocation();
        Job job = queue(Job.Type.GET_DEVICE_LOCATION, null);
        waitFor(() -> alarm("locationUpdateCheck") != null);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);

        JSONObject result = response(app, job);
        assertTrue(result.getBoolean("success"));
        JSONObject location = new JSONObject(result.getString("parameters"));
        assertEquals(52.37, location.getDouble("latitude"), 1e-9);
        assertEquals(4.89, location.getDouble("longitude"), 1e-9);
        assertNull(alarm("locationUpdateCheck"));
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locateJobFailsWhenLocationIsOffOrNoFixComes() throws Exception {
        LocationManager locationManager = enableLocation();
        shadowOf(locationManager).setLocationEnabled(false);
        assertEquals(264, errorCode(run(Job.Type.GET_DEVICE_LOCATION, null)));

        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Job job = queue(Job.Type.GET_DEVICE_LOCATION, null);
        waitFor(() -> alarm("locationUpdateCheck") != null);
        // The check alarm asks again twice, then gives up: no last known location either
        LighthouseImpl impl = LighthouseImpl.getInstance(app);
        impl.checkLocationRequest();
        impl.checkLocationRequest();
        assertNotNull(alarm("locationUpdateCheck"));
        impl.checkLocationRequest();

        assertEquals(265, errorCode(response(app, job)));
        assertNull(alarm("locationUpdateCheck"));
    }

    @Test
    public void wifiCatalogJobAddsTheNetworksAndForgetsThoseItDrops() throws Exception {
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        JSONObject result = run(Job.Type.WIFI_GOLD_LIST, "["
                + network("Office", "WPA2", "s3cret-pass") + "," + network("Guest", "NONE", null)
                + "]");
        assertTrue(result.getBoolean("success"));
        WiFiCatalogItem office = WiFiCatalogItem.restore(app, "Office");
        WiFiCatalogItem guest = WiFiCatalogItem.restore(app, "Guest");
        assertTrue(office.isConfigured() && guest.isConfigured());
        // Stored encrypted only
        assertNotEquals("s3cret-pass", office.mWLANProperties.mEncryptedPassword);
        assertNull(office.mWLANProperties.mPassword);
        WifiConfiguration config = configured(wifiManager, office.mNetworkId);
        assertEquals("\"Office\"", config.SSID);
        assertEquals("\"s3cret-pass\"", config.preSharedKey);

        // (A kept network with a password is compared after decrypting it, which the JVM's RSA
        // cipher can't do here: HPKeystore divides by its block size, 0 on the JVM.)
        result = run(Job.Type.WIFI_GOLD_LIST, "[" + network("Guest", "NONE", null) + "]");
        assertTrue(result.getBoolean("success"));
        assertNull(WiFiCatalogItem.restore(app, "Office"));
        assertNull(configured(wifiManager, office.mNetworkId));
        assertEquals(guest.mNetworkId, WiFiCatalogItem.restore(app, "Guest").mNetworkId);
        assertNotNull(configured(wifiManager, guest.mNetworkId));
    }

    @Test
    public void appCatalogJobStoresEachAppWithItsInstallState() throws Exception {
        install("com.example.mail", "1.0");
        install("com.example.chat", "3.0");
        AppCatalogItem dropped = new AppCatalogItem();
        dropped.mPackageName = "com.example.old";
        dropped.mAppTitle = "Old";
        dropped.insertSetting(app);

        JSONObject result = run(Job.Type.APPS_GOLD_LIST, "{\"mode\":\"APPLY\",\"apps\":["
                + app("com.example.mail", "2.0") + "," + app("com.example.chat", "3.0") + ","
                + app("com.example.maps", "1.0") + "]}");

        assertTrue(result.getBoolean("success"));
        assertEquals("UPDATE_AVAILABLE", AppCatalogItem.restore(app, "com.example.mail").mStatus);
        assertEquals("ALREADY_INSTALLED", AppCatalogItem.restore(app, "com.example.chat").mStatus);
        AppCatalogItem maps = AppCatalogItem.restore(app, "com.example.maps");
        assertEquals("NOT_INSTALLED", maps.mStatus);
        assertNull(AppCatalogItem.restore(app, "com.example.old"));
        // Two apps are ready to install, and their statuses are reported
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(NotificationController.NOTIFICATION_ID_APP_GOLD_LIST));
        assertFalse(Event.restoreEvents(app, "trigger_inventory_change", "apps-status",
                Event.Status.ALL).isEmpty());
    }

    @Test
    public void failedCatalogJobIsProcessedAgainBeforeItsResponseIsRetried() throws Exception {
        Job job = newJob(nextJobId++, Job.Type.APPS_GOLD_LIST,
                "{\"mode\":\"APPLY\",\"apps\":[" + app("com.example.maps", "1.0") + "]}");
        job.setProcessingState(Job.Status.FAILURE);
        job.insertJob(app);

        JobUtils.getInstance(app).poke();
        waitFor(() -> Job.Status.SUCCESS.equals(
                Job.restoreJobsWithJobID(app, job.getJobId()).getProcessingState()));

        assertEquals("NOT_INSTALLED", AppCatalogItem.restore(app, "com.example.maps").mStatus);
        assertTrue(result(Job.restoreJobsWithJobID(app, job.getJobId())).getBoolean("success"));
    }

    @Test
    public void policyJobsWriteTheirSettings() throws Exception {
        SecurePreferences prefs = SecurePreferences.getInstance(app);

        assertTrue(run(Job.Type.CHANGE_GLOBAL_POLICY, "{\"disable_location_tracking\":true}")
                .getBoolean("success"));
        assertFalse(LighthouseUtils.isLocationProviderEnabled(app));

        assertTrue(run(Job.Type.CHANGE_DEVICE_OWNERSHIP, "{\"byod\":true}").getBoolean("success"));
        assertTrue(prefs.getBoolean("byod_selection", false));
        assertFalse(Event.restoreEvents(app, "trigger_property_change", "DeviceChangedEvent",
                Event.Status.ALL).isEmpty());

        assertTrue(run(Job.Type.MPI_POLICY_OPTIONS, "{\"submit_help_request\":true}")
                .getBoolean("success"));
        assertTrue(prefs.getBoolean("submit_help_request", false));

        // Nothing on this client collects web history
        assertEquals(230, errorCode(run(Job.Type.WEB_HISTORY, "{}")));
    }

    @Test
    public void jobsWithMissingOrMalformedOptionsAreAnsweredFailed() throws Exception {
        assertEquals(206, errorCode(run(Job.Type.ALARM, null)));
        assertEquals(231, errorCode(run(Job.Type.WIFI_GOLD_LIST, "[{\"network\":{}}]")));
        assertEquals(231, errorCode(run(Job.Type.WIFI_GOLD_LIST, "[{\"network\":null}]")));
        assertEquals(231, errorCode(run(Job.Type.APPS_GOLD_LIST, "{\"apps\":[]}")));
        assertEquals(231, errorCode(run(Job.Type.CHANGE_DEVICE_OWNERSHIP, "{\"owner\":\"me\"}")));
        assertFalse(SecurePreferences.getInstance(app).contains("byod_selection"));
    }

    @Test
    public void bootStartsHeartbeatLocationAndPollingAlarmsAndTakesTheInventory() throws Exception {
        enrol();
        install("com.example.mail", "1.0");

        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor(() -> alarm("jobPolling") != null && !Event.restoreEvents(app,
                "trigger_inventory_change", "announce-inventory-changed", Event.Status.ALL)
                .isEmpty());

        assertEquals(TimeUnit.MINUTES.toMillis(LighthouseApplication.HEARTBEAT_INTERVAL),
                alarm("updateEvent").getIntervalMs());
        assertEquals(TimeUnit.MINUTES.toMillis(30), alarm("locationEventAction").getIntervalMs());
        assertEquals(TimeUnit.MINUTES.toMillis(Config.JOB_POLLING_CHECK_TIMER_ALARM),
                alarm("jobPolling").getIntervalMs());
        SoftwareInventoryItem mail = inventoryItem("com.example.mail");
        assertEquals("Mail", mail.name);
        assertEquals("1.0", mail.version);

        LighthouseImpl impl = LighthouseImpl.getInstance(app);
        impl.stopHeartbeat();
        impl.stopJobPolling();
        assertNull(alarm("updateEvent"));
        assertNull(alarm("locationEventAction"));
        assertNull(alarm("jobPolling"));
    }

    @Test
    public void packageAddedAndRemovedUpdateTheInventory() throws Exception {
        enrol();
        install("com.example.notes", "2.1");
        deliver(packageIntent(Intent.ACTION_PACKAGE_ADDED, "com.example.notes"));
        waitFor(() -> inventoryItem("com.example.notes") != null);
        assertEquals("2.1", inventoryItem("com.example.notes").version);

        shadowOf(app.getPackageManager()).removePackage("com.example.notes");
        deliver(packageIntent(Intent.ACTION_PACKAGE_REMOVED, "com.example.notes"));
        waitFor(() -> inventoryItem("com.example.notes") == null);
        assertFalse(Event.restoreEvents(app, "trigger_inventory_change",
                "announce-inventory-changed", Event.Status.ALL).isEmpty());
    }

    // --- jobs ---

    /** A job as the server sends it. */
    public static Job newJob(int jobId, String type, String parameters) {
        Job job = new Job();
        job.setJobId(jobId);
        job.setJobType(type);
        job.setData(parameters);
        job.setTimeStamp("2024-05-01T10:00:00Z");
        return job;
    }

    private Job queue(String type, String parameters) {
        return queue(app, newJob(nextJobId++, type, parameters));
    }

    /** Stores the job and queues it as JobUtils does. */
    public static Job queue(Context app, Job job) {
        job.setProcessingState(Job.Status.INPROGRESS);
        job.insertJob(app);
        if (job.isCommand()) {
            CommandProcessor.getInstance(app).put(job);
        } else {
            SettingsProcessor.getInstance(app).put(job);
        }
        return job;
    }

    private JSONObject run(String type, String parameters) throws Exception {
        return response(app, queue(type, parameters));
    }

    /** The result of the job response stored for the next put (the device is offline). */
    public static JSONObject response(Context app, Job job) throws Exception {
        waitFor(() -> {
            Job stored = Job.restoreJobsWithJobID(app, job.getJobId());
            return stored != null && stored.getJobResponse() != null;
        });
        return result(Job.restoreJobsWithJobID(app, job.getJobId()));
    }

    private static JSONObject result(Job stored) throws Exception {
        JSONObject payload = new JSONObject(stored.getJobResponse()).getJSONObject("job")
                .getJSONObject("job_payload");
        JSONObject result = new JSONObject(payload.getString("result"));
        assertEquals(result.getBoolean("success") ? "finished" : "failed",
                payload.getString("state"));
        assertEquals(payload.getString("state"), stored.getProcessingState());
        return result;
    }

    private static int errorCode(JSONObject result) throws Exception {
        assertFalse(result.getBoolean("success"));
        return result.getJSONObject("error_description").getInt("code");
    }

    private static String network(String ssid, String security, String password) {
        return "{\"network\":{\"SSID\":\"" + ssid + "\",\"security\":\"" + security + "\","
                + (password != null ? "\"password\":\"" + password + "\"," : "")
                + "\"auto-join\":true}}";
    }

    private static String app(String packageName, String version) {
        return "{\"id\":\"" + packageName + "\",\"title\":\"" + packageName + "\",\"version\":\""
                + version + "\",\"type\":\"STORE\",\"isOptional\":\"false\"}";
    }

    // --- device ---

    private void enrol() {
        SecurePreferences.getInstance(app).edit().putBoolean("is_enrolled", true).commit();
    }

    private LocationManager enableLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locationManager;
    }

    private void install(String packageName, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = packageName.substring(12, 13).toUpperCase()
                + packageName.substring(13);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Intent packageIntent(String action, String packageName) {
        return new Intent(action, Uri.fromParts("package", packageName, null));
    }

    /** A broadcast through LighthouseReceiver, then the service it starts. */
    private void deliver(Intent broadcast) {
        new LighthouseReceiver().onReceive(app, broadcast);
        Intent service;
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!LighthouseManagerService.class.getName()
                .equals(service.getComponent().getClassName()));
        Robolectric.buildService(LighthouseManagerService.class, service).create()
                .startCommand(0, 1);
    }

    private SoftwareInventoryItem inventoryItem(String packageName) {
        for (SoftwareInventoryItem item : SoftwareInventoryItem.restoreAll(app)) {
            if (packageName.equals(item.package_name)) {
                return item;
            }
        }
        return null;
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (action.equals(intent.getAction())) {
                assertEquals(LighthouseReceiver.class.getName(),
                        intent.getComponent().getClassName());
                return alarm;
            }
        }
        return null;
    }

    private static WifiConfiguration configured(WifiManager wifiManager, int networkId) {
        for (WifiConfiguration config : wifiManager.getConfiguredNetworks()) {
            if (config.networkId == networkId) {
                return config;
            }
        }
        return null;
    }
}
