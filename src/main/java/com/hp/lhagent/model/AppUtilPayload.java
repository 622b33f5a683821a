/*
 * Wraps one app-utilization item as a data entry for AnalyticsEventPayload, so it serializes as an
 * object with a single "AppUtil" key holding that item.
 */
package com.hp.lhagent.model;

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
