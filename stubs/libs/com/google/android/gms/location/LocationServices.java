// Stand-in for Google Play services' LocationServices: only the API token that a GoogleApiClient
// is built with. The app's location work uses the platform's LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    private LocationServices() {
    }
}
