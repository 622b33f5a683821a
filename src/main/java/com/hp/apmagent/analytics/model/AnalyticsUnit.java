/*
 * Describes the reporting device under short JSON keys. Each with-method writes both the public
 * field and an entry in a LinkedHashMap under the same key as that field's @SerializedName, then
 * returns this for chaining. AnalyticsPayloadSerializer emits the map, not the fields, so key
 * order follows the order of the with-calls, and a field assigned directly is left out. For
 * example, withUuid("a").withSerialnumber("b") yields {"2":"a","1":"b"}.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class AnalyticsUnit {

    @SerializedName("V")
    @Expose
    public String unitclassver;

    @SerializedName("DT")
    @Expose
    public String uniteventdate;

    @SerializedName("1")
    @Expose
    public String serialnumber;

    @SerializedName("2")
    @Expose
    public String uuid;

    @SerializedName("3")
    @Expose
    public String imei;

    @SerializedName("4")
    @Expose
    public String meid;

    @SerializedName("5")
    @Expose
    public String unittype;

    @SerializedName("6")
    @Expose
    public String unitcountry;

    @SerializedName("7")
    @Expose
    public String unitmfg;

    @SerializedName("8")
    @Expose
    public String unitmodel;

    @SerializedName("9")
    @Expose
    public String productid;

    @SerializedName("10")
    @Expose
    public String providername;

    @SerializedName("11")
    @Expose
    public String providerver;

    @SerializedName("12")
    @Expose
    public String collectionid;

    private LinkedHashMap<String, String> map = new LinkedHashMap<>();


    /**
     * Each setter follows the same pattern: assign the field, put the same value under the
     * matching key, and return this.
     */
    public AnalyticsUnit withUnitclassver(String unitclassver) {
        this.unitclassver = unitclassver;
        map.put("V", unitclassver);
        return this;
    }

    public AnalyticsUnit withUniteventdate(String uniteventdate) {
        this.uniteventdate = uniteventdate;
        map.put("DT", uniteventdate);
        return this;
    }

    public AnalyticsUnit withSerialnumber(String serialnumber) {
        this.serialnumber = serialnumber;
        map.put("1", serialnumber);
        return this;
    }

    public AnalyticsUnit withUuid(String uuid) {
        this.uuid = uuid;
        map.put("2", uuid);
        return this;
    }

    public AnalyticsUnit withImei(String imei) {
        this.imei = imei;
        map.put("3", imei);
        return this;
    }

    public AnalyticsUnit withMeid(String meid) {
        this.meid = meid;
        map.put("4", meid);
        return this;
    }

    public AnalyticsUnit withUnittype(String unittype) {
        this.unittype = unittype;
        map.put("5", unittype);
        return this;
    }

    public AnalyticsUnit withUnitcountry(String unitcountry) {
        this.unitcountry = unitcountry;
        map.put("6", unitcountry);
        return this;
    }

    public AnalyticsUnit withUnitmfg(String unitmfg) {
        this.unitmfg = unitmfg;
        map.put("7", unitmfg);
        return this;
    }

    public AnalyticsUnit withUnitmodel(String unitmodel) {
        this.unitmodel = unitmodel;
        map.put("8", unitmodel);
        return this;
    }

    public AnalyticsUnit withProductid(String productid) {
        this.productid = productid;
        map.put("9", productid);
        return this;
    }

    public AnalyticsUnit withProvidername(String providername) {
        this.providername = providername;
        map.put("10", providername);
        return this;
    }

    public AnalyticsUnit withProviderver(String providerver) {
        this.providerver = providerver;
        map.put("11", providerver);
        return this;
    }

    public AnalyticsUnit withCollectionid(String collectionid) {
        this.collectionid = collectionid;
        map.put("12", collectionid);
        return this;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter what gets serialized.
     */
    public LinkedHashMap<String, String> getOrderMap() {
        return map;
    }
}
