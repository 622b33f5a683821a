package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Job response model wrapper
 */
public class JobData {

    /**
     * Job data object
     */
    @Expose
    @SerializedName("job")
    private Job mjob;

    /**
     * Returns job data object
     *
     * @return Job
     */
    public Job getjob() {
        // Read from the "job" key. It stays null when that key is absent from the JSON.
        return mjob;
    }

    /**
     * Sets job data object
     *
     * @param job {@link Job} object
     */
    public void setjob(Job job) {
        mjob = job;
    }
}
