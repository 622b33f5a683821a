/*
 * Holds the address, mask and gateway strings of one IP address block, read and written by Gson
 * under those keys. NetworkProperties keeps one of these for "ipv4" and one for "ipv6" and calls
 * this equals from its isChanged. equals compares all three strings case-insensitively and treats
 * null and empty as the same value.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class NetworkAddressProperties
{
    @Expose
    @SerializedName("address")
    private String mAddress;
    @Expose
    @SerializedName("mask")
    private String mMask;
    @Expose
    @SerializedName("gateway")
    private String mGateway;

    public void setAddress(final String address)
    {
        mAddress = address;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public void setMask(final String mask)
    {
        mMask = mask;
    }

    public String getMask()
    {
        return mMask;
    }

    public void setGateway(final String gateway)
    {
        mGateway = gateway;
    }

    public String getGateway()
    {
        return mGateway;
    }
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if(obj instanceof NetworkAddressProperties)
        {
            NetworkAddressProperties objToCheck = (NetworkAddressProperties)obj;
            if((TextUtils.isEmpty(mAddress) && TextUtils.isEmpty(objToCheck.mAddress) || 
                    mAddress != null && mAddress.equalsIgnoreCase(objToCheck.mAddress))
                    &&                     
                    (TextUtils.isEmpty(mMask) && TextUtils.isEmpty(objToCheck.mMask) || 
                            mMask != null && mMask.equalsIgnoreCase(objToCheck.mMask))
                    &&
                    (TextUtils.isEmpty(mGateway) && TextUtils.isEmpty(objToCheck.mGateway) || 
                            mGateway != null && mGateway.equalsIgnoreCase(objToCheck.mGateway))
                    )
            {
                result = true;
            }
        }
        return result;
    }
}
