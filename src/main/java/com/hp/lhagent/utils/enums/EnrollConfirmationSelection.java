/*
 * Three confirmation outcomes (accepted, declined, not used), each carrying the display string
 * that getName returns.
 */
package com.hp.lhagent.utils.enums;

public enum EnrollConfirmationSelection {

    ACCEPTED("Accepted"),
    DECLINED("Declined"),
    NOT_USED("Not Used");

    private String mName;

    EnrollConfirmationSelection(String name) {
        this.mName = name;
    }

    public String getName() {
        return this.mName;
    }
}
