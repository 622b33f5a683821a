/*
 * Gson holder for a timestamp string and a device public key string under "timestamp" and
 * "device_pub_key". Both fields are public, also reached through accessors, and start as null.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SecurityBlock
{
    @Expose
    @SerializedName("timestamp") public String mTimeStamp = null;

    @Expose
    @SerializedName("device_pub_key") public String mDevicePublicKey = null;

    public String getTimeStamp()
    {
        return mTimeStamp;
    }

    public void setTimeStamp(String timeStamp)
    {
        this.mTimeStamp = timeStamp;
    }

    public String getDevicePublicKey() {
        return mDevicePublicKey;
    }

    public void setDevicePublicKey(String devicePublicKey) {
        this.mDevicePublicKey = devicePublicKey;
    }
}
