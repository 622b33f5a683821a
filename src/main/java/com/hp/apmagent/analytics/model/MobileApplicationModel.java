/*
 * Keeps one mobile application record in two forms: public fields tagged with Gson names, and a
 * private insertion-ordered map keyed by those same names. Each with-method sets its field, puts
 * the value under that field's key, and returns this so calls can be chained. getOrderMap hands
 * out that map. The map's key order is the order in which the with-methods were first called, not
 * the numeric order of the keys. A field assigned directly, without its with-method, never reaches
 * the map.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;

public class MobileApplicationModel {

	@Expose
    @SerializedName("V")
    public String classver;
    @Expose
    @SerializedName("DT")
    public String eventdate;
    @Expose
    @SerializedName("1")
    public String appid;
    @Expose
    @SerializedName("2")
    public String appname;
    @Expose
    @SerializedName("3")
    public String pkgname;
    @Expose
    @SerializedName("4")
    public String pkgversion;
    @Expose
    @SerializedName("5")
    public String pkgpublisher;
    @Expose
    @SerializedName("6")
    public String detected;
    @Expose
    @SerializedName("7")
    public String appos;
    @Expose
    @SerializedName("8")
    public String updatedate;
    @Expose
    @SerializedName("9")
    public String bundled;
    @Expose
    @SerializedName("10")
    public String needsremediation;
    @Expose
    @SerializedName("11")
    public String tampered;
    @Expose
    @SerializedName("I")
    public int instance;

    /**
     * LinkedHashMap keeps first-insertion order, and calling a with-method again replaces the
     * value without moving the key. For example, withAppid("a"), withAppname("b"), withAppid("c")
     * gives keys 1 then 2, with 1 holding "c".
     */
    private LinkedHashMap<String, Object> map;

    public MobileApplicationModel() {
        map = new LinkedHashMap<>();
    }

    public MobileApplicationModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public MobileApplicationModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public MobileApplicationModel withAppid(String appid) {
        this.appid = appid;
        map.put("1", appid);
        return this;
    }

    public MobileApplicationModel withAppname(String appname) {
        this.appname = appname;
        map.put("2", appname);
        return this;
    }

    public MobileApplicationModel withPkgname(String pkgname) {
        this.pkgname = pkgname;
        map.put("3", pkgname);
        return this;
    }

    public MobileApplicationModel withPkgversion(String pkgversion) {
        this.pkgversion = pkgversion;
        map.put("4", pkgversion);
        return this;
    }

    public MobileApplicationModel withPkgpublisher(String pkgpublisher) {
        this.pkgpublisher = pkgpublisher;
        map.put("5", pkgpublisher);
        return this;
    }

    public MobileApplicationModel withDetected(String detected) {
        this.detected = detected;
        map.put("6", detected);
        return this;
    }

    public MobileApplicationModel withAppos(String appos) {
        this.appos = appos;
        map.put("7", appos);
        return this;
    }

    public MobileApplicationModel withUpdatedate(String updatedate) {
        this.updatedate = updatedate;
        map.put("8", updatedate);
        return this;
    }

    public MobileApplicationModel withBundled(String bundled) {
        this.bundled = bundled;
        map.put("9", bundled);
        return this;
    }

    public MobileApplicationModel withNeedsremediation(String needsremediation) {
        this.needsremediation = needsremediation;
        map.put("10", needsremediation);
        return this;
    }

    public MobileApplicationModel withTampered(String tampered) {
        this.tampered = tampered;
        map.put("11", tampered);
        return this;
    }

    public MobileApplicationModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    /**
     * Returns the live map rather than a copy, so the caller sees later with-calls, and changes
     * the caller makes land in this object's map.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }
}
