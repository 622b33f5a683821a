/*
 * Describes an analytics event's envelope: class and service identity, event id and name, publish
 * time and device id. Each is a string written under the PascalCase JSON key on its field. It
 * serves as the context half of AnalyticsEventPayload.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppAnalyticsEventContext {

  @Expose
  @SerializedName("ClassVersion")
  private String mClassVersion;

  @Expose
  @SerializedName("ServiceName")
  private String mServiceName;

  @Expose
  @SerializedName("ServiceVersion")
  private String mServiceVersion;

  /**
   * Written through setEventID but read through getmEventID, whose name keeps the field's m
   * prefix.
   */
  @Expose
  @SerializedName("EventID")
  private String mEventID;

  @Expose
  @SerializedName("EventName")
  private String mEventName;

  /**
   * Held as plain text; no format is checked here, so the caller decides how the time is written.
   */
  @Expose
  @SerializedName("PubDateTime")
  private String mPubDateTime;

  /**
   * Nothing here fills in values, so every field stays null until its setter runs.
   */
  @Expose
  @SerializedName("DeviceID")
  private String mDeviceID;

  public String getClassVersion() {
    return mClassVersion;
  }

  public void setClassVersion(String classVersion) {
    this.mClassVersion = classVersion;
  }

  public String getServiceName() {
    return mServiceName;
  }

  public void setServiceName(String serviceName) {
    this.mServiceName = serviceName;
  }

  public String getServiceVersion() {
    return mServiceVersion;
  }

  public void setServiceVersion(String serviceVersion) {
    this.mServiceVersion = serviceVersion;
  }

  public String getmEventID() {
    return mEventID;
  }

  public void setEventID(String eventID) {
    this.mEventID = eventID;
  }

  public String getEventName() {
    return mEventName;
  }

  public void setEventName(String eventName) {
    this.mEventName = eventName;
  }

  public String getPubDateTime() {
    return mPubDateTime;
  }

  public void setPubDateTime(String pubDateTime) {
    this.mPubDateTime = pubDateTime;
  }

  public String getDeviceID() {
    return mDeviceID;
  }

  public void setDeviceID(String deviceID) {
    this.mDeviceID = deviceID;
  }
}
