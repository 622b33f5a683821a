package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SanitizeCommandOptions  extends CommandOptions {

	/**
	 * Stays null when unset, and Gson leaves null fields out of the JSON by default.
	 */
	@Expose
	@SerializedName("method")
	private String mMethod;

	/**
	 * @return the sanitize method
	 */
	public String getMethod() {
		return mMethod;
	}

	/**
	 * @param method the sanitize method
	 */
	public void setMethod(String method) {
		this.mMethod = method;
	}
}
