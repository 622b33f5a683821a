/*
 * Two enrollment outcomes, success and fail, each carrying the display string that getName
 * returns.
 */
package com.hp.lhagent.utils.enums;

/**
 * Device Enrollment
 */
public enum DeviceEnrollmentStatus {

    SUCCESS("Success"),
    FAIL("Fail");

    private String mName;

    private DeviceEnrollmentStatus(String name) {
        this.mName = name;
    }

    public String getName() {
        return this.mName;
    }
}
