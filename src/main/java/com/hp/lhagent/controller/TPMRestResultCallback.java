/*
 * Result events for queued REST operations; each carries an int error code and an MDMException,
 * and onGetUserRegion also carries the region string. TPMRestControllerListener both implements
 * these and fans them out.
 */
package com.hp.lhagent.controller;

import com.hp.dmapplib.utils.MDMException;

public interface TPMRestResultCallback {

	void onSignInCompleted(int error, MDMException mdmException);

	void onJobAcknowledgement(int error, MDMException mdmException);

	void onGetJobs(int error, MDMException mdmException);

	void onDeviceAuthenticated(int error, MDMException mdmException);

	void onDeviceRegistered(int error, MDMException mdmException);

	void onProvisioningCompleted(int error, MDMException mdmException);

	void onGetUserRegion(int error, MDMException mdmException, String region);

}
