/*
 * Runs REST requests one at a time in a single processing loop. Each public request method wraps a
 * call to LHRestHelper in a Runnable, tags it with a description and the caller's result listener,
 * and appends it to the inherited task queue. The run loop takes tasks in order and executes a
 * task only if it has no listener or its listener is still registered. Results come back from
 * LHRestHelper through the TPMRestControllerListener wired in the constructor, not through the
 * Runnable. logOut clears the singleton so that a later getInstance builds new wiring.
 */
package com.hp.apmagent.controller;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.hp.apmagent.model.AnalyticsData;
import com.hp.apmagent.model.Job;
import com.hp.apmagent.model.User;
import com.hp.apmagent.utils.FlurryLog;
import com.hp.dmapplib.utils.LogUtil;

/**
 * Restcontroller responsible for REST operations with Web services.
 */

public class TPMRestController extends BaseProcessor {

	public static final String        TAG                             = TPMRestController.class.getSimpleName();
	private static TPMRestController  sInstance                       = null;
	/**
	 * Listener set shared with LHRestHelper; it is also the registry that isActiveListener checks
	 * before a task runs.
	 */
	protected final TPMRestControllerListener mTPMRestControllerListeners;
	private LHRestHelper              mLHRestHelper;

	/**
	 * Below class added to make use of Queue Task
	 */
	private static class Task {
		public TPMRestResultCallback listener;
		public String                description;
		public Runnable              runnable;

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((description == null) ? 0 : description.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Task other = (Task) obj;
			if (description == null) {
				if (other.description != null) return false;
			}
			else if (!description.equals(other.description)) return false;
			return true;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	/**
	 * Hands the listener set to the helper before calling start(), so results from the first
	 * queued request already have somewhere to go.
	 */
	private TPMRestController(Context _context) {
		mContext = _context.getApplicationContext();
		mTPMRestControllerListeners = new TPMRestControllerListener(mContext);
		mLHRestHelper = LHRestHelper.getInstance(mContext);
		mLHRestHelper.setRestControllerListeners(mTPMRestControllerListeners);
		start();
	}

	/**
	 * Static synchronized locks TPMRestController.class, the same monitor logOut takes when it
	 * clears sInstance.
	 */
	public synchronized static TPMRestController getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new TPMRestController(context);
		}
		return sInstance;
	}

	@Override
	public void run() {
		/* Run in low priority thread */
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		/* Wait for Event and process the job */
		while (mExecuteTask) {
			Task task = null;
			try {
				task = (Task) mTaskQueue.take();
			}
			catch (InterruptedException e) {
				continue;
			}

			// Tasks with a null listener, such as sendFlurryLogs and initiateAntiTheftMode, always
			// run; others are skipped silently once their listener has been removed.
			if ((task.listener == null) || (isActiveListener(task.listener))) {
				task.runnable.run();
			}
		}
	}

	/**
	 * Add new job
	 */
	protected synchronized void put(String description, TPMRestResultCallback listener, Runnable runnable) {
		LogUtil.d(TAG, "put() : " + description + "()");
		try {
			Task task = new Task();
			task.listener = listener;
			task.runnable = runnable;
			task.description = description;
			mTaskQueue.addLast(task);
		}
		catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	/**
	 * Same as put, but places the task at the head of the queue, so it runs before everything
	 * already waiting.
	 */
	protected synchronized void putFirst(String description, TPMRestResultCallback listener, Runnable runnable) {
		try {
			Task task = new Task();
			task.listener = listener;
			task.runnable = runnable;
			task.description = description;
			mTaskQueue.addFirst(task);
		}
		catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}

	/**
	 * Builds a probe Task holding only the description and relies on Task.equals. A task counts as
	 * pending only while it is still in the queue, not once run has taken it.
	 */
	protected synchronized boolean isRequestPendingInQueue(String description) {
		Task task = new Task();
		task.description = description;
		return mTaskQueue.contains(task);
	}

	public void addListener(TPMRestResultCallback listener) {
		mTPMRestControllerListeners.addListener(listener);
	}

	public void removeListener(TPMRestResultCallback listener) {
		mTPMRestControllerListeners.removeListener(listener);
	}

	protected boolean isActiveListener(TPMRestResultCallback listener) {
		return mTPMRestControllerListeners.isActiveListener(listener);
	}

	/**
	 * Authenticate
	 * 
	 */
	public void signIn(final TPMRestResultCallback tpmRestClientListener, final User User) {
		put("signIn", tpmRestClientListener, new Runnable() {

			@Override
			public void run() {
				mLHRestHelper.sendApiNegotiationRequest(User);
			}
		});
	}

	/**
	 * Provision device
	 * 
	 */
	public void doProvisioning(final TPMRestResultCallback tpmRestClientListener, final boolean isProvisioningCallFromEnrollment) {
		put("doProvisioning", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.doProvision(isProvisioningCallFromEnrollment);
			}
		});
	}

	/**
	 * register
	 */
	public void registerDevice(final TPMRestResultCallback tpmRestClientListener, final GoogleApiClient googleApiClient, final AnalyticsData analyticsData) {
		put("registerDevice", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.registerDevice(googleApiClient, analyticsData);
			}
		});
	}

	/**
	 * authenticate device
	 */
	public void authenticateDevice(final TPMRestResultCallback tpmRestClientListener) {
		put("authenticateDevice", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.authenticateDevice();
			}
		});
	}

	/**
	 * Queued with no listener, so the active-listener check never skips it.
	 */
	public void sendFlurryLogs(final FlurryLog.FlurryEvent event) {
		put("sendFlurryLogs", null, new Runnable() {

			@Override
			public void run() {
				mLHRestHelper.sendFlurryLogs(event);
			}
		});

	}

	/**
	 * Handle getJobs API
	 * 
	 */
	public void getJobs(final TPMRestResultCallback tpmRestClientListener) {
		put("getJobs", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.getJobs();
			}
		});
	}

	/**
	 * putJobResponse
	 * 
	 */
	public void putJobResponse(final TPMRestResultCallback tpmRestClientListener, final String jobType, final String status, final String jsonData,
			final Job job) {
		put("putJobResponse", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.putJobResponse(jobType, status, jsonData, job);
			}
		});
	}

	/**
	 * Clears sInstance under the class lock so this cannot race with getInstance creating a new
	 * instance.
	 */
	public synchronized void logOut() {
		super.logOut();
		synchronized (TPMRestController.class) {
			sInstance = null;
		}
	}

	public void unenrollDevice(final TPMRestResultCallback tpmRestClientListener) {
		LogUtil.d(TAG, "Inside unenrollDevice");
		put("unenrollDevice", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				LHRestHelper.getInstance(mContext).unenrollDevice();
			}
		});
	}

	/**
	 * Queues at most one pending anti-theft request: if one with the same description is still
	 * waiting, the call only logs. A request already taken by run is no longer pending, so a call
	 * made while it executes queues another.
	 */
	public synchronized void initiateAntiTheftMode() {
		if (!isRequestPendingInQueue("initiateAntiTheftMode")) {
			LogUtil.d(TAG, "Inside initiateAntiTheftMode");
			put("initiateAntiTheftMode", null, new Runnable() {
				@Override
				public void run() {
					LHRestHelper.getInstance(mContext).initiateAntiTheftMode();
				}
			});
		}
		else {
			LogUtil.d(TAG, "initiateAntiTheftMode, Already in process.");
		}
	}

	public void getUserRegion(final TPMRestResultCallback tpmRestClientListener, final User user) {
		put("GetUserRegion",tpmRestClientListener, new Runnable() {

			@Override
			public void run() {
				mLHRestHelper.getUserRegion(user);
				
			}
		});
	}
	
}
