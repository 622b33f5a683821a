/*
 * Describes one peripheral by a type string, a location string and an enabled flag, as a mutable
 * bean whose strings start as null and whose flag starts as false until set.
 */
package com.hp.dmapplib.model;

public class PeripheralInfo {

	private String mPeripheralType = null;// Ex: camera
	private String mPeripheralLocation = null; // Ex:front, back
	private boolean mIsEnabled = false;

	public String getPeripheralType() {
		return mPeripheralType;
	}

	public void setPeripheralType(String peripheralType) {
		mPeripheralType = peripheralType;
	}

	public String getPeripheralLocation() {
		return mPeripheralLocation;
	}

	public void setPeripheralLocation(String peripheralLocation) {
		mPeripheralLocation = peripheralLocation;
	}

	public boolean isEnabled() {
		return mIsEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		this.mIsEnabled = isEnabled;
	}

}
