package com.hp.apmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.TextView;

import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.activity.CaseActivity;
import com.hp.apmagent.controller.CommandProcessor;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Device.App.class)
public class DeviceTest {

    /** The start installs a debug build, starts the manifest's launcher and ends on the login screen. */
    @Test
    public void startShowsTheLoginScreen() {
        Device device = new Device();
        device.start();

        Activity top = device.top();
        assertTrue(top instanceof AgentLoginActivity);
        assertTrue(LighthouseUtils.isDebug(top));
        assertEquals(top.getString(R.string.byod_section_title), text(device, "sign_in_header"));
        assertEquals(top.getString(R.string.byod_section_instructions), text(device, "sign_in_sub"));
        // the ownership spinner shows its first choice (find throws when nothing on screen has it)
        device.find(top.getResources().getStringArray(R.array.byod_selection)[0], true);
        assertFalse(device.find("byod_selection_next", false).isEnabled());
    }

    /**
     * The device's part: a wall-clock alarm rings at its own time after a wait, a service that the
     * app stops and starts again runs (the lock overlay on screen-on), the alarm sound plays (an
     * audible alert is answered finished), and opening the menu prepares it (Cases when enrolled).
     */
    @Test
    public void deviceRingsAlarmsRestartsServicesSoundsAlertsAndPreparesTheMenu() {
        Application app = RuntimeEnvironment.getApplication();
        SecurePreferences.getInstance(app).edit().putBoolean("is_enrolled", true)
                .putBoolean("submit_help_request", true).putBoolean("locked_by_admin", true).commit();
        Device device = new Device();
        device.start();

        device.step("wait 5");
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        PendingIntent ring = PendingIntent.getBroadcast(app, 0, new Intent("ring"),
                PendingIntent.FLAG_IMMUTABLE);
        alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 600000, ring);
        device.runFor(540000);
        assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation == ring));
        device.runFor(70000);
        assertFalse(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a.operation == ring));

        LighthouseApplication.registerUserPresentReceiver(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        device.runFor(3000);
        assertEquals(app.getString(R.string.device_locked_message), text(device, "admin_lock_message"));

        Job alert = new Job();
        alert.setJobId(1);
        alert.setJobType(Job.Type.ALARM);
        alert.setData("{\"caption\":\"Lost\",\"message\":\"Call IT\",\"audible\":true}");
        alert.setProcessingState(Job.Status.INPROGRESS);
        alert.insertJob(app);
        CommandProcessor.getInstance(app).put(alert);
        device.runFor(3000);
        assertEquals(Job.Status.SUCCESS, Job.restoreJobsWithJobID(app, 1).getProcessingState());

        device.step("menu Cases");
        assertTrue(device.top() instanceof CaseActivity);
    }

    private static String text(Device device, String id) {
        return ((TextView) device.find(id, false)).getText().toString();
    }
}
