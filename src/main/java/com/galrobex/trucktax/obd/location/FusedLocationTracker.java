/*
 * Tracks the device position through the fused location provider and publishes it as strings in
 * static fields, so any code can read the latest fix without holding an instance. onCreate must
 * run first: it binds the activity and builds the client, the callback and the two-second
 * high-accuracy request, then checks the system location settings. onResume and onPause then start
 * and stop updates, and updatesActive keeps either side from running twice. The callback writes
 * latitude and longitude, which fall back to "-" whenever the provider reports location as
 * unavailable.
 */
package com.galrobex.trucktax.obd.location;

import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.galrobex.trucktax.obd.errors.ErrorLogger;

public class FusedLocationTracker {
    /**
     * Set on each location result to the running update count plus the latest fix, for example "3
     * 12.5:-7.25" on the third batch. It stays null until the first result arrives.
     */
    public static String lastLocationInfo;
    /**
     * Shared by every instance. "-" means no usable fix, which hasLocation checks for.
     */
    private static String longitude = "-";
    private static String latitude = "-";
    private Activity activity;
    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Becomes true only once updates were really requested, so a missing permission leaves it
     * false and the next onResume tries again.
     */
    private boolean updatesActive = false;
    private long updateCount = 0;

    public static String getLongitude() {
        return longitude;
    }

    public static String getLatitude() {
        return latitude;
    }

    /**
     * True only when both coordinates hold a value other than null or "-".
     */
    public static boolean hasLocation() {
        return !((latitude == null || latitude.equals("-")) || longitude == null || longitude.equals("-"));
    }

    private void createLocationRequest() {
        Log.i("ELD- OBD", "Fused create location request");
        locationRequest = new LocationRequest();
        // Both intervals are two seconds, so updates are asked for about every two seconds and are
        // not delivered faster than that.
        locationRequest.setInterval(2000L);
        locationRequest.setFastestInterval(2000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    private void checkLocationSettings() {
        Log.i("ELD- OBD", "Fused check current location settings");
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(activity)
                .checkLocationSettings(builder.build());
        // Listeners registered with the activity are removed when it stops, so the toast and the
        // resolution dialog only appear while it is in the foreground.
        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Toast.makeText(activity, "Location request is satisfied", Toast.LENGTH_SHORT)
                        .show();
            }
        });

        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Only RESOLUTION_REQUIRED is handled here; any other status code is ignored.
                int statusCode = ((ApiException) e).getStatusCode();
                switch (statusCode) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            ResolvableApiException rae = (ResolvableApiException) e;
                            // Shows the system dialog that lets the user change location settings.
                            // Its outcome goes to the activity's onActivityResult with request
                            // code 0.
                            rae.startResolutionForResult(activity, 0);
                        } catch (IntentSender.SendIntentException sie) {
                            ErrorLogger.logError(e);
                        }
                        break;
                }
            }
        });
    }

    public void startLocationUpdates() {
        Log.i("ELD- OBD", "Fused start location updates");
        // Without fine location permission nothing is requested and updatesActive stays false.
        if (activity.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
            locationClient.requestLocationUpdates(locationRequest, locationCallback, null);
            updatesActive = true;
        }
    }

    public void stopLocationUpdates() {
        Log.i("ELD- OBD", "Fused stop location updates");
        locationClient.removeLocationUpdates(locationCallback);
        updatesActive = false;
    }

    public void onCreate(Activity act) {
        Log.i("ELD- OBD", "Fused On Create");
        this.activity = act;
        locationClient = LocationServices.getFusedLocationProviderClient(activity);
        // The callback is built once and kept across repeated onCreate calls, because
        // removeLocationUpdates must receive the same callback object that was registered.
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {

                @Override
                public void onLocationAvailability(LocationAvailability availability) {
                    // Losing availability resets the shared coordinates to "-", so hasLocation
                    // returns false until a new result arrives.
                    if (!availability.isLocationAvailable()) {
                        latitude = "-";
                        longitude = "-";
                    }
                }

                @Override
                public void onLocationResult(LocationResult locationResult) {
                    // A result can carry several locations. The loop keeps only the last one.
                    for (Location location : locationResult.getLocations()) {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                    String message = FusedLocationTracker.getLatitude() + ":" + FusedLocationTracker.getLongitude();
                    // The counter is incremented before it is joined into the text, so the first
                    // result is numbered 1.
                    lastLocationInfo = ++updateCount + " " + message;
                }
            };
        }
        // The request must exist before the settings check, because that check builds its settings
        // request from it.
        createLocationRequest();
        checkLocationSettings();
    }

    public void onResume() {
        Log.i("ELD- OBD", "Fused On resume");
        if (!updatesActive) {
            startLocationUpdates();
        }
    }

    public void onPause() {
        Log.i("ELD- OBD", "Fused On pause");
        if (updatesActive) {
            stopLocationUpdates();
        }
    }
}
