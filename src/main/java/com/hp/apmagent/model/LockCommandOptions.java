/*
 * Options for a lock command, extending CommandOptions with a new PIN under "new-pin" and a
 * Notification object under "notification".
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LockCommandOptions extends CommandOptions {
    public LockCommandOptions() {
    }

    @Expose
    @SerializedName("new-pin")
    private String mNewPin = "";


    public String getNewPin() {
        return mNewPin;
    }

    public void setNewPin(String newPin) {
        this.mNewPin = newPin;
    }

    @Expose
    @SerializedName("notification")
    private Notification mNotification;

    public Notification getNotification() {
        return this.mNotification;
    }

    public void setNotification(Notification notification) {
        this.mNotification = notification;
    }
}
