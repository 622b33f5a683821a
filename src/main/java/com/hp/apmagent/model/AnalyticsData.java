/*
 * Analytics record about one client's enrollment: app version, enrollment method and status,
 * failure reason, whether silent parameters or silent opt-in were used, and the confirmation
 * choice. Gson writes each field under its snake_case key. Every value is a String, so flags such
 * as the silent ones are sent as text. toString prints all seven fields for logging.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnalyticsData {
    /**
     * Sent as "client_version", not "app_version", even though the accessors call it the app
     * version.
     */
    @Expose
    @SerializedName("client_version")
    private String mAppVersion;
 
    @Expose
    @SerializedName("enroll_method")
    private String mDeviceEnrollmentMethod;

    @Expose
    @SerializedName("device_enroll_status")
    private String mDeviceEnrollmentStatus;
    
    /**
     * Text reason for a failed enrollment; it stays null unless it is set.
     */
    @Expose
    @SerializedName("failure_reason")
    private String mFailureReason;
    
    @Expose
    @SerializedName("silent_param_used")
    private String mEnrollmentWithSilentParameter;
    
    @Expose
    @SerializedName("optin_silent")
    private String mOptInSilent;
    
    @Expose
    @SerializedName("enrollment_confirmation_selection")
    private String mEnrollmentConfirmationSelection;
    

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }
    
	public String getDeviceEnrollmentMethod() {
		return mDeviceEnrollmentMethod;
	}

	public void setDeviceEnrollmentMethod(String deviceEnrollmentMethod) {
		mDeviceEnrollmentMethod = deviceEnrollmentMethod;
	}

	public String getDeviceEnrollmentStatus() {
		return mDeviceEnrollmentStatus;
	}

	public void setDeviceEnrollmentStatus(String deviceEnrollmentStatus) {
		mDeviceEnrollmentStatus = deviceEnrollmentStatus;
	}
  
	public String getFailureReason() {
		return mFailureReason;
	}

	public void setFailureReason(String failureReason) {
		mFailureReason = failureReason;
	}
	
	public String getEnrollmentWithSilentParameter() {
		return mEnrollmentWithSilentParameter;
	}

	public void setEnrollmentWithSilentParameter(final String enrollmentWithSilentParameter) {
		mEnrollmentWithSilentParameter = enrollmentWithSilentParameter;
	}
	
	public String getOptInSilent() {
		return mOptInSilent;
	}

	public void setOptInSilent(final String optInSilent) {
		mOptInSilent = optInSilent;
	}

	public String getEnrollmentConfirmationSelection() {
		return mEnrollmentConfirmationSelection;
	}

	public void setEnrollmentConfirmationSelection(final String enrollmentConfirmationSelection) {
		mEnrollmentConfirmationSelection = enrollmentConfirmationSelection;
	}

	/**
	 * Lists every field in declaration order under its Java field name, not its JSON key. Unset
	 * fields print as "null", for example "mFailureReason = null".
	 */
	@Override
	public String toString() {
		return "[ mAppVersion = " + mAppVersion + ", mDeviceEnrollmentMethod = " + mDeviceEnrollmentMethod + ", mDeviceEnrollmentStatus = " + mDeviceEnrollmentStatus + ", mFailureReason = " + mFailureReason  + 
				", mEnrollmentWithSilentParameter = " + mEnrollmentWithSilentParameter + ", mOptInSilent = " + mOptInSilent + ", mEnrollmentConfirmationSelection = " + mEnrollmentConfirmationSelection + " ]";
	}
	
}
