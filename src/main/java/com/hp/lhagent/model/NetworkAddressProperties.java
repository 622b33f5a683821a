/*
 * Holds one address, mask and gateway triple that Gson reads and writes under the keys address,
 * mask and gateway; equals compares all three as strings, ignoring case.
 */
package com.hp.lhagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Class for IPV4 and IPV6 properties.
 */
public class NetworkAddressProperties 
{
	@SerializedName("address")
	@Expose
	private String mAddress;
		
	@SerializedName("mask")
	@Expose
	private String mMask;
	
	@SerializedName("gateway")
	@Expose
	private String mGateway;
	
	public void setAddress(String address)
	{
		mAddress = address;
	}
	
	public String getAddress()
	{
		return mAddress;
	}
	
	public void setMask(String mask)
	{
		mMask = mask;
	}
	
	public String getMask()
	{
		return mMask;
	}
	
	public void setGateway(String gateway)
	{
		mGateway = gateway;
	}
	
	public String getGateway()
	{
		return mGateway;
	}

	@Override
	public boolean equals(Object object) 
	{
		// Stays false for null or for an object of another type.
		boolean ret = false;
		if(object instanceof NetworkAddressProperties)
		{
			NetworkAddressProperties other = (NetworkAddressProperties) object;
			if(((TextUtils.isEmpty(mAddress) && TextUtils.isEmpty(other.mAddress)) || (mAddress != null && mAddress.equalsIgnoreCase(other.mAddress)))
				&& ((TextUtils.isEmpty(mMask) && TextUtils.isEmpty(other.mMask)) || (mMask != null && mMask.equalsIgnoreCase(other.mMask)))
				&& ((TextUtils.isEmpty(mGateway) && TextUtils.isEmpty(other.mGateway)) || (mGateway != null && mGateway.equalsIgnoreCase(other.mGateway))))
			{
				ret = true;
			}
		}
		return ret;
	}	
}
