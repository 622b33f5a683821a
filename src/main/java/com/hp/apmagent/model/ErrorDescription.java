/*
 * Holds an error's text and numeric code. Gson maps them to the JSON keys "text" and "code", and
 * they default to null and -1 when unset.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ErrorDescription {

    @SerializedName("text")
    @Expose
    private String mErrorText = null;

    @SerializedName("code")
    @Expose
    private int mErrorCode = -1;

    public String getErrorText() {
        return mErrorText;
    }

    public void setErrorText(String errorText) {
        mErrorText = errorText;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setErrorCode(int errorCode) {
        mErrorCode = errorCode;
    }
}
