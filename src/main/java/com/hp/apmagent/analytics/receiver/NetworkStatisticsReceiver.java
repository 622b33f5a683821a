/*
 * Reacts to broadcasts only while APMUtils reports network statistics enabled. On boot it works
 * out how much of the sync period has passed since the last recorded failure, or else since the
 * last sync, and schedules the network stats alarm for the remainder. Other actions start
 * AnalyticsService with send_network_statistics under a wake lock.
 */
package com.hp.apmagent.analytics.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.hp.apmagent.analytics.service.AnalyticsService;
import com.hp.apmagent.analytics.utils.APMUtils;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Broadcast receiver to start the service to post network statistics.
 */
public class NetworkStatisticsReceiver extends WakefulBroadcastReceiver {

    SecurePreferences mSharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {

        mSharedPref = SecurePreferences.getInstance(context);

        if (APMUtils.isNetworkStatsEnabled(context)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                long timeLeft = 0;
                // The failure time is checked first, so a failed sync restarts the wait from that
                // failure. With no stored time, the full period is used.
                if ((mSharedPref.getString("lastNetworkStatsSyncFailedTime", null) != null)) {
                    long failedtime = APMUtils.getDateInISO8601(mSharedPref.getString("lastNetworkStatsSyncFailedTime", null)).getTime();
                    timeLeft = Calendar.getInstance().getTimeInMillis() - failedtime;
                } else if ((mSharedPref.getString("lastNetworkStatsSyncTime", null)) != null) {
                    long lastSyncTime = APMUtils.getDateInISO8601(mSharedPref.getString("lastNetworkStatsSyncTime", null)).getTime();
                    timeLeft = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
                }
                long triggerTime = System.currentTimeMillis() + (getNetworkStatsSyncTimeInMs(context) - timeLeft);
                //Start the sync alram
                APMUtils.startNetworkStatsAlarm(context, triggerTime);
            } else {
                Intent networkIntent = new Intent(context, AnalyticsService.class);
                networkIntent.setAction("send_network_statistics");
                startWakefulService(context, networkIntent);
            }
            setResultCode(Activity.RESULT_OK);
        }
    }

    /**
     * Treats the value from LighthouseUtils as minutes, so 15 becomes 900000 ms. This period comes
     * from LighthouseUtils, not from APMUtils as in the other receivers.
     */
    private long getNetworkStatsSyncTimeInMs(Context mContext) {

        return TimeUnit.MINUTES.toMillis(LighthouseUtils.getNetworkUtilTimePeriodForDebug(mContext));
    }
}
