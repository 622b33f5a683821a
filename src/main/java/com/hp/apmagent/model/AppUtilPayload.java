/*
 * One analytics data entry: it wraps a TMAppUtilizationItem under the JSON key "AppUtil", so it
 * can sit in AnalyticsEventPayload's data list.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppUtilPayload implements IAnalyticsEventPayload {
	@Expose
	@SerializedName("AppUtil")
	private TMAppUtilizationItem mTMAppUtilizationItem;

	
	public TMAppUtilizationItem getAppUtilizationItem() {
		return mTMAppUtilizationItem;
	}

	public void setAppUtilizationItem(TMAppUtilizationItem appUtilizationItem) {
		this.mTMAppUtilizationItem = appUtilizationItem;
	}


}
