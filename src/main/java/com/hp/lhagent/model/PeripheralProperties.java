/*
 * Describes one peripheral by id, class and a free-form parameter map, as read and written by
 * Gson; equals decides whether two entries are the same peripheral, and isChanged tells whether
 * its enabled parameter differs.
 */
package com.hp.lhagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

/**
 * Class to get the id, class and parameters of peripherals.
 */
public class PeripheralProperties 
{
	@SerializedName("id")
    @Expose
    private String mUid;
	
	@SerializedName("class")
	@Expose
	private String mClass;
	
	@SerializedName("parameters")
	@Expose
	private HashMap<String, Object> mParameters;	

	public String getId() {
		return mUid;
	}

	public void setId(String uid) {
		this.mUid = uid;
	}
	
	
	public String getPeripheralClass() {
		return mClass;
	}

	public void setPeripheralClass(String peripheralClass) {
		this.mClass = peripheralClass;
	}
	
	
	public HashMap<String, Object> getParameters() {
		return mParameters;
	}

	public void setParameters(HashMap<String, Object> parameters) {
		this.mParameters = parameters;
	}

	@Override
	public boolean equals(Object object) 
	{
		boolean ret = false;
		if(object instanceof PeripheralProperties)
		{
			PeripheralProperties prop = (PeripheralProperties) object;
			// Class and id match when both are empty or equal ignoring case; of the parameter map
			// only the location entry is compared, so maps differing in other keys still match,
			// and a null map matches only a null map.
			if(((TextUtils.isEmpty(mClass) && TextUtils.isEmpty(prop.mClass)) || (mClass != null && mClass.equalsIgnoreCase(prop.mClass))) &&
				((TextUtils.isEmpty(mUid) && TextUtils.isEmpty(prop.mUid)) || (mUid != null && mUid.equalsIgnoreCase(prop.mUid))) &&
				((mParameters == null && prop.mParameters == null) || (mParameters != null && prop.mParameters != null &&
					(mParameters.get("location") == null ? prop.mParameters.get("location") == null
						: mParameters.get("location").equals(prop.mParameters.get("location"))))))
			{
				ret = true;
			}
		}
		return ret;
	}
	
	public boolean isChanged(PeripheralProperties prop)
	{
		// A null map reads as null; the enabled entries are compared with != on the Boolean
		// objects, and an entry that is not a Boolean makes the cast throw ClassCastException.
		if((mParameters == null ? null : (Boolean) mParameters.get("enabled")) != (prop.mParameters == null ? null : (Boolean) prop.mParameters.get("enabled")))
		{
			return true;
		}
		return false;
	}
}
