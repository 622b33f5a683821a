package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model class for Event Security Block
 *
 */
public class EventSecurityBlock extends SecurityBlock {

    /**
     * Represents Hash of event
     */
    @SerializedName("event_payload_hash")
    @Expose
    private String mEventPayloadHash = null;

    /**
     * Returns Event payload hash
     *
     * @return
     */
    public String getEventPayloadHash() {
        return mEventPayloadHash;
    }

    /**
     * Sets Event payload hash
     *
     * @param eventPayloadHash
     */
    public void setEventPayloadHash(String eventPayloadHash) {
        // Event.getEventResponse() fills this with the Base64 (NO_WRAP) of the hash of the payload
        // JSON.
        this.mEventPayloadHash = eventPayloadHash;
    }
}
