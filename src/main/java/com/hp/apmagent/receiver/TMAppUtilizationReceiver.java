/*
 * Handles the app-utilization alarm and device boot. It acts only when the API level is at least
 * Lollipop, collection is enabled, and byod_selection is false. On boot it re-arms the utilization
 * alarm so the collection period continues from the last failed or successful sync. Any other
 * broadcast starts LighthouseManagerService with "upload_app_stats" under a wake lock.
 */
package com.hp.apmagent.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.hp.apmagent.service.LighthouseManagerService;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class TMAppUtilizationReceiver extends WakefulBroadcastReceiver {

    SecurePreferences mSharedPref;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reloaded on every broadcast. It must be set before isAppUtilEnabled, which reads it.
        mSharedPref = SecurePreferences.getInstance(context);

        if (isAppUtilEnabled(context)) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

                long timeElapsedSinceSync = 0L;
                // A recorded failure time takes priority over the last successful sync time. With
                // neither stored, elapsed stays 0 and a full period is scheduled.
                if (mSharedPref.getString("lastApplicationUtilizationSyncFailedTime", null) != null) {
                    long failedtime = LighthouseUtils.getDateInISO8601(mSharedPref.getString("lastApplicationUtilizationSyncFailedTime", null)).getTime();
                    timeElapsedSinceSync = Calendar.getInstance().getTimeInMillis() - failedtime;
                } else if (mSharedPref.getString("lastApplicationUtilizationSyncTime", null) != null) {
                    long lastSyncTime = LighthouseUtils.getDateInISO8601(mSharedPref.getString("lastApplicationUtilizationSyncTime", null)).getTime();
                    timeElapsedSinceSync = Calendar.getInstance().getTimeInMillis() - lastSyncTime;
                }
                // For example, a 7-day period with 2 days elapsed sets the alarm at now plus 5
                // days. An elapsed time longer than the period gives a time before now.
                long appUtilSyncTime = System.currentTimeMillis() + (getAppUtilEndSyncTimeInMs(context) - timeElapsedSinceSync);
                LighthouseUtils.startAppUtilAlarm(context, appUtilSyncTime);
            } else { //AppUtilization collection
                Intent background = new Intent(context, LighthouseManagerService.class);
                background.setAction("upload_app_stats");
                startWakefulService(context, background);
            }
            setResultCode(Activity.RESULT_OK);
        }
    }

    private long getAppUtilEndSyncTimeInMs(Context mContext) {
        // The configured period is in days. For example, 1 day gives 86,400,000 ms.
        return TimeUnit.DAYS.toMillis(LighthouseUtils.getAppUtilCollectionTimePeriodForDebug(mContext));
    }

    /**
     * Checks whether app utilization collection is enabled and the device
     * is not in BYOD mode.
     * @param mContext
     * @return boolean
     */
    private boolean isAppUtilEnabled(Context mContext){
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                (LighthouseUtils.isAppUtilizationCollectionEnabled(mContext)
                        && !mSharedPref.getBoolean("byod_selection", false));
    }
}
