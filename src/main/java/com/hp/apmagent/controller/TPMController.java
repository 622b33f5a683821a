/*
 * Fronts the app's server requests with one shared controller: each public request is handed to
 * the TPMRestController singleton, which queues it for background processing. Every result comes
 * back through mTPMRestListener, which relays it to a TPMControllerListener that fans it out to
 * all registered TPMControllerCallback objects. The class also drives two Timer-based retries: it
 * keeps re-prompting for device admin activation until that is granted, and it retries push
 * registration with a growing delay. logOut tears down the REST, job and utility state and drops
 * this singleton, so the next getInstance builds a fresh one.
 */
package com.hp.apmagent.controller;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.api.GoogleApiClient;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.Event;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.User;
import com.hp.apmagent.receiver.LighthouseAdminReceiver;
import com.hp.apmagent.utils.Config;
import com.hp.apmagent.utils.LighthouseUtils;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.dmapplib.utils.MDMException;

import java.util.Timer;
import java.util.TimerTask;

public class TPMController {
	protected final static String                  TAG             = TPMController.class.getSimpleName();

	private static TPMController            sInstance       = null;

	private Context                         mContext        = null;

	/**
	 * Shared request queue owner; every request passes mTPMRestListener to it so that results are
	 * routed back here.
	 */
	private TPMRestController               mTPMRestController = null;

	/**
	 * Timer for the pending device admin re-prompt; each forceActivateDPM call replaces it.
	 */
	private Timer                           mActivateDPMTimer;

	/**
	 * Timer for the pending push registration retry; the RegisterGCMTask scheduled on it cancels
	 * it after running.
	 */
	private Timer                           mRegisterGCMTimer;

	private ActivateDPMTask                 mActivateDPMTask;

	private RegisterGCMTask                 mRegisterGCMTask;

	private TPMControllerListener           mTPMControllerListener;

	/**
	 * Registered with the REST controller in the constructor and passed as the listener of every
	 * queued request, so the queue's active-listener check lets those requests run. Each callback
	 * forwards its arguments unchanged to mTPMControllerListener, which is read at callback time,
	 * after the constructor has set it.
	 */
	private TPMRestResultCallback mTPMRestListener = new TPMRestResultCallback() {

		@Override
		public void onSignInCompleted(int status, MDMException exceptionObj) {
			mTPMControllerListener.onSignInCompleted(status, exceptionObj);
		}

		@Override
		public void onJobAcknowledgement(int status, MDMException exceptionObj) {
			mTPMControllerListener.onJobAcknowledgement(status, exceptionObj);
		}

		@Override
		public void onGetJobs(int status, MDMException exceptionObj) {
			mTPMControllerListener.onGetJobs(status, exceptionObj);
		}

		@Override
		public void onDeviceAuthenticated(int status, MDMException exceptionObj) {
			mTPMControllerListener.onDeviceAuthenticated(status, exceptionObj);
		}

		@Override
		public void onDeviceRegistered(int status, MDMException exceptionObj) {
			mTPMControllerListener.onDeviceRegistered(status, exceptionObj);
		}

		@Override
		public void onProvisioningCompleted(int status, MDMException exceptionObj) {
			mTPMControllerListener.onProvisioningCompleted(status, exceptionObj);			
		}

		@Override
		public void onGetUserRegion(int status, MDMException exceptionObj, String region) {
			mTPMControllerListener.onGetUserRegion(status,exceptionObj,region);			

		}
	};

	/**
	 * Registers mTPMRestListener before any request can be made through this instance, because
	 * queued tasks whose listener is not registered are skipped.
	 */
	private TPMController(Context context) {
		mContext = context.getApplicationContext();
		mTPMRestController = TPMRestController.getInstance(context);
		mTPMRestController.addListener(mTPMRestListener);
		mTPMControllerListener = new TPMControllerListener(mContext);
	}

	/**
	 * Creates the instance lazily from the application context; after logOut resets sInstance, the
	 * next call builds a new one.
	 */
	public final static TPMController getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TPMController(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * Callers register here, not on the REST controller; registering the same callback twice keeps
	 * a single entry because the listener stores callbacks as map keys.
	 */
	public void addListener(TPMControllerCallback listener) {
		mTPMControllerListener.addListener(listener);
	}

	public void removeListener(TPMControllerCallback listener) {
		mTPMControllerListener.removeListener(listener);
	}

	/**
	 * Get jobs
	 * 
	 */
	public void getJobs() {
		LogUtil.d(TAG, "Into getJobs() method ");
		mTPMRestController.getJobs(mTPMRestListener);
	}

	/**
	 * Sign-In
	 * 
	 * @param userAuth
	 */
	public void signIn(User userAuth) {
		mTPMRestController.signIn(mTPMRestListener, userAuth);
	}

	/**
	 * Provisioning
	 */
	public void doProvisioning(boolean isProvisioningCallFromEnrollment) {
		mTPMRestController.doProvisioning(mTPMRestListener, isProvisioningCallFromEnrollment);
	}

	/**
	 * Change password
	 * 
	 */
	public void changePassword(String oldPassword, String newPassword) {

	}

	/**
	 * register device
	 * 
	 */
	public void registerDevice(GoogleApiClient googleApiClient, AnalyticsData analyticsData) {
		mTPMRestController.registerDevice(mTPMRestListener, googleApiClient, analyticsData);
	}

	/**
	 * authenticate device
	 */
	public void authenticateDevice() {
		mTPMRestController.authenticateDevice(mTPMRestListener);
	}

	/**
	 * Add Job response
	 * 
	 */
	public void putJobResponse(String jobType, String status, String jsonData, Job job) {
		mTPMRestController.putJobResponse(mTPMRestListener, jobType, status, jsonData, job);
	}

	/**
	 * Resets the REST controller, the job state and the utility state, then clears sInstance. The
	 * next getInstance builds a new controller, which obtains a new TPMRestController and
	 * registers a fresh listener with it.
	 */
	public void logOut() {
		TPMRestController.getInstance(mContext).logOut();
		JobUtils.getInstance(mContext).logOut();
		LighthouseUtils.logOut(mContext);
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
	 * Retries device admin activation until it is granted. Each call cancels any pending retry.
	 * While the admin component is inactive and the device is enrolled or in anti-theft mode, it
	 * shows the admin prompt and schedules ActivateDPMTask, which calls this method again after
	 * Config.ACTIVATE_DPM_TIMER_DURATION. Once the admin is active, or neither mode applies, no
	 * new timer is scheduled and the loop ends. The method is synchronized because the timer
	 * thread re-enters it.
	 */
	public synchronized void forceActivateDPM() {
		LogUtil.d(TAG, "Inside forceActivateDPM()");
		DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
		ComponentName componentName = new ComponentName(mContext, LighthouseAdminReceiver.class);

		// Cancelling first keeps at most one retry pending, even when the call comes from the
		// running task itself.
		if (mActivateDPMTimer != null) mActivateDPMTimer.cancel();

		if (mActivateDPMTask != null) mActivateDPMTask.cancel();

		if ((!dpm.isAdminActive(componentName)) && LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext)) {
			LighthouseUtils.launchDeviceAdminPrompt(mContext);
			mActivateDPMTimer = new Timer();
			mActivateDPMTask = new ActivateDPMTask();
			mActivateDPMTimer.schedule(mActivateDPMTask, Config.ACTIVATE_DPM_TIMER_DURATION);
		}
	}

	/**
	 * Schedules one delayed validateGCMKeySync on a new Timer, replacing any pending one. The
	 * delay used is the value before the increment below, so with a starting duration D,
	 * successive calls wait D, D+30000 ms, D+60000 ms and so on.
	 */
	public void scheduleGCMRegistration() {
		LogUtil.d(TAG, "Inside scheduleRegisterGCM()");
		if (mRegisterGCMTimer != null) mRegisterGCMTimer.cancel();

		if (mRegisterGCMTask != null) mRegisterGCMTask.cancel();

		// The timer must be assigned before the task is constructed, because RegisterGCMTask
		// captures mRegisterGCMTimer in its field initializer. Swapping these lines would make the
		// task cancel the previous timer instead of its own.
		mRegisterGCMTimer = new Timer();
		mRegisterGCMTask = new RegisterGCMTask();
		mRegisterGCMTimer.schedule(mRegisterGCMTask, Config.RETRY_GCM_REGISTER_DURATION);
		// Increment Retry duration by 30 sec each time
		Config.RETRY_GCM_REGISTER_DURATION += 30000;
	}

	/**
	 * Runs the same check on a new thread so the caller does not wait for registration to finish.
	 */
	public void validateGCMKeyAsync() {
		LogUtil.d(TAG, "Inside validateGCMKeyAsync()");
		Thread thread = new Thread() {
			@Override
			public void run() {
				validateGCMKeySync();
			}
		};
		thread.start();
	}

	/**
	 * Registers for a push ID only when none is stored; an existing non-empty ID is left
	 * untouched.
	 */
	public void validateGCMKeySync() {
		LogUtil.d(TAG, "Inside validateGCMKeySync()");
		String currentPushKey = LighthouseUtils.getGCMRegistrationID(mContext);
		if (true == TextUtils.isEmpty(currentPushKey)) {
			String newPushKey = LighthouseUtils.registerWithGCM(mContext);
			// Trigger a heartbeat only when enrolled or in anti-theft mode
			if (!TextUtils.isEmpty(newPushKey) && true == LighthouseUtils.isEnrolledOrAntiTheftModeOn(mContext)) {
				Event.pushEvent(mContext, "trigger_heartbeat", "DeviceChangedEvent");
			}
		}
	}

	/**
	 * To get the user region.
	 */
	public void getUserRegion(User user) {
		mTPMRestController.getUserRegion(mTPMRestListener,user);

	}

	/**
	 * One-shot task that runs the push ID check and then cancels the Timer it was scheduled on,
	 * which lets that timer's thread end.
	 */
	private class RegisterGCMTask extends TimerTask {
		private final Timer mTimer = mRegisterGCMTimer;

		@Override
		public void run() {
			LogUtil.d(TAG, "Inside RegisterGCMTask run()");
			validateGCMKeySync();
			mTimer.cancel();
		}
	}

	/**
	 * Re-enters forceActivateDPM from the timer thread, which either schedules another attempt or
	 * stops.
	 */
	private class ActivateDPMTask extends TimerTask {
		@Override
		public void run() {
			forceActivateDPM();
		}
	}
}
