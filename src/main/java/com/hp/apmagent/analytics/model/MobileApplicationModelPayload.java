package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

/*
 * This class is used to set the value of the mobile application payload.
 * 
 * 
 * 
 * 
 * Example
 * ============
 * "11.8" : 
 * 		classver 
 *      eventdate, 
 *      appid, 
 *      appname, 
 *      appos, 
 *      pkgname, 
 *      pkgpublisher, 
 *      pkgversion, 
 *      tampered,
 *      needsremediation, 
 *      updatedate, 
 *      instance, 
 *      detected, 
 *      bundled 
 */

public class MobileApplicationModelPayload implements IAnalyticsEventPayload {

    /**
     * Expected to hold a getOrderMap() result. Gson writes its entries under the key "11.8" in the
     * map's iteration order, so setter order becomes output order.
     */
    @Expose
    @SerializedName("11.8")
    private LinkedHashMap linkedHashMap;

    public LinkedHashMap getMobileAppModel() {
        return linkedHashMap;
    }

    public void setMobileAppModel(LinkedHashMap linkedHashMap) {
        this.linkedHashMap = linkedHashMap;
    }

}
