/*
 * Forwards every broadcast it receives to LighthouseManagerService through WakefulIntentService,
 * passing only the action string.
 */
package com.hp.apmagent.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.service.WakefulIntentService;
import com.hp.dmapplib.utils.LogUtil;

public class UserPresentBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = UserPresentBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "in OnReceive(). Action: " + intent.getAction().toString());

        // Only the action is passed on, so any extras on the intent do not reach the service.
        WakefulIntentService.processRequest(
                context,
                LighthouseManagerService.class,
                intent.getAction()
        );
    }
}
