package com.hp.lhagent.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.receiver.GCMReceiver;

/**
 * Handles the GCM notification and making sure to process only when there is no dupes
 */
public class GCMIntentService extends IntentService {

    /**
     * Messages arriving within 2000 ms of the last handled one are dropped. Example: last handled
     * at 10000 and now 11500 gives a difference of 1500, so the message is ignored. The stored
     * default of 0 lets the first message through.
     */
    private static final String TAG = GCMIntentService.class.getSimpleName();
    NotificationCompat.Builder builder;
    public static final int NOTIFICATION_ID = 1;

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogUtil.i(TAG, "onHandleIntent");

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Only regular messages are handled; all other message types are ignored
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                .equals(messageType)) {  // isEmpty() has effect of unparcelling Bundle

            LogUtil.i(TAG, "Received: " + extras.toString());

            TPMController tpmController;
            SecurePreferences sp = SecurePreferences.getInstance(getApplicationContext());
            long systemCurrentTimeMillis = System.currentTimeMillis();
            long previousGCMTimeMillis = sp.getLong("last_gcm_timestamp", 0);

            LogUtil.i(TAG, "System Time: " + systemCurrentTimeMillis);
            LogUtil.i(TAG, "PRevious GCM Time: " + previousGCMTimeMillis);
            LogUtil.i(TAG, "systemCurrentTimeMillis - previousGCMTimeMillis: " + (systemCurrentTimeMillis - previousGCMTimeMillis));

            // Ignores the multiple GCM received many times together
            if((systemCurrentTimeMillis - previousGCMTimeMillis) > 2000) {
                tpmController = TPMController.getInstance(this);
                tpmController.getJobs();
                // The timestamp is saved only after a message is acted on. Dropped messages do not
                // extend the window.
                sp.edit().putLong("last_gcm_timestamp", systemCurrentTimeMillis).commit();
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GCMReceiver.completeWakefulIntent(intent);

    }
}
