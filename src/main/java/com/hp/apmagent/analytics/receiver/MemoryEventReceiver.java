/*
 * Handles memory event broadcasts only while APMUtils reports the feature enabled. On boot it
 * reschedules the memory alarm so the next run keeps the configured period from the last failed or
 * successful sync. Any other action starts AnalyticsService with send_memory_info through
 * startWakefulService, which holds a wake lock for the service. The result code is set to OK only
 * in the enabled case.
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

public class MemoryEventReceiver  extends WakefulBroadcastReceiver {

    SecurePreferences mSharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {

        mSharedPref = SecurePreferences.getInstance(context);

        if (APMUtils.isMemoryEventEnabled(context)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                long triggerTime = 0;
                // Here triggerTime holds the milliseconds elapsed since the stored failure time,
                // or else since the last sync. It stays 0 when neither is stored.
                if ((mSharedPref.getString("lastMemoryInfoFailedTime", null) != null)) {
                    long failedtime = APMUtils.getDateInISO8601(mSharedPref.getString("lastMemoryInfoFailedTime", null)).getTime();
                    triggerTime = Calendar.getInstance().getTimeInMillis() - failedtime;
                } else if ((mSharedPref.getString("lastMemoryInfoSyncTime", null)) != null) {
                    long lastSyncTime = APMUtils.getDateInISO8601(mSharedPref.getString("lastMemoryInfoSyncTime", null)).getTime();
                    triggerTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
                }
                // Example: a 30 minute period with 10 elapsed minutes schedules the alarm 20
                // minutes from now.
                long triggerAtTime = System.currentTimeMillis() + (getMemoryEventCollectionTimePeriod(context) - triggerTime);
                //Start the sync alram
                APMUtils.startMemoryEventsAlarm(context, triggerAtTime);
            } else {
                Intent memoryIntent = new Intent(context, AnalyticsService.class);
                memoryIntent.setAction("send_memory_info");
                startWakefulService(context, memoryIntent);
            }
            setResultCode(Activity.RESULT_OK);
        }
    }

    private long getMemoryEventCollectionTimePeriod(Context mContext) {
        return TimeUnit.MINUTES.toMillis(APMUtils.getMemoryEventCollectionTimePeriod(mContext));
    }
}
