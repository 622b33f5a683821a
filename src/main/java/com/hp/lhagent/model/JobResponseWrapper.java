package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Job response model wrapper
 */
public class JobResponseWrapper {

    /**
     * Job response
     */
    @SerializedName("job")
    @Expose
    private JobResponse jobResponse;

    /**
     * Sets the job response
     * @param newJobResponse The job response
     */
    public void setJobResponse(JobResponse newJobResponse){
        // Serialized under "job", the same key JobData uses, but here it holds a JobResponse.
        jobResponse = newJobResponse;
    }

    /**
     * Returns the job response object
     *
     * @return The job response object
     */
    public JobResponse getJobResponse(){
        return jobResponse;
    }
}
