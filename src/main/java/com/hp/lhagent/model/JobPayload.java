package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

/**
 * Represents job object
 */
public class JobPayload {

    /**
     * Unique identifier for job
     */
    @SerializedName("id")
    @Expose
    public int mJobId = -1;

    /**
     * Type of job to be processed
     *
     */
    @SerializedName("job_type")
    @Expose
    public String mJobType= null;

    /**
     * Job method to be executed
     */
    @SerializedName("method")
    @Expose
    public String mMethod= null;

    /**
     * Job parameters
     */
    @SerializedName("parameters")
    @Expose
    public String mData= null;

    /**
     * Job service key
     */
    @SerializedName("service_key")
    @Expose
    public String mServiceKey= null;
    
    /**
     * Represents state of the job
     */
    @SerializedName("state")
    @Expose
    public String mState= null;
    
    /**
     * Represents processing state of the job in device
     */
    public String mProcessingState= null;
    
    /**
     * Represents job response
     */
    public String mJobResponse = null;

    
    public String getJobResponse() {
		return mJobResponse;
	}

	public void setJobResponse(String mJobResponse) {
		this.mJobResponse = mJobResponse;
	}

	/**
     * Gets Job identifier
     * @return mJobId
     */
    public int getJobId() {
        // -1 until it is set or read from JSON, so -1 means no id was received.
        return mJobId;
    }

    /**
     * Sets Jon Id
     * @param mJobId
     */
    public void setJobId(int mJobId) {
        this.mJobId = mJobId;
    }

    /**
     * Get job type
     * @return mJobType
     */
    public String getJobType() {
        return mJobType;
    }

    /**
     * Sets Job type
     *
     * @param mJobType
     */
    public void setJobType(String mJobType) {
        this.mJobType = mJobType;
    }

    /**
     * Returns method
     * @return mMethod
     */
    public String getMethod() {
        return mMethod;
    }

    /**
     * Sets method
     *
     * @param mMethod
     */
    public void setMethod(String mMethod) {
        this.mMethod = mMethod;
    }

    /**
     * Returns Job Service key
     * @return mServiceKey
     */
    public String getServiceKey() {
        return mServiceKey;
    }

    /**
     * Sets Service key
     *
     * @param mServiceKey
     */
    public void setServiceKey(String mServiceKey) {
        this.mServiceKey = mServiceKey;
    }

    /**
     * Returns data as is in string format
     *
     * @return mData String
     */
    public String getStringData() {
		// Returns the raw parameters text; getData() parses it.
		return mData;
	}

    /**
     * Returns the job data
     * @return Job data object
     */
    public JSONObject getData() {
    	// Returns null when mData is null, empty or not a JSON object. Each call parses again, so
    	// changes made to the returned object are not stored back.
    	JSONObject jData = null;
    	try {
			jData = new JSONObject(mData);
		} catch (Exception e) {
			//No handling needed, return null
		}
        return jData;
    }

    /**
     * Sets Job data
     *
     *
     * @param mData
     */
    public void setData(String mData) {
        // Stored as given; the text is only checked for valid JSON when getData() is called.
        this.mData = mData;
    }

    /**
     * Returns State
     *
     * @return mState String
     */
    public String getState() {
		return mState;
	}
    
    /**
     * Sets state
     *
     * @param mState
     */
	public void setState(String mState) {
		this.mState = mState;
	}
	
	/**
	 * Returns the processing state currently
	 * @return mProcessingState
	 */
	public String getProcessingState() {
		return mProcessingState;
	}
	
	/**
	 * Sets the processing state 
	 * @param mProcessingState
	 */
	public void setProcessingState(String mProcessingState) {
		this.mProcessingState = mProcessingState;
	}

}
