/*
 * Handles device-admin callbacks: admin disable, password changes, and password expiry. On disable
 * it clears all notifications, then one of two things happens. If anti-theft mode is on, it
 * schedules a one-shot timer task that asks TPMController to force device admin back on.
 * Otherwise, if the device is enrolled, it unenrolls. Password change and expiry keep the
 * "expireState" and "locked_by_admin" values in SecurePreferences, and the static flags on
 * LighthouseApplication, in step with the notifications shown.
 */
package com.hp.apmagent.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.hp.apmagent.LighthouseApplication;
import com.hp.apmagent.R;
import com.hp.apmagent.activity.AgentSecurity;
import com.hp.apmagent.controller.TPMController;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.apmagent.utils.NotificationController;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.data.security.SecurePreferences;

import java.util.Timer;
import java.util.TimerTask;

@Deprecated
public class LighthouseAdminReceiver extends DeviceAdminReceiver {

	static final String TAG = LighthouseAdminReceiver.class.getSimpleName();

    @Override
	public void onEnabled(Context context, Intent intent) {
	    LogUtil.d(TAG, "onEnabled");
	    super.onEnabled(context, intent);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
	    LogUtil.d(TAG, "onDisabled");
	    super.onDisabled(context, intent);

	    NotificationController.getInstance(context).cancelAll();
	    LogUtil.d(TAG, "Is in antitheftmode? " + LighthouseUtils.isAntiTheftModeOn(context));
	    
		if (LighthouseUtils.isAntiTheftModeOn(context)) {
			// re-activate device admin after a short delay
			LogUtil.d(TAG, "Setting timer to trigger force dpm timer");
			// Each disable creates its own Timer, so each re-activation runs on its own timer
			// thread.
			Timer mActivateDPMTimer = new Timer();
			ActivateDPMTask mActivateDPMTask = new ActivateDPMTask(context);
			// The timer must be set on the task before it is scheduled, because run() cancels it
			// in its finally block.
			mActivateDPMTask.mTimer = mActivateDPMTimer;
			mActivateDPMTimer.schedule(mActivateDPMTask, Config.ACTIVATE_DPM_TIMER_DURATION);
		}
		else if(SecurePreferences.getInstance(context).getBoolean("is_enrolled", false))
			TPMController.getInstance(context).unenrollDevice();
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
	    LogUtil.d(TAG, "onPasswordChanged intent : " + intent);
	    
	    // Sets the static flag on LighthouseApplication that records a password change.
	    LighthouseApplication.mIsPasswordChanged = true;

	    SecurePreferences sharedPref = SecurePreferences.getInstance(context);
	    SecurePreferences.Editor editor = sharedPref.edit();
	    // -1 marks that no expiry is pending. onPasswordExpiring writes 0 for expiring and 1 for
	    // expired.
	    editor.putInt("expireState", -1);
	    editor.commit();
	    
	    NotificationController.getInstance(context).cancelNotifications(new int[]{NotificationController.NOTIFICATION_ID_DEVICE_LOCKED_ADMIN, NotificationController.NOTIFICATION_ID_SECURITY_POLICY_PASSWORD});
	    NotificationController.getInstance(context).cancelPasswordExpireNotifications();

	    boolean isLockedByAdmin = sharedPref.getBoolean("locked_by_admin", false);
	    LogUtil.d(TAG, "Locked by admin? " + isLockedByAdmin);
	    
	    // While mIsBeingLockedByAdmin is set, this password change belongs to the admin lock
	    // itself and is not treated as an unlock. Only the flag is reset below, so the next change
	    // clears locked_by_admin and pushes the unlock event.
	    if (isLockedByAdmin && !LighthouseApplication.mIsBeingLockedByAdmin) {
	        LogUtil.d(TAG, "Device locked by admin. Device unlocked by user, removing bit");
                
	        // The flag is committed false, so later password changes do not push the unlock event
	        // again.
	        sharedPref.edit().putBoolean("locked_by_admin", false).commit();
               
	        LogUtil.d(TAG, "Push event to server after password changed, but only since we are lockedByAdmin");
                
	        Event.pushEvent(context, "trigger_device_unlocked", "DeviceAdminLockStateEvent");
                LighthouseApplication.unRegisterUserPresentReceiver(context);
	    }
        
	    // This reset must come after the check above, or the admin's own lock would be reported as
	    // an unlock.
	    if (LighthouseApplication.mIsBeingLockedByAdmin) {
	        LighthouseApplication.mIsBeingLockedByAdmin = false;
	    }
	    
	    super.onPasswordChanged(context, intent);
	}

	@Override
	public void onPasswordFailed(Context context, Intent intent) {
	    LogUtil.d(TAG, "onPasswordFailed");
	    super.onPasswordFailed(context, intent);
	}

	@Override
	public void onPasswordSucceeded(Context context, Intent intent) {
	    LogUtil.d(TAG, "onPasswordSucceeded");
	    super.onPasswordSucceeded(context, intent);
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
	    LogUtil.d(TAG, "onDisableRequested");
		// Android shows the returned text to the user as a warning before device admin is
		// disabled.
		return context.getString(R.string.deactivate_warning);
	}
	
	@Override
	public void onPasswordExpiring (Context context, Intent intent) {
		LogUtil.d(TAG, "onPasswordExpiring");
		
		DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		SecurePreferences sharedPref = SecurePreferences.getInstance(context);
		SecurePreferences.Editor editor = sharedPref.edit();
		boolean expired = false;
		
		// Expiration and current time are both in milliseconds. For example, an expiration 1,000
		// ms before now gives timeLeft -1000, which counts as expired.
		long expirationDate = dpm.getPasswordExpiration(LighthouseApplication.sDeviceAdmin);
		long timeLeft = expirationDate - System.currentTimeMillis();
		if (timeLeft < 0L) {
			expired = true;
		}
		
		if (!expired) {
			editor.putInt("expireState", 0);
			NotificationController.getInstance(context).showPasswordExpiringNotification();
		} else {
			editor.putInt("expireState", 1);
			NotificationController.getInstance(context).showPasswordExpiredNotification();
			
			final Intent intentActivity = new Intent(context, AgentSecurity.class);
			intentActivity.setAction("changePassword");
			// NEW_TASK is needed because the activity is started from a receiver context, not from
			// an activity.
			intentActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(intentActivity);
		}
		
		// A single commit covers both branches.
		editor.commit();
		
	}

	/**
	 * Runs once from the Timer set in onDisabled. It needs mTimer assigned before it runs.
	 */
	private class ActivateDPMTask extends TimerTask {
		private Context mContext;
		private Timer mTimer;
		
		public ActivateDPMTask(Context context) {
			this.mContext = context;
		}
		
		@Override
		public void run() {
			try {
				TPMController.getInstance(mContext).forceActivateDPM();
			} finally {
				// Cancelling in finally ends the timer thread even when forceActivateDPM throws.
				mTimer.cancel();
			}
		}
	}
}
