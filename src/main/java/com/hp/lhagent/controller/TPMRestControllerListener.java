/*
 * Registry and fan-out hub for REST results. Callbacks are held as keys of a concurrent map, and
 * isActiveListener lets the TPMRestController run loop skip tasks whose callback is gone. Each
 * result method replays the event unchanged to every registered callback, including the bridge
 * inside TPMController.
 */
package com.hp.lhagent.controller;

import android.content.Context;

import com.hp.dmapplib.utils.MDMException;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TPMRestControllerListener implements TPMRestResultCallback {

	/**
	 * The value is the placeholder this because ConcurrentHashMap does not accept null values;
	 * only keys matter, and duplicates collapse to one entry.
	 */
	private ConcurrentHashMap<TPMRestResultCallback, Object> mListenersMap = new ConcurrentHashMap<>();
	/**
	 * Live key view; iteration over it is weakly consistent, so removing a callback during
	 * dispatch raises no ConcurrentModificationException.
	 */
	private Set<TPMRestResultCallback> mRestClientListeners = ((AbstractMap) mListenersMap).keySet();
	
	/**
	 * The context argument is not kept.
	 */
	public TPMRestControllerListener(Context context) {
	}
	
	public synchronized void addListener(TPMRestResultCallback listener) {
		mListenersMap.put(listener, this);
	}
	
	public synchronized void removeListener(TPMRestResultCallback listener) {
		mListenersMap.remove(listener);
	}
	
	/**
	 * Membership follows the callback's equals and hashCode; a callback never added, or already
	 * removed, gives false.
	 */
	public synchronized boolean isActiveListener(TPMRestResultCallback listener) {
		return mListenersMap.containsKey(listener);
	}

	@Override
	public void onSignInCompleted(int error, MDMException mdmException) {
		// The key-set lock serializes dispatches with each other, while registration locks the hub
		// object instead.
		synchronized (mRestClientListeners) {
		for (TPMRestResultCallback l : mRestClientListeners) {
				l.onSignInCompleted(error, mdmException);
			}
		}
	}

	@Override
	public void onJobAcknowledgement(int error, MDMException mdmException) {
		synchronized (mRestClientListeners) {
			for (TPMRestResultCallback l : mRestClientListeners) {
				l.onJobAcknowledgement(error, mdmException);
			}
		}
	}

	@Override
	public void onGetJobs(int error, MDMException mdmException) {
		synchronized (mRestClientListeners) {
			for (TPMRestResultCallback l : mRestClientListeners) {
				l.onGetJobs(error, mdmException);
			}
		}
	}

	@Override
	public void onDeviceAuthenticated(int error, MDMException mdmException) {
		synchronized (mRestClientListeners) {
			for (TPMRestResultCallback l : mRestClientListeners) {
				l.onDeviceAuthenticated(error, mdmException);
			}
		}
	}

	@Override
	public void onDeviceRegistered(int error, MDMException mdmException) {
		synchronized (mRestClientListeners) {
			for (TPMRestResultCallback l : mRestClientListeners) {
				l.onDeviceRegistered(error, mdmException);
			}
		}
	}

	@Override
	public void onProvisioningCompleted(int error, MDMException mdmException) {
		synchronized (mRestClientListeners) {
			for (TPMRestResultCallback l : mRestClientListeners) {
				l.onProvisioningCompleted(error, mdmException);
			}
		}
	}

	@Override
	public void onGetUserRegion(int error, MDMException mdmException, String region) {
		synchronized (mRestClientListeners) {
			for (TPMRestResultCallback l : mRestClientListeners) {
				l.onGetUserRegion(error, mdmException, region);
			}
		}
	}
}
