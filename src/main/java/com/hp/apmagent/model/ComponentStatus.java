/*
 * Fixed compliance codes: "compliant", "na" for not applicable, and "non-compliant".
 */
package com.hp.apmagent.model;

public final class ComponentStatus {
    public static final String COMPLIANT            = "compliant";
    public static final String NOT_APPLICABLE       = "na";
    public static final String NOT_COMPLIANT        = "non-compliant";
}
