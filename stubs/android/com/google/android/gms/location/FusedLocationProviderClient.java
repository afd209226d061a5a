// Stand-in for com.google.android.gms.location.FusedLocationProviderClient of Google Play services
// (play-services-location), which is not available here. Only the members the app calls. Updates
// are requested from Android's LocationManager: the GPS provider for PRIORITY_HIGH_ACCURACY, the
// network provider otherwise. As with the fused provider, requesting again with the same callback
// replaces the earlier request.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {

    // Registrations are kept per callback for the whole process, like the fused provider's.
    private static final Map<LocationCallback, LocationListener> registrations = new HashMap<>();

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The fused provider blends its location sources, but this stub picks one LocationManager
     * provider (GPS for high accuracy, network otherwise) and falls back to passive when the
     * device lacks it.
     */
    static String providerFor(LocationManager locationManager, int priority) {
        String provider = priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        return locationManager.getAllProviders().contains(provider) ? provider : LocationManager.PASSIVE_PROVIDER;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeRegistration(callback);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(false));
            }
        };
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        try {
            // The fastest interval is ignored and the minimum distance is zero, whereas the fused
            // provider uses the fastest interval to limit how often updates arrive.
            locationManager.requestLocationUpdates(providerFor(locationManager, request.getPriority()),
                    request.getInterval(), 0f, listener, looper);
        } catch (SecurityException e) {
            return Tasks.forException(new ApiException(new Status(13, e.getMessage(), null)));
        }
        synchronized (registrations) {
            registrations.put(callback, listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        removeRegistration(callback);
        return Tasks.forResult(null);
    }

    private void removeRegistration(LocationCallback callback) {
        LocationListener listener;
        synchronized (registrations) {
            listener = registrations.remove(callback);
        }
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
