/*
 * Carries a single string that Gson maps to the JSON key "pin", reached through getPinType and
 * setPinType.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LockDeviceProperties {
    @Expose
    @SerializedName("pin")
    private String mPinType;

    public String getPinType() {
        return mPinType;
    }

    public void setPinType(String mPinType) {
        this.mPinType = mPinType;
    }
}
