package com.hp.apmagent.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.hp.apmagent.controller.ServerRoundTripTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.hp.apmagent.Device;
import com.hp.apmagent.R;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.controller.TPMControllerCallback;
import com.hp.apmagent.fragment.ByodFragment;
import com.hp.apmagent.fragment.LoginSelectFragment;
import com.hp.apmagent.fragment.UsePinFragment;
import com.hp.apmagent.model.User;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.enums.Authority;
import com.hp.lhagent.data.security.KeyStoreUtils;
import com.hp.lhagent.data.security.SecurePreferences;
import com.microsoft.aad.adal.AuthenticationContext;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.server.StandInServer;

/**
 * Enrolment through the login screen as the user drives it, against the stand-in server on this
 * machine: the BYOD choice, the PIN and Azure AD sign-ins (as far as provisioning, which the
 * stand-in can't pass), and, from the state a provisioning leaves, the device admin prompt whose
 * answer registers the device.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrolmentTest {

    private static final String EMAIL = "alice@example.com";
    private static final String PIN = "482913";
    private static final String REAL_SPINNER = "robolectric.useRealSpinnerSelection";

    private Application app;
    private SecurePreferences prefs;
    private StandInServer server;
    private boolean sslChecking;
    private boolean certPinning;
    private boolean useAad;
    private boolean useRdc;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = SecurePreferences.getInstance(app);
        Method install = Device.class.getDeclaredMethod("installDebugBuild", Context.class);
        install.setAccessible(true);
        install.invoke(null, app);
        sslChecking = Config.SSL_CHECKING;
        certPinning = Config.CERT_PINNING;
        useAad = Config.USE_AAD;
        useRdc = Config.USE_RDC;
        Config.SSL_CHECKING = false;
        Config.CERT_PINNING = false;
        server = StandInServer.start(0,
                Collections.singletonList(new StandInServer.User(EMAIL, "Alice-pass1", PIN)), null);
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty(AuthenticationContext.ACCOUNT_PROPERTY);
        System.clearProperty(REAL_SPINNER);
        Config.SSL_CHECKING = sslChecking;
        Config.CERT_PINNING = certPinning;
        Config.USE_AAD = useAad;
        Config.USE_RDC = useRdc;
    }

    // ---- BYOD or company-owned -----------------------------------------------------------

    @Test
    public void byodChoiceIsSavedAndLeadsToLoginChoice() {
        // A spinner tells its choice once laid out, as on a device, not while it is being set up
        System.setProperty(REAL_SPINNER, "true");
        AgentLoginActivity login = openLogin();
        assertTrue(page(login) instanceof ByodFragment);

        byod(login, 1);  // personal
        assertTrue(prefs.getBoolean("byod_selection", false));
        assertTrue(page(login) instanceof LoginSelectFragment);

        login.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        byod(login, 2);  // company-owned
        assertFalse(prefs.getBoolean("byod_selection", true));
        assertTrue(page(login) instanceof LoginSelectFragment);
    }

    // ---- enrol by PIN ------------------------------------------------------------------

    @Test
    public void pinSignsInAsFarAsProvisioningAndWrongPinIsShown() throws Exception {
        AgentLoginActivity login = openLogin();
        byod(login, 2);
        chooseOption(login, 1);
        assertTrue(page(login) instanceof UsePinFragment);

        // The region call and the sign-in both take the PIN; provisioning is refused
        signInWithPin(login, PIN);
        waitFor(() -> app.getString(R.string.login_failed).contentEquals(text(login, R.id.sign_in_sub)));
        assertEquals(app.getString(R.string.signing_in_failed), text(login, R.id.sign_in_header));
        assertFalse(prefs.getString("authentication_token", "").isEmpty());

        // Back on the PIN page, with the region lookup off in the debug settings (and the failure's
        // cleared server URL set again there), a wrong PIN is refused by the sign-in itself
        ShadowSystemClock.advanceBy(Duration.ofMillis(4000));
        waitFor(() -> page(login) instanceof LoginSelectFragment);
        Config.USE_RDC = false;
        LighthouseUtils.setServerUrl(app, server.getUrl());
        chooseOption(login, 1);
        signInWithPin(login, "000000");
        String wrongPin = app.getString(R.string.error_msg_incorrect_pin);
        waitFor(() -> wrongPin.contentEquals(text(login, R.id.sign_in_sub)));
    }

    // ---- enrol with an Azure AD account ------------------------------------------------

    @Test
    public void aadAccountSignsInAsFarAsProvisioningAndFailureIsShown() throws Exception {
        Config.USE_AAD = true;
        AgentLoginActivity login = openLogin();
        byod(login, 2);

        // No account named: the sign-in fails and the login choice comes back
        chooseOption(login, 2);
        waitFor(() -> app.getString(R.string.server_connect_failed_ioerror).equals(ShadowToast.getTextOfLatestToast()));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1200));
        waitFor(() -> page(login) instanceof LoginSelectFragment);

        System.setProperty(AuthenticationContext.ACCOUNT_PROPERTY, EMAIL);
        chooseOption(login, 2);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1200));
        waitFor(() -> app.getString(R.string.login_failed).contentEquals(text(login, R.id.sign_in_sub)));
        assertFalse(prefs.getString("authentication_token", "").isEmpty());
    }

    // ---- device admin after provisioning --------------------------------------------

    @Test
    public void acceptedDeviceAdminRegistersDeviceAsAccepted() throws Exception {
        AgentLoginActivity login = provisionedAwaitingDeviceAdmin();

        shadowOf(login).receiveResult(adminPrompt(login), Activity.RESULT_OK, null);

        assertEquals("Accepted", confirmationSelection());
    }

    @Test
    public void declinedDeviceAdminRegistersDeviceAsDeclinedAndCloses() throws Exception {
        AgentLoginActivity login = provisionedAwaitingDeviceAdmin();

        shadowOf(login).receiveResult(adminPrompt(login), Activity.RESULT_CANCELED, null);

        assertEquals("Declined", confirmationSelection());
        assertTrue(login.isFinishing());
    }

    @Test
    public void declinedDeviceAdminAfterTheLoginScreenWasRecreatedRegistersDeviceAsDeclined() throws Exception {
        AgentLoginActivity login = provisionedAwaitingDeviceAdmin();
        Intent prompt = adminPrompt(login);
        Bundle state = new Bundle();
        ReflectionHelpers.callInstanceMethod(login, "onSaveInstanceState",
                ReflectionHelpers.ClassParameter.from(Bundle.class, state));

        // The result reaches the new screen before its onResume
        AgentLoginActivity recreated = Robolectric.buildActivity(AgentLoginActivity.class)
                .create(state).start().get();
        shadowOf(recreated).receiveResult(prompt, Activity.RESULT_CANCELED, null);

        assertEquals("Declined", confirmationSelection());
        assertTrue(recreated.isFinishing());
    }

    // ---- helpers ------------------------------------------------------------------------------

    /** A fresh login screen clears the server URL; the debug settings point it at the stand-in. */
    private AgentLoginActivity openLogin() {
        AgentLoginActivity login = Robolectric.buildActivity(AgentLoginActivity.class).setup().get();
        LighthouseUtils.setServerUrl(app, server.getUrl());
        prefs.edit().putBoolean("is_eula_accepted", true).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Signed in at the stand-in, with the state a provisioning leaves, the login screen gets the
     * provisioning result as the controller hands it over.
     */
    private AgentLoginActivity provisionedAwaitingDeviceAdmin() throws Exception {
        AgentLoginActivity login = openLogin();
        User user = new User();
        user.setEmail(EMAIL);
        user.setPassword("Alice-pass1");
        user.setAuthority(Authority.LIGHTHOUSE.getName());
        TPMController.getInstance(app).signIn(user);
        waitFor(() -> !prefs.getString("authentication_token", "").isEmpty());
        KeyStoreUtils keys = KeyStoreUtils.getInstance(app);
        keys.setServerPublicKey(server.getServerPublicKey());
        keys.save();
        prefs.edit().putBoolean("key_is_provisioing_done", true).commit();

        ReflectionHelpers.setField(login, "mUser", user);
        ReflectionHelpers.setField(login, "mLoginStageInProgress",
                ReflectionHelpers.getStaticField(AgentLoginActivity.class, "STAGE_PROVISION"));
        TPMControllerCallback listener = ReflectionHelpers.getField(login, "mTPMControllerListener");
        listener.onProvisioningCompleted(1, null);
        return login;
    }

    /** The device admin prompt the login screen started, for request 9045. */
    private static Intent adminPrompt(AgentLoginActivity login) throws Exception {
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, started.intent.getAction());
        assertEquals(9045, started.requestCode);
        return started.intent;
    }

    /** What the device's registration at the stand-in says the user chose. */
    private String confirmationSelection() throws Exception {
        String deviceId = KeyStoreUtils.getInstance(app).getDeviceId();
        waitFor(() -> server.describeDevice(deviceId) != null);
        JsonObject registration = server.describeDevice(deviceId).getAsJsonObject("registration");
        return registration.getAsJsonObject("analytics").get("enrollment_confirmation_selection").getAsString();
    }

    /** Picks a spinner entry on the BYOD page and goes on. */
    private static void byod(AgentLoginActivity login, int position) {
        View view = page(login).getView();
        ((Spinner) view.findViewById(R.id.byod_selection_spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.byod_selection_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row of the login choice: 0 e-mail, 1 PIN, 2 Azure AD. */
    private static void chooseOption(AgentLoginActivity login, int row) {
        RecyclerView list = page(login).getView().findViewById(R.id.recyclerview);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.selectableView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Enters the PIN; the sign-in starts once the progress page's animation (1200 ms) has played. */
    private static void signInWithPin(AgentLoginActivity login, String pin) {
        View form = page(login).getView();
        ((EditText) form.findViewById(R.id.usePin)).setText(pin);
        form.findViewById(R.id.signInWithPin).performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(1200));
    }

    private static Fragment page(AgentLoginActivity login) {
        return login.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static CharSequence text(AgentLoginActivity login, int id) {
        return ((TextView) login.findViewById(id)).getText();
    }
}
