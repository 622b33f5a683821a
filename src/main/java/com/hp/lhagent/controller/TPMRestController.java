/*
 * Serial request queue for server operations. Each public operation wraps an LHRestHelper call in
 * a Task tagged with a description and the requester's callback and appends it to the inherited
 * task queue. The run loop takes tasks one at a time and runs each only if its callback is null or
 * still registered with the TPMRestControllerListener hub, the same hub LHRestHelper reports
 * results to. It is a synchronized singleton that logOut clears, so the next getInstance builds a
 * new one.
 */
package com.hp.lhagent.controller;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.hp.dmapplib.utils.LogUtil;
import com.hp.lhagent.model.AnalyticsData;
import com.hp.lhagent.model.Job;
import com.hp.lhagent.model.User;
import com.hp.lhagent.utils.FlurryLog;

public class TPMRestController extends BaseProcessor{
	
	public static final String TAG = TPMRestController.class.getSimpleName();
	
	private static TPMRestController sInstance;
	/**
	 * Serves both as the result sink handed to LHRestHelper and as the registry the run loop
	 * checks before executing a task.
	 */
	protected final TPMRestControllerListener mTPMRestControllerListeners;
	
	private LHRestHelper mLHRestHelper;
	
	private TPMRestController(Context _context) {
		mContext = _context.getApplicationContext();
		mTPMRestControllerListeners = new TPMRestControllerListener(mContext);
		mLHRestHelper = LHRestHelper.getInstance(mContext);
		mLHRestHelper.setRestControllerListeners(mTPMRestControllerListeners);
		
		// Called only after the helper and hub are wired, so processed tasks find both already
		// set.
		start();
	}
	
	public static synchronized TPMRestController getInstance(Context context) {
		
		if (sInstance == null) {
			sInstance = new TPMRestController(context);
		}
		
		return sInstance;
	}
	
	@Override
	public void run() {
		android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_BACKGROUND);

		// The loop ends once mExecuteTask turns false; an interrupted take() just loops back to
		// check it again.
		while( mExecuteTask ) {

			Task task;
			try {
				task = (Task) mTaskQueue.take();
			} catch (InterruptedException e) {
				continue;
			}

			// A task whose callback was removed is dropped unrun, e.g. a getJobs queued by a
			// listener that unregistered before its turn; null-callback tasks such as
			// sendFlurryLogs run every time.
			if( task.listener == null || isActiveListener(task.listener))
				task.runnable.run();
		}
	}
	
	/**
	 * Appends at the back so requests run in queue order; an IllegalStateException from the queue
	 * is rethrown as an Error rather than returned to the caller.
	 */
	protected synchronized void put(String description, TPMRestResultCallback listener, Runnable runnable) {
		
		LogUtil.d(TAG, "put() : " + description + "()");
		
		try {
			Task task = new Task();
			task.listener = listener;
			task.runnable = runnable;
			task.description = description;
			mTaskQueue.addLast(task);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}
	
	/**
	 * Same as put but inserts at the front, so the task runs before everything already waiting.
	 */
	protected synchronized void putFirst(String description, TPMRestResultCallback listener, Runnable runnable) {

		try {
			Task task = new Task();
			task.listener = listener;
			task.runnable = runnable;
			task.description = description;
			mTaskQueue.addFirst(task);
		} catch (IllegalStateException ie) {
			throw new Error(ie);
		}
	}
	
	/**
	 * Relies on Task equality by description only: a probe holding just the name matches any
	 * queued task of that name, whatever its callback or runnable. A task the worker has already
	 * taken is no longer in the queue and does not count.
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
	
	public void signIn(final TPMRestResultCallback tpmRestClientListener, final User User) {
		put("signIn", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.sendApiNegotiationRequest(User);
			}
		});
	}
	
	public void doProvisioning(final TPMRestResultCallback tpmRestClientListener, final boolean isProvisioningCallFromEnrollment) {
		put("doProvisioning", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.doProvision(isProvisioningCallFromEnrollment);
			}
		});
	}
	
	public void registerDevice(final TPMRestResultCallback tpmRestClientListener, final GoogleApiClient googleApiClient, final AnalyticsData analyticsData) {
		put("registerDevice", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.registerDevice(googleApiClient, analyticsData);
			}
		});
	}
	
	public void authenticateDevice(final TPMRestResultCallback tpmRestClientListener) {
		put("authenticateDevice", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.authenticateDevice();
			}
		});
	}
	
	public void sendFlurryLogs(final FlurryLog.FlurryEvent flurryEvent) {
		put("sendFlurryLogs", null, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.sendFlurryLogs(flurryEvent);
			}
		});
	}
	
	public void getJobs(final TPMRestResultCallback tpmRestClientListener) {
		put("getJobs", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.getJobs();
			}
		});
	}
	
	public void putJobResponse(final TPMRestResultCallback tpmRestClientListener, final String jobType,
							   final String status, final String jsonData, final Job job) {
		put("putJobResponse", tpmRestClientListener, new Runnable() {
            @Override
            public void run() {
				mLHRestHelper.putJobResponse(jobType, status, jsonData, job);
            }
        });
	}
	
	@Override
	public synchronized void logOut() {
		super.logOut();
		// Clears the instance under the class lock that static synchronized getInstance also
		// takes, so the reset and instance creation cannot interleave.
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
	
	public synchronized void initiateAntiTheftMode() {
		// While one anti-theft request waits in the queue, a second call only logs; once the
		// worker has taken the first, a new call enqueues again.
		if (!isRequestPendingInQueue("initiateAntiTheftMode")) {	
			LogUtil.d(TAG, "Inside initiateAntiTheftMode");

			put("initiateAntiTheftMode", null, new Runnable() {
				@Override
				public void run() {
					LHRestHelper.getInstance(mContext).initiateAntiTheftMode();
				}
			});
		} else {
			LogUtil.d(TAG, "initiateAntiTheftMode, Already in process.");
		}
	}
	
	public void getUserRegion(final TPMRestResultCallback tpmRestClientListener, final User user) {
		put("GetUserRegion", tpmRestClientListener, new Runnable() {
			@Override
			public void run() {
				mLHRestHelper.getUserRegion(user);
			}
		});
	}
	
	// Queued request; equality is by description only
	private static class Task {
		
		public TPMRestResultCallback listener;
		public Runnable runnable;
		public String description;

		/**
		 * Hash uses the description alone, consistent with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((description == null) ? 0 : description.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Task other = (Task) obj;
			if (description == null) {
				if (other.description != null)
					return false;
			} else if (!description.equals(other.description))
				return false;
			return true;
		}
		
		@Override
		public String toString() {
			return description;
		}
	}
}
