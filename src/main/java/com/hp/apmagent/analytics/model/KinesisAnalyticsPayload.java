/*
 * Pairs one AnalyticsUnit with a list of analytics events, and is written out by
 * AnalyticsPayloadSerializer as "m_unit" and "events". The getters return the stored references
 * directly, so both must be set before serializing.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.List;

/**
 * Carries the analytics unit together with its list of analytics events.
 */

public class KinesisAnalyticsPayload {

    /**
     * Defaults to null. AnalyticsPayloadSerializer writes the same "m_unit" key but takes its
     * content from the unit's order map, not from these annotations.
     */
    @SerializedName("m_unit")
    @Expose
    private AnalyticsUnit analyticsUnit = null;

    @SerializedName("events")
    @Expose
    private List<IAnalyticsEventPayload> mData;


    public AnalyticsUnit getAnalyticsUnit() {
        return analyticsUnit;
    }

    public void setAnalyticsUnit(AnalyticsUnit analyticsUnit) {
        this.analyticsUnit = analyticsUnit;
    }

    public List<IAnalyticsEventPayload> getData() {
        return mData;
    }

    public void setData(List<IAnalyticsEventPayload> data) {
        mData = data;
    }
}
