package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Job response model object
 */
public class JobPayloadResponse {

	/**
	 * Job result
	 */
    @Expose
    @SerializedName("result")
    private String mResult;

    /**
     * Job state
     */
    @Expose
    @SerializedName("state")
    private String mState;

    /**
     * Returns job result
     *
     * @return Result
     */
    public String getResult() {
        return mResult;
    }

    /**
     * Sets job result
     *
     * @param result Result
     */
    public void setResult(String result) {
        // Result and state are plain strings sent under "result" and "state"; nothing here limits
        // their values.
        mResult = result;
    }

    /**
     * Returns job state
     *
     * @return Job state
     */
    public String getState() {
        return mState;
    }

    /**
     * Sets job state
     *
     * @param state State
     */
    public void setState(String state) {
        mState = state;
    }
}
