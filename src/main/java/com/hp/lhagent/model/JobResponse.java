package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model class for Job object
 */
public class JobResponse {

    /**
     * Payload of job wrapper
     */
    @SerializedName("job_payload")
    @Expose
    private JobPayloadResponse mJobPayload;

    /**
     * Security block
     */
    @SerializedName("security_block")
    @Expose
    private SecurityBlock mSecurityBlock;

    /**
     * Security block signature
     */
    @SerializedName("security_block_signature")
    @Expose
    private String mSecurityBlockSignature;

    /**
     * Returns the job security block signature
     * @return Signature
     */
    public String getSecurityBlockSignature() {
        // The signature travels beside the block under "security_block_signature".
        return mSecurityBlockSignature;
    }

    /**
     * Sets the job security block signature
     * @param securityBlockSignature Signature
     */
    public void setSecurityBlockSignature(String securityBlockSignature) {
        mSecurityBlockSignature = securityBlockSignature;
    }

    /**
     * Returns the job security block
     * @return Security block
     */
    public SecurityBlock getSecurityBlock() {
        // Declared as the base SecurityBlock, so Gson fills only the base fields here. The
        // job-specific server_pub_key and job_payload_hash are not read into this field.
        return mSecurityBlock;
    }

    /**
     * Sets the job security block
     * @param securityBlock
     */
    public void setSecurityBlock(SecurityBlock securityBlock) {
        mSecurityBlock = securityBlock;
    }

    /**
     * Returns the job payload
     *
     * @return The {@link JobPayloadResponse} object
     */
    public JobPayloadResponse getJobPayload() {
        return mJobPayload;
    }

    /**
     * Sets the job payload
     * @param jobPayload The {@link JobPayloadResponse} object
     */
    public void setJobPayload(JobPayloadResponse jobPayload) {
        mJobPayload = jobPayload;
    }

}
