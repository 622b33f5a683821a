/*
 * Gson model of a user's name, uid and email, which equals compares as a unit.
 */
package com.hp.lhagent.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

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
	
	public void setName(String aName){
		this.mName = aName;
	}
	public String getName(){
		return mName;
	}
	
	public void setUID(String aUID){
		this.mUID = aUID;
	}	
	public String getUID(){
		return mUID;
	}
	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}
	public String getEmail() {
		return mEmail;
	}
	
	/**
	 * Name, email and uid must each match ignoring case, or be empty or null on both sides. For
	 * example, name "abc" equals "ABC", and an empty email equals a null one.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof UserProperties) {
			UserProperties userProperties = (UserProperties) o;
			if (((TextUtils.isEmpty(mName) && TextUtils.isEmpty(userProperties.mName)) || (mName != null && mName.equalsIgnoreCase(userProperties.mName)))
					&& ((TextUtils.isEmpty(mEmail) && TextUtils.isEmpty(userProperties.mEmail)) || (mEmail != null && mEmail.equalsIgnoreCase(userProperties.mEmail)))
					&& ((TextUtils.isEmpty(mUID) && TextUtils.isEmpty(userProperties.mUID)) || (mUID != null && mUID.equalsIgnoreCase(userProperties.mUID)))) {
				result = true;
			}
		}

		return result;
	}

	
}
