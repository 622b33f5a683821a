/*
 * Fans each server-request result out to the registered TPMRestResultCallback listeners. It
 * implements the same interface, and each callback method passes its arguments unchanged to the
 * listeners added through addListener, one after another. Listeners are the keys of a
 * ConcurrentHashMap whose values are unused, and dispatch walks the map's live key-set view.
 */
package com.hp.apmagent.controller;

import android.content.Context;

import com.hp.dmapplib.utils.MDMException;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listener class for listening the results of http requests sent to server.
 */
public class TPMRestControllerListener implements TPMRestResultCallback {

	/**
	 * Used as a concurrent set: only the keys matter, and the value is always this.
	 * ConcurrentHashMap rejects null keys with a NullPointerException, so a null listener cannot
	 * be added, removed or looked up.
	 */
	private ConcurrentHashMap<TPMRestResultCallback, Object> mListenersMap = 
		new ConcurrentHashMap<TPMRestResultCallback, Object>();
	/**
	 * A view of the map's keys, not a copy, so additions and removals show up in later dispatches.
	 */
	private Set<TPMRestResultCallback> mRestClientListeners = ((AbstractMap) mListenersMap).keySet();

    /**
     * The context argument is neither stored nor used.
     */
    public TPMRestControllerListener(Context context) {
    }

    public synchronized void addListener(TPMRestResultCallback listener) {
		// Adding the same listener twice keeps one entry, so it is still called once per result.
		mListenersMap.put(listener, this);
	}

    public synchronized void removeListener(TPMRestResultCallback listener) {
		mListenersMap.remove(listener);
	}

    public synchronized boolean isActiveListener(TPMRestResultCallback listener) {
		return mListenersMap.containsKey(listener);
	}
	
	@Override
    public void onSignInCompleted(int statusCode, MDMException e) {
        // The map's iterator is weakly consistent, so a listener added or removed during dispatch
        // may or may not be called. Calls follow the map's order, not the order of registration.
        synchronized (mRestClientListeners) {			
			Iterator<TPMRestResultCallback> itr = mRestClientListeners.iterator();					
	        while(itr.hasNext()){
	        	// An exception from one listener leaves this method, so the listeners after it
	        	// receive nothing for this result.
	        	itr.next().onSignInCompleted(statusCode, e);
	        }
		}
	}

	@Override
    public void onJobAcknowledgement(int statusCode, MDMException e) {
		synchronized (mRestClientListeners) {			
			Iterator<TPMRestResultCallback> itr = mRestClientListeners.iterator();					
	        while(itr.hasNext()){
	        	itr.next().onJobAcknowledgement(statusCode, e);
	        }
		}
	}

	@Override
    public void onGetJobs(int statusCode, MDMException e) {
		synchronized (mRestClientListeners) {			
			Iterator<TPMRestResultCallback> itr = mRestClientListeners.iterator();					
	        while(itr.hasNext()){
	        	itr.next().onGetJobs(statusCode, e);
	        }
		}
	}

	@Override
    public void onDeviceAuthenticated(int statusCode, MDMException e) {
		synchronized (mRestClientListeners) {
			Iterator<TPMRestResultCallback> itr = mRestClientListeners.iterator();					
	        while(itr.hasNext()){
	        	itr.next().onDeviceAuthenticated(statusCode, e);
	        }
		}
	}

	@Override
    public void onDeviceRegistered(int statusCode, MDMException e) {
		synchronized (mRestClientListeners) {
			Iterator<TPMRestResultCallback> itr = mRestClientListeners.iterator();					
	        while(itr.hasNext()){
	        	itr.next().onDeviceRegistered(statusCode, e);
	        }
		}
	}

	@Override
    public void onProvisioningCompleted(int statusCode, MDMException e) {
		synchronized (mRestClientListeners) {
			Iterator<TPMRestResultCallback> itr = mRestClientListeners.iterator();					
	        while(itr.hasNext()){
	        	itr.next().onProvisioningCompleted(statusCode, e);
	        }
		}
	}

    @Override
    public void onGetUserRegion(int statusCode, MDMException e, String region) {
        synchronized (mRestClientListeners) {
            Iterator<TPMRestResultCallback> itr = mRestClientListeners.iterator();
            while (itr.hasNext()) {
                itr.next().onGetUserRegion(statusCode, e, region);
            }
        }
    }
	
}
