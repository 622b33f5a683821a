/*
 * Holds one network connection's description: name, type, a connection flag, Wi-Fi SSID and
 * security, IPv4 and IPv6 addressing, and carrier names. Every String field starts as null and
 * mIsConnected as false, the primitive default. Each getter returns the stored value unchanged, so
 * callers must handle null for anything not yet set.
 */
package com.hp.dmapplib.model;

public class NetworkDetail {
	private String mName = null;
	private String mNetworkType = null;
	private boolean mIsConnected;
	private String mSsid = null;
	private String mSecurity = null;
	private String mSecurityDetails = null;
	private String mPassword = null;
	private String mIpv4Address = null;
	private String mIpv4Mask = null;
	private String mIpv4Gateway = null;
	private String mIpv6Address = null;
	private String mIpv6Mask = null;
	private String mIpv6Gateway = null;
	private String mCarrier = null; // Ex: AT&T (international carrier), Rogers
									// (Canadian carrier)
	private String mCurrentCarrier = null;


	public String getSsid() {
		return mSsid;
	}

	public void setSsid(String ssid) {
		mSsid = ssid;
	}

	public String getSecurity() {
		return mSecurity;
	}

	public void setSecurity(String security) {
		mSecurity = security;
	}

	public String getSecurityDetails() {
		return mSecurityDetails;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getIpv4Address() {
		return mIpv4Address;
	}

	public void setIpv4Address(String ipv4Address) {
		mIpv4Address = ipv4Address;
	}

	public String getIpv4Mask() {
		return mIpv4Mask;
	}

	public void setIpv4Mask(String ipv4Mask) {
		mIpv4Mask = ipv4Mask;
	}

	public String getIpv4Gateway() {
		return mIpv4Gateway;
	}

	public void setIpv4Gateway(String ipv4Gateway) {
		mIpv4Gateway = ipv4Gateway;
	}

	public String getIpv6Address() {
		return mIpv6Address;
	}

	public void setIpv6Address(String ipv6Address) {
		mIpv6Address = ipv6Address;
	}

	public String getIpv6Mask() {
		return mIpv6Mask;
	}

	public String getIpv6Gateway() {
		return mIpv6Gateway;
	}

	public String getCarrier() {
		return mCarrier;
	}

	public void setCarrier(String carrier) {
		mCarrier = carrier;
	}

	public String getCurrentCarrier() {
		return mCurrentCarrier;
	}

	public void setCurrentCarrier(String currentCarrier) {
		mCurrentCarrier = currentCarrier;
	}

	/**
	 * The getter is named getmName while the setter is setName; both use mName.
	 */
	public String getmName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getNetworkType() {
		return mNetworkType;
	}

	public void setNetworkType(String networkType) {
		mNetworkType = networkType;
	}



	public boolean isConnected() {
		return mIsConnected;
	}

	/**
	 * The parameter shares the field's name, so the assignment needs this. to reach the field
	 * instead of writing the parameter back to itself.
	 */
	public void setIsConnected(boolean mIsConnected) {
		this.mIsConnected = mIsConnected;
	}

}
