/*
 * Delivers location fixes from the Google Play services fused provider to Kotlin callbacks.
 * requestLocationUpdates checks fine-location permission, Play services availability and that GPS
 * or network location is enabled. If a check fails, it posts a notification and returns false.
 * Otherwise it builds a request from interval, fastestInterval and priority, stores a wrapper
 * callback in listenerMap, and asks the settings client to verify location settings; it registers
 * with the fused client only if that check succeeds. removeLocationUpdates takes the wrapper out
 * of listenerMap and unregisters it. Both GMS clients are created on the first request that passes
 * the checks.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.location

import android.content.ContentValues.TAG
import android.content.IntentSender
import android.location.Location
import android.os.Looper
import android.util.Log

import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.google.android.gms.location.SettingsClient

import ru.dorneza.mpcoordinator.nativeservicesplugin.APP_NAME
import ru.dorneza.mpcoordinator.nativeservicesplugin.ActivityHolder
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.GooglePlayServicesHelper
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.PermissionChecker

internal class FusedLocationProvider : LocationProviderBase() {

    /**
     * Stays null until ensureClients runs, and the null-safe calls on it skip GMS work until then,
     * so a removal before any successful request only updates the map.
     */
    private var client: FusedLocationProviderClient? = null
    private var settingsClient: SettingsClient? = null

    /**
     * Maps each caller's lambda to the GMS callback that wraps it, so removal can find the object
     * that was registered with the fused client. Lookups use the lambda as a key, so removal needs
     * the same lambda object that was passed to the request.
     */
    private val listenerMap = mutableMapOf<(Location) -> Unit, FusedLocationCallback>()

    override var interval: Long = 0
    override var fastestInterval: Long = 0
    /**
     * Indexed by LocationPriority.ordinal, so the order must follow the declaration order of that
     * enum, and the enum can have at most three constants. For example, the constant declared
     * first maps to PRIORITY_HIGH_ACCURACY.
     */
    private val priorities = intArrayOf(
        LocationRequest.PRIORITY_HIGH_ACCURACY,
        LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY,
        LocationRequest.PRIORITY_LOW_POWER
    )
    override var priority: LocationPriority = LocationPriority.ACCURATE

    /**
     * Creates each client only while it is still null, so calling this on every request keeps the
     * first instances. Both clients are built from the application context supplied by
     * LocationProviderBase.
     */
    private fun ensureClients() {
        if (client == null) {
            client = LocationServices.getFusedLocationProviderClient(context)
        }

        if (settingsClient == null) {
            settingsClient = LocationServices.getSettingsClient(context)
        }
    }

    /**
     * Returns true even when the lambda was never registered, because a missing entry is not
     * treated as an error. It returns false only when the removal throws.
     */
    override fun removeLocationUpdates(callback: (Location) -> Unit): Boolean {
        val SCOPE = "GmsLocationsProvider::removeLocationUpdates"
        Logger.debug(APP_NAME, SCOPE)

        return try {
            synchronized(listenerMap) {
                // Taking the entry out of the map and unregistering it happen under one lock, so
                // the success listener in requestLocationUpdates cannot register this wrapper
                // between the two steps.
                listenerMap[callback]?.let { locationCallback ->
                    listenerMap.remove(callback)
                    client?.removeLocationUpdates(locationCallback)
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
        val SCOPE = "GmsLocationsProvider::requestLocationUpdates"
        Logger.debug(APP_NAME, SCOPE)

        // The checks run in this order and stop at the first failure, and each failure posts its
        // own notification. For example, with permission granted and Play services present but
        // both GPS and network off, only the provider notification appears and false is returned.
        if (!PermissionChecker.instance.hasFineLocationPermission()) {
            Logger.error(APP_NAME, SCOPE, "location permissions were not granted")
            showPermissionNotification()
            return false
        }

        if (!GooglePlayServicesHelper.instance.isPlayServicesAvailable) {
            Logger.error(
                APP_NAME, SCOPE,
                "Google play services is not available ${GooglePlayServicesHelper.instance.getPlayServicesStatus()}"
            )
            GooglePlayServicesHelper.instance.showErrorNotification()
            return false
        }

        if (!LocationAvailabilityChecker.instance.isGpsEnabled && !LocationAvailabilityChecker.instance.isNetworkEnabled) {
            Logger.error(APP_NAME, SCOPE, "all location providers are disabled")
            showProviderNotification()
            return false
        }

        return try {
            ensureClients()

            // interval and fastestInterval are passed to the request unchanged, and priority
            // selects an entry of priorities by its ordinal.
            val request = LocationRequest.create()
                .setInterval(interval)
                .setFastestInterval(fastestInterval)
                .setPriority(priorities[priority.ordinal])

            val builder = LocationSettingsRequest.Builder().addLocationRequest(request)

            val locationCallback = FusedLocationCallback(callback)
            // Stored before the settings check completes, so a removal made meanwhile finds it;
            // registering the same callback again removes the earlier GMS callback.
            synchronized(listenerMap) {
                // put returns the wrapper stored earlier for this lambda, if any, and that wrapper
                // is unregistered. Its own pending success listener then fails the identity check,
                // because the map now holds the new wrapper.
                listenerMap.put(callback, locationCallback)?.let { client?.removeLocationUpdates(it) }
            }

            // The settings check is asynchronous, so this method returns true once the check has
            // started, before anyone knows whether updates will be registered. True therefore
            // means only that setup threw no exception.
            settingsClient
                ?.checkLocationSettings(builder.build())
                ?.addOnSuccessListener { response ->
                    Log.e(APP_NAME, "$SCOPE: OnSuccessListener: $response")

                    // Looper.myLooper() refers to the thread running the success listener, not the
                    // caller of this method. Updates are requested only while this callback is
                    // still the one stored, that is, not removed or replaced since.
                    synchronized(listenerMap) {
                        if (listenerMap[callback] === locationCallback) {
                            client?.requestLocationUpdates(request, locationCallback, Looper.myLooper())
                        }
                    }
                }
                ?.addOnFailureListener { e ->
                    Log.e(APP_NAME, "$SCOPE: OnFailureListener: $e")
                    // Only a resolvable failure with RESOLUTION_REQUIRED leads to a dialog. Other
                    // failures are only logged, no updates are registered, and the map entry stays
                    // until removeLocationUpdates.
                    if (e is ResolvableApiException && e.statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        // Location settings are not satisfied, but the user can be asked to change them.
                        try {
                            // Show the resolution dialog by calling startResolutionForResult().
                            val activity = ActivityHolder.activity
                            if (activity != null) {
                                // Request code 1 goes to the activity's result handling, and
                                // nothing in this class acts on the outcome. If ActivityHolder has
                                // no activity, no dialog is shown.
                                e.startResolutionForResult(activity, 1)
                            }
                        } catch (sendEx: IntentSender.SendIntentException) {
                            // Ignore the error.
                            Log.i(TAG, "PendingIntent unable to execute request.")
                        }
                    }
                }

            true
        } catch (ex: Exception) {
            Log.e(APP_NAME, "$SCOPE: $ex")
            false
        }
    }

    /**
     * A new instance is made for each request, which lets the identity check and the map tell an
     * old registration from a new one for the same lambda.
     */
    class FusedLocationCallback(private val callback: (Location) -> Unit) : LocationCallback() {
        override fun onLocationAvailability(availability: LocationAvailability?) {
            Logger.debug(APP_NAME, "GmsLocationsProvider::onLocationAvailability", "locationAvailability:$availability")
        }

        override fun onLocationResult(result: LocationResult?) {
            // Only the newest location of a result is forwarded. A null result, or one with no
            // last location, is dropped.
            result?.lastLocation?.let { callback.invoke(it) }
        }
    }
}
