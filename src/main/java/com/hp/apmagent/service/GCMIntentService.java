package com.hp.apmagent.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.receiver.GCMReceiver;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.SecurePreferences;

/**
 * This class handles GCM messages from the Google server. A regular GCM message
 * triggers the agent to contact the Server for its pending jobs.
 */
public class GCMIntentService extends IntentService {

	/**
	 * Unused by this class's own code; exposed for callers.
	 */
	public static final int NOTIFICATION_ID = 1;
	private static final String TAG = GCMIntentService.class.getSimpleName();

	NotificationCompat.Builder builder;

	public GCMIntentService() {
		super("GCMIntentService");
	}

	/**
	 * Runs on the IntentService worker thread. The receiver's wake lock is released at the end
	 * whatever the message type, so every exit path must reach completeWakefulIntent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtil.i(TAG, "onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// has effect of unparcelling Bundle; only regular GCM messages do work
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {

			LogUtil.i(TAG, "Received: " + extras.toString());

			SecurePreferences sp = SecurePreferences.getInstance(getApplicationContext());

			long systemCurrentTimeMillis = System.currentTimeMillis();
			// Defaults to 0 when never stored, so the first message always passes the 2000 ms
			// check below.
			long previousGCMTimeMillis = sp.getLong("last_gcm_timestamp", 0);
			
			LogUtil.i(TAG, "System Time: " + systemCurrentTimeMillis);
			LogUtil.i(TAG, "PRevious GCM Time: " + previousGCMTimeMillis);
			LogUtil.i(TAG, "systemCurrentTimeMillis - previousGCMTimeMillis: " + (systemCurrentTimeMillis - previousGCMTimeMillis));
			
			// Ignore messages arriving within 2 seconds of the previous one
			if (systemCurrentTimeMillis - previousGCMTimeMillis > 2000) {
				// Example: previous 10000, now 11500 gives 1500, so the message is dropped and the
				// stored time is left alone. A burst is measured from the last handled message,
				// not the last received one.
				TPMController.getInstance(this).getJobs();
				// commit() writes synchronously, and only after getJobs() returns.
				sp.edit().putLong("last_gcm_timestamp", systemCurrentTimeMillis).commit();
			}
		}

		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GCMReceiver.completeWakefulIntent(intent);
	}
}
