/*
 * Delivers fixes from the platform LocationManager's GPS provider to Kotlin callbacks.
 * requestLocationUpdates checks fine-location permission and that GPS is enabled; if either fails,
 * it posts a notification and returns false. Otherwise it registers a listener wrapper and records
 * it in listenerMap. removeLocationUpdates looks up the wrapper, drops it from the map and
 * unregisters it. Registration happens synchronously inside the request, so a true result means
 * the listener was accepted by LocationManager.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.location

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.util.Log

import androidx.core.content.ContextCompat

import ru.dorneza.mpcoordinator.nativeservicesplugin.APP_NAME
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.PermissionChecker

internal class GpsLocationProvider: LocationProviderBase() {
    private val listenerMap = mutableMapOf<(Location) -> Unit, GpsLocationListener>()

    override var interval: Long = 0
    override var fastestInterval: Long = 0
    override var priority: LocationPriority = LocationPriority.ACCURATE

    /**
     * Forwards each non-null fix to the stored lambda. Provider enable and disable events are only
     * logged, and status changes are ignored.
     */
    class GpsLocationListener(private val onLocationChangedCallback: (Location) -> Unit): LocationListener {
        override fun onLocationChanged(location: Location?) {
            location?.let {
                onLocationChangedCallback.invoke(it)
            }
        }

        override fun onProviderDisabled(provider: String?) {
            Log.d(APP_NAME, "GpsLocationProvider::onProviderDisabled: provider:$provider")
        }

        override fun onProviderEnabled(provider: String?) {
            Log.d(APP_NAME, "GpsLocationProvider::onProviderEnabled: provider:$provider")
        }

        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
        }
    }

    /**
     * Returns true even when the lambda has no entry. A missing LocationManager makes the !! throw
     * inside the try, so that case yields false.
     */
    override fun removeLocationUpdates(callback: (Location) -> Unit): Boolean {
        val SCOPE = "GpsLocationProvider::removeLocationUpdates"
        Logger.debug(APP_NAME, SCOPE)

        return try {
            val locationManager = ContextCompat.getSystemService(context, LocationManager::class.java)!!
            locationManager.let {
                // Removing the entry and calling removeUpdates share the map's lock with the store
                // in requestLocationUpdates, so a concurrent request for the same lambda sees
                // either the old entry or none.
                synchronized(listenerMap) {
                    listenerMap[callback]?.let { gpsListener ->
                        listenerMap.remove(callback)
                        it.removeUpdates(gpsListener)
                    }
                }
            }

            true
        }
        catch (ex: Exception) {
            Log.e(APP_NAME, "$SCOPE: $ex")
            false
        }
    }

    override fun requestLocationUpdates(callback: (Location) -> Unit): Boolean {
        val SCOPE = "GpsLocationProvider::requestLocationUpdates"
        Logger.debug(APP_NAME, SCOPE)

        if (!PermissionChecker.instance.hasFineLocationPermission()) {
            Logger.error(APP_NAME, SCOPE, "fine location permission was not granted")
            showPermissionNotification()
            return false
        }

        if (!LocationAvailabilityChecker.instance.isGpsEnabled) {
            Logger.error(APP_NAME, SCOPE, "gps location provider is disabled")
            showProviderNotification()
            return false
        }

        // A fresh wrapper is made for each call, so a repeated request with the same lambda
        // registers a second listener before the earlier one is removed below.
        val gpsListener = GpsLocationListener(callback)

        return try {
            val locationManager = ContextCompat.getSystemService(context, LocationManager::class.java)!!
            locationManager.let {
                // Fixed values: the minimum time between updates is 1000 ms and the minimum
                // distance is 5 metres.
                val interval = 1000L
                val distance = 5F

                // This overload delivers updates on the calling thread's Looper. If the calling
                // thread has none, the call throws, the catch turns that into false, and nothing
                // is stored.
                it.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    interval,
                    distance,
                    gpsListener)

                // Stored only after registration succeeds; reusing a callback replaces the entry
                // and removes the earlier listener.
                synchronized(listenerMap) {
                    listenerMap.put(callback, gpsListener)?.let { earlier -> it.removeUpdates(earlier) }
                }
            }

            true
        } catch (ex: Exception) {
            Log.e(APP_NAME, "$SCOPE: $ex")
            false
        }
    }
}
