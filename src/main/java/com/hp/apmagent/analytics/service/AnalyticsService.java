/*
 * Turns each of four analytics intent actions into a stored event through Event.pushEvent, pairing
 * a trigger type with an event name. The trigger strings passed here are the same ones
 * EventProcessor.process matches to pick the AnalyticsImpl send method, so both sides must change
 * together.
 */
package com.hp.apmagent.analytics.service;

import android.content.Intent;

import com.hp.apmagent.analytics.utils.Constants;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.service.WakefulIntentService;
import com.hp.dmapplib.utils.LogUtil;

/**
 * This class represents the Analytics service that will initiate collection
 * and sending of the analytic events based on the intents received
 */
public class AnalyticsService extends WakefulIntentService {

	private static final String TAG = AnalyticsService.class.getSimpleName();

	/**
	 * Default constructor for class
	 */
	public AnalyticsService() {
		// The simple class name serves both as the log tag and as the argument to the base
		// constructor.
		super(TAG);
	}

	@Override
	protected void completeRequest(Intent intent) {

		LogUtil.d(TAG, "***@ Into completeRequest() method");

		if (intent != null) {

			String command = intent.getAction();
			LogUtil.d(TAG, "***@ Intent action : " + command);

			// Calling equals on the constant keeps a null action from throwing; an action matching
			// none of the four branches is logged and ignored.
			if (Constants.ACTION_NETWORK_STATS_EVENT.equals(command)) {
				LogUtil.d(TAG,
						"***@ Into completeRequest() method to send Network Statistics");
				Event.pushEvent(getApplicationContext(),
						"send_network_utils", "NetworkUtilization");

			} else if (Constants.ACTION_BATTERY_EVENT.equals(command)) {
				LogUtil.d(TAG,
						"***@ Into completeRequest() method to send Battery info");
				Event.pushEvent(getApplicationContext(),
						"send_battery_event", "battery_event");
			}

			else if (Constants.ACTION_STORAGE_EVENT.equals(command)) {
				LogUtil.d(TAG,
						"***@ Into completeRequest() method to send storage info");
				Event.pushEvent(getApplicationContext(),
						"send_storage_event", "storage_event");
			}

			else if (Constants.ACTION_MEMORY_EVENT.equals(command)) {
				LogUtil.d(TAG,
						"***@ Into completeRequest() method to send memory info");
				Event.pushEvent(getApplicationContext(),
						"send_memory_event", "memory_event");
			}
		}
	}
}
