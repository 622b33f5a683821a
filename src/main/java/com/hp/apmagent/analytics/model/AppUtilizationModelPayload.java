/*
 * Wraps a raw LinkedHashMap as an analytics event under the key "11.7". The raw type accepts any
 * keys and values, and the setter stores the given reference without copying it.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class AppUtilizationModelPayload implements IAnalyticsEventPayload {

    @SerializedName("11.7")
    @Expose
    private LinkedHashMap linkedHashMap;

    public LinkedHashMap getAppUtilizationModel() {
        return linkedHashMap;
    }

    public void setAppUtilizationModel(LinkedHashMap hardwareHealth) {
        this.linkedHashMap = hardwareHealth;
    }
}
