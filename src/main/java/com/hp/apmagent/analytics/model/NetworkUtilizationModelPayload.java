package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

/*
 * This class is used to set the value of the network utilization payload.
 * 
 * 
 * 
 * 
 * Example
 * ============
 * "11.10" : 
 * 		classver 
 *      eventdate, 
 *      starttime, 
 *      endtime, 
 *      subscriberid,
 *      carriername, 
 *      networktype, 
 *      mstate,
 *      rstate, 
 *      gstate, 
 *      txbytes, 
 *      txpackets, 
 *      rxbytes, 
 *      rxpackets,
 *      instance
 */

public class NetworkUtilizationModelPayload implements IAnalyticsEventPayload {

    /**
     * Expected to hold a getOrderMap() result. Gson writes it under the key "11.10" in the map's
     * iteration order, so setter order decides output order.
     */
    @Expose
    @SerializedName("11.10")
    private LinkedHashMap mNetworkUtilizationModel;

    public LinkedHashMap getNetworkUtilizationModel() {
        return mNetworkUtilizationModel;
    }

    public void setNetworkUtilizationModel(LinkedHashMap mNetworkUtilizationModel) {
        this.mNetworkUtilizationModel = mNetworkUtilizationModel;
    }
}
