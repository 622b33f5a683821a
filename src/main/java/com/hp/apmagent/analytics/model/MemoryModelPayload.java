/*
 * Wraps a raw LinkedHashMap as an analytics event under the key "11.12". Any map is accepted, and
 * the setter keeps the caller's reference.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class MemoryModelPayload implements IAnalyticsEventPayload {
    @SerializedName("11.12")
    @Expose
    private LinkedHashMap mobileMemory;

    public LinkedHashMap getMobileMemory() {
        return mobileMemory;
    }

    public void setMobileMemory(LinkedHashMap mobileMemory) {
        this.mobileMemory = mobileMemory;
    }
}
