/*
 * Plain Gson holder for the operating system's name, version and vendor strings under the keys
 * "name", "version" and "vendor". The accessors only read and write these fields, with no checks,
 * so unset values stay null.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OSProperties {
    @Expose
    @SerializedName("name")
    private String mName;
    @Expose
    @SerializedName("version")
    private String mVersion;
    @Expose
    @SerializedName("vendor")
    private String mVendor;

    public void setOSName(String osName) {
        this.mName = osName;
    }

    public String getOSName() {
        return mName;
    }

    public void setOsVersion(String osVersion) {
        this.mVersion = osVersion;
    }

    public String getOsVersion() {
        return mVersion;
    }

    public void setOsVendor(String osVendor) {
        this.mVendor = osVendor;
    }

    public String getOsVendor() {
        return mVendor;
    }
}
