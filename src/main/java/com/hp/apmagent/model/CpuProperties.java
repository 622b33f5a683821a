/*
 * Describes a CPU by id, vendor and description strings, which Gson reads and writes under the
 * keys id, vendor and description. Each field starts null and changes only through its setter or
 * deserialization.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CpuProperties {
	
	@Expose
	@SerializedName("id")
	private String mId;
	
	@Expose
	@SerializedName("vendor")
	private String mVendor;

	@Expose
	@SerializedName("description")
	private String mDescription;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getVendor() {
		return mVendor;
	}

	public void setVendor(String vendor) {
		this.mVendor = vendor;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		this.mDescription = description;
	}


	
}
