package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SecurityBlock 
{
	/**
	 * Public and also behind accessors. Both start null, so Gson omits them until they are set.
	 * The timestamp is kept as text.
	 */
	@SerializedName("timestamp")
	@Expose
	public String mTimeStamp = null;
	
	@SerializedName("device_pub_key")
	@Expose
	public String mDevicePublicKey = null;
	
	/**
	 * @return the timeStamp
	 */
	public String getTimeStamp() {
		return mTimeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(String timeStamp) {
		this.mTimeStamp = timeStamp;
	}

	/**
	 * @return the devicePublicKey
	 */
	public String getDevicePublicKey() {
		return mDevicePublicKey;
	}

	/**
	 * @param devicePublicKey the devicePublicKey to set
	 */
	public void setDevicePublicKey(String devicePublicKey) {
		this.mDevicePublicKey = devicePublicKey;
	}
}
