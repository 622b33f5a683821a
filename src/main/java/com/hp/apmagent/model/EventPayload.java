/*
 * Holds a single event's data for JSON serialisation with Gson: service key, event type, payload
 * text and severity, each under a snake_case key. Event.getEventResponse hashes this object's JSON
 * and nests it in an EventWrapper.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventPayload {
    @Expose
    @SerializedName("service_key")
    private String mServiceKey=null;
    @Expose
    @SerializedName("event_type")
    private String mEventType;
    /**
     * Declared as a String, so Gson writes the payload as one JSON string value, not as a nested
     * object.
     */
    @Expose
    @SerializedName("payload")
    private String mEventPayload;
    @Expose
    @SerializedName("severity")
    private String mSeverity;

    public String getServiceKey() {
        return mServiceKey;
    }

    public void setServiceKey(String serviceKey) {
        mServiceKey = serviceKey;
    }

    public String getEventType() {
        return mEventType;
    }

    public void setEventType(String eventType) {
        mEventType = eventType;
    }

    public String getEventPayload() {
        return mEventPayload;
    }

    public void setEventPayload(String eventPayload) {
        mEventPayload = eventPayload;
    }

    public String getSeverity() {
        return mSeverity;
    }

    public void setSeverity(String severity) {
        mSeverity = severity;
    }
}
