package com.hp.lhagent.receiver;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.service.LighthouseManagerService;
import com.hp.lhagent.utils.LighthouseUtils;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TMAppUtilizationReceiver extends WakefulBroadcastReceiver {

	SecurePreferences mSharedPref;

	@Override
	public void onReceive(Context context, Intent intent) {

		mSharedPref = SecurePreferences.getInstance(context);

		/*
		 * Upload Application Utilization data only if following conditions are
		 * met 1. Android version is Lollipop and above 2. application
		 * utilization collection is enabled 3. device is not a BYOD device
		 */

		if (isAppUtilEnabled(context)) {
			/*
			 * if boot completed, set the alarm for when the upload is supposed
			 * to come back
			 */
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

				long millisecondsSinceLast = 0L;
				// set millisecondsSinceLast as the time since we last tried
				// syncing stats
				if (mSharedPref.getString("lastApplicationUtilizationSyncFailedTime", null) != null) {
					// try calculating it from when we last failed
					long failedtime = LighthouseUtils.getDateInISO8601(
							mSharedPref.getString("lastApplicationUtilizationSyncFailedTime", null))
							.getTime();
					// A recorded failure time takes precedence over the last successful sync. If
					// neither is stored, the value stays 0 and the alarm is set a full period from
					// now.
					millisecondsSinceLast = Calendar.getInstance().getTimeInMillis() - failedtime;
				} else if (mSharedPref.getString("lastApplicationUtilizationSyncTime", null) != null) {
					// calculate it from last time we successfully synced
					long lastSyncTime = LighthouseUtils.getDateInISO8601(
							mSharedPref.getString("lastApplicationUtilizationSyncTime", null))
							.getTime();
					millisecondsSinceLast = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
				}
				// the time it should happen is now + milliseconds in the
				// period - milliseconds since last
				millisecondsSinceLast = System.currentTimeMillis() + (getAppUtilEndSyncTimeInMs(context) - millisecondsSinceLast);

				LighthouseUtils.startAppUtilAlarm(context, millisecondsSinceLast);
			} else {
				Intent service = new Intent(context, LighthouseManagerService.class);
				service.setAction("upload_app_stats");
				// Any action other than boot completion starts the upload under a wakelock held by
				// WakefulBroadcastReceiver.
				this.startWakefulService(context, service);
			}
			setResultCode(Activity.RESULT_OK);
		}
	}

	/**
	 * Reports the collection period of application stats
	 * 
	 * @param mContext
	 * @return the period, in milliseconds
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private long getAppUtilEndSyncTimeInMs(Context mContext) {
		// Converts the configured number of days, e.g. 7 days to 604800000 ms.
		return TimeUnit.DAYS.toMillis(LighthouseUtils.getAppUtilCollectionTimePeriodForDebug(mContext));

	}

	/**
	 * Reports whether we should be doing app util on this device
	 * 
	 * @return can we do app utilization collecting?
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private boolean isAppUtilEnabled(Context mContext) {
		// The BYOD check reads mSharedPref, so onReceive must assign it before this is called.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
				&& LighthouseUtils.isAppUtilizationCollectionEnabled(mContext)
				&& !mSharedPref.getBoolean("byod_selection", false);
	}

}
