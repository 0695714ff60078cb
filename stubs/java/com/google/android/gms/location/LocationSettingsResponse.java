// Stand-in for Play services' LocationSettingsResponse: the answer to a settings check.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
