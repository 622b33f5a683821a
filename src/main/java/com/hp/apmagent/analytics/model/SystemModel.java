/*
 * Describes device hardware and system details for analytics, with short JSON keys set by
 * @SerializedName on public fields. Each with* method sets a field, puts the same value into a
 * private LinkedHashMap under the matching key, and returns this. A chain of calls therefore fills
 * both the fields and an insertion-ordered map, which getOrderMap returns.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class SystemModel implements IAnalyticsEventPayload {
    /**
     * Map order follows the first call for each key, not the key names, so V comes first only if
     * withClassver is called first. A repeated call replaces the value in place.
     */
    public SystemModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public SystemModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    public SystemModel withDevicename(String devicename) {
        this.devicename = devicename;
        map.put("1", devicename);
        return this;
    }

    public SystemModel withDevicetype(String devicetype) {
        this.devicetype = devicetype;
        map.put("2", devicetype);
        return this;
    }

    public SystemModel withDeviceos(String deviceos) {
        this.deviceos = deviceos;
        map.put("3", deviceos);
        return this;
    }

    public SystemModel withMfgdate(String mfgdate) {
        this.mfgdate = mfgdate;
        map.put("4", mfgdate);
        return this;
    }

    public SystemModel withFwvers(String fwvers) {
        this.fwvers = fwvers;
        map.put("5", fwvers);
        return this;
    }

    public SystemModel withHwvers(String hwvers) {
        this.hwvers = hwvers;
        map.put("6", hwvers);
        return this;
    }

    public SystemModel withProcessor(String processor) {
        this.processor = processor;
        map.put("7", processor);
        return this;
    }

    /**
     * Stores the boxed Long as given, so a null size is kept as a null map value.
     */
    public SystemModel withDisksize(Long disksize) {
        this.disksize = disksize;
        map.put("8", disksize);
        return this;
    }

    public SystemModel withMemory(String memory) {
        this.memory = memory;
        map.put("9", memory);
        return this;
    }

    public SystemModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    /**
     * The 1.0 default reaches only the field. The map holds V only after withClassver is called.
     */
    @Expose
    @SerializedName("V")
    public String classver = "1.0";

    @Expose
    @SerializedName("DT")
    public String eventdate;

    @Expose
    @SerializedName("1")
    public String devicename;

    @Expose
    @SerializedName("2")
    public String devicetype;

    @Expose
    @SerializedName("3")
    public String deviceos;

    @Expose
    @SerializedName("4")
    public String mfgdate;

    @Expose
    @SerializedName("5")
    public String fwvers;

    @Expose
    @SerializedName("6")
    public String hwvers;

    @Expose
    @SerializedName("7")
    public String processor;

    @Expose
    @SerializedName("8")
    public Long disksize;

    @Expose
    @SerializedName("9")
    public String memory;

    @Expose
    @SerializedName("I")
    public int instance;

    private LinkedHashMap<String,Object> map = new LinkedHashMap<>();

    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }

}
