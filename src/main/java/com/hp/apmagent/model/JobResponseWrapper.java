/*
 * Nests a JobResponse under the JSON key "job", the same outer key that JobData uses for a Job.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobResponseWrapper {
    @Expose
    @SerializedName("job")
    private JobResponse jobResponse;

    public void setJobResponse(JobResponse jobResponse) {
        this.jobResponse = jobResponse;
    }

    public JobResponse getJobResponse() {
        return jobResponse;
    }
}
