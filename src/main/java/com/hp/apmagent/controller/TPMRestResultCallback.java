/*
 * Callbacks that report the outcome of each kind of server request. Each carries an integer result
 * code and an MDMException, and onGetUserRegion also carries a string; TPMRestControllerListener
 * implements this to fan results out.
 */
package com.hp.apmagent.controller;

import com.hp.dmapplib.utils.MDMException;

/**
 * Interface for listening the results of http requests sent to server.
 */
public interface TPMRestResultCallback {
	
	public void onJobAcknowledgement(int resultCode, MDMException e);
	public void onGetJobs(int resultCode, MDMException e);
	public void onSignInCompleted(int resultCode,  MDMException ex);
	public void onDeviceAuthenticated(int resultCode,  MDMException ex);
	public void onDeviceRegistered(int resultCode,  MDMException ex);
	public void onProvisioningCompleted(int resultCode,  MDMException ex);
    public void onGetUserRegion(int statusCode, MDMException e, String  message);

}
