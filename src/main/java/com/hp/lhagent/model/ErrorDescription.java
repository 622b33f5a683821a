package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Error details, text and code, for server response error reporting
 *
 */
public class ErrorDescription {

    /**
     * Stays null when the response carries no "text" field.
     */
    @Expose
    @SerializedName("text")
    private String mErrorText = null;

    /**
     * -1 marks that no "code" field was present. Gson keeps this initial value because the class
     * has a no-argument constructor.
     */
    @Expose
    @SerializedName("code")
    private int mErrorCode = -1;

    /**
     * Get the error text
     * @return the error text
     */
    public String getErrorText() {

        return mErrorText;
    }

    /**
     * Set the error text
     * @param errorText the error text to set
     */
    public void setErrorText(String errorText) {

        this.mErrorText = errorText;
    }

    /**
     * Get the error code
     * @return the error code
     */
    public int getErrorCode() {

        return mErrorCode;
    }

    /**
     * Set the error code
     * @param errorCode the error code to set
     */
    public void setErrorCode(int errorCode) {

        this.mErrorCode = errorCode;
    }
}
