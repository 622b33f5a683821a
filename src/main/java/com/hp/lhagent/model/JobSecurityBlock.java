package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Model class for Security block of Job
 */
public class JobSecurityBlock extends SecurityBlock {

    /**
     * Represents Server public key
     */
    @SerializedName("server_pub_key")
    @Expose
    public String mServerPubKey = null;

    /**
     * Represents Job payload hash
     */
    @SerializedName("job_payload_hash")
    @Expose
    public String mJobPayloadHash = null;

    /**
     * Returns Server public key
     * @return
     */
    public String getServerPubKey() {
        // The fields are public as well as reachable through these accessors. Both are null until
        // set, and they are sent as "server_pub_key" and "job_payload_hash".
        return mServerPubKey;
    }

    /**
     * Sets Server public key
     *
     * @param serverPubKey
     */
    public void setServerPubKey(String serverPubKey) {
        this.mServerPubKey = serverPubKey;
    }

    /**
     * Returns job payload hash
     * @return
     */
    public String getJobPayloadHash() {
        return mJobPayloadHash;
    }

    /**
     * Sets job payload hash
     *
     * @param jobPayloadHash
     */
    public void setJobPayloadHash(String jobPayloadHash) {
        this.mJobPayloadHash = jobPayloadHash;
    }


}
