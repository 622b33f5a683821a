package com.hp.apmagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.hp.apmagent.activity.AgentLoginActivity;
import com.hp.apmagent.utils.LighthouseUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    private static String text(Device device, String id) {
        return ((TextView) device.find(id, false)).getText().toString();
    }
}
