/*
 * Describes an HTTP proxy setting for a network: whether it is enabled, its URI, optional
 * credentials and exceptions. isValid checks that the fields an enabled proxy needs are present,
 * while hashCode and equals let two settings be compared field by field.
 */
package com.hp.lhagent.model;

import android.net.wifi.WifiConfiguration;
import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.lhagent.model.lpolicy.WiFiCatalogItem;

public class ProxyProperties {
	@Expose
	@SerializedName("enabled")
	public boolean mIsEnabled;
	@Expose
	@SerializedName("http_proxy_uri")
	public String mHttpProxyUri;
	@Expose
	@SerializedName("authenticated")
	public boolean mIsAuthenticated;
	@Expose
	@SerializedName("proxy_user")
	public String mProxyUser;
	@Expose
	@SerializedName("proxy_password")
	public String mProxyPassword;
	@Expose
	@SerializedName("exceptions")
	public String mExceptions;
	
	/**
	 * Being transient keeps this out of Gson output and input, so it lives only in memory.
	 */
	public transient String mEncryptedPassword;
	
	/**
	 * A disabled proxy is always valid; an enabled one needs a non-empty URI, and an authenticated
	 * one also a non-empty user and password, so enabled with a URI but authenticated without a
	 * password gives false.
	 */
	public boolean isValid() {
		boolean isValid = false;
		
		if(false == mIsEnabled) {
			isValid = true;
		}
		else {
			isValid = !TextUtils.isEmpty(mHttpProxyUri);
			if(true == isValid && true == mIsAuthenticated) {
				isValid = !TextUtils.isEmpty(mProxyUser) && !TextUtils.isEmpty(mProxyPassword);
			}
		}
		
		return isValid;
	}
	
	/*
	 * Returns the given configuration unchanged.
	 */
	public WifiConfiguration getConfigDifference(WiFiCatalogItem other, WifiConfiguration config) {
		return config;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		
		// Uses the 31-multiplier combination; a null string adds 0 and each boolean maps to its
		// own pair of constants.
		result = prime * result + ((mExceptions == null) ? 0 : mExceptions.hashCode());
		result = prime * result + ((mHttpProxyUri == null) ? 0 : mHttpProxyUri.hashCode());
		result = prime * result + (mIsAuthenticated ? 1234 : 1267);
		result = prime * result + (mIsEnabled ? 1345 : 1456);
		result = prime * result + ((mProxyPassword == null) ? 0 : mProxyPassword.hashCode());
		result = prime * result + ((mProxyUser == null) ? 0 : mProxyUser.hashCode());
		
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = true;
		
		if(this == obj)
		{
			isEqual = true;
		}
		else if(obj == null)
		{
			isEqual = false;
		}
		else if(getClass() != obj.getClass())
		{
			isEqual = false;
		}
		else
		{
			ProxyProperties other = (ProxyProperties)obj;

			// Fields are checked in order and the first mismatch ends the chain; a string field
			// differs when the other side is non-empty and this side is empty or not exactly
			// equal, case-sensitive.
			if(TextUtils.isEmpty(mExceptions) && !TextUtils.isEmpty(other.mExceptions))
			{
				isEqual = false;
			}
			else if(!TextUtils.isEmpty(mExceptions) && !TextUtils.isEmpty(other.mExceptions) && !TextUtils.equals(mExceptions, other.mExceptions))
			{
				isEqual = false;
			}
			else if(TextUtils.isEmpty(mHttpProxyUri) && !TextUtils.isEmpty(other.mHttpProxyUri))
			{
				isEqual = false;
			}
			else if(!TextUtils.isEmpty(mHttpProxyUri) && !TextUtils.isEmpty(other.mHttpProxyUri) && !TextUtils.equals(mHttpProxyUri, other.mHttpProxyUri))
			{
				isEqual = false;
			}
			else if(mIsAuthenticated != other.mIsAuthenticated)
			{
				isEqual = false;
			}
			else if(TextUtils.isEmpty(mProxyPassword) && !TextUtils.isEmpty(other.mProxyPassword))
			{
				isEqual = false;
			}
			else if(!TextUtils.isEmpty(mProxyPassword) && !TextUtils.isEmpty(other.mProxyPassword) && !TextUtils.equals(mProxyPassword, other.mProxyPassword))
			{
				isEqual = false;
			}
			else if(TextUtils.isEmpty(mProxyUser) && !TextUtils.isEmpty(other.mProxyUser))
			{
				isEqual = false;
			}
			else if(!TextUtils.isEmpty(mProxyUser) && !TextUtils.isEmpty(other.mProxyUser) && !TextUtils.equals(mProxyUser, other.mProxyUser))
			{
				isEqual = false;
			}
			// finally compare the enabled state
			else if(other.mIsEnabled != mIsEnabled) {
				isEqual = false;
			}
		}
		
		return isEqual;
	}
}
