/*
 * Pairs each confirmation choice with a readable label, set in the constructor and returned by
 * getName.
 */
package com.hp.apmagent.utils.enums;

public enum EnrollConfirmationSelection {
    ACCEPTED("Accepted"), DECLINED("Declined"), NOT_USED("Not Used");
    private String mName;

    private EnrollConfirmationSelection(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
