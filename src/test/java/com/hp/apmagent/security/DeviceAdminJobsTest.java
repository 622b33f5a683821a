package com.hp.apmagent.security;

import static com.hp.apmagent.controller.ServerRoundTripTest.waitFor;
import static com.hp.apmagent.impl.LighthouseImplTest.response;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentDeviceUnlockInstructionsActivity;
import com.hp.apmagent.activity.AgentSecurity;
import com.hp.apmagent.activity.AgentSplashActivity;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.controller.TPMRestController;
import com.hp.apmagent.impl.LighthouseImplTest;
import com.hp.apmagent.impl.SecurityImpl;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.receiver.LighthouseAdminReceiver;
import com.hp.apmagent.receiver.LighthouseReceiver;
import com.hp.apmagent.receiver.UserPresentBroadcastReceiver;
import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.service.LockOverlayService;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.lhagent.data.security.SecurePreferences;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Device admin (its prompts, its receiver, the lock and its overlay), the unlock instructions, the
 * periodic policy check, unenrolment and the unauthorised device, each started as the app starts
 * it. The device is offline, so a job's response stays in its row for the next retry.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceAdminJobsTest {

    private Application app;
    private DevicePolicyManager dpm;
    private ComponentName admin;
    private SecurePreferences prefs;
    private final LighthouseAdminReceiver adminReceiver = new LighthouseAdminReceiver();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        dpm = app.getSystemService(DevicePolicyManager.class);
        admin = LighthouseApplication.sDeviceAdmin;
        prefs = SecurePreferences.getInstance(app);
    }

    // --- device admin ---

    @Test
    public void activationPromptAsksToAddTheAgentAsAdminUntilItIsActive() throws Exception {
        enrol();
        prefs.edit().putString("owner_email", "alice@example.com")
                .putString("org_display_name", "Example Corp").commit();

        TPMController.getInstance(app).forceActivateDPM();

        AgentSecurity security = open(nextActivity(), "launchDeviceAdminActivity");
        IntentForResult add = startedForResult(security);
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.intent.getAction());
        assertEquals(9045, add.requestCode);
        assertEquals(admin, add.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertEquals("alice@example.com, Example Corp will manage this device.",
                add.intent.getCharSequenceExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION)
                        .toString());

        // Accepted: the prompt closes and the agent asks no more (its retry is cancelled)
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(security).receiveResult(add.intent, Activity.RESULT_OK, null);
        assertTrue(security.isFinishing());
        TPMController.getInstance(app).forceActivateDPM();
        assertNull(nextActivity());
    }

    @Test
    public void passwordExpiringShowsTheDialogAndExpiredAsksForANewOne() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setPasswordExpiration(admin,
                System.currentTimeMillis() + TimeUnit.HOURS.toMillis(3 * 24 + 1));
        adminReceiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING));

        assertEquals(0, prefs.getInt("expireState", -1));
        AgentSecurity security = open(contentIntent(1), "passwordExpiringOrExpired");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.password_expire_warning_dialog_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.password_expire_warning_dialog_time_period_content_fmt,
                        app.getString(R.string.policy_password_expire_in_days, 3)),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, nextActivity().getAction());
        assertTrue(security.isFinishing());

        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() - 1000);
        adminReceiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING));

        assertEquals(1, prefs.getInt("expireState", -1));
        assertNotNull(notification(2));
        Intent prompt = nextActivity();
        assertEquals(AgentSecurity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("changePassword", prompt.getAction());

        // A new password clears the expiry state and its notices
        adminReceiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        assertEquals(-1, prefs.getInt("expireState", 0));
        assertNull(notification(1));
        assertNull(notification(2));
    }

    @Test
    public void changePasswordJobWithoutPasswordAsksTheUserAndIsAnsweredOnceChanged()
            throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        Job job = queue(Job.Type.CHANGE_PASSWORD, "{\"new-password\":\"\"}");

        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        AgentSecurity security = open(nextActivity(), "changePassword");
        IntentForResult change = startedForResult(security);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, change.intent.getAction());
        assertNull(Job.restoreJobsWithJobID(app, job.getJobId()).getJobResponse());

        adminReceiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        shadowOf(security).receiveResult(change.intent, Activity.RESULT_OK, null);

        assertTrue(response(app, job).getBoolean("success"));
        assertTrue(security.isFinishing());
    }

    @Test
    public void lockJobLocksWithTheAdminPinAndShowsTheOverlayUntilTheUserSetsAPassword()
            throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);

        JSONObject result = response(app, queue(Job.Type.LOCK,
                "{\"new-pin\":\"4321\",\"notification\":{\"text\":\"Call IT\"}}"));

        assertTrue(result.getBoolean("success"));
        assertEquals("admin-pin", new JSONObject(result.getString("parameters")).getString("pin"));
        assertEquals("4321", shadowOf(dpm).getLastSetPassword());
        assertTrue(prefs.getBoolean("locked_by_admin", false));
        assertEquals("Call IT", prefs.getString("locked_by_admin_message", null));
        assertNotNull(notification(7));

        // The screen comes on: the receiver the lock registered hands it to the service
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        Intent screenOn = nextService(LighthouseManagerService.class);
        assertEquals(Intent.ACTION_SCREEN_ON, screenOn.getAction());
        Robolectric.buildService(LighthouseManagerService.class, screenOn).create()
                .startCommand(0, 1);
        LockOverlayService overlay = Robolectric.buildService(LockOverlayService.class,
                nextService(LockOverlayService.class)).create().startCommand(0, 1).get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(
                overlay.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertEquals(1, views.size());
        assertEquals(app.getString(R.string.device_locked_message),
                ((TextView) views.get(0).findViewById(R.id.admin_lock_message)).getText()
                        .toString());

        // The admin's own reset reaches the receiver first, then the user's new password
        adminReceiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        assertTrue(prefs.getBoolean("locked_by_admin", false));
        adminReceiver.onReceive(app, new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        assertFalse(prefs.getBoolean("locked_by_admin", true));
        assertNull(notification(7));
        assertFalse(Event.restoreEvents(app, "trigger_device_unlocked",
                "DeviceAdminLockStateEvent", Event.Status.ALL).isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void lockJobWithMalformedOptionsDoesNotStopTheJobsAfterIt() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        queue(Job.Type.LOCK, "{\"notification\":\"Call IT\"}");

        assertTrue(response(app, LighthouseImplTest.queue(app,
                LighthouseImplTest.newJob(701, Job.Type.LOCK, "{}"))).getBoolean("success"));
    }

    @Test
    public void screenOnShowsNoOverlayOnADeviceTheAdminNeverLocked() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);
        // Never written (the preferences outlive a test)
        prefs.edit().remove("locked_by_admin").commit();

        new UserPresentBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        LighthouseManagerService service = Robolectric.buildService(LighthouseManagerService.class,
                nextService(LighthouseManagerService.class)).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());

        assertNull(shadowOf(app).getNextStartedService());
        assertNull(notification(7));
    }

    // --- unlock instructions ---

    @Test
    public void unlockInstructionsListThePasswordRulesOfTheAppliedPolicy() throws Exception {
        shadowOf(dpm).setActiveAdmin(admin);

        assertTrue(response(app, queue(Job.Type.SET_SECURITY_POLICY, "{\"password-policy\":{"
                + "\"required\":true,\"min-length\":6,\"min-letters\":1,\"min-numbers\":1,"
                + "\"min-symbols\":0,\"max-age\":-1,\"reuse-limit\":3},\"lock-policy\":{"
                + "\"lock-timeout\":5,\"erase-after-bad-unlocks\":10}}")).getBoolean("success"));

        // The password the policy asks for is not set yet: its notice opens the instructions
        AgentDeviceUnlockInstructionsActivity instructions = Robolectric.buildActivity(
                AgentDeviceUnlockInstructionsActivity.class, contentIntent(8)).setup().get();
        ListAdapter rules = ((ListView) instructions.findViewById(
                R.id.password_requirements_list)).getAdapter();
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < rules.getCount(); i++) {
            shown.add(rules.getItem(i));
        }
        String bullet = app.getString(R.string.bullet) + " ";
        assertEquals(Arrays.asList(
                bullet + app.getString(R.string.minimum_password_length, 6,
                        dpm.getPasswordMaximumLength(0)),
                bullet + app.getString(R.string.password_require_number),
                bullet + app.getString(R.string.password_history),
                bullet + app.getString(R.string.failed_unlocks_notice, 10)), shown);
        assertEquals(View.VISIBLE,
                instructions.findViewById(R.id.requirements_layout).getVisibility());

        instructions.findViewById(R.id.launch_password).performClick();
        assertEquals("changeAdminPassword", nextActivity().getAction());
        assertTrue(instructions.isFinishing());
    }

    // --- periodic policy check ---

    @Test
    public void periodicPolicyCheckPromptsForEncryptionThenForThePassword() throws Exception {
        enrol();
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        dpm.setStorageEncryption(admin, true);

        SecurityImpl.getInstance(app).startPolicyTimer();
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("periodicPolicyCheck");
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(TimeUnit.MINUTES.toMillis(Config.POLICY_CHECK_TIMER_ALARM),
                alarm.getIntervalMs());

        fire(alarm, () -> notification(9) != null);
        assertNull(notification(8));
        AgentSecurity security = open(contentIntent(9), "launchEncryptionActivity");
        IntentForResult encrypt = startedForResult(security);
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, encrypt.intent.getAction());

        // Encrypted: the password is still missing, so its instructions follow
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        shadowOf(security).receiveResult(encrypt.intent, Activity.RESULT_OK, null);
        Intent instructions = nextActivity();
        assertEquals(AgentDeviceUnlockInstructionsActivity.class.getName(),
                instructions.getComponent().getClassName());
        assertEquals(app.getString(R.string.password_instructions_policy),
                instructions.getStringExtra("password_reset_message"));

        fire(alarm, () -> notification(8) != null && notification(9) == null);
    }

    // --- unenrolment and the unauthorised device ---

    @Test
    public void unauthorisedDeviceIsWipedAndRestartedWhenTheUserConfirms() throws Exception {
        enrol();
        shadowOf(dpm).setActiveAdmin(admin);
        SecurityImpl.getInstance(app).startPolicyTimer();

        LighthouseUtils.deviceUnauthorized(app);

        assertFalse(prefs.getBoolean("deviceUnauthorized", true));
        assertNotNull(notification(5));
        AgentSecurity security = open(nextActivity(), "deviceUnauthorized");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unauthorized_device_title),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(notification(5));
        assertFalse(SecurePreferences.getInstance(app).getBoolean("is_enrolled", false));
        assertFalse(dpm.isAdminActive(admin));
        assertNull(alarm("periodicPolicyCheck"));
        Intent restart = nextActivity();
        assertEquals(AgentSplashActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(security.isFinishing());
    }

    @Test
    public void disablingTheAdminOfAnEnrolledDeviceClearsItsNoticesAndAsksToUnenrol()
            throws Exception {
        // Held, so that the request stays queued where the test sees it (no server here)
        TPMRestController rest = TPMRestController.getInstance(app);
        rest.stop();
        Intent disabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED);
        assertEquals(app.getString(R.string.deactivate_warning),
                adminReceiver.onDisableRequested(app, disabled));

        adminReceiver.onReceive(app, disabled);
        assertFalse(pending(rest, "unenrollDevice"));

        enrol();
        NotificationController.getInstance(app).showDeviceLockedByAdminNotification();
        adminReceiver.onReceive(app, disabled);

        assertTrue(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
        assertTrue(pending(rest, "unenrollDevice"));
    }

    // --- device ---

    /** The state that an enrolment leaves. */
    private void enrol() {
        prefs.edit().putBoolean("key_is_registration_done", true).putBoolean("is_enrolled", true)
                .commit();
    }

    private Notification notification(int id) {
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /** What a tap on the notification opens. */
    private Intent contentIntent(int id) {
        return shadowOf(notification(id).contentIntent).getSavedIntent();
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** AgentSecurity as the prompt starts it, with the screen or dialog it opens. */
    private AgentSecurity open(Intent prompt, String action) {
        assertEquals(AgentSecurity.class.getName(), prompt.getComponent().getClassName());
        assertEquals(action, prompt.getAction());
        AgentSecurity security = Robolectric.buildActivity(AgentSecurity.class, prompt).setup()
                .get();
        shadowOf(Looper.getMainLooper()).idle();
        return security;
    }

    private IntentForResult startedForResult(Activity activity) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(started.intent.getAction(), nextActivity().getAction());
        return started;
    }

    private Intent nextService(Class<?> service) throws InterruptedException {
        List<Intent> started = new ArrayList<>();
        waitFor(() -> {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                started.add(intent);
            }
            return intent != null
                    && service.getName().equals(intent.getComponent().getClassName());
        });
        return started.get(started.size() - 1);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(
                app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm's broadcast through LighthouseReceiver and the service, until its event is done. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm, BooleanSupplier done)
            throws InterruptedException {
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LighthouseReceiver.class.getName(), broadcast.getComponent().getClassName());
        new LighthouseReceiver().onReceive(app, broadcast);
        Robolectric.buildService(LighthouseManagerService.class,
                nextService(LighthouseManagerService.class)).create().startCommand(0, 1);
        waitFor(() -> done.getAsBoolean() && Event.restoreEvents(app, "trigger_policy_violation",
                "DeviceSecurityEvent", Event.Status.ALL).isEmpty());
    }

    // --- jobs ---

    private Job queue(String type, String parameters) {
        return LighthouseImplTest.queue(app, LighthouseImplTest.newJob(700, type, parameters));
    }

    private static boolean pending(TPMRestController rest, String request) throws Exception {
        Method pending = TPMRestController.class.getDeclaredMethod("isRequestPendingInQueue",
                String.class);
        pending.setAccessible(true);
        return (Boolean) pending.invoke(rest, request);
    }
}
