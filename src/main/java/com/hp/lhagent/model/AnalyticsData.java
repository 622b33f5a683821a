/*
 * Holds enrollment analytics for the client as seven strings, each mapped to the snake_case JSON
 * key named on its field. Setters only store the value, so any field left unset stays null, and
 * Gson leaves null fields out of its JSON under its default settings.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AnalyticsData {

  @Expose
  @SerializedName("client_version")
  private String mAppVersion;

  @Expose
  @SerializedName("enroll_method")
  private String mDeviceEnrollmentMethod;

  @Expose
  @SerializedName("device_enroll_status")
  private String mDeviceEnrollmentStatus;

  @Expose
  @SerializedName("failure_reason")
  private String mFailureReason;

  /**
   * Kept as a string rather than a boolean, so the JSON value is whatever text the caller sets.
   */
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

  /**
   * The parameter carries the field's m prefix, so this. is needed to reach the field; each setter
   * here works the same way.
   */
  public void setAppVersion(String mAppVersion) {
    this.mAppVersion = mAppVersion;
  }

  public String getDeviceEnrollmentMethod() {
    return mDeviceEnrollmentMethod;
  }

  public void setDeviceEnrollmentMethod(String mDeviceEnrollmentMethod) {
    this.mDeviceEnrollmentMethod = mDeviceEnrollmentMethod;
  }

  public String getDeviceEnrollmentStatus() {
    return mDeviceEnrollmentStatus;
  }

  public void setDeviceEnrollmentStatus(String mDeviceEnrollmentStatus) {
    this.mDeviceEnrollmentStatus = mDeviceEnrollmentStatus;
  }

  public String getFailureReason() {
    return mFailureReason;
  }

  public void setFailureReason(String mFailureReason) {
    this.mFailureReason = mFailureReason;
  }

  public String getEnrollmentWithSilentParameter() {
    return mEnrollmentWithSilentParameter;
  }

  public void setEnrollmentWithSilentParameter(String mEnrollmentWithSilentParameter) {
    this.mEnrollmentWithSilentParameter = mEnrollmentWithSilentParameter;
  }

  public String getOptInSilent() {
    return mOptInSilent;
  }

  public void setOptInSilent(String mOptInSilent) {
    this.mOptInSilent = mOptInSilent;
  }

  public String getEnrollmentConfirmationSelection() {
    return mEnrollmentConfirmationSelection;
  }

  public void setEnrollmentConfirmationSelection(String mEnrollmentConfirmationSelection) {
    this.mEnrollmentConfirmationSelection = mEnrollmentConfirmationSelection;
  }

  /**
   * Lists every field as "name = value" under its Java field name rather than its JSON key,
   * printing null for unset fields; this text is not the JSON form.
   */
  @Override
  public String toString() {
    return "[ mAppVersion = " + mAppVersion + ", mDeviceEnrollmentMethod = " + mDeviceEnrollmentMethod
        + ", mDeviceEnrollmentStatus = " + mDeviceEnrollmentStatus + ", mFailureReason = "
        + mFailureReason + ", mEnrollmentWithSilentParameter = " + mEnrollmentWithSilentParameter
        + ", mOptInSilent = " + mOptInSilent + ", mEnrollmentConfirmationSelection = "
        + mEnrollmentConfirmationSelection + " ]";
  }

}
