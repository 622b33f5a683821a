package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This is a model class for event and update data model
 * for GSON serialization.
 * This class will be serialized by GSON library for JSON representation.
 * Any changes to the type of this class or disruption to the data members would impact the
 * JSON representation.
 *
*/
public class UpdateEvent {
	
	//This class forms the first wrapper
	@Expose
	@SerializedName("event")
	private EventWrapper mEvent;
	
	public EventWrapper getEventPayload() {
		return mEvent;
	}

	public void setEvent(EventWrapper aEventWrapper) {
		this.mEvent = aEventWrapper;
	}

	@Override
	public String toString(){
		// Prints "mEvent :null" when no event has been set.
		return "mEvent :"+ mEvent;
	} 

	
}
