/*
 * Describes one storage event for analytics. Each public field carries a short JSON key through
 * @SerializedName and @Expose. Each fluent with* method sets that field and also puts the same
 * value into a private LinkedHashMap under the same key. The map therefore records entries in the
 * order the with* calls were made, and getOrderMap returns it to callers that need ordered output.
 * Every with* call returns the same instance, so a model is built in one chained expression.
 */
package com.hp.apmagent.analytics.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.hp.apmagent.model.IAnalyticsEventPayload;

import java.util.LinkedHashMap;

public class StorageModel implements IAnalyticsEventPayload {
    /**
     * Each with* method keeps the field and the map entry in step and returns this for chaining.
     * Calling one twice replaces the map value but keeps the entry's first position, because
     * LinkedHashMap order follows first insertion.
     */
    public StorageModel withClassver(String classver) {
        this.classver = classver;
        map.put("V", classver);
        return this;
    }

    public StorageModel withEventdate(String eventdate) {
        this.eventdate = eventdate;
        map.put("DT", eventdate);
        return this;
    }

    /**
     * Int values are autoboxed into the map, so getOrderMap yields Integer objects for the keys I,
     * 9, 10 and 11.
     */
    public StorageModel withInstance(int instance) {
        this.instance = instance;
        map.put("I", instance);
        return this;
    }

    public StorageModel withDetected(String detected) {
        this.detected = detected;
        map.put("1", detected);
        return this;
    }

    public StorageModel withStarttime(String starttime) {
        this.starttime = starttime;
        map.put("2", starttime);
        return this;
    }

    public StorageModel withEndtime(String endtime) {
        this.endtime = endtime;
        map.put("3", endtime);
        return this;
    }

    public StorageModel withUuid(String uuid) {
        this.uuid = uuid;
        map.put("4", uuid);
        return this;
    }

    public StorageModel withType(String type) {
        this.type = type;
        map.put("5", type);
        return this;
    }

    public StorageModel withRemovable(String removable) {
        this.removable = removable;
        map.put("6", removable);
        return this;
    }

    public StorageModel withStorageinstance(String storageinstance) {
        this.storageinstance = storageinstance;
        map.put("7", storageinstance);
        return this;
    }

    public StorageModel withState(String state) {
        this.state = state;
        map.put("8", state);
        return this;
    }

    public StorageModel withSize(int size) {
        this.size = size;
        map.put("9", size);
        return this;
    }

    public StorageModel withFreespace(int freespace) {
        this.freespace = freespace;
        map.put("10", freespace);
        return this;
    }

    public StorageModel withSizeOS(int sizeos) {
        this.sizeos = sizeos;
        map.put("11", sizeos);
        return this;
    }

    @Override
    public String toString() {
        // Prints every field and then the map, so a field assigned directly, without its with*
        // method, shows here but not as a map entry.
        return "StorageModel{" +
                "classver='" + classver + '\'' +
                ", eventdate='" + eventdate + '\'' +
                ", instance=" + instance +
                ", detected='" + detected + '\'' +
                ", starttime='" + starttime + '\'' +
                ", endtime='" + endtime + '\'' +
                ", uuid='" + uuid + '\'' +
                ", type='" + type + '\'' +
                ", removable='" + removable + '\'' +
                ", storageinstance='" + storageinstance + '\'' +
                ", state='" + state + '\'' +
                ", size=" + size +
                ", freespace=" + freespace +
                ", sizeos=" + sizeos +
                ", map=" + map +
                '}';
    }

    /**
     * The 1.0 default reaches only the field. The map gets a V entry only once withClassver is
     * called.
     */
    @Expose
    @SerializedName("V")
    public String classver = "1.0";

    @Expose
    @SerializedName("DT")
    public String eventdate;

    @Expose
    @SerializedName("I")
    public int instance;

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
    public String uuid;

    @Expose
    @SerializedName("5")
    public String type;

    @Expose
    @SerializedName("6")
    public String removable;

    @Expose
    @SerializedName("7")
    public String storageinstance;

    @Expose
    @SerializedName("8")
    public String state;

    @Expose
    @SerializedName("9")
    public int size;

    @Expose
    @SerializedName("10")
    public int freespace;

    @Expose
    @SerializedName("11")
    public int sizeos;

    private LinkedHashMap<String,Object> map = new LinkedHashMap<>();

    /**
     * Returns the live map, not a copy, so any change the caller makes shows up in this model.
     */
    public LinkedHashMap<String, Object> getOrderMap() {
        return map;
    }
}
