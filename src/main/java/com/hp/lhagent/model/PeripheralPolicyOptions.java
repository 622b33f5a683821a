/*
 * Carries one peripheral policy flag, serialized as disabled.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PeripheralPolicyOptions 
{
	/**
	 * Holds the JSON disabled value, so true means disabled; it is false until set or read.
	 */
	@Expose
	@SerializedName("disabled")
	private boolean state = false;
	
	public boolean getState() {
		return state;
	}

	public void setState(boolean newState) {
		this.state = newState;
	}
	
	@Override
	public String toString() {
		return this.getClass().getName() + "[disabled: " + state + "]";
	}
}
