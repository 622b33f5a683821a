package com.hp.lhagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LockCommandOptions extends CommandOptions 
{
	/**
	 * Defaults to an empty string, so Gson writes "new-pin" even when no pin was set, while a null
	 * notification is left out of the JSON.
	 */
	@Expose
	@SerializedName("new-pin")
	private String mNewPin = "";
	
	@Expose
	@SerializedName("notification")
	private Notification mNotification;
	
	/**
	 * @return the new pin
	 */
	public String getNewPin()
	{
		return mNewPin;
	}
	
	/**
	 * @param newPin the pin to set for the lock command
	 */
	public void setNewPin(String newPin)
	{
		mNewPin = newPin;
	}
	
	/**
	 * @return the notification
	 */
	public Notification getNotification()
	{
		return mNotification;
	}
	
	/**
	 * @param notification to set for the lock command
	 */
	public void setNotification(Notification notification)
	{
		mNotification = notification;
	}
}
