package com.hp.apmagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * <p>
 * Wrapper class for User Properties messages
 * 
 */
public class UserProperties {
	@Expose
	@SerializedName("name")
	private String mName;
	
	@Expose
	@SerializedName("uid")
	private String mUID;

	@Expose
	@SerializedName("email")
	private String mEmail;
	
	public void setName(String name) {
		this.mName = name;
	}
	public String getName() {
		return mName;
	}
	public void setUID(String uid) {
		this.mUID = uid;
	}
	public String getUID() {
		return mUID;
	}
	public void setEmail(String email) {
		this.mEmail = email;
	}
	public String getEmail() {
		return mEmail;
	}
	@Override
    public boolean equals(Object o) {
		boolean result = false;
	    if (o instanceof UserProperties) {
	    	UserProperties userProperties = (UserProperties) o;
	    	// Fields empty on both sides count as matching. Otherwise a null field on this
	    	// object does not match. The comparison ignores case.
	    	if(((TextUtils.isEmpty(mName) && TextUtils.isEmpty(userProperties.mName))||
	    	   (mName != null && mName.equalsIgnoreCase(userProperties.mName)))&&
	    	   ((TextUtils.isEmpty(mEmail) && TextUtils.isEmpty(userProperties.mEmail))||
	    	   (mEmail != null && mEmail.equalsIgnoreCase(userProperties.mEmail)))&&
	    	   ((TextUtils.isEmpty(mUID) && TextUtils.isEmpty(userProperties.mUID))||
	    	   (mUID != null && mUID.equalsIgnoreCase(userProperties.mUID)))){
	    		result = true;
	    	}
	     }
	     return result;
    }
}
