package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LockDeviceProperties
{
	/**
	 * Serialized under the key "pin", though the getter and setter call it a pin type.
	 */
	@Expose
	@SerializedName("pin")
	private String mPinType;
	
	/**
	 * @return the pinType
	 */
	public String getPinType() {
		return mPinType;
	}
	
	/**
	 * @param pinType the pinType to set
	 */
	public void setPinType(String pinType) {
		this.mPinType = pinType;
	}
}
