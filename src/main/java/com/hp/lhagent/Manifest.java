package com.hp.lhagent;

/**
 * To satisfy references to Manifest.permission in library projects
 */
public final class Manifest {
  /**
   * Package-prefixed permission names; changing a value changes which permission is checked.
   */
  public static final class permission {
    /** Permission for registering and receiving messages from GCM */
    public static final String C2D_MESSAGE = "com.hp.lhagent.permission.C2D_MESSAGE";
    public static final java.lang.String READ_LH_DATABASE = "com.hp.lhagent.permission.READ_LH_DATABASE";
  }
}
