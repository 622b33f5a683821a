/*
 * Pairs each enrollment outcome constant with a display name that getName returns unchanged.
 */
package com.hp.apmagent.utils.enums;

public enum DeviceEnrollmentStatus {
    SUCCESS("Success"), FAIL("Fail");
    private String mName;

    private DeviceEnrollmentStatus(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
