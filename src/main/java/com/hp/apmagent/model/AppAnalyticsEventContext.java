/*
 * Context block of an analytics event, written by Gson under the JSON keys EventID, EventName,
 * PubDateTime, DeviceID, ClassVersion, ServiceName and ServiceVersion. AnalyticsEventPayload
 * carries it as its "context". All values are plain strings, so the caller handles any date or
 * version format. Fields are declared between the accessors, but Gson maps them by field, so their
 * position makes no difference.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppAnalyticsEventContext {
	@Expose
	@SerializedName("EventID")
	private String mEventID;

	@Expose
	@SerializedName("EventName")
	private String mEventName;

	/**
	 * Publication time is kept as text; this class enforces no format on it.
	 */
	@Expose
	@SerializedName("PubDateTime")
	private String mPubDateTime;
	
	@Expose
	@SerializedName("DeviceID")
	private String mDeviceID;

	public String getClassVersion() {
		return mClassVersion;
	}

	public void setClassVersion(String ClassVersion) {
		this.mClassVersion = ClassVersion;
	}
	
	@Expose
	 @SerializedName("ClassVersion")
	 private String mClassVersion;

	public String getServiceName() {
		return mServiceName;
	}

	public void setServiceName(String ServiceName) {
		this.mServiceName = ServiceName;
	}
	
	@Expose
	 @SerializedName("ServiceName")
	 private String mServiceName;

	public String getServiceVersion() {
		return mServiceVersion;
	}

	public void setServiceVersion(String ServiceVersion) {
		this.mServiceVersion = ServiceVersion;
	}
	
	@Expose
	 @SerializedName("ServiceVersion")
	 private String mServiceVersion;
	
	public String getmEventID() {
		return mEventID;
	}

	public void setEventID(String EventID) {
		this.mEventID = EventID;
	}

	public String getEventName() {
		return mEventName;
	}

	public void setEventName(String EventName) {
		this.mEventName = EventName;
	}

	public String getPubDateTime() {
		return mPubDateTime;
	}

	public void setPubDateTime(String PubDateTime) {
		this.mPubDateTime = PubDateTime;
	}
	
	public String getDeviceID() {
		return mDeviceID;
	}

	public void setDeviceID(String DeviceID) {
		this.mDeviceID = DeviceID;
	}
}
