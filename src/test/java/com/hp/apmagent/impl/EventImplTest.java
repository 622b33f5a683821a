package com.hp.apmagent.impl;

import static com.hp.apmagent.controller.ServerRoundTripTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.hp.apmagent.controller.JobUtils;
import com.hp.apmagent.model.DeviceProperties;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.lpolicy.AppCatalogItem;
import com.hp.apmagent.receiver.LighthouseReceiver;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.Constants;
import com.hp.lhagent.data.security.SecurePreferences;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Events go in as the program pushes them (Event.pushEvent: row, JobUtils, EventProcessor) and out
 * to a local HTTPS peer that stands for the management server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventImplTest {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static KeyStore sKeyStore;

    private Application mApp;
    private HttpsServer mServer;
    private final BlockingQueue<JsonObject> mEvents = new LinkedBlockingQueue<>();
    private volatile int mStatus = 200;

    /** One key pair: the server's TLS key, and the debug certificate the package is signed with. */
    @BeforeClass
    public static void makeDebugKey() throws Exception {
        File file = new File(Files.createTempDirectory("eventimpl").toFile(), "debug.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "debug", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=Android Debug,O=Android,C=US", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        sKeyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            sKeyStore.load(in, PASSWORD);
        }
    }

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();

        // A debug build with SSL checking and pinning off reaches a server of its choosing
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).signatures =
                new Signature[]{new Signature(sKeyStore.getCertificate("debug").getEncoded())};
        Config.SSL_CHECKING = false;
        Config.CERT_PINNING = false;

        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(sKeyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/api/v1.1/devices/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (exchange.getRequestURI().getPath().endsWith("/events")) {
                mEvents.add(com.google.gson.JsonParser.parseString(body).getAsJsonObject());
            }
            byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(mStatus, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mServer.start();

        SecurePreferences.getInstance(mApp).edit()
                .putString("server_url", "https://127.0.0.1:" + mServer.getAddress().getPort())
                .commit();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    @Test
    public void heartbeatIsResentUntilTheServerHasItThenLaterEventsCarryTheChanges() throws Exception {
        // A rooted device: its unchanged root state must not come back as a change
        ShadowBuild.setTags("test-keys");
        // File-based encryption: storage encrypted per user
        shadowOf(mApp.getSystemService(DevicePolicyManager.class)).setStorageEncryptionStatus(
                DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER);
        mStatus = 500;
        Event.pushEvent(mApp, "trigger_heartbeat", "DeviceChangedEvent");

        nextEvent("DeviceChangedEvent");
        waitFor(() -> "failed".equals(onlyEvent("trigger_heartbeat").getEventState()));
        assertNull("no baseline before the server has the properties", DeviceProperties.restore(mApp));

        // JobUtils sets failed events back to new and queues them again
        mStatus = 200;
        JobUtils.getInstance(mApp).poke();
        JsonObject sent = nextEvent("DeviceChangedEvent");
        waitFor(() -> DeviceProperties.restore(mApp) != null);
        assertTrue(Event.restoreEvents(mApp, "trigger_heartbeat", null, Event.Status.ALL).isEmpty());

        JsonObject eventPayload = sent.getAsJsonObject("event").getAsJsonObject("event_payload");
        assertEquals("DeviceChangedEvent", eventPayload.get("event_type").getAsString());
        assertEquals(Constants.SERVICE_KEY_DEVICE_MANAGEMENT, eventPayload.get("service_key").getAsString());
        JsonObject payload = payload(sent);
        assertEquals(Build.MODEL, payload.getAsJsonObject("device").get("model").getAsString());
        assertEquals("Android", payload.getAsJsonObject("device").getAsJsonObject("os").get("name").getAsString());
        assertEquals("Encrypted", payload.getAsJsonObject("device").getAsJsonArray("storage").get(0)
                .getAsJsonObject().get("encryption_state").getAsString());
        assertEquals(0, payload.getAsJsonArray("updates").size());

        // The next event reports what changed since the properties the server took
        SecurePreferences.getInstance(mApp).edit().putString("login_email", "new.user@example.com").commit();
        Event.pushEvent(mApp, "trigger_property_change", "DeviceChangedEvent");
        JsonArray updates = payload(nextEvent("DeviceChangedEvent")).getAsJsonArray("updates");
        assertEquals(updates.toString(), 1, updates.size());
        assertTrue(updates.toString(), updates.toString().contains(
                "{\"op\":\"change\",\"path\":\"@device/user_info/\",\"value\":{\"name\":"));
        assertTrue(updates.toString().contains("new.user@example.com"));
    }

    @Test
    public void locationEventIsSentAfterTheTimeoutOrWithTheAnsweredLocation() throws Exception {
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = (LocationManager) mApp.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Application.ALARM_SERVICE));

        // Request, then the timeout: the event goes without a location
        Event.pushEvent(mApp, "trigger_update_location", "UpdateDeviceLocation");
        waitFor(() -> timeoutAlarm(alarms) != null);
        ShadowAlarmManager.ScheduledAlarm timeout = timeoutAlarm(alarms);
        assertEquals(System.currentTimeMillis() + Constants.LOCATION_REQUEST_ALARM_TIMER,
                timeout.getTriggerAtMs(), 5000);
        assertEquals(1, shadowOf(locationManager).getLocationUpdatePendingIntents(
                LocationManager.NETWORK_PROVIDER).size());

        // LighthouseReceiver forwards the alarm's broadcast while the device is enrolled
        SecurePreferences.getInstance(mApp).edit().putBoolean("is_enrolled", true).commit();
        alarms.fireAlarm(timeout);
        deliver(shadowOf(timeout.operation).getSavedIntent());
        JsonObject sent = nextEvent("UpdateDeviceLocation");
        assertEquals(0.0, payload(sent).getAsJsonObject("device").getAsJsonObject("location")
                .get("latitude").getAsDouble(), 0);
        waitFor(() -> Event.restoreEvents(mApp, "trigger_update_location", null, Event.Status.ALL).isEmpty());
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());

        // Request, then the answer: the event goes with the location, and the timeout is cancelled
        Event.pushEvent(mApp, "trigger_update_location", "UpdateDeviceLocation");
        waitFor(() -> timeoutAlarm(alarms) != null && !shadowOf(locationManager)
                .getLocationUpdatePendingIntents(LocationManager.NETWORK_PROVIDER).isEmpty());
        int broadcasts = shadowOf(mApp).getBroadcastIntents().size();
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.8566);
        location.setLongitude(2.3522);
        location.setAccuracy(20f);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        Intent answer = shadowOf(mApp).getBroadcastIntents().get(broadcasts);
        assertEquals(Constants.ACTION_LOCATION_UPDATE_CHECK_EVENT, answer.getAction());

        deliver(answer);
        JsonObject device = payload(nextEvent("UpdateDeviceLocation")).getAsJsonObject("device");
        assertEquals(48.8566, device.getAsJsonObject("location").get("latitude").getAsDouble(), 1e-6);
        assertEquals(2.3522, device.getAsJsonObject("location").get("longitude").getAsDouble(), 1e-6);
        waitFor(() -> Event.restoreEvents(mApp, "trigger_update_location", null, Event.Status.ALL).isEmpty());
        assertNull(timeoutAlarm(alarms));
    }

    @Test
    public void appStatusIsSentWithoutTheCatalogTextAndMarkedSynced() throws Exception {
        AppCatalogItem app = new AppCatalogItem();
        app.mPackageName = "com.example.catalog";
        app.mAppTitle = "Catalog app";
        app.mAppType = "STORE";
        app.mAppVersion = "1.2";
        app.mStatus = AppCatalogItem.AppStatus.INSTALLED.name();
        app.setSyncStatusFlag(AppCatalogItem.Flags.SYNC_REQUIRED);
        app.insertOrUpdateSetting(mApp);

        Event.pushEvent(mApp, "trigger_inventory_change", "apps-status");
        JsonObject sent = nextEvent("apps-status");
        JsonObject status = payload(sent).getAsJsonArray("apps").get(0).getAsJsonObject();
        assertEquals("com.example.catalog", status.get("id").getAsString());
        assertEquals("INSTALLED", status.get("status").getAsString());
        assertFalse(status.has("title"));

        waitFor(() -> AppCatalogItem.restore(mApp, "com.example.catalog").mFlags
                == AppCatalogItem.Flags.SYNCED.mValue);
        assertEquals("Catalog app", AppCatalogItem.restore(mApp, "com.example.catalog").mAppTitle);
        assertTrue(Event.restoreEvents(mApp, "trigger_inventory_change", null, Event.Status.ALL).isEmpty());
    }

    /** The broadcast as the platform hands it to LighthouseReceiver, then the service it starts. */
    private void deliver(Intent broadcast) {
        new LighthouseReceiver().onReceive(mApp, broadcast);
        Intent service;
        do {
            service = shadowOf(mApp).getNextStartedService();
        } while (!broadcast.getAction().equals(service.getAction()));
        Robolectric.buildService(LighthouseManagerService.class, service).create().startCommand(0, 1);
    }

    private static ShadowAlarmManager.ScheduledAlarm timeoutAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && Constants.ACTION_LOCATION_REQUEST_TIMED_OUT_EVENT.equals(
                    shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The next event of this type that reached the server (a start may send a heartbeat of its own). */
    private JsonObject nextEvent(String eventType) throws InterruptedException {
        while (true) {
            JsonObject sent = mEvents.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + eventType + " event", sent);
            if (eventType.equals(sent.getAsJsonObject("event").getAsJsonObject("event_payload")
                    .get("event_type").getAsString())) {
                return sent;
            }
        }
    }

    private static JsonObject payload(JsonObject sent) {
        String payload = sent.getAsJsonObject("event").getAsJsonObject("event_payload").get("payload").getAsString();
        return com.google.gson.JsonParser.parseString(payload).getAsJsonObject();
    }

    private Event onlyEvent(String trigger) {
        return Event.restoreEvents(mApp, trigger, null, Event.Status.ALL).get(0);
    }
}
