/*
 * Builds one battery event as an ordered map alongside matching public Gson-named fields. Each
 * with-method sets its field, puts the value under the same key as that field's @SerializedName,
 * and returns this for chaining. getOrderMap returns the map, whose key order follows the order of
 * the first with-call for each key. The capacity, current, voltage and temperature readings are
 * Integer, so a null reading becomes a key holding null rather than a missing key or 0.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class MobileBatteryModel {

    @Expose
    @SerializedName("V")
    public String classver;
    @Expose
    @SerializedName("DT")
    public String eventdate;
    @Expose
    @SerializedName("1")
    public String detected;
    @Expose
    @SerializedName("2")
    public String starttime;
    @Expose
    @SerializedName("3")
    public String endtime;
    @Expose
    @SerializedName("4")
    public String health;
    @Expose
    @SerializedName("5")
    public String tech;
    @Expose
    @SerializedName("6")
    public Integer designcap;
    @Expose
    @SerializedName("7")
    public Integer remaincap;
    @Expose
    @SerializedName("8")
    public Integer avgcurrent;
    @Expose
    @SerializedName("9")
    public Integer current;
    @Expose
    @SerializedName("10")
    public Integer voltage;
    @Expose
    @SerializedName("11")
    public Integer temperature;
    @Expose
    @SerializedName("I")
    public int instance;

    /**
     * The with-methods are the only way values get into this map. For example,
     * withClassver(v).withEventdate(d).withDetected(x) gives keys V, DT, 1 in that order, and
     * repeating withDetected only replaces the value under 1.
     */
    private LinkedHashMap<String, Object> map;
    
    public MobileBatteryModel() {
        map = new LinkedHashMap<>();
    }

    public MobileBatteryModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public MobileBatteryModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public MobileBatteryModel withDetected(String detected) {
        this.detected = detected;
        map.put("1", detected);
        return this;
    }

    /**
     * starttime and endtime (keys 2 and 3) exist only on this model and not on the stored battery
     * row.
     */
    public MobileBatteryModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("2", starttime);
        return this;
    }

    public MobileBatteryModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("3", endtime);
        return this;
    }

    public MobileBatteryModel withHealth(String health) {
        this.health = health;
        map.put("4", health);
        return this;
    }

    public MobileBatteryModel withTech(String tech) {
        this.tech = tech;
        map.put("5", tech);
        return this;
    }

    /**
     * A null designcap still creates key 6, with a null value.
     */
    public MobileBatteryModel withDesigncap(Integer designcap) {
        this.designcap = designcap;
        map.put("6", designcap);
        return this;
    }

    public MobileBatteryModel withRemaincap(Integer remaincap) {
        this.remaincap = remaincap;
        map.put("7", remaincap);
        return this;
    }

    public MobileBatteryModel withAvgcurrent(Integer avgcurrent) {
        this.avgcurrent = avgcurrent;
        map.put("8", avgcurrent);
        return this;
    }

    public MobileBatteryModel withCurrent(Integer current) {
        this.current = current;
        map.put("9", current);
        return this;
    }

    public MobileBatteryModel withVoltage(Integer voltage) {
        this.voltage = voltage;
        map.put("10", voltage);
        return this;
    }

    public MobileBatteryModel withTemperature(Integer temperature) {
        this.temperature = temperature;
        map.put("11", temperature);
        return this;
    }

    public MobileBatteryModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    /**
     * Returns the live map, not a copy, so a reference taken earlier shows later with-calls.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }
}
