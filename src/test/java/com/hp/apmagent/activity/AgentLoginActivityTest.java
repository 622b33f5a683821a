package com.hp.apmagent.activity;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;

import com.hp.apmagent.R;
import com.hp.apmagent.fragment.SuccessFragment;
import com.hp.lhagent.data.security.SecurePreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AgentLoginActivityTest {

    /** After a successful enrolment every resume finds the success page already there. */
    @Test
    public void resumingAnEnrolledDeviceKeepsItsOneSuccessPage() {
        SecurePreferences.getInstance(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_is_registration_done", true).putBoolean("is_enrolled", true).commit();
        ActivityController<AgentLoginActivity> controller =
                Robolectric.buildActivity(AgentLoginActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment page = controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof SuccessFragment);

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(page, controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }
}
