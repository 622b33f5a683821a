// Stand-in for Google Play services' ConnectionResult: the outcome of a services check or a
// client connection. Only SUCCESS is ever produced here.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    /** No resolution (a Play services screen to fix the failure) exists without the Play services app. */
    public boolean hasResolution() {
        return false;
    }
}
