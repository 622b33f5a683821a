/*
 * Holds the configured and current carrier names for Gson. Both start as the empty string rather
 * than null.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Wrapper class for WWAN Properties messages
 * 
 */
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
	public void setCurrentCarrier(String currentCarrier) {
		this.mCurrentCarrier = currentCarrier;
	}
	
	public void setCarrier(String carrier) {
		this.mCarrier = carrier;
	}
	public String getCarrier() {
		return mCarrier;
	}
	/**
	 * Matches only another WWANProperties whose two carriers equal these, ignoring case. A null
	 * carrier on this side never matches, even against null. Two fresh objects compare equal
	 * because both fields start as "".
	 */
	@Override
    public boolean equals(Object o) {
		boolean result = false;
	    if (o instanceof WWANProperties) {
	    	WWANProperties wwanProperties = (WWANProperties) o;
	    	if((mCarrier!=null && mCarrier.equalsIgnoreCase(wwanProperties.mCarrier))&&
    		   mCurrentCarrier!=null && mCurrentCarrier.equalsIgnoreCase(wwanProperties.mCurrentCarrier)){
	    		result = true;
	    	}
	     }
	     return result;
    }
}
