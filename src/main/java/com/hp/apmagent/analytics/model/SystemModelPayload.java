/*
 * Wraps one raw LinkedHashMap that Gson exposes under the key 11.4. The setter stores the caller's
 * reference, and the getter returns it unchanged.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class SystemModelPayload implements IAnalyticsEventPayload {
    @Expose()
    @SerializedName("11.4")
    private LinkedHashMap hardwareHealth;

    public LinkedHashMap getHardwareHealth() {
        return hardwareHealth;
    }

    public void setHardwareHealth(LinkedHashMap hardwareHealth) {
        this.hardwareHealth = hardwareHealth;
    }
}
