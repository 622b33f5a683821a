/*
 * Three enrollment methods, each carrying the display string that getName returns.
 */
package com.hp.lhagent.utils.enums;

public enum EnrollmentMethod {

    EMAIL("Email"),
    AAD("AAD"),
    ONE_TIME_PIN("One time PIN");

    private String mName;

    private EnrollmentMethod(String name) {
        this.mName = name;
    }

    public String getName() {
        return this.mName;
    }
}
