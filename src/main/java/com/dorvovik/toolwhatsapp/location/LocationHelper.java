/*
 * Reads a last known position once, in the constructor. It walks the enabled providers and keeps
 * the first non-null location. If none is found, or location permission is missing, latitude and
 * longitude stay 0.0 and canGetLocation stays false.
 */
package com.dorvovik.toolwhatsapp.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * Reads the device's last known position once, at construction.
 */
public class LocationHelper {
    public double latitude, longitude;
    private boolean canGetLocation;

    public LocationHelper(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Only enabled providers are listed, and their order decides whose position wins.
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    canGetLocation = true;
                    return;
                }
            }
        } catch (SecurityException e) {
            // No location permission: no position.
            canGetLocation = false;
        }
    }

    /**
     * Check this before using latitude and longitude, which are 0.0 when no position was found.
     */
    public boolean canGetLocation() {
        return canGetLocation;
    }
}
