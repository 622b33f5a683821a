/*
 * Gson envelope that places one EventWrapper under the JSON key "event". getEventPayload and
 * setEvent read and write that single field.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Wrapper class for device Updates
 * 
 */
public class UpdateEvent {
	
	@Expose
	@SerializedName("event")
	private EventWrapper mEvent;

	public EventWrapper getEventPayload() {
		return mEvent;
	}

	public void setEvent(EventWrapper event) {
		this.mEvent = event;
	}
	
	@Override
	public String toString() {
		return ("mEvent :" + mEvent);
	}

}
