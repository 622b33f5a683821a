/*
 * Holds the operating system name, version and vendor as plain strings, serialized by Gson under
 * the keys name, version and vendor; the setters and getters only store and return them.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OSProperties 
{
	@SerializedName("name")
	@Expose
	private String mName;
	
	@SerializedName("version")
	@Expose
	private String mVersion;
	
	@SerializedName("vendor")
	@Expose
	private String mVendor;
	
	public void setOSName(String osName)
	{
		mName = osName;
	}
	
	public String getOSName()
	{
		return mName;
	}
	
	public void setOsVersion(String osVersion)
	{
		mVersion = osVersion;
	}
	
	public String getOsVersion()
	{
		return mVersion;
	}
	
	public void setOsVendor(String osVendor)
	{
		mVendor = osVendor;
	}
	
	public String getOsVendor()
	{
		return mVendor;
	}
}
