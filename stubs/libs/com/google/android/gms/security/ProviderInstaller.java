// Stand-in for Google Play services' ProviderInstaller: there is no updated security provider to
// install without the Play services app, so the platform's own provider stays in use.
package com.google.android.gms.security;

import android.content.Context;

public final class ProviderInstaller {

    private ProviderInstaller() {
    }

    public static void installIfNeeded(Context context) {
    }
}
