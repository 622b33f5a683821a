/*
 * Holds the string names of two custom permissions in the app's package namespace.
 */
package com.hp.apmagent;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.hp.apmagent.permission.C2D_MESSAGE";
        public static final String READ_APM_DATABASE = "com.hp.apmagent.permission.READ_APM_DATABASE";
    }
}
