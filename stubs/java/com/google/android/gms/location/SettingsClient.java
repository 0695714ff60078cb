// Stand-in for Play services' SettingsClient: every settings check answers satisfied.
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;

public final class SettingsClient {

    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return new Task<LocationSettingsResponse>(new LocationSettingsResponse(), null);
    }
}
