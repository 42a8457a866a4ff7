/*
 * Robolectric tests of the locations channel. The first runs a session: a repeated start keeps one
 * GPS request, and fixes less than a minute after the last forwarded one are dropped. A heartbeat
 * after a quiet spell sends the last fix again, and stop removes the request, the stored settings
 * and all forwarding. The second checks that start stays inactive and posts a notification when
 * permission or GPS is missing, and that an out-of-range argument is an error.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences

class LocationsTest : PluginHarness() {
    /**
     * Only the onLocationRecord calls, in arrival order.
     */
    private val records get() = dart.named("onLocationRecord").map { it as Map<*, *> }
    private lateinit var dart: BackgroundDart

    /** Fires the heartbeat alarm that the service scheduled. */
    private fun heartbeat() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() also checks that exactly one heartbeat is scheduled.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idle()
    }

    @Test
    fun startForwardsThrottledFixesToTheBackgroundDartSideUntilStop() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        setGps(true)
        dart = background(11, "locations")
        assertEquals(true, call("locations", "initialize", arrayListOf(11L, 22L)).value)
        createService()
        assertEquals(true, dart.initialized?.value)

        call("locations", "start", arrayListOf(0, 60))
        assertEquals(true, call("locations", "isActive").value)
        // Every call the background side got so far carries 22, the second initialize argument, as
        // its first argument.
        assertEquals(listOf(22L), dart.calls.map { (it.arguments as List<*>)[0] })
        assertEquals(0.0, records.single()["latitude"])
        assertTrue((records.single()["dateTime"] as Long) > 0)
        call("locations", "start", arrayListOf(0, 60))
        // The second start forwarded another record but did not add a GPS request.
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        assertEquals(2, records.size)

        // Both fixes come within a minute of the record sent on start, so neither is forwarded.
        fix(55.1, 37.1)
        fix(55.2, 37.2)
        idle(60_000)
        // Forwarded after 60 s; altitude 150.7 and accuracy 4.6 arrive truncated to the longs 150
        // and 4.
        fix(55.3, 37.3) { altitude = 150.7; accuracy = 4.6f }
        assertEquals(listOf(55.3, 37.3, 150L, 4L), listOf("latitude", "longitude", "altitude", "horizontalAccuracy").map { records.last()[it] })
        assertEquals("LocationRecord", records.last()["_type"])
        // Only 58 s after the last forwarded fix, so 55.4 is dropped and the count stays 3.
        idle(58_000)
        fix(55.4, 37.4)
        assertEquals(3, records.size)

        // 90 s after 55.3 with nothing forwarded; the heartbeat sends 55.3 again.
        idle(32_000)
        heartbeat()
        assertEquals(4, records.size)
        assertEquals(55.3, records.last()["latitude"])

        // After ten more quiet minutes a heartbeat still leaves exactly one GPS request, and the
        // next fix is forwarded.
        idle(600_000)
        heartbeat()
        assertEquals(1, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size)
        fix(55.5, 37.5)
        assertEquals(55.5, records.last()["latitude"])
        val forwarded = records.size

        call("locations", "stop")
        assertEquals(false, call("locations", "isActive").value)
        // stop deletes the stored settings key.
        assertFalse(app.getPluginSharedPreferences().contains("locations_settings_accuracy_key"))
        assertTrue(shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        fix(55.6, 37.6)
        fix(55.7, 37.7)
        // Even after 61 s nothing is forwarded once stopped.
        idle(61_000)
        fix(55.8, 37.8)
        assertEquals(forwarded, records.size)
    }

    @Test
    fun startFailsWithoutPermissionOrGpsAndRejectsBadArguments() {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        setGps(true)
        // GPS is on but permission is missing, so start stays inactive and posts a notification.
        call("locations", "start", arrayListOf(1, 60))
        assertEquals(false, call("locations", "isActive").value)
        assertNotNull(notifications.getNotification(MenuIds.menuItemStartTracking))

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        setGps(false)
        call("locations", "start", arrayListOf(1, 60))
        assertEquals(false, call("locations", "isActive").value)
        assertNotNull(notifications.getNotification(MenuIds.menuItemStopTracking))

        // An out-of-range first argument is rejected with the error code "error", and an unknown
        // method gets notImplemented.
        assertEquals("error", call("locations", "start", arrayListOf(7, 60)).error)
        assertTrue(call("locations", "restart").notImplemented)
    }
}
