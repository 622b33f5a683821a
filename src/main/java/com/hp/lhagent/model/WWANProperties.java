/*
 * Gson model of mobile carrier information, with both fields starting as empty strings.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class WWANProperties {

	@Expose
	@SerializedName("carrier")
	private String mCarrier = "";

	@Expose
	@SerializedName("current_carrier")
	private String mCurrentCarrier = "";
	
	public String getCurrentCarrier() {
		return mCurrentCarrier;
	}

	public void setCurrentCarrier(String mCurrentCarrier) {
		this.mCurrentCarrier = mCurrentCarrier;
	}

	public void setCarrier(String aCarrier) {
		this.mCarrier = aCarrier;
	}
	public String getCarrier(){
		return mCarrier;
	}

	/**
	 * Carrier and current carrier must both match ignoring case. A null field on this side always
	 * gives false, while the empty defaults make two fresh objects equal.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof WWANProperties) {
			WWANProperties wwanProperties = (WWANProperties) o;
			if (mCarrier != null && mCarrier.equalsIgnoreCase(wwanProperties.mCarrier) && mCurrentCarrier != null
					&& mCurrentCarrier.equalsIgnoreCase(wwanProperties.mCurrentCarrier)) {
				result = true;
			}
		}
		return result;
	}
}
