/*
 * Maps one job record from JSON: id, type, method, service key, a raw parameters string and a
 * state. Two more fields, mProcessingState and mJobResponse, have no @Expose, so a Gson instance
 * set to honour @Expose leaves them out of the JSON. All fields are public as well as reachable
 * through accessors. getData turns the stored parameters text into a JSONObject on demand.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

public class JobPayload {

    /**
     * -1 marks an id that was not set by the JSON or by setJobId.
     */
    @Expose
    @SerializedName("id")
    public int mJobId=-1;

    @Expose
    @SerializedName("job_type")
    public String mJobType=null;

    @Expose
    @SerializedName("method")
    public String mMethod=null;

    @Expose
    @SerializedName("service_key")
    public String mServiceKey=null;

    /**
     * Kept as raw text; getStringData returns it unchanged, and getData parses it.
     */
    @Expose
    @SerializedName("parameters")
    public String mData=null;

    @Expose
    @SerializedName("state")
    public String mState=null;

    /**
     * Processing State.
     */
    public String mProcessingState=null;

    /**
     * Response for job
     *
     */
    public String mJobResponse=null;

    public String getJobResponse() {
        return mJobResponse;
    }

    public void setJobResponse(String mJobResponse) {
        this.mJobResponse = mJobResponse;
    }

    public int getJobId() {
        return mJobId;
    }

    public void setJobId(int mJobId) {
        this.mJobId = mJobId;
    }

    public String getJobType() {
        return mJobType;
    }

    public void setJobType(String mJobType) {
        this.mJobType = mJobType;
    }

    public String getMethod() {
        return mMethod;
    }

    public void setMethod(String mMethod) {
        this.mMethod = mMethod;
    }

    public String getServiceKey() {
        return mServiceKey;
    }

    public void setServiceKey(String mServiceKey) {
        this.mServiceKey = mServiceKey;
    }

    public String getStringData() {
        return mData;
    }
    /**
     * Parses mData again on every call, so changing the returned object never changes mData. Any
     * parse failure, including a null or non-object mData, is swallowed and yields null, so
     * callers must check for null.
     */
    public JSONObject getData() {
        JSONObject jsonObject = null;
        // Holds the jsonString in json object format.
        try {
            jsonObject = new JSONObject(mData);
        } catch (Exception e) {
            //Lets do nothing
        }
        return jsonObject;
    }

    public void setData(String mData) {
        this.mData = mData;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    public String getProcessingState() {
        return mProcessingState;
    }

    public void setProcessingState(String mProcessingState) {
        this.mProcessingState = mProcessingState;
    }

}
