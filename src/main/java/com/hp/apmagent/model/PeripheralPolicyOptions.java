/*
 * Holds one boolean that Gson maps to the JSON key "disabled", read and written through getState
 * and setState.
 */
package com.hp.apmagent.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PeripheralPolicyOptions {
    @Expose
    @SerializedName("disabled")
    private boolean state = false;

    public boolean getState() {
        return this.state;
    }

    public void setState(boolean newState) {
        this.state = newState;
    }

    @Override
    public String toString() {
        return getClass().getName() + "[" + "disabled" + ": " + this.state + "]";
    }
}
