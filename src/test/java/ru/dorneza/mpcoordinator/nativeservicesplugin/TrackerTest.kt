/*
 * Drives the tracker through the harness: a background entry is registered under handle 31, the
 * plug-in is initialized with it, and the service is created before tracking starts. The main test
 * feeds GPS fixes and activity recognitions and checks which track points reach the background
 * entry as onNewRecordTracking calls, together with their event codes. The other tests cover
 * resuming from saved preferences, a start that fails for want of location permission, and a
 * recognition subscriber that unsubscribes from inside its own callback.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.SystemClock
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences
import ru.dorneza.mpcoordinator.nativeservicesplugin.services.activity.ActivityRecognitionProvider
import ru.dorneza.mpcoordinator.nativeservicesplugin.services.activity.GmsActivityRecognition

class TrackerTest : PluginHarness() {
    /**
     * Set only by createTrackingService; points throws in any test that reads it without calling
     * that first.
     */
    private lateinit var dart: BackgroundDart
    /**
     * Recomputed on every read, so it always reflects the calls recorded so far.
     */
    private val points get() = dart.named("onNewRecordTracking").map { it as Map<*, *> }
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    private fun createTrackingService() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        setGps(true)
        // Registered before the service is created, and under the first handle passed to
        // initialize below.
        dart = background(31, "tracker")
        assertEquals(true, call("tracker", "initialize", arrayListOf(31L, 32L)).value)
        createService()
    }

    /**
     * With the defaults, a fix heading 90 degrees at 5 m/s with 5 m accuracy; tests override one
     * field to vary it.
     */
    private fun moving(latitude: Double, longitude: Double, bearing: Float = 90f, speed: Float = 5f, accuracy: Float = 5f) =
        fix(latitude, longitude) { this.bearing = bearing; this.speed = speed; this.accuracy = accuracy }

    private fun recognition(vararg activities: Pair<Int, Int>): Intent {
        val result = ActivityRecognitionResult(
            activities.map { DetectedActivity(it.first, it.second) }, System.currentTimeMillis(), SystemClock.elapsedRealtime()
        )
        // The result goes to the plug-in's BroadcastReceiver as a Parcelable extra, under the
        // action named by the app's resource string.
        return Intent(app.getString(R.string.activity_recognition_action)).setClass(app, BroadcastReceiver::class.java)
            .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", result)
    }

    private fun recognize(vararg activities: Pair<Int, Int>) {
        app.sendBroadcast(recognition(*activities))
        // The broadcast is delivered on the main looper, so idle() is needed before points are
        // read.
        idle()
    }

    @Test
    fun trackingRecordsFilteredPointsAndParkingPointsUntilStop() {
        createTrackingService()
        val state = listen("tracker/events/state")
        call("tracker", "start", arrayListOf(0, 60))
        assertEquals(true, call("tracker", "isActive").value)
        assertEquals(listOf(true), state)
        assertEquals(listOf(0), dart.named("onStartTracking"))
        assertNotNull(notifications.getNotification(R.id.notification_track_location))

        moving(55.000, 37.0)
        moving(55.001, 37.0)
        moving(55.002, 37.0, accuracy = 80f)
        // Sets speed and accuracy but leaves bearing unset, unlike moving().
        fix(55.003, 37.0) { speed = 5f; accuracy = 5f }
        moving(55.004, 37.0, speed = 0.2f)
        // None of the five fixes so far, whether inaccurate, without a bearing or at 0.2 m/s, is
        // expected to produce a point.
        assertTrue(points.isEmpty())
        moving(55.005, 37.0)
        moving(55.00507, 37.0, bearing = 95f)
        moving(55.005, 37.00012, bearing = 110f)
        moving(55.0052, 37.00012, bearing = 112f)
        idle(30_000)
        moving(55.0054, 37.00012, bearing = 112f)
        // Of the five fixes from 55.005 on, the ones at 55.00507 and 55.0052 are expected to be
        // skipped, and the one after the 30 second pause to be recorded.
        assertEquals(listOf(55.005 to 37.0, 55.005 to 37.00012, 55.0054 to 37.00012), points.map { it["latitude"] to it["longitude"] })
        assertEquals("TrackRecord", points[0]["_type"])

        val still = DetectedActivity.STILL
        val onFoot = DetectedActivity.ON_FOOT
        recognize(still to 100)
        // More than a minute passes between the two still readings at full confidence.
        idle(61_000)
        recognize(still to 100)
        recognize(onFoot to 90)
        recognize(still to 85, onFoot to 10)
        idle(61_000)
        recognize(still to 85, onFoot to 10)
        recognize(still to 50, onFoot to 40)
        // The first three zeros belong to the three track points above; the recognitions add four
        // more events, 1, 2, 1, 2.
        assertEquals(listOf(0, 0, 0, 1, 2, 1, 2), points.map { it["event"] })

        call("tracker", "updateTrackStat", arrayListOf(mapOf("distance" to 1200)))
        // trackStat is expected to return the map just stored, unchanged.
        assertEquals(mapOf("distance" to 1200), call("tracker", "trackStat").value)

        call("tracker", "stop", arrayListOf(0))
        assertEquals(false, call("tracker", "isActive").value)
        assertEquals(listOf(true, false), state)
        assertEquals(listOf(0), dart.named("onStopTracking"))
        assertNull(notifications.getNotification(R.id.notification_track_location))
    }

    @Test
    fun serviceCreatedWithASavedStartReasonResumesTrackingWithTheSavedThreshold() {
        val preferences = app.getPluginSharedPreferences()
        // commit() writes synchronously, so the values are in place before the service is created.
        preferences.edit().putInt("tracker_settings_start_reason", 0).putInt("tracker_settings_battery_threshold", 45).commit()
        createTrackingService()
        // No start call is made: being active and the onStartTracking event come only from the
        // saved start reason.
        assertEquals(true, call("tracker", "isActive").value)
        assertEquals(listOf(0), dart.named("onStartTracking"))
        assertEquals(45, preferences.getInt("tracker_settings_battery_threshold", 0))
    }

    @Test
    fun aStartWhoseLocationRequestFailsLeavesNoNotificationOrActivityListenerBehind() {
        createTrackingService()
        // Revoked after initialize succeeded, so only the start itself meets the missing
        // permission.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        call("tracker", "start", arrayListOf(0, 60))
        assertEquals(false, call("tracker", "isActive").value)
        assertNull(notifications.getNotification(R.id.notification_track_location))

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        call("tracker", "start", arrayListOf(0, 60))
        repeat(3) { moving(55.0 + it * 0.001, 37.0) }
        call("tracker", "stop", arrayListOf(0))
        recognize(DetectedActivity.STILL to 100)
        idle(61_000)
        recognize(DetectedActivity.STILL to 100)
        // A single event-0 point is expected, so recognitions after stop must add no points.
        assertEquals(listOf(0), points.map { it["event"] })
    }

    @Test
    fun aSubscriberMayStopActivityUpdatesFromItsOwnCallback() {
        grant(Manifest.permission.ACTIVITY_RECOGNITION)
        val provider = GmsActivityRecognition()
        val received = mutableListOf<List<ActivityRecognitionProvider.RecognizedActivity>>()
        // lateinit lets the lambda refer to itself so it can unsubscribe inside its own call.
        lateinit var callback: (List<ActivityRecognitionProvider.RecognizedActivity>) -> Unit
        callback = { received.add(it); provider.stopUpdates(callback) }
        provider.startUpdates(callback)
        provider.onReceive(recognition(DetectedActivity.WALKING to 70))
        provider.onReceive(recognition(DetectedActivity.WALKING to 70))
        // The second onReceive must reach no one; WALKING at 70 is expected as ON_FOOT with the
        // same confidence.
        assertEquals(listOf(listOf(ActivityRecognitionProvider.RecognizedActivity(ActivityRecognitionProvider.ActivityType.ON_FOOT, 70))), received)
    }
}
