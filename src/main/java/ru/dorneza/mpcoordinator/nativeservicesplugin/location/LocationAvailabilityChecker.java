/*
 * Asks the system LocationManager whether a named provider is enabled, exposing GPS and network
 * checks through one shared instance.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.location;

import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext;

/**
 * Whether the platform location providers are switched on; a device without a LocationManager has
 * none.
 */
public final class LocationAvailabilityChecker {
    public static final LocationAvailabilityChecker instance = new LocationAvailabilityChecker();

    public boolean isGpsEnabled() {
        return isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean isProviderEnabled(String provider) {
        LocationManager locationManager = ContextCompat.getSystemService(
                Objects.requireNonNull(AppContext.INSTANCE.getContext()), LocationManager.class);
        // A missing LocationManager reads as disabled, not as an error.
        return locationManager != null && locationManager.isProviderEnabled(provider);
    }

    private LocationAvailabilityChecker() {
    }
}
