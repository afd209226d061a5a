// Stand-in for com.google.android.gms.location.SettingsClient of Google Play services
// (play-services-location), which is not available here. Only the members the app calls. The
// settings are satisfied when Android's LocationManager has the provider each request needs
// enabled; otherwise the task fails with RESOLUTION_REQUIRED and a resolution that opens the
// location settings screen.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (LocationRequest locationRequest : request.getLocationRequests()) {
            String provider = FusedLocationProviderClient.providerFor(locationManager, locationRequest.getPriority());
            if (!locationManager.isProviderEnabled(provider)) {
                PendingIntent resolution = PendingIntent.getActivity(context, 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(new Status(
                        LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED", resolution)));
            }
        }
        return Tasks.forResult(new LocationSettingsResponse());
    }
}
