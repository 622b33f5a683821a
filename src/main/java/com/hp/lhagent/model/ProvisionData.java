/*
 * Plain Gson holder for provisioning data: a timestamp, the server public key, owner email,
 * company name and a nested parent with name and email, all in public fields.
 */
package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ProvisionData
{
	@Expose
	@SerializedName("timestamp")
	public String timestamp;
	
	@Expose
	@SerializedName("server_public_key")
	public String server_public_key;
	
	@Expose
	@SerializedName("parent")
	public Parent parent;
	
	@Expose
	@SerializedName("owner_email")
	public String owner_email;
	
	@Expose
	@SerializedName("company_name")
	public String company_name;
	
	
	public class Parent
	{
    	@Expose
    	@SerializedName("name")
    	public String name;
    	
    	@Expose
    	@SerializedName("email")
    	public String email;
	}
}
