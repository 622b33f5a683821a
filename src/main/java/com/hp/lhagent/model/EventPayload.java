package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The model class for event payload
 */
public class EventPayload {

    /**
     * Service key that represents to which service particular request is sent
     */
    @SerializedName("service_key")
    @Expose
    private String mServiceKey = null;

    /**
     * Event type name
     *
     */
    @SerializedName("event_type")
    @Expose
    private String mEventType;

    /**
     * Event data in string format
     */
    @SerializedName("payload")
    @Expose
    private String mEventPayload;

    /**
     * Represents severity of event
     */
    @SerializedName("severity")
    @Expose
    private String mSeverity;


    /**
     * Returns service key
     * @return
     */
    public String getServiceKey() {
        // Sent under "service_key" and null until set.
        return mServiceKey;
    }

    /**
     * Sets Service Key
     *
     * @param serviceKey
     */
    public void setServiceKey(String serviceKey) {
        this.mServiceKey = serviceKey;
    }

    /**
     * Returns Event Type
     *
     * @return
     */
    public String getEventType() {
        return mEventType;
    }


    /**
     * Sets Event type
     *
     * @param eventType
     */
    public void setEventType(String eventType) {
        this.mEventType = eventType;
    }

    /**
     * Returns the event data json string
     *
     * @return
     */
    public String getEventPayload() {
        return mEventPayload;
    }

    /**
     * Sets Event data in json string format
     *
     * @param eventPayload
     */
    public void setEventPayload(String eventPayload) {
        // Because this is a String, Gson writes the payload as a quoted JSON string under
        // "payload", not as a nested object.
        this.mEventPayload = eventPayload;
    }

    /**
     * Returns the event severity
     *
     * @return
     */
    public String getSeverity() {
        return mSeverity;
    }

    /**
     * Sets Event Severity
     *
     * @param severity
     */
    public void setSeverity(String severity) {
        // Meant to carry one of the Event.Severity values. Nothing here checks the value.
        this.mSeverity = severity;
    }

}
