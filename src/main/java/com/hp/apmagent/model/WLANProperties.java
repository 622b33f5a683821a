/*
 * Describes a Wi-Fi network configuration (SSID, security type and detail, password, auto-join)
 * for Gson. isValid asks only for a non-empty SSID. equals and hashCode cover the same five
 * fields, and equals lets an empty field on the other object match any value here.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Wrapper class for WLAN Properties messages
 * 
 */
public class WLANProperties {
	
	@Expose
	@SerializedName("auto-join")
	public boolean mAutoJoin;
	
	@Expose
	@SerializedName("password")
	public String mPassword;
	
	/**
	 * Transient, so Gson and Java serialization skip it. It is also left out of equals and
	 * hashCode.
	 */
	public transient String mEncryptedPassword;
	
	@Expose
	@SerializedName("SSID")
	public String mSSID;
	
	@Expose
	@SerializedName("security")
	public String mSecurity;
	
	@Expose
	@SerializedName("security_detail")
	public String mSecurityDetail;
	
	public boolean isValid() {
		return !TextUtils.isEmpty(mSSID);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode returns for true and false.
		result = prime * result + (mAutoJoin ? 1231 : 1237);
		result = prime * result
				+ ((mPassword == null) ? 0 : mPassword.hashCode());
		result = prime * result + ((mSSID == null) ? 0 : mSSID.hashCode());
		result = prime * result
				+ ((mSecurity == null) ? 0 : mSecurity.hashCode());
		result = prime * result
				+ ((mSecurityDetail == null) ? 0 : mSecurityDetail.hashCode());
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Starts true, and each failing check below only clears it.
		boolean result = true;
		if (this == obj) {
			result = true;
		} else if (obj == null){
			result = false;
		} else if (getClass() != obj.getClass()){
			result = false;
		} else{
			WLANProperties other = (WLANProperties) obj;
			if (mAutoJoin != other.mAutoJoin) {
				result = false;
			} else if (TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(other.mPassword)) {
				result = false;
			} else if (!TextUtils.isEmpty(mPassword) && !TextUtils.isEmpty(other.mPassword) && !TextUtils.equals(mPassword, other.mPassword)) {
				result = false;
			} else if (TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(other.mSSID)) {
				result = false;
			} else if (!TextUtils.isEmpty(mSSID) && !TextUtils.isEmpty(other.mSSID) && !TextUtils.equals(mSSID, other.mSSID)) {
				result = false;
			} else if (TextUtils.isEmpty(mSecurity) && !TextUtils.isEmpty(other.mSecurity)) {
				result = false;
			} else if (!TextUtils.isEmpty(mSecurity) && !TextUtils.isEmpty(other.mSecurity) && !TextUtils.equals(mSecurity, other.mSecurity)) {
				result = false;
			} else if (TextUtils.isEmpty(mSecurityDetail) && !TextUtils.isEmpty(other.mSecurityDetail)) {
				result = false;
			} else if (!TextUtils.isEmpty(mSecurityDetail) && !TextUtils.isEmpty(other.mSecurityDetail) && !TextUtils.equals(mSecurityDetail, other.mSecurityDetail)) {
				result = false;
			} 
		}
		return result;
		}
}
