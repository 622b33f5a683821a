/*
 * Describes a customer and device record with the same builder scheme as the other models. Each
 * with-method sets a public field, mirrors the value into an insertion-ordered map under the
 * field's @SerializedName key ("V", "DT", "1" to "5", "I"), and returns this. The map holds only
 * what the with-methods have set, in first-call order.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class CustomerModel {

    @SerializedName("V")
    @Expose
    public String classversion;

    @SerializedName("DT")
    @Expose
    public String datetime;

    @SerializedName("1")
    @Expose
    public String companyid;

    @SerializedName("2")
    @Expose
    public String userid;

    @SerializedName("3")
    @Expose
    public String deviceid;

    @SerializedName("4")
    @Expose
    public String devicename;

    @SerializedName("5")
    @Expose
    public String devicestate;

    @SerializedName("I")
    @Expose
    public int instance;


    /**
     * Typed to Object because it mixes String values with the Integer stored for the instance.
     */
    private LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    public CustomerModel withClassversion(String classversion) {
        this.classversion = classversion;
        map.put("V", classversion);
        return this;
    }

    public CustomerModel withDatetime(String datetime) {
        this.datetime = datetime;
        map.put("DT", datetime);
        return this;
    }

    public CustomerModel withCompanyid(String companyid) {
        this.companyid = companyid;
        map.put("1", companyid);
        return this;
    }

    public CustomerModel withUserid(String userid) {
        this.userid = userid;
        map.put("2", userid);
        return this;
    }

    public CustomerModel withDeviceid(String deviceid) {
        this.deviceid = deviceid;
        map.put("3", deviceid);
        return this;
    }

    public CustomerModel withDevicename(String devicename) {
        this.devicename = devicename;
        map.put("4", devicename);
        return this;
    }

    public CustomerModel withDevicestate(String devicestate) {
        this.devicestate = devicestate;
        map.put("5", devicestate);
        return this;
    }


    /**
     * The int is autoboxed into the map. Until this is called, the instance field is 0 but "I" is
     * absent from the map.
     */
    public CustomerModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    /**
     * Returns the internal map itself, so later changes to it alter this model's ordered content.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

}
