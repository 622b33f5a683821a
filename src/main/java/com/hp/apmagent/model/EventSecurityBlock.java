/*
 * Adds to the SecurityBlock fields a Base64 hash of the event payload's JSON;
 * Event.getEventResponse sets it before the block is signed.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventSecurityBlock extends SecurityBlock {

    @Expose
    @SerializedName("event_payload_hash")
    private String mEventPayloadHash=null;

    public String getEventPayloadHash() {
        return mEventPayloadHash;
    }

    public void setEventPayloadHash(String eventPayloadHash) {
        mEventPayloadHash = eventPayloadHash;
    }
}
