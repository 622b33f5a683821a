/*
 * Gson holder for provisioning data: a timestamp, company name, owner email and a server public
 * key string, plus a nested parent with name and email. All fields are public and read directly,
 * with no accessors.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProvisionData 
{

    /**
     * Non-static inner class, so code that builds a Parent outside deserialization needs an
     * enclosing instance, as in provisionData.new Parent().
     */
    public class Parent
    {
        @Expose
        @SerializedName("name")
        public String name;
        @Expose
        @SerializedName("email")
        public String email;
    }

    @Expose
    @SerializedName("timestamp")    
    public String timestamp;
    @Expose
    @SerializedName("company_name")
    public String company_name;
    @Expose
    @SerializedName("owner_email")
    public String owner_email;
    @Expose
    @SerializedName("server_public_key")
    public String server_public_key;
    @Expose
    @SerializedName("parent")
    public Parent parent;
}
