/*
 * Holds aggregated memory figures for an interval and implements IAnalyticsEventPayload itself.
 * Like the other models, each with-method sets a public field, copies the value into an
 * insertion-ordered map under the field's @SerializedName key, and returns this. The map starts
 * empty, so defaults such as classver "1.0" do not reach it until the matching with-method is
 * called.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class MemoryModel implements IAnalyticsEventPayload {
    @SerializedName("V")
    @Expose
    public String classver = "1.0";
    @SerializedName("DT")
    @Expose
    public String eventdate;
    @SerializedName("I")
    @Expose
    public int instance;
    @SerializedName("1")
    @Expose
    public String starttime;
    @SerializedName("2")
    @Expose
    public String endtime;
    @SerializedName("3")
    @Expose
    public int memeory;
    @SerializedName("4")
    @Expose
    public int availmemory;
    @SerializedName("5")
    @Expose
    public int threshold;
    @SerializedName("6")
    @Expose
    public int lowthresholdCount;


    /**
     * Holds what the with-methods have set, in first-call order. String and Integer values are
     * mixed, hence Object.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();


    public MemoryModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public MemoryModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    /**
     * Takes an Integer but assigns it to an int field, so passing null throws a
     * NullPointerException before the map is updated.
     */
    public MemoryModel withInstance(Integer instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    public MemoryModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("1", starttime);
        return this;
    }

    public MemoryModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("2", endtime);
        return this;
    }

    public MemoryModel withMemeory(int memeory) {
        this.memeory = memeory;
        map.put("3", memeory);
        return this;
    }

    public MemoryModel withAvailmemory(int availmemory) {
        this.availmemory = availmemory;
        map.put("4", availmemory);
        return this;
    }

    public MemoryModel withThreshold(int threshold) {
        this.threshold = threshold;
        map.put("5", threshold);
        return this;
    }

    public MemoryModel withLowthresholdCount(int lowthresholdCount) {
        this.lowthresholdCount = lowthresholdCount;
        map.put("6", lowthresholdCount);
        return this;
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }
}
