/*
 * Handles battery info broadcasts only while APMUtils reports the feature enabled. After boot it
 * reschedules the collection alarm from the stored last failure or sync time. For any other action
 * it starts AnalyticsService with send_battery_info under a wake lock. The result code is set to
 * OK only when the feature is enabled.
 */
package com.hp.apmagent.analytics.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.hp.apmagent.analytics.service.AnalyticsService;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class BatteryInfoReceiver extends WakefulBroadcastReceiver {

    SecurePreferences mSharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {

        mSharedPref = SecurePreferences.getInstance(context);

        if (APMUtils.isBatteryInfoEnabled(context)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                long timeLeft = 0;
                // A recorded failure time takes precedence over the last sync time. With neither
                // stored, timeLeft stays 0 and the alarm fires one full period from now.
                if ((mSharedPref.getString("lastBatteryInfoFailedTime", null) != null)) {
                    long failedtime = APMUtils.getDateInISO8601(mSharedPref.getString("lastBatteryInfoFailedTime", null)).getTime();
                    timeLeft = Calendar.getInstance().getTimeInMillis() - failedtime;
                } else if ((mSharedPref.getString("lastBatteryInfoSyncTime", null)) != null) {
                    long lastSyncTime = APMUtils.getDateInISO8601(mSharedPref.getString("lastBatteryInfoSyncTime", null)).getTime();
                    timeLeft = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
                }
                // Example: a 60 minute period with 20 minutes elapsed gives a trigger 40 minutes
                // ahead. If more time has elapsed than the period, the trigger lies before now.
                long triggerTime = System.currentTimeMillis() + (getBatteryInfoCollectionTimePeriod(context) - timeLeft);
                //Start the sync alram
                APMUtils.startBatteryInfosAlarm(context, triggerTime);
            } else {
                Intent batteryIntent = new Intent(context, AnalyticsService.class);
                batteryIntent.setAction("send_battery_info");
                startWakefulService(context, batteryIntent);
            }
            setResultCode(Activity.RESULT_OK);
        }
    }

    private long getBatteryInfoCollectionTimePeriod(Context mContext) {
        return TimeUnit.MINUTES.toMillis(APMUtils.getBatteryInfoCollectionTimePeriod(mContext));
    }
}
