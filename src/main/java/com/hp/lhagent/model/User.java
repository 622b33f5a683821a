/*
 * Gson model of a user sent as JSON with email, credentials, authority and detected username, plus
 * a nested originating device carrying id, timestamp and signature. Both classes are also Java
 * Serializable.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

	/**
	 * Must be Serializable too, since User holds it as a non-transient field.
	 */
	public static class OriginatingDevice implements Serializable {
		/**
		 * A fixed serialVersionUID keeps stored serialized forms readable as long as the fields
		 * stay compatible.
		 */
		private static final long serialVersionUID = -3814457559549187207L;
		
		@Expose
		@SerializedName("id")
    	public String mDeviceId = null;

		@Expose
		@SerializedName("timestamp")
    	public String mTimeStamp = null;

		@Expose
		@SerializedName("signature")
    	public String mSignature = null;

		public OriginatingDevice(String deviceId, String Timestamp, String signature) {
			mDeviceId = deviceId;
			mTimeStamp = Timestamp;
			mSignature = signature;
		}

	}
	
	private static final long serialVersionUID = -1710956683353360535L;

	@Expose
	@SerializedName("email")
	private String mEmail = null;

	/**
	 * The password is written under the JSON key "credentials".
	 */
	@Expose
	@SerializedName("credentials")
	private String mPassword = null;

	@Expose
	@SerializedName("authority")
	private String mAuthority = null;

	/**
	 * Package-private with no default, so it is null until setOriginatingDevice is called.
	 */
	@Expose
	@SerializedName("originating_device")
	OriginatingDevice mOriginatingDevice;

	@Expose
	@SerializedName("detected_username")
	private String mDetectedUserName = null;

	public OriginatingDevice getOriginatingDevice() {
		return mOriginatingDevice;
	}

	public String getAuthority() {
		return mAuthority;
	}

	public void setAuthority(String aAuthority) {
		this.mAuthority = aAuthority;
	}

	public void setOriginatingDevice(OriginatingDevice originatingDevice) {
		mOriginatingDevice = originatingDevice;
	}

	
	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String aEmail) {
        mEmail = aEmail;
	}

	public String getPassword(){
		return mPassword;
	}
	
	public void setPassword(String aPassword){
		mPassword = aPassword;
	}
    public void setDetectedUserName(String aDetectedUserName){
        mDetectedUserName = aDetectedUserName;
    }
    public String getDetectedUserName() {
        return mDetectedUserName;
    }
}
