/*
 * Gson data record for one app utilization sample: app identity, version, time window, and CPU and
 * memory readings. Each field carries @Expose and @SerializedName, so a Gson instance that
 * requires @Expose writes every field under the key shown.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TMAppUtilizationItem {

    @Expose
    @SerializedName("dappid")
    public String dappid;

    @Expose
    @SerializedName("dappname")
    public String dappname;

    @Expose
    @SerializedName("dapppublisher")
    public String dapppublisher;

    @Expose
    @SerializedName("dapppackage")
    public String dapppackage;

    @Expose
    @SerializedName("dappversion")
    public String dappversion;

    /**
     * Defaults to "1.0", so the key is filled even when the caller never sets it.
     */
    @Expose
    @SerializedName("classversion")
    public String classversion = "1.0";

    @Expose
    @SerializedName("starttime")
    public String starttime;

    @Expose
    @SerializedName("endtime")
    public String endtime;

    /**
     * totaltime is the only numeric field. The CPU and memory figures are strings, so their format
     * is whatever the caller stores.
     */
    @Expose
    @SerializedName("totaltime")
    public float totaltime;

    @Expose
    @SerializedName("curcpu")
    public String curcpu;

    @Expose
    @SerializedName("maxcpu")
    public String maxcpu;

    @Expose
    @SerializedName("mincpu")
    public String mincpu;

    @Expose
    @SerializedName("avgcpu")
    public String avgcpu;

    @Expose
    @SerializedName("curmem")
    public String curmem;

    @Expose
    @SerializedName("maxmem")
    public String maxmem;

    @Expose
    @SerializedName("minmem")
    public String minmem;

    @Expose
    @SerializedName("avgmem")
    public String avgmem;

    @Expose
    @SerializedName("datetime")
    public String datetime;

    @Expose
    @SerializedName("dappos")
    public String dappos;

}
