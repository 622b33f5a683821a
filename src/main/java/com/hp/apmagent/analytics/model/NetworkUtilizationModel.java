/*
 * Holds one network utilization event as public Gson-named fields, and mirrors each value into an
 * insertion-ordered map under the same key. The with-methods are the only path into the map: each
 * sets its field, puts the value, and returns this. A chained call sequence therefore fixes the
 * key order that getOrderMap exposes. The byte and packet counters are Long, so counts beyond the
 * int range fit, and a null counter is kept as a null entry.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class NetworkUtilizationModel {

    @Expose
    @SerializedName("V")
    public String classver;
    @Expose
    @SerializedName("DT")
    public String eventdate;
    @Expose
    @SerializedName("1")
    public String starttime;
    @Expose
    @SerializedName("2")
    public String endtime;
    @Expose
    @SerializedName("3")
    public String subscriberid;
    @Expose
    @SerializedName("4")
    public String carriername;
    @Expose
    @SerializedName("5")
    public String networktype;
    @Expose
    @SerializedName("6")
    public String mstate;
    @Expose
    @SerializedName("7")
    public String rstate;
    @Expose
    @SerializedName("8")
    public String gstate;
    @Expose
    @SerializedName("9")
    public Long txbytes;
    @Expose
    @SerializedName("10")
    public Long txpackets;
    @Expose
    @SerializedName("11")
    public Long rxbytes;
    @Expose
    @SerializedName("12")
    public Long rxpackets;
    @Expose
    @SerializedName("I")
    public int instance;

    /**
     * Key order is the order of first insertion. For example, withStarttime before withEndtime
     * gives 1 then 2, and repeating a call only replaces that key's value. Keys 9 through 12
     * therefore follow 8 only if they are set after it.
     */
    private LinkedHashMap<String, Object> map;

    public NetworkUtilizationModel() {
        map = new LinkedHashMap<>();
    }
    
    public NetworkUtilizationModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public NetworkUtilizationModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public NetworkUtilizationModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("1", starttime);
        return this;
    }

    public NetworkUtilizationModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("2", endtime);
        return this;
    }

    public NetworkUtilizationModel withSubscriberid(String subscriberid) {
        this.subscriberid = subscriberid;
        map.put("3", subscriberid);
        return this;
    }

    public NetworkUtilizationModel withCarriername(String carriername) {
        this.carriername = carriername;
        map.put("4", carriername);
        return this;
    }

    public NetworkUtilizationModel withNetworktype(String networktype) {
        this.networktype = networktype;
        map.put("5", networktype);
        return this;
    }

    public NetworkUtilizationModel withMstate(String mstate) {
        this.mstate = mstate;
        map.put("6", mstate);
        return this;
    }

    public NetworkUtilizationModel withRstate(String rstate) {
        this.rstate = rstate;
        map.put("7", rstate);
        return this;
    }

    public NetworkUtilizationModel withGstate(String gstate) {
        this.gstate = gstate;
        map.put("8", gstate);
        return this;
    }

    /**
     * The value is stored boxed and whole. For example, 5000000000L, which is above
     * Integer.MAX_VALUE of 2147483647, keeps its full value in both the field and the map.
     */
    public NetworkUtilizationModel withTxbytes(Long txbytes) {
        this.txbytes = txbytes;
        map.put("9", txbytes);
        return this;
    }

    public NetworkUtilizationModel withTxpackets(Long txpackets) {
        this.txpackets = txpackets;
        map.put("10", txpackets);
        return this;
    }

    public NetworkUtilizationModel withRxbytes(Long rxbytes) {
        this.rxbytes = rxbytes;
        map.put("11", rxbytes);
        return this;
    }

    public NetworkUtilizationModel withRxpackets(Long rxpackets) {
        this.rxpackets = rxpackets;
        map.put("12", rxpackets);
        return this;
    }

    public NetworkUtilizationModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    /**
     * Returns the live map, not a copy, so later with-calls show through a reference obtained
     * earlier.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }
}
