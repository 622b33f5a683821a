/*
 * Carries a user's email, credentials, authority, detected user name and originating device, for
 * both Gson and Java serialization. The private fields map to JSON keys through @SerializedName,
 * and mPassword goes out under "credentials". OriginatingDevice is a nested record of device id,
 * timestamp and signature, attached through setOriginatingDevice.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * User contains Enterprise user object details
 */
public class User implements Serializable {
	/**
	 * A fixed ID lets Java deserialization accept streams written by compatible class shapes.
	 * Changing it makes earlier streams fail to load.
	 */
	private static final long serialVersionUID = -1710956683353360535L;
	@Expose
	@SerializedName("email")
	private String mEmail = null;

	@Expose
	@SerializedName("credentials")
	private String mPassword = null;

	@Expose
	@SerializedName("authority")
	private String mAuthority = null;

	@Expose
	@SerializedName("detected_username")
	private String mDetectedUserName = null;

	/**
	 * Package-private with no initializer, so it stays null until set. Java-serializing User needs
	 * this type to be Serializable, which it is.
	 */
	@Expose
    @SerializedName("originating_device")
    OriginatingDevice mOriginatingDevice;

    public OriginatingDevice getOriginatingDevice() {
        return mOriginatingDevice;
    }

    public String getAuthority() {
		return mAuthority;
	}

	public void setAuthority(String authority) {
		this.mAuthority = authority;
	}

	public void setOriginatingDevice(final OriginatingDevice orginatingDevice) {
		mOriginatingDevice = orginatingDevice;
	}

    /**
     * @return the EmailAddress
     */
	public String getEmail() {
		return mEmail;
	}

    /**
     * @param mEmailAddress set the Email Address
     */
	public void setEmail(final String mEmailAddress) {
		this.mEmail = mEmailAddress;
	}

    /**
     * @return the mPassword
     */
	public String getPassword() {
		return mPassword;
	}

    /**
     * @param mPassword set the Password
     */
	public void setPassword(final String mPassword) {
		this.mPassword = mPassword;
	}

	public void setDetectedUserName(final String mDetectedUserName) {
		this.mDetectedUserName = mDetectedUserName;
	}

	public String getDetectedUserName() {
		return mDetectedUserName;
	}

	/**
	 * Static, so an instance holds no hidden reference to an enclosing User and serializes on its
	 * own.
	 */
	public static class OriginatingDevice implements Serializable {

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

        /**
         * The fields are public, so they can also be changed directly after construction.
         */
        public OriginatingDevice(String deviceId, String timeStamp, String signature) {
            this.mDeviceId = deviceId;
            this.mTimeStamp = timeStamp;
            this.mSignature = signature;
        }

    }
}
