package com.hp.lhagent.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;

import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.LighthouseApplication;
import com.hp.lhagent.R;
import com.hp.lhagent.activity.AgentSecurity;
import com.hp.lhagent.controller.TPMController;
import com.hp.lhagent.data.security.SecurePreferences;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.utils.LighthouseUtils;
import com.hp.lhagent.utils.NotificationController;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Device-admin callbacks for this agent. Anti-theft mode and enrollment decide what happens when
 * admin rights are removed.
 */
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

		// Anti-theft takes precedence: while it is on, the device is never unenrolled here, and
		// admin activation is retried instead.
		if (LighthouseUtils.isAntiTheftModeOn(context)) {
			// conditional to make sure we only try this when we aren't
			// unenrolling on purpose from tpm
			LogUtil.d(TAG, "Setting timer to trigger force dpm timer");
			// schedule a retry to try doing so
			Timer mActivateDPMTimer = new Timer();
			ActivateDPMTask mActivateDPMTask = new ActivateDPMTask(context);
			mActivateDPMTask.mTimer = mActivateDPMTimer;
			// The 10000 ms delay means forceActivateDPM runs about 10 s later on the Timer's own
			// thread, after this callback has returned. Each call creates a new Timer.
			mActivateDPMTimer.schedule(mActivateDPMTask, 10000);
		} else if (SecurePreferences.getInstance(context).getBoolean("is_enrolled", false)) {
			// trying to unenroll device
			TPMController.getInstance(context).unenrollDevice();
		}
	}

	@Override
	public void onPasswordChanged(final Context context, Intent intent) {
		// Called both when users change their password and when the admin
		// changes it. Cancels the pending password expiring/expired
		// notifications once the password has been changed.

		LogUtil.d(TAG, "onPasswordChanged intent : " + intent);
		LighthouseApplication.mIsPasswordChanged = true;

		SecurePreferences sharedPref = SecurePreferences.getInstance(context);
		SecurePreferences.Editor sharedPrefEditor = sharedPref.edit();

		// update share preferences password expiration state
		sharedPrefEditor.putInt("expireState", -1);
		sharedPrefEditor.commit();

		// cancelling expiring or expired
		NotificationController.getInstance(context).cancelNotifications(new int[] { 7, 8 });
		// telling server when the device unlocks after an admin lock. Cannot
		// track when it is locked by admin
		boolean isLockedByAdmin = sharedPref.getBoolean("locked_by_admin", false);
		LogUtil.d(TAG, "Locked by admin? " + isLockedByAdmin);
		// also, only want to count it when the userpresentreceiver isn't
		// receiving/handling the unlock
		if (isLockedByAdmin && !LighthouseApplication.mIsBeingLockedByAdmin) {
			LogUtil.d(TAG, "Device locked by admin. Device unlocked by user, removing bit");
			sharedPref.edit().putBoolean("locked_by_admin", false).commit();
			LogUtil.d(TAG, "Push event to server after password changed, but only since we are lockedByAdmin");
			Event.pushEvent(context, "trigger_device_unlocked", "DeviceAdminLockStateEvent");
			// unregister our usepresentreceiver
			LighthouseApplication.unRegisterUserPresentReceiver(context);
		}
		// Cleared after the check so that the next password change is counted again.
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
		// Return a message to explain the consequences of disabling admin
		// here; it is shown in the dialog when the user tries to disable it.
		return context.getString(R.string.deactivate_warning);
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
		LogUtil.d(TAG, "onPasswordExpiring");
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

		SecurePreferences sharedPref = SecurePreferences.getInstance(context);
		SecurePreferences.Editor sharedPrefEditor = sharedPref.edit();
		long expirationDate = dpm.getPasswordExpiration(LighthouseApplication.sDeviceAdmin);
		// if expirationDate is before current system data, password is expired
		boolean expired = (expirationDate - System.currentTimeMillis()) < 0;

		if (!expired) {
			sharedPrefEditor.putInt("expireState", 0);
			// notify warning notification
			NotificationController.getInstance(context).showPasswordExpiringNotification();
		} else {
			// update share preferences password expiration state
			sharedPrefEditor.putInt("expireState", 1);
			// notify expire notification
			NotificationController.getInstance(context).showPasswordExpiredNotification();
			// launch the change password screen automatically
			Intent mainIntent = new Intent(context, AgentSecurity.class);
			mainIntent.setAction("changePassword");
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The application context needs FLAG_ACTIVITY_NEW_TASK because a receiver has no
			// activity task to start into.
			context.getApplicationContext().startActivity(mainIntent);
		}
		// A single commit covers both branches, so expireState is always written once per
		// callback.
		sharedPrefEditor.commit();
	}

	// used to force activate the dpm from our receiver via a timertask
	private class ActivateDPMTask extends TimerTask {

		private Context mContext;
		private Timer mTimer;

		public ActivateDPMTask(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		public void run() {
			try {
				TPMController.getInstance(mContext).forceActivateDPM();
			} finally {
				mTimer.cancel();
			}
		}
	};

}
