/*
 * Wraps a raw LinkedHashMap as an analytics event under the key "11.6", keeping the given
 * reference as-is with no copy and no type checks.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class CustomerModelPayload implements IAnalyticsEventPayload {
    @SerializedName("11.6")
    @Expose
    private LinkedHashMap mCustomer;

    public LinkedHashMap getCustomerModel() {
        return mCustomer;
    }

    public void setCustomerModel(LinkedHashMap customerModel) {
        this.mCustomer = customerModel;
    }
}
