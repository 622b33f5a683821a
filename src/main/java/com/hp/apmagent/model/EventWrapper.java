/*
 * The signed envelope for one event: the payload, the security block that carries the payload's
 * hash, and a signature over that block's JSON, each under its snake_case key for Gson.
 * Event.getEventResponse fills all three and places the wrapper inside an UpdateEvent.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventWrapper {

    @Expose
    @SerializedName("event_payload")
    private EventPayload mEventPayload;

    @Expose
    @SerializedName("security_block")
    private EventSecurityBlock mSecurityBlock=null;

    /**
     * Holds a signature computed over the security block's JSON, not over the payload; the payload
     * is covered only through the hash stored in the block.
     */
    @Expose
    @SerializedName("security_block_signature")
    private String mSecurityBlockSignature=null;

    public EventPayload getEventPayload() {
        return mEventPayload;
    }

    public void setEventPayload(EventPayload eventPayload) {
        mEventPayload = eventPayload;
    }

    public EventSecurityBlock getSecurityBlock() {
        return mSecurityBlock;
    }

    public void setSecurityBlock(EventSecurityBlock securityBlock) {
        mSecurityBlock = securityBlock;
    }

    public String getSecurityBlockSignature() {
        return mSecurityBlockSignature;
    }

    public void setSecurityBlockSignature(String securityBlockSignature) {
        mSecurityBlockSignature = securityBlockSignature;
    }

    @Override
    public String toString() {
        // EventPayload does not override toString, so its part of this text is the default object
        // representation.
        return "mEventPayload :" + mEventPayload + " mSecurityBlock::" + mSecurityBlock + " mSecurityBlockSignature::" + mSecurityBlockSignature;
    }
}
