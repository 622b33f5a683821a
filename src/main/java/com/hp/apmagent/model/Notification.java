package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Notification of a lock command, found under "notification" in its options. The text to show
 * travels under "text" and is null when absent.
 */
public class Notification {
    public Notification() {
    }

    @Expose
    @SerializedName("text")
    private String mText;

    public String getText() {
        return mText;
    }
}
