package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

/*
 * This class is used to set the value of the mobile battery payload.
 * 
 * 
 * 
 * 
 * Example
 * ============
 * "11.5" : 
 * 		classver 
 *      eventdate, 
 *      detected, 
 *      starttime, 
 *      endtime, 
 *      health,
 *      tech, 
 *      designcap, 
 *      remaincap,
 *      avgcurrent, 
 *      current, 
 *      voltage, 
 *      temperature,
 *      instance 
 */

public class MobileBatteryModelPayload implements IAnalyticsEventPayload {

    /**
     * Expected to hold a getOrderMap() result. Gson writes it under the key "11.5", keeping the
     * map's iteration order.
     */
    @Expose
    @SerializedName("11.5")
    private LinkedHashMap mMobileBatteryModel;

    public LinkedHashMap getMobileBatteryModel() {
        return mMobileBatteryModel;
    }

    public void setMobileBatteryModel(LinkedHashMap mMobileBatteryModel) {
        this.mMobileBatteryModel = mMobileBatteryModel;
    }
}
