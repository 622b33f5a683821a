/*
 * Wraps a single Job under the JSON key "job" so Gson can map the outer object; it has only
 * accessors.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobData {

    @Expose
    @SerializedName("job")
    private Job mjob;

    public Job getjob() {
        return mjob;
    }

    public void setjob(Job mjob) {
        this.mjob = mjob;
    }
}
