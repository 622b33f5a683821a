package com.hp.apmagent.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.hp.apmagent.service.GCMIntentService;
import com.hp.dmapplib.utils.LogUtil;

/**
 * Receives the GCM push and hands it, under a wake lock, to GCMIntentService, which releases the
 * lock through completeWakefulIntent when it is done.
 */
public class GCMReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = GCMReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.d(TAG, "in onReceive(). Action: " + intent.getAction());
        // The same intent goes on, so the service reads the message type and extras it came with.
        ComponentName service = new ComponentName(context.getPackageName(),
                GCMIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
