/*
 * Holds the result and state strings of a job reply, under the JSON keys result and state;
 * JobResponse nests it as job_payload.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobPayloadResponse {

    @Expose
    @SerializedName("result")
    private String mResult;

    @Expose
    @SerializedName("state")
    private String mState;

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }
}
