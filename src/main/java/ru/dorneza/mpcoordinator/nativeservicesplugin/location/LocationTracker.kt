package ru.dorneza.mpcoordinator.nativeservicesplugin.location

import android.location.Location

/**
 * A source of location fixes; a callback is removed by the same (or an equal) instance that was
 * registered. Both calls answer false when they fail.
 */
interface LocationTracker {
    var interval: Long
    var fastestInterval: Long
    var priority: LocationPriority

    /**
     * Keep the callback in a property. A lambda written again at the remove call is a different
     * instance and leaves updates running.
     */
    fun requestLocationUpdates(callback: (Location) -> Unit): Boolean
    fun removeLocationUpdates(callback: (Location) -> Unit): Boolean
}
