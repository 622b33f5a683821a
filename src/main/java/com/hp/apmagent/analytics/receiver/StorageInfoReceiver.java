/*
 * Handles storage info broadcasts only while APMUtils reports the feature enabled. On boot it
 * reschedules the storage alarm through APMUtils so the next run lands one period after the stored
 * failure time, or after the last sync if no failure is stored. Any other action starts
 * AnalyticsService with send_storage_info through startWakefulService. Only the enabled path sets
 * the result code.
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

public class StorageInfoReceiver extends WakefulBroadcastReceiver {

    SecurePreferences mSharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {
        mSharedPref = SecurePreferences.getInstance(context);

        if (APMUtils.isStorageInfoEnabled(context)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                long triggerTime = 0;
                // The preference keys are read exactly as written here, with lowercase storage.
                // triggerTime holds the milliseconds elapsed since the chosen stored time, or 0 if
                // none is stored.
                if ((mSharedPref.getString("laststorageInfoFailedTime", null) != null)) {
                    long failedtime = APMUtils.getDateInISO8601(mSharedPref.getString("laststorageInfoFailedTime", null)).getTime();
                    triggerTime = Calendar.getInstance().getTimeInMillis() - failedtime;
                } else if ((mSharedPref.getString("laststorageInfoSyncTime", null)) != null) {
                    long lastSyncTime = APMUtils.getDateInISO8601(mSharedPref.getString("laststorageInfoSyncTime", null)).getTime();
                    triggerTime = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
                }
                // Example: a 120 minute period with 150 elapsed minutes gives a trigger 30 minutes
                // before now.
                long triggerAtTime = System.currentTimeMillis() + (getStorageInfoCollectionTimePeriod(context) - triggerTime);
                //Start the sync alram
                APMUtils.startStorageInfosAlarm(context, triggerAtTime);
            } else {
                Intent storageIntent = new Intent(context, AnalyticsService.class);
                storageIntent.setAction("send_storage_info");
                startWakefulService(context, storageIntent);
            }
            setResultCode(Activity.RESULT_OK);
        }
    }

    private long getStorageInfoCollectionTimePeriod(Context mContext) {
        return TimeUnit.MINUTES.toMillis(APMUtils.getStorageInfoCollectionTimePeriod(mContext));
    }
}
