/*
 * Describes one peripheral as an id, a class string and a free-form parameters map, all read and
 * written by Gson. equals says whether two entries are the same peripheral, using class, id and
 * the "location" parameter. isChanged then compares only the "enabled" parameter of two such
 * entries.
 */
package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class PeripheralProperties
{
    @Expose
    @SerializedName("id")
    private String mUid;
    @Expose
    @SerializedName("class")
    private String mClass;
    @Expose
    @SerializedName("parameters")
    private HashMap<String, Object> mParameters;

    public String getId()
    {
        return mUid;
    }

    public void setId(String id)
    {
        mUid = id;
    }

    public String getPeripheralClass()
    {
        return mClass;
    }

    public void setPeripheralClass(String peripheralClass)
    {
        this.mClass = peripheralClass;
    }

    public HashMap<String, Object> getParameters()
    {
        return mParameters;
    }

    public void setParameters(HashMap<String, Object> parameters)
    {
        mParameters = parameters;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;
        if(obj instanceof PeripheralProperties)
        {
            PeripheralProperties objToCheck = (PeripheralProperties)obj;
            // Class and id match case-insensitively, with null and empty treated as the same. The
            // parameter maps must be both null or both non-null, and when both exist only their
            // "location" entries are compared. For example, {location: "usb1", enabled: true} and
            // {location: "usb1", enabled: false} are equal.
            if((TextUtils.isEmpty(mClass) && TextUtils.isEmpty(objToCheck.mClass) || 
                    mClass != null && mClass.equalsIgnoreCase(objToCheck.mClass))
                    &&
                    (TextUtils.isEmpty(mUid) && TextUtils.isEmpty(objToCheck.mUid) || 
                            mUid != null && mUid.equalsIgnoreCase(objToCheck.mUid))
                    &&
                    ((mParameters == null && objToCheck.mParameters == null) || 
                     (mParameters != null && objToCheck.mParameters != null &&
                      (mParameters.get("location") == null ? objToCheck.mParameters.get("location") == null
                              : mParameters.get("location").equals(objToCheck.mParameters.get("location"))))))
            {
                result = true;
            }
        }
        return result;
    }

    public boolean isChanged(PeripheralProperties peripheralProperties)
    {
        // Both parameter maps must be non-null. Each "enabled" value is cast to Boolean, so a
        // value stored as another type throws ClassCastException before any comparison.
        return ((Boolean)mParameters.get("enabled")) != 
                ((Boolean)peripheralProperties.mParameters.get("enabled"));
    }
}
