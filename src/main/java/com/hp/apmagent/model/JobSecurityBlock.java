/*
 * Adds two strings to the SecurityBlock fields, a job payload hash and a server public key,
 * serialised as job_payload_hash and server_pub_key. Both are public and can also be reached
 * through accessors.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class JobSecurityBlock extends SecurityBlock {

    /**
     *Hash of the data.
     */
    @Expose
    @SerializedName("job_payload_hash")
    public String mJobPayloadHash=null;

    @Expose
    @SerializedName("server_pub_key")
    public String mServerPubKey=null;

    public String getServerPubKey() {
        return mServerPubKey;
    }

    public void setServerPubKey(String mServerPubKey) {
        this.mServerPubKey = mServerPubKey;
    }

    public String getJobPayloadHash() {
        return mJobPayloadHash;
    }

    public void setJobPayloadHash(String mDataHash) {
        mJobPayloadHash = mDataHash;
    }
}
