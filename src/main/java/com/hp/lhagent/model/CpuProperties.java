/*
 * Describes a CPU by id, vendor and description, three strings mapped to the JSON keys "id",
 * "vendor" and "description"; setters only store values, so unset fields stay null.
 */
package com.hp.lhagent.model;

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
