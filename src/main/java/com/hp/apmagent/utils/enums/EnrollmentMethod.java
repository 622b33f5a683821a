/*
 * Gives each enrollment method constant a human-readable name string that getName returns.
 */
package com.hp.apmagent.utils.enums;

public enum EnrollmentMethod {

    EMAIL("Email"), AAD("AAD"), ONE_TIME_PIN("One time PIN");

    private String mName;

    private EnrollmentMethod(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
