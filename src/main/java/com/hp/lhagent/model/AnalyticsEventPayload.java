/*
 * Pairs one event context with a list of data items under the JSON keys "context" and "data";
 * getData returns the stored list itself, so changes made through it change this payload.
 */
package com.hp.lhagent.model;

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

  public void setData(List<IAnalyticsEventPayload> data) {
    this.mData = data;
  }
}
