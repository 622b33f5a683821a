/*
 * Carries device identity as a mutable bean: make, model, serial number, processor architecture,
 * product number, country code and a rooted flag. Each String starts as null and the flag as
 * false. Each getter returns whatever its setter last stored, with no checks or copying, so
 * callers must treat any unset field as null.
 */
package com.hp.dmapplib.model;

public class DeviceInfo {
	private String mMake = null; // Device OEMs. Ex: SAMSUNG , LENOVO
	private String mModel = null; // Model names: Ex Galaxy S5 ,atlantis
	private boolean mIsRooted = false;
	private String mSerialNo = null; // Device-specific serial number
	private String mProcessorArchitecture = null; // Ex: ARM , ARMV7 etc .....
	private String mProductNumber = null; // Ex: ATLANTIS315 , SM-G900F
	private String mCountryCode = null; // Ex: IN, US, AE etc

	public String getProductNumber() {
		return mProductNumber;
	}

	public void setProductNumber(String nProductNumber) {
		mProductNumber = nProductNumber;
	}

	public String getCountryCode() {
		return mCountryCode;
	}

	public void setCountryCode(String nCountryCode) {
		mCountryCode = nCountryCode;
	}

	public String getProcessorArchitecture() {
		return mProcessorArchitecture;
	}

	public void setProcessorArchitecture(String processorArchitecture) {
		mProcessorArchitecture = processorArchitecture;
	}

	/**
	 * Reads and writes the field mSerialNo, so the accessor names and the field name differ.
	 */
	public String getDeviceSerialNo() {
		return mSerialNo;
	}

	public void setDeviceSerialNo(String deviceSerialNo) {
		this.mSerialNo = deviceSerialNo;
	}

	public String getMake() {
		return mMake;
	}

	public void setMake(String Manufacturer) {
		this.mMake = Manufacturer;

	}

	public String getModel() {
		return mModel;
	}

	public void setModel(String Model) {
		this.mModel = Model;

	}

	public boolean isRooted() {
		return mIsRooted;
	}

	public void setRooted(boolean isRooted) {
		mIsRooted = isRooted;

	}

}
