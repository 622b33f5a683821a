package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model class for Event object
 */
public class EventWrapper {

    /**
     * Payload of event in JSON format
     */
    @SerializedName("event_payload")
    @Expose
    private EventPayload mEventPayload;

    /**
     * Represents Security block of event payload
     */
    @SerializedName("security_block")
    @Expose
    private EventSecurityBlock mSecurityBlock = null;

    /**
     * Security block signature of Event
     */
    @SerializedName("security_block_signature")
    @Expose
    private String mSecurityBlockSignature = null;

    /**
     * Returns Event Payload
     * @return
     */
    public EventPayload getEventPayload() {
        return mEventPayload;
    }

    /**
     * Sets Event payload
     *
     * @param eventPayload
     */
    public void setEventPayload(EventPayload eventPayload) {
        // The payload is bound to the signature only through the hash held in the security block.
        this.mEventPayload = eventPayload;
    }

    /**
     * Returns Security block
     * @return
     */
    public EventSecurityBlock getSecurityBlock() {
        return mSecurityBlock;
    }

    /**
     * Sets Security Block
     *
     * @param securityBlock
     */
    public void setSecurityBlock(EventSecurityBlock securityBlock) {
        this.mSecurityBlock = securityBlock;
    }

    /**
     * Returns Security Block Signature
     * @return
     */
    public String getSecurityBlockSignature() {
        return mSecurityBlockSignature;
    }

    /**
     * Sets Security Block Signature
     *
     * @param securityBlockSignature
     */
    public void setSecurityBlockSignature(String securityBlockSignature) {
        // The signature covers the JSON of the security block, not the payload directly.
        this.mSecurityBlockSignature = securityBlockSignature;
    }
    
    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
    	StringBuilder builder = new StringBuilder();
    	// Builds the text from each member's own toString(); members that are null print as
    	// "null".
    	builder.append("mEventPayload :"+mEventPayload);
    	builder.append(" mSecurityBlock::"+mSecurityBlock);
    	builder.append(" mSecurityBlockSignature::"+mSecurityBlockSignature);
    	return builder.toString();
    }
}
