/*
 * Keeps a concurrent set of TPMControllerCallback objects and relays each notification it receives
 * to every one of them in turn. TPMController registers callers through addListener and
 * removeListener and calls the on* methods when REST results arrive. The set is the key view of a
 * ConcurrentHashMap, so it can change while a notification loop is iterating without throwing.
 */
package com.hp.apmagent.controller;

import android.content.Context;

import com.hp.dmapplib.utils.MDMException;

import java.util.AbstractMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TPMControllerListener extends TPMControllerCallback {

	/**
	 * Used as a set: the value is only a placeholder, because ConcurrentHashMap rejects null
	 * values.
	 */
	private ConcurrentHashMap<TPMControllerCallback, Object> mListenersMap   = new ConcurrentHashMap<TPMControllerCallback, Object>();

	/**
	 * Live key view of mListenersMap, so puts and removes appear here without any copying.
	 */
	private Set<TPMControllerCallback>                     mControllerListeners = ((AbstractMap) mListenersMap).keySet();

	private Context                                    mContext;

	public TPMControllerListener(Context context) {
		mContext = context.getApplicationContext();
	}

	/**
	 * Add listener for TPMController notifications.
	 * 
	 * @param listener
	 */
	public synchronized void addListener(TPMControllerCallback listener) {
		// Adding a callback that is already registered only overwrites its value, so each callback
		// is notified once per event.
		mListenersMap.put(listener, this);
	}

	/**
	 * remove listener for TPMController notifications.
	 * 
	 * @param listener
	 */
	public synchronized void removeListener(TPMControllerCallback listener) {
		mListenersMap.remove(listener);
	}

	public void onGetJobs(int status, MDMException exceptionObj) {
		// Locking the key set serializes notification loops with one another. Add and remove lock
		// on this instance instead, and the map's weakly consistent iterator tolerates their
		// changes in the middle of a loop.
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onGetJobs(status, exceptionObj);
			}
		}
	}

	@Override
	public void onSignInCompleted(int status, MDMException exceptionObj) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onSignInCompleted(status, exceptionObj);
			}
		}

	}

	@Override
	public void onJobAcknowledgement(int status, MDMException exceptionObj) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onJobAcknowledgement(status, exceptionObj);
			}
		}
	}

	@Override
	public void onDeviceRegistered(int status, MDMException exceptionObj) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onDeviceRegistered(status, exceptionObj);
			}
		}
	}

	@Override
	public void onDeviceAuthenticated(int status, MDMException exceptionObj) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onDeviceAuthenticated(status, exceptionObj);
			}
		}

	}

	@Override
	public void onProvisioningCompleted(int status, MDMException exceptionObj) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onProvisioningCompleted(status, exceptionObj);
			}
		}

	}
	
	
	// Forwards the user region response to all listeners
	public void onGetUserRegion(int status, MDMException exceptionObj, String userRegion) {
		synchronized (mControllerListeners) {
			for (TPMControllerCallback l : mControllerListeners) {
				l.onGetUserRegion(status,exceptionObj,userRegion);
			}
		}
	}

}
