package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Options for a change password command. The new password travels under "new-password" and is
 * null when absent; an empty or missing one makes the agent ask the user for a new password.
 */
public class ChangePasswordCommandOptions extends CommandOptions {
    public ChangePasswordCommandOptions() {
    }

    @Expose
    @SerializedName("new-password")
    private String mPassword;

    public String getPassword() {
        return mPassword;
    }
}
