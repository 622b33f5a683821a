/*
 * Holds per-app usage figures under short JSON keys: "V" and "DT" for version and date, "1" to
 * "18" for the app and CPU/memory values, and "I" for instance. It follows the same dual-write
 * builder pattern as AnalyticsUnit: each with-method sets the public field, puts the value into an
 * insertion-ordered map under the same key, and returns this. Values are String, Float, Long or
 * int, so the map is typed to Object. Assigning a field directly leaves the map unchanged, and a
 * primitive field such as instance keeps its default 0 without ever entering the map.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class AppUtilizationModel {
    @SerializedName("V")
    @Expose
    public String classver;
    @SerializedName("DT")
    @Expose
    public String eventdate;
    @SerializedName("1")
    @Expose
    public String starttime;
    @SerializedName("2")
    @Expose
    public String endtime;
    @SerializedName("3")
    @Expose
    public String appid;
    @SerializedName("4")
    @Expose
    public String appname;
    @SerializedName("5")
    @Expose
    public String appversion;
    @SerializedName("6")
    @Expose
    public String apppackage;
    @SerializedName("7")
    @Expose
    public String apppublisher;
    @SerializedName("8")
    @Expose
    public String appos;
    /**
     * A boxed Float, so it can be null, unlike the primitive instance field.
     */
    @SerializedName("9")
    @Expose
    public Float totaltime;
    /**
     * These CPU and memory counters are boxed Longs and accept null. A null passed to a
     * with-method is stored in the map as a null entry.
     */
    @SerializedName("10")
    @Expose
    public Long freqofuse;
    @SerializedName("11")
    @Expose
    public Long avgcpu;
    @SerializedName("12")
    @Expose
    public Long mincpu;
    @SerializedName("13")
    @Expose
    public Long maxcpu;
    @SerializedName("14")
    @Expose
    public Long curcpu;
    @SerializedName("15")
    @Expose
    public Long avgmem;
    @SerializedName("16")
    @Expose
    public Long minmem;
    @SerializedName("17")
    @Expose
    public Long maxmem;
    @SerializedName("18")
    @Expose
    public Long curmem;
    @SerializedName("I")
    @Expose
    public int instance;



    /**
     * Insertion-ordered, so the key order of getOrderMap follows the order in which the
     * with-methods were first called.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();


    public AppUtilizationModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public AppUtilizationModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public AppUtilizationModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("1", starttime);
        return this;
    }

    public AppUtilizationModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("2", endtime);
        return this;
    }

    public AppUtilizationModel withAppid(String appid) {
        this.appid = appid;
        map.put("3", appid);
        return this;
    }

    public AppUtilizationModel withAppname(String appname) {
        this.appname = appname;
        map.put("4", appname);
        return this;
    }

    public AppUtilizationModel withAppversion(String appversion) {
        this.appversion = appversion;
        map.put("5", appversion);
        return this;
    }

    public AppUtilizationModel withApppackage(String apppackage) {
        this.apppackage = apppackage;
        map.put("6", apppackage);
        return this;
    }

    public AppUtilizationModel withApppublisher(String apppublisher) {
        this.apppublisher = apppublisher;
        map.put("7", apppublisher);
        return this;
    }


    public AppUtilizationModel withAppos(String appos) {
        this.appos = appos;
        map.put("8", appos);
        return this;
    }

    /**
     * Stored in the map as a Float object, not converted to a String.
     */
    public AppUtilizationModel withTotaltime(Float totaltime) {
        this.totaltime = totaltime;
        map.put("9", totaltime);
        return this;
    }

    public AppUtilizationModel withFreqofuse(Long freqofuse) {
        this.freqofuse = freqofuse;
        map.put("10", freqofuse);
        return this;
    }

    public AppUtilizationModel withAvgcpu(Long avgcpu) {
        this.avgcpu = avgcpu;
        map.put("11", avgcpu);
        return this;
    }

    public AppUtilizationModel withMincpu(Long mincpu) {
        this.mincpu = mincpu;
        map.put("12", mincpu);
        return this;
    }

    public AppUtilizationModel withMaxcpu(Long maxcpu) {
        this.maxcpu = maxcpu;
        map.put("13", maxcpu);
        return this;
    }

    public AppUtilizationModel withCurcpu(Long curcpu) {
        this.curcpu = curcpu;
        map.put("14", curcpu);
        return this;
    }

    public AppUtilizationModel withAvgmem(Long avgmem) {
        this.avgmem = avgmem;
        map.put("15", avgmem);
        return this;
    }

    public AppUtilizationModel withMinmem(Long minmem) {
        this.minmem = minmem;
        map.put("16", minmem);
        return this;
    }

    public AppUtilizationModel withMaxmem(Long maxmem) {
        this.maxmem = maxmem;
        map.put("17", maxmem);
        return this;
    }

    public AppUtilizationModel withCurmem(Long curmem) {
        this.curmem = curmem;
        map.put("18", curmem);
        return this;
    }

    /**
     * The int is autoboxed to Integer when it is put into the map under "I".
     */
    public AppUtilizationModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }


    /**
     * Returns the live map; callers that modify it change this model's ordered content.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

}
