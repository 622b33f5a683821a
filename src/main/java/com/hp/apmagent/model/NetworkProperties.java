/*
 * Describes one network as serialized by Gson: its name and type, a loosely typed properties
 * object, IPv4 and IPv6 address blocks, proxy settings and a connected flag. Identity and change
 * are handled separately. equals says whether two reports name the same network, using only name
 * and type. isChanged says whether the details of a matching report differ. isChanged first turns
 * mProperties into a WLANProperties or WWANProperties copy through a Gson round trip, so it
 * changes this instance while it compares.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

public class NetworkProperties
{
    @Expose
    @SerializedName("name")
    private String mName;
    @Expose
    @SerializedName("network_type")
    private String mNetworkTypeName;    
    /**
     * Declared as Object, so Gson fills it with a generic structure for whatever JSON sits under
     * "properties" until isChanged replaces it with a typed copy.
     */
    @Expose
    @SerializedName("properties")
    private Object mProperties;
    @Expose
    @SerializedName("ipv4")
    private NetworkAddressProperties mIPV4;
    @Expose
    @SerializedName("ipv6")
    private NetworkAddressProperties mIPV6;
    @Expose
    @SerializedName("proxy")    
    private ProxyProperties mProxyProperties;
    @Expose
    @SerializedName("connected")    
    private boolean mIsConnected;

    public String getName()
    {
        return mName;
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getNetworkTypeName()
    {
        return mNetworkTypeName;
    }

    public void setNetworkTypeName(String networkTypeName)
    {
        mNetworkTypeName = networkTypeName;
    }

    public Object getNetworkDetailProperties()
    {
        return mProperties;
    }

    public void setNetworkDetailProperties(Object properties)
    {
        this.mProperties = properties;
    }

    public NetworkAddressProperties getmIPV4()
    {
        return mIPV4;
    }

    public void setIPV4(NetworkAddressProperties ipv4)
    {
        mIPV4 = ipv4;
    }

    public NetworkAddressProperties getmIPV6()
    {
        return mIPV6;
    }

    public void setIPV6(NetworkAddressProperties ipv6)
    {
        mIPV6 = ipv6;
    }

    public ProxyProperties getProxyProperties()
    {
        return mProxyProperties;
    }

    public void setProxyProperties(ProxyProperties proxyProperties)
    {
        mProxyProperties = proxyProperties;
    }

    public boolean getIsConnected()
    {
        return mIsConnected;
    }

    public void setIsConnected(boolean isConnected)
    {
        mIsConnected = isConnected;
    }
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if(obj instanceof NetworkProperties)
        {
            NetworkProperties objToCheck = (NetworkProperties)obj;
            // Only name and type count here, using the same null-equals-empty, case-insensitive
            // rule as NetworkAddressProperties. Two reports of the same network with different
            // addresses or connection state are therefore equal.
            if((TextUtils.isEmpty(mName) && TextUtils.isEmpty(objToCheck.mName) || 
                    mName != null && mName.equalsIgnoreCase(objToCheck.mName))
                    &&
                    (TextUtils.isEmpty(mNetworkTypeName) && TextUtils.isEmpty(objToCheck.mNetworkTypeName) || 
                            mNetworkTypeName != null && mNetworkTypeName.equalsIgnoreCase(objToCheck.mNetworkTypeName))                    
                    )
            {
                result = true;
            }
        }
        return result;
    }

    public boolean isChanged(NetworkProperties networkProperties)
    {       

        Gson gson = new Gson();
        // If mProperties is null, Gson writes "null", and reading that back gives null again, so
        // the null checks below still hold.
        String json = gson.toJson(mProperties);

        // Re-read the generic properties as their concrete type so equals() can compare them
        if("WLAN".equalsIgnoreCase(mNetworkTypeName))
        {
            mProperties = gson.fromJson(json, 
                    new TypeToken<WLANProperties>(){}.getType());
        }
        else
        {
            mProperties = gson.fromJson(json, 
                    new TypeToken<WWANProperties>(){}.getType());
        }
        
        // Returns true when the connected flags differ or when any non-null field on this side is
        // unequal to its counterpart. A field that is null on this side is skipped, so a value
        // present only in the argument does not count as a change. The argument must be non-null,
        // since its fields are read directly.
        return (mIsConnected != networkProperties.mIsConnected) ||
                ((mProperties != null) && (!mProperties.equals(networkProperties.mProperties))) ||
                ((mIPV4 != null) && (!mIPV4.equals(networkProperties.mIPV4))) ||
                ((mIPV6 != null) && (!mIPV6.equals(networkProperties.mIPV6))) ||
                ((mProxyProperties != null) && (!mProxyProperties.equals(networkProperties.mProxyProperties)));
    }
}
