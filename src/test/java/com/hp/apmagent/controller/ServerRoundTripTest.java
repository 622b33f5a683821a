package com.hp.apmagent.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.User;
import com.hp.apmagent.network.NetworkUtility;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.enums.Authority;
import com.hp.apmagent.utils.enums.DeviceEnrollmentStatus;
import com.hp.apmagent.utils.enums.EnrollConfirmationSelection;
import com.hp.apmagent.utils.enums.EnrollmentMethod;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * The agent's calls to its server (LHRestHelper through TPMController, as the app makes them)
 * against the stand-in server of stubs/server, over HTTPS on this machine, with the app set up as a
 * debug build whose debug settings point it at the stand-in with SSL checking and pinning off.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerRoundTripTest {

    private static final String EMAIL = "alice@example.com";
    private static final String PASSWORD = "Alice-pass1";
    private static byte[] sDebugCertificate;

    private Application app;
    private StandInServer server;
    private boolean sslChecking;
    private boolean certPinning;
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
    private final TPMControllerCallback recorder = new TPMControllerCallback() {
        @Override
        public void onSignInCompleted(int status, MDMException e) {
            record("signIn", status, e);
        }

        @Override
        public void onProvisioningCompleted(int status, MDMException e) {
            record("provision", status, e);
        }

        @Override
        public void onDeviceRegistered(int status, MDMException e) {
            record("register", status, e);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed as a debug build: signed with a debug certificate
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(debugCertificate())};
        // The debug settings (DebugFragment): SSL checking and pinning off, the server on this machine
        sslChecking = Config.SSL_CHECKING;
        certPinning = Config.CERT_PINNING;
        Config.SSL_CHECKING = false;
        Config.CERT_PINNING = false;
        server = StandInServer.start(0,
                Collections.singletonList(new StandInServer.User(EMAIL, PASSWORD, "482913")), null);
        LighthouseUtils.setServerUrl(app, server.getUrl());
        TPMController.getInstance(app).addListener(recorder);
    }

    @After
    public void tearDown() {
        TPMController.getInstance(app).removeListener(recorder);
        server.stop();
        Config.SSL_CHECKING = sslChecking;
        Config.CERT_PINNING = certPinning;
    }

    @Test
    public void signsInIsRefusedProvisioningThenRegistersAndAuthenticates() throws Exception {
        TPMController controller = TPMController.getInstance(app);
        controller.signIn(user(PASSWORD));
        assertEquals("signIn 1", next());

        // The stand-in's chain ends in its own root, not the one the agent names: refused.
        controller.doProvisioning(true);
        assertEquals("provision 0 MDMException", next());
        assertNull(KeyStoreUtils.getInstance(app).getServerPublicKey());

        setProvisionedState();
        controller.registerDevice(null, analytics());
        assertEquals("register 1", next());
        KeyStoreUtils keys = KeyStoreUtils.getInstance(app);
        JsonObject device = server.describeDevice(keys.getDeviceId());
        assertEquals(keys.getPublicKeyString(), device.get("public_key").getAsString());
        // Authenticated with the device's signature: the stand-in's token is kept for later calls
        waitFor(() -> !SecurePreferences.getInstance(app).getString("token", "").isEmpty());
        assertTrue(SecurePreferences.getInstance(app).getBoolean("is_enrolled", false));
    }

    @Test
    public void signedJobIsFetchedRunAndAnswered() throws Exception {
        enrol();
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(LighthouseApplication.sDeviceAdmin);
        String deviceId = KeyStoreUtils.getInstance(app).getDeviceId();
        int jobId = server.queueJob(deviceId, "cmd-set-camera-policy", "{\"disabled\":true}", null, null);

        TPMController.getInstance(app).getJobs();

        waitFor(() -> !"queued".equals(job(deviceId, jobId).get("state").getAsString()));
        JsonObject job = job(deviceId, jobId);
        assertEquals("finished", job.get("state").getAsString());
        assertTrue(job.getAsJsonObject("result").get("success").getAsBoolean());
        assertTrue(dpm.getCameraDisabled(LighthouseApplication.sDeviceAdmin));
    }

    @Test
    public void heartbeatEventIsSignedAndRecorded() throws Exception {
        enrol();
        String deviceId = KeyStoreUtils.getInstance(app).getDeviceId();

        Event.pushEvent(app, "trigger_heartbeat", "DeviceChangedEvent");

        waitFor(() -> {
            for (JsonElement event : server.describeDevice(deviceId).getAsJsonArray("events")) {
                if ("DeviceChangedEvent".equals(event.getAsJsonObject().get("event_type").getAsString())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void wrongPasswordIsAnswered401AndShownAsIncorrectPassword() throws Exception {
        AgentLoginActivity activity = Robolectric.buildActivity(AgentLoginActivity.class).setup().get();
        // A fresh login screen clears the server URL; the debug settings point it at the stand-in
        LighthouseUtils.setServerUrl(app, server.getUrl());
        SecurePreferences.getInstance(app).edit().putBoolean("is_eula_accepted", true).commit();

        activity.onSignIn(EMAIL, "not-the-password", false);
        // The sign-in starts once the progress page's animation (1200 ms) has played
        ShadowSystemClock.advanceBy(Duration.ofMillis(1200));

        TextView message = activity.findViewById(R.id.sign_in_sub);
        String expected = app.getString(R.string.error_msg_incorrect_username_or_password);
        waitFor(() -> expected.contentEquals(message.getText()));
        waitFor(() -> results.contains("signIn 0 AuthenticationFailedException"));
    }

    @Test
    public void releaseBuildKeepsTheDefaultCertificateAndHostnameChecks() {
        // Installed as a release build instead: not signed with a debug certificate
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[0];
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();

        NetworkUtility.skipSSLCertificateValidation(app);

        assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void keysMadeOverAnUnreadableKeystoreFileAreKeptForTheNextStart() throws Exception {
        Files.write(new File(app.getFilesDir(), "hp_keystore.keystore").toPath(), new byte[] {1, 2, 3});
        String publicKey = startKeystore();

        assertEquals(publicKey, startKeystore());
    }

    /** The keystore as the app's start sets it up in a new process. */
    private String startKeystore() {
        ReflectionHelpers.setStaticField(KeyStoreUtils.class, "sInstance", null);
        KeyStoreUtils keys = KeyStoreUtils.getInstance(app);
        keys.initKeyStore();
        keys.save();
        return keys.getPublicKeyString();
    }

    /** Sign-in, the state a provisioning leaves, registration and the device token. */
    private void enrol() throws Exception {
        TPMController controller = TPMController.getInstance(app);
        controller.signIn(user(PASSWORD));
        assertEquals("signIn 1", next());
        setProvisionedState();
        controller.registerDevice(null, analytics());
        assertEquals("register 1", next());
        waitFor(() -> !SecurePreferences.getInstance(app).getString("token", "").isEmpty());
    }

    /**
     * What a provisioning leaves, which no answer of the stand-in can bring about: the server's key
     * in the keystore and the provisioning flag.
     */
    private void setProvisionedState() {
        KeyStoreUtils keys = KeyStoreUtils.getInstance(app);
        keys.setServerPublicKey(server.getServerPublicKey());
        keys.save();
        SecurePreferences.getInstance(app).edit().putBoolean("key_is_provisioing_done", true).commit();
    }

    private User user(String password) {
        User user = new User();
        user.setEmail(EMAIL);
        user.setPassword(password);
        user.setAuthority(Authority.LIGHTHOUSE.getName());
        return user;
    }

    /** As AgentLoginActivity.registerDevice fills it for an e-mail enrolment. */
    private AnalyticsData analytics() {
        AnalyticsData data = new AnalyticsData();
        data.setDeviceEnrollmentMethod(EnrollmentMethod.EMAIL.getName());
        data.setAppVersion(LighthouseUtils.getAppVersionName(app, app.getPackageName()));
        data.setDeviceEnrollmentStatus(DeviceEnrollmentStatus.SUCCESS.getName());
        data.setEnrollmentConfirmationSelection(EnrollConfirmationSelection.ACCEPTED.getName());
        return data;
    }

    private JsonObject job(String deviceId, int jobId) {
        for (JsonElement job : server.describeDevice(deviceId).getAsJsonArray("jobs")) {
            if (job.getAsJsonObject().get("id").getAsInt() == jobId) {
                return job.getAsJsonObject();
            }
        }
        return null;
    }

    private void record(String step, int status, MDMException e) {
        results.add(step + " " + status + (e == null ? "" : " " + e.getClass().getSimpleName()));
    }

    private String next() throws InterruptedException {
        return results.poll(20, TimeUnit.SECONDS);
    }

    /**
     * The app's work runs on its own threads; meanwhile the main looper runs its due tasks, one at
     * a time, so that the condition is seen before a later task undoes it.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        while (!condition.getAsBoolean()) {
            if (!mainLooper.isIdle()) {
                mainLooper.runOneTask();
                continue;
            }
            assertTrue("Timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** A certificate with the subject of Android's debug key, made with the JDK's keytool. */
    private static synchronized byte[] debugCertificate() throws Exception {
        if (sDebugCertificate == null) {
            File dir = Files.createTempDirectory("debug-key").toFile();
            File store = new File(dir, "debug.p12");
            Process keytool = new ProcessBuilder(
                    new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath(),
                    "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12",
                    "-storepass", "android", "-keypass", "android", "-alias", "androiddebugkey",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=Android Debug,O=Android,C=US").inheritIO().start();
            assertEquals(0, keytool.waitFor());
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keyStore.load(in, "android".toCharArray());
            }
            sDebugCertificate = keyStore.getCertificate("androiddebugkey").getEncoded();
            store.delete();
            dir.delete();
        }
        return sDebugCertificate;
    }
}
