package com.hp.apmagent.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.hp.apmagent.service.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GCMReceiverTest {

    @Test
    public void pushIsHandedToGCMIntentService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(app.getPackageName())
                .putExtra("message", "jobs");
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = null;
        for (Intent next = shadowOf(app).getNextStartedService(); next != null;
                next = shadowOf(app).getNextStartedService()) {
            if (next.getComponent() != null
                    && GCMIntentService.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        assertNotNull(started);
        // The service reads the message from the intent the push came with
        assertEquals("com.google.android.c2dm.intent.RECEIVE", started.getAction());
        assertEquals("jobs", started.getStringExtra("message"));
    }
}
