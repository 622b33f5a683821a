package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Represents Device Graphics property
 *
 */
public class GpuProperties {

    /**
     * Represents ID of GPU property
     */
    @SerializedName("id")
    @Expose
    private String mId;

    /**
     * Represents Vendor of GPU
     */
    @SerializedName("vendor")
    @Expose
    private String mVendor;

    /**
     * Represents Description of GPU
     */
    @SerializedName("description")
    @Expose
    private String mDescription;

    /**
     * Returns GPU ID
     * @return
     */
    public String getId() {
        // All three GPU fields are strings, sent under "id", "vendor" and "description", and stay
        // null until set.
        return mId;
    }

    /**
     * Sets GPU ID
     *
     * @param id
     */
    public void setId(String id) {
        this.mId = id;
    }

    /**
     * Returns GPU vendor
     * @return
     */
    public String getVendor() {
        return mVendor;
    }

    /**
     * Sets GPU vendor
     *
     * @param vendor
     */
    public void setVendor(String vendor) {
        this.mVendor = vendor;
    }

    /**
     * Returns GPU description
     * @return
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Sets GPU description
     *
     * @param description
     */
    public void setDescription(String description) {
        this.mDescription = description;
    }
}
