/*
 * The reply envelope for a job, with the same three-part shape EventWrapper uses for events: a
 * payload (JobPayloadResponse), a security block, and a signature string, each under its
 * snake_case key. The block is declared with the base SecurityBlock type, not a job-specific
 * subclass.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobResponse {

    @Expose
    @SerializedName("security_block_signature")
    private String mSecurityBlockSignature;

    @Expose
    @SerializedName("security_block")
    private SecurityBlock mSecurityBlock;

    @Expose
    @SerializedName("job_payload")
    private JobPayloadResponse mJobPayload;

    public String getSecurityBlockSignature() {
        return mSecurityBlockSignature;
    }

    public void setSecurityBlockSignature(String securityBlockSignature) {
        mSecurityBlockSignature = securityBlockSignature;
    }

    public SecurityBlock getSecurityBlock() {
        return mSecurityBlock;
    }

    public void setSecurityBlock(SecurityBlock securityBlock) {
        mSecurityBlock = securityBlock;
    }

    public JobPayloadResponse getJobPayload() {
        return mJobPayload;
    }

    public void setJobPayload(JobPayloadResponse jobPayload) {
        mJobPayload = jobPayload;
    }
}
