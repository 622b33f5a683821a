/*
 * Defines the result notifications a controller client can receive, each carrying a status and an
 * MDMException; every method has an empty body, so subclasses override only the ones they need.
 */
package com.hp.apmagent.controller;

import com.hp.dmapplib.utils.MDMException;

public class TPMControllerCallback {
	public void onSignInCompleted(int status, MDMException exceptionObj) {}

	public void onProvisioningCompleted(int status, MDMException exceptionObj) {}

	public void onJobAcknowledgement(int status, MDMException exceptionObj) {}

	public void onDeviceRegistered(int status, MDMException exceptionObj) {}

	public void onDeviceAuthenticated(int status, MDMException exceptionObj) {}

	public void onGetJobs(int status, MDMException exceptionObj) {}

	public void onGetUserRegion(int status, MDMException exceptionObj, String userRegion) {}
}
