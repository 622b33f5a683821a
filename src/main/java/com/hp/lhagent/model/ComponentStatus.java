/*
 * Defines three compliance status strings; NOT_APPLICABLE's value is the short form "na".
 */
package com.hp.lhagent.model;

public final class ComponentStatus {

  public static final String COMPLIANT = "compliant";

  public static final String NOT_APPLICABLE = "na";

  public static final String NOT_COMPLIANT = "non-compliant";
}
