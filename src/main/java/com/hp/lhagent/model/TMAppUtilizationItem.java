package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is a model class for app utilization events.
 * This class will be serialized by GSON library for JSON representation.
 * Any changes to the fields of this class or disruption to the data members will impact the
 * JSON representation.
 */
public class TMAppUtilizationItem  {

    /**
     * Schema version sent with every event; it defaults to "1.0".
     */
    @Expose
    @SerializedName("classversion")
    public String classversion = "1.0";

    @Expose
    @SerializedName("datetime")
    public String datetime;

    @Expose
    @SerializedName("dapppackage")
    public String dapppackage;

    @Expose
    @SerializedName("dappname")
    public String dappname;

    @Expose
    @SerializedName("dappversion")
    public String dappversion;

    @Expose
    @SerializedName("dapppublisher")
    public String dapppublisher;

    @Expose
    @SerializedName("dappos")
    public String dappos;

    @Expose
    @SerializedName("dappid")
    public String dappid;

    /**
     * CPU and memory figures are strings, so their format is decided by whoever fills them in.
     */
    @Expose
    @SerializedName("avgcpu")
    public String avgcpu;

    @Expose
    @SerializedName("maxcpu")
    public String maxcpu;

    @Expose
    @SerializedName("mincpu")
    public String mincpu;

    @Expose
    @SerializedName("curcpu")
    public String curcpu;

    @Expose
    @SerializedName("avgmem")
    public String avgmem;

    @Expose
    @SerializedName("maxmem")
    public String maxmem;

    @Expose
    @SerializedName("minmem")
    public String minmem;

    @Expose
    @SerializedName("curmem")
    public String curmem;

    @Expose
    @SerializedName("starttime")
    public String starttime;

    @Expose
    @SerializedName("endtime")
    public String endtime;

    /**
     * The only numeric field, so it serializes as a JSON number, unlike starttime and endtime.
     */
    @Expose
    @SerializedName("totaltime")
    public float totaltime;

}
