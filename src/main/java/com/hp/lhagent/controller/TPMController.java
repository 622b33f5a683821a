/*
 * Front door for the agent's server operations. Each request method hands one fixed callback,
 * mTPMRestListener, to the TPMRestController queue. Results come back through that callback, which
 * forwards each event to a TPMControllerListener hub that fans it out to the callbacks added with
 * addListener. The controller is a singleton on the application context, and logOut tears it down
 * together with the REST singleton. It also runs two Timer loops: one re-prompts for device-admin
 * activation every 10 seconds, and one retries push-key registration with a delay that grows by 30
 * seconds per scheduling.
 */
package com.hp.lhagent.controller;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;
import com.hp.lhagent.model.AnalyticsData;
import com.hp.lhagent.model.Event;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.User;
import com.hp.lhagent.receiver.LighthouseAdminReceiver;
import com.hp.lhagent.utils.Config;
import com.hp.lhagent.utils.LighthouseUtils;

import java.util.Timer;
import java.util.TimerTask;

public class TPMController {

	protected static final String TAG = TPMController.class.getSimpleName();

	private static TPMController sInstance;
	private Context mContext;
	private TPMRestController mTPMRestController = null;
	/**
	 * Pending device-admin re-check and its timer; forceActivateDPM cancels both before it may
	 * replace them, so at most one check waits.
	 */
	private ActivateDPMTask mActivateDPMTask;
	private Timer mActivateDPMTimer;
	private RegisterGCMTask mRegisterGCMTask;
	private Timer mRegisterGCMTimer;
	private TPMControllerListener mTPMControllerListener;

	/**
	 * mTPMRestListener is set by a field initializer, so it is already non-null when registered
	 * here; being registered is what lets the REST worker run the tasks that carry it.
	 */
	private TPMController(Context context) {
		mContext = context.getApplicationContext();
		mTPMRestController = TPMRestController.getInstance(context);
		mTPMRestController.addListener(mTPMRestListener);
		mTPMControllerListener = new TPMControllerListener(mContext);
	}

	/**
	 * After logOut clears sInstance, the next call builds a fresh controller, which also gets a
	 * fresh TPMRestController because that singleton clears itself too.
	 */
	public static final TPMController getInstance(final Context context) {
		if (sInstance == null) {
			sInstance = new TPMController(context.getApplicationContext());
		}
		return sInstance;
	}

	public void addListener(TPMControllerCallback tpmControllerListener) {
		mTPMControllerListener.addListener(tpmControllerListener);
	}

	public void removeListener(TPMControllerCallback tpmControllerListener) {
		mTPMControllerListener.removeListener(tpmControllerListener);
	}

	/**
	 * Bridge from REST events to this controller's callbacks, passing arguments unchanged. It is
	 * also the listener attached to each queued task, so unregistering it would make the REST
	 * worker skip those tasks.
	 */
	private TPMRestResultCallback mTPMRestListener = new TPMRestResultCallback() {

		@Override
		public void onSignInCompleted(int error, MDMException mdmException) {
			mTPMControllerListener.onSignInCompleted(error, mdmException);
		}

		@Override
		public void onJobAcknowledgement(int error, MDMException mdmException) {
			mTPMControllerListener.onJobAcknowledgement(error, mdmException);
		}

		@Override
		public void onGetJobs(int error, MDMException mdmException) {
			mTPMControllerListener.onGetJobs(error, mdmException);
		}

		@Override
		public void onDeviceAuthenticated(int error, MDMException mdmException) {
			mTPMControllerListener.onDeviceAuthenticated(error, mdmException);
		}

		@Override
		public void onDeviceRegistered(int error, MDMException mdmException) {
			mTPMControllerListener.onDeviceRegistered(error, mdmException);
		}

		@Override
		public void onProvisioningCompleted(int error, MDMException mdmException) {
			mTPMControllerListener.onProvisioningCompleted(error, mdmException);
		}

		@Override
		public void onGetUserRegion(int error, MDMException mdmException, String region) {
			mTPMControllerListener.onGetUserRegion(error, mdmException, region);
		}
	};

	/**
	 * Only queues the request and returns at once; the outcome arrives later through onGetJobs on
	 * the registered callbacks, and the other request methods work the same way.
	 */
	public void getJobs() {
		LogUtil.d(TAG, "Into getJobs() method ");
		mTPMRestController.getJobs(mTPMRestListener);
	}

	public void signIn(User userAuth) {
		mTPMRestController.signIn(mTPMRestListener, userAuth);
	}

	public void doProvisioning(boolean isProvisioningCallFromEnrollment) {
		mTPMRestController.doProvisioning(mTPMRestListener, isProvisioningCallFromEnrollment);
	}

	public void changePassword(String oldPassword, String newPassword) {

	}

	public void registerDevice(GoogleApiClient googleApiClient, AnalyticsData analyticsData) {
		mTPMRestController.registerDevice(mTPMRestListener, googleApiClient, analyticsData);
	}

	public void authenticateDevice() {
		mTPMRestController.authenticateDevice(mTPMRestListener);
	}

	public void putJobResponse(String jobType, String status, String jsonData, Job job) {
		mTPMRestController.putJobResponse(mTPMRestListener, jobType, status, jsonData, job);
	}

	public void logOut() {

		// clear TPMRestController singleton
		TPMRestController.getInstance(mContext).logOut();

		// clear JobUtils singleton
		JobUtils.getInstance(mContext).logOut();

		// remove the shared pref values on sign out
		LighthouseUtils.logOut(mContext);

		// Cleared after the other singletons, so the next getInstance wires a new controller to a
		// new TPMRestController.
		sInstance = null;

	}

	public void unenrollDevice() {
		LogUtil.d(TAG, "Inside unenrollDevice");
		mTPMRestController.unenrollDevice(mTPMRestListener);
	}

	public void initiateAntiTheftMode() {
		LogUtil.d(TAG, "Inside initiateAntiTheftMode()");
		mTPMRestController.initiateAntiTheftMode();

	}

	/**
	 * Synchronized because it runs both from callers and from ActivateDPMTask on a timer thread.
	 * Each call cancels any pending re-check; if the admin receiver is inactive while the device
	 * is enrolled or in anti-theft mode, it shows the prompt and schedules itself again. This
	 * repeats until the admin is active or that mode ends.
	 */
	public synchronized void forceActivateDPM() {
		LogUtil.d(TAG, "Inside forceActivateDPM()");

		DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName admin = new ComponentName(mContext, LighthouseAdminReceiver.class);

		if(mActivateDPMTimer != null) {
			mActivateDPMTimer.cancel();
		}

		if (mActivateDPMTask != null) {
			mActivateDPMTask.cancel();
		}

		if (!dpm.isAdminActive(admin) && LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext) == true) {
			LighthouseUtils.launchDeviceAdminPrompt(mContext);

			mActivateDPMTimer = new Timer();
			mActivateDPMTask = new ActivateDPMTask();
			// 10000 ms, e.g. prompt at 0 s, re-check at 10 s, again at 20 s while still inactive.
			mActivateDPMTimer.schedule(mActivateDPMTask, 10000L);
		}
	}

	// Schedule task and timer for GCM re-register
	public void scheduleGCMRegistration() {
		LogUtil.d(TAG, "Inside scheduleRegisterGCM()");
		if(mRegisterGCMTimer != null) {
			mRegisterGCMTimer.cancel();
		}

		if (mRegisterGCMTask != null) {
			mRegisterGCMTask.cancel();
		}

		mRegisterGCMTimer = new Timer();
		mRegisterGCMTask = new RegisterGCMTask();
		mRegisterGCMTimer.schedule(mRegisterGCMTask, Config.RETRY_GCM_REGISTER_DURATION);

		// If the delay starts at D, this call waits D and the next waits D + 30000 ms; the value
		// lives in Config and is not reset here.
		Config.RETRY_GCM_REGISTER_DURATION += 30000L;

	}

	// Register GCM in a time out task
	private class RegisterGCMTask extends TimerTask {
		/**
		 * Captured at construction, after scheduleGCMRegistration has assigned the new timer, so
		 * it is the timer running this task.
		 */
		private final Timer mTimer = mRegisterGCMTimer;

		@Override
		public void run() {
			LogUtil.d(TAG, "Inside RegisterGCMTask run()");
			validateGCMKeySync();
			// Cancelling its own timer after the single run lets that timer's thread end.
			mTimer.cancel();
		}
	}

	// Task to re-activate DPM
	private class ActivateDPMTask extends TimerTask {
		@Override
		public void run() {
			forceActivateDPM();
		}
	}

	public void validateGCMKeyAsync() {
		LogUtil.d(TAG, "Inside validateGCMKeyAsync()");

		new Thread() {
			@Override
			public void run() {
				validateGCMKeySync();
			}
		}.start();
	}

	/**
	 * Registers only when no push key is stored, and blocks the calling thread until
	 * LighthouseUtils.registerWithGCM returns.
	 */
	public void validateGCMKeySync() {
		LogUtil.d(TAG, "Inside validateGCMKeySync()");

		String currentPushKey = LighthouseUtils.getGCMRegistrationID(mContext);

		if (true == TextUtils.isEmpty(currentPushKey)) {

			String newPushKey = LighthouseUtils.registerWithGCM(mContext);

			// No heartbeat when registration gives an empty key or the device is neither enrolled
			// nor in anti-theft mode.
			if (!TextUtils.isEmpty(newPushKey)  && true == LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext)) {
				// trigger a heartbeat after obtaining a new push key
				Event.pushEvent(mContext, "trigger_heartbeat", "DeviceChangedEvent");
			}
		}
	}

	public void getUserRegion(User user) {
		mTPMRestController.getUserRegion(mTPMRestListener, user);
	}

}
