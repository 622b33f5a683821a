/*
 * Holds a GPU's id, vendor and description as plain strings, mapped by Gson to the JSON keys id,
 * vendor and description; there is no logic beyond the accessors.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GpuProperties {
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
        mId = id;
    }

    public String getVendor() {
        return mVendor;
    }

    public void setVendor(String vendor) {
        mVendor = vendor;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }
}
