/*
 * Base class with empty handlers for every controller event, so a subclass overrides only the
 * events it needs; instances are registered through TPMController.addListener.
 */
package com.hp.lhagent.controller;

import com.hp.dmapplib.utils.MDMException;

public class TPMControllerCallback {

	public void onGetJobs(int error, MDMException mdmException) {

	}

	public void onSignInCompleted(int error, MDMException mdmException) {

	}

	public void onProvisioningCompleted(int error, MDMException mdmException) {

	}

	public void onJobAcknowledgement(int error, MDMException mdmException) {

	}

	public void onDeviceRegistered(int error, MDMException mdmException) {

	}

	public void onDeviceAuthenticated(int error, MDMException mdmException) {

	}

	public void onGetUserRegion(int error, MDMException mdmException, String region) {

	}

}
