/*
 * Top-level analytics event body, which Gson writes as {"context": ..., "data": [...]}: one
 * AppAnalyticsEventContext plus a list of IAnalyticsEventPayload entries such as AppUtilPayload.
 * setData stores the caller's list itself, so later changes to that list show up in the payload.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AnalyticsEventPayload {
	
	@Expose
	@SerializedName("context")
	private AppAnalyticsEventContext mContext = null;
	
	@Expose
	@SerializedName("data")
	private List<IAnalyticsEventPayload> mData;
	
	public AppAnalyticsEventContext getContext() {
		return mContext;
	}
	
	public void setContext(AppAnalyticsEventContext context) {
		this.mContext = context;
	}

	public List<IAnalyticsEventPayload> getData() {
		return mData;
	}

	public void setData(List<IAnalyticsEventPayload> eventPayload) {
		this.mData = eventPayload;
	}
}
