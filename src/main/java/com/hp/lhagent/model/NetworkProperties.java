package com.hp.lhagent.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * Class to get the name and network type name for the network.
 */
public class NetworkProperties
{
	@SerializedName("name")
	@Expose
	private String mName;
	
	@SerializedName("network_type")
	@Expose
	private String mNetworkTypeName;
	
	@SerializedName("properties")
	@Expose
	private Object mProperties;
	
	@SerializedName("ipv4")
	@Expose
	private NetworkAddressProperties mIPV4;
	
	@SerializedName("ipv6")
	@Expose
	private NetworkAddressProperties mIPV6;
	
	@SerializedName("proxy")
	@Expose
	private ProxyProperties mProxyProperties;
	
	@SerializedName("connected")
	@Expose
	private boolean mIsConnected;
	
	/**
	 * Get the name of the network 
	 * @return
	 */
	public String getName() 
	{
		return mName;
	}
	
	/**
	 * Set the name of the network.
	 * @param name
	 */
	public void setName(String name) 
	{
		mName = name;
	}
	
	/**
	 * Get the network type name for the network 
	 * @return
	 */
	public String getNetworkTypeName() 
	{
		return mNetworkTypeName;
	}
	
	/**
	 * Sets the network type name for this network.
	 * @param networkTypeName
	 */
	public void setNetworkTypeName(String networkTypeName) 
	{
		mNetworkTypeName = networkTypeName;
	}
	
	/**
	 * Get the properties for the network 
	 * @return
	 */
	public Object getNetworkDetailProperties() 
	{
		return mProperties;
	}
	
	/**
	 * Sets the properties for this network.
	 * @param prop
	 */
	public void setNetworkDetailProperties(Object prop) 
	{
		mProperties = prop;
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
	
	public void setProxyProperties(ProxyProperties proxyProperty)
	{
		mProxyProperties = proxyProperty;
	}
	
	public boolean getIsConnected()
	{
		return mIsConnected;
	}
	
	public void setIsConnected(boolean connected)
	{
		mIsConnected = connected;
	}

	/**
	 * Identity is the name plus the network type, each compared ignoring case, with null and empty
	 * treated alike. Connection state, addresses and proxy are left to isChanged.
	 */
	@Override
	public boolean equals(Object object) 
	{
		boolean ret = false;
		if(object instanceof NetworkProperties)
		{
			NetworkProperties prop = (NetworkProperties) object;
			if(((TextUtils.isEmpty(mName) && TextUtils.isEmpty(prop.mName)) || (mName != null && mName.equalsIgnoreCase(prop.mName)))
				&& ((TextUtils.isEmpty(mNetworkTypeName) && TextUtils.isEmpty(prop.mNetworkTypeName)) || 
					(mNetworkTypeName != null && mNetworkTypeName.equalsIgnoreCase(prop.mNetworkTypeName))))
			{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Reports whether a network with the same identity has a different state. Only fields set on
	 * this side are compared, so a null address, proxy or properties here never counts as a
	 * change. This object is changed too: mProperties is replaced by its typed form.
	 */
	public boolean isChanged(NetworkProperties prop)
	{
		boolean ret = false;		
		// Gson reads the untyped "properties" value into a generic map. It is written back to JSON
		// and read again as WLANProperties for a "WLAN" type (any case) and as WWANProperties for
		// any other type, so their equals does the comparison.
		Gson gson = new Gson();
		//convert the mProperties to the respective class object
		String json = gson.toJson(mProperties);
		Type type;		
		if("WLAN".equalsIgnoreCase(mNetworkTypeName))
			type = new TypeToken<WLANProperties>(){}.getType();
		else
			type = new TypeToken<WWANProperties>(){}.getType();
		
		mProperties = gson.fromJson(json, type);
		
		// check properties
		if(mIsConnected != prop.mIsConnected || (mProperties != null && 
			!mProperties.equals(prop.mProperties)) || (mIPV4 != null && !mIPV4.equals(prop.mIPV4)) || 
			(mIPV6 != null && !mIPV6.equals(prop.mIPV6)) || (mProxyProperties != null && !mProxyProperties.equals(prop.mProxyProperties)))
			ret = true;
		return ret;
	}
}
