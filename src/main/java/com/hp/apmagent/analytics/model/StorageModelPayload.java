/*
 * Wraps one raw LinkedHashMap that Gson exposes under the key 11.11. The setter stores the
 * caller's reference, and the getter returns it unchanged.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class StorageModelPayload  implements IAnalyticsEventPayload {
    @Expose()
    @SerializedName("11.11")
    private LinkedHashMap mobileStorage;

    public LinkedHashMap getMobileStorage() {
        return mobileStorage;
    }

    public void setMobileStorage(LinkedHashMap mobileStorage) {
        this.mobileStorage = mobileStorage;
    }
}
