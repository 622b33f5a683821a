/*
 * Fan-out hub for controller events. Callbacks are kept as keys of a concurrent map, and each
 * override of the base callback replays the same event, with unchanged arguments, to every
 * registered callback. TPMController owns one and feeds it from its REST bridge.
 */
package com.hp.lhagent.controller;

import android.content.Context;

import com.hp.dmapplib.utils.MDMException;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TPMControllerListener extends TPMControllerCallback {

	private Context mContext;
	/**
	 * Used as a set; the value is just this object because ConcurrentHashMap rejects null values,
	 * and adding a callback twice keeps one entry.
	 */
	private ConcurrentHashMap<TPMControllerCallback, Object> mListenersMap = new ConcurrentHashMap<>();
	/**
	 * Live key view of the map, so later dispatches see adds and removes without copying.
	 */
	private Set<TPMControllerCallback> mControllerListeners = ((AbstractMap) mListenersMap).keySet();

	public TPMControllerListener(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Locks the hub object rather than the key set, so registering does not wait for a dispatch;
	 * the map's weakly consistent iteration tolerates the change.
	 */
	public synchronized void addListener(TPMControllerCallback listener) {
		mListenersMap.put(listener, this);
	}

	public synchronized void removeListener(TPMControllerCallback listener) {
		mListenersMap.remove(listener);
	}

	@Override
	public void onGetJobs(int error, MDMException mdmException) {
		// The key-set lock makes dispatches from different threads run one after another;
		// callbacks run on the thread that raised the event.
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onGetJobs(error, mdmException);
			}
		}
	}

	@Override
	public void onSignInCompleted(int error, MDMException mdmException) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onSignInCompleted(error, mdmException);
			}
		}
	}

	@Override
	public void onJobAcknowledgement(int error, MDMException mdmException) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onJobAcknowledgement(error, mdmException);
			}
		}
	}

	@Override
	public void onDeviceRegistered(int error, MDMException mdmException) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onDeviceRegistered(error, mdmException);
			}
		}
	}

	@Override
	public void onDeviceAuthenticated(int error, MDMException mdmException) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onDeviceAuthenticated(error, mdmException);
			}
		}
	}

	@Override
	public void onProvisioningCompleted(int error, MDMException mdmException) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onProvisioningCompleted(error, mdmException);
			}
		}
	}

	@Override
	public void onGetUserRegion(int error, MDMException mdmException, String region) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onGetUserRegion(error, mdmException, region);
			}
		}
	}
}
