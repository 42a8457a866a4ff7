/*
 * Robolectric tests of the device and geo channels. The first follows a service through start and
 * stop, checking the foreground notification and its channels, the started flag and preference,
 * and the heartbeat alarm. It also checks that the battery level reaches location records and that
 * a boot after a stop starts nothing. The second shows the receiver restarting a service whose
 * preference says it ran, and events being dropped until Dart listens. The third checks each geo
 * reply against permission and provider state changed between calls.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.location.LocationManager
import android.os.BatteryManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences

class DeviceTest : PluginHarness() {
    /**
     * Read fresh on each use, so every assertion sees the alarm manager's current schedule.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
    /**
     * The preference the receiver reads on boot; false when absent.
     */
    private val wasStarted get() = app.getPluginSharedPreferences().getBoolean(BACKGROUND_SERVICE_WAS_STARTED_KEY, false)

    /**
     * Each read takes the next queued start intent, so null means nothing more was started.
     */
    private fun nextStartedService(): Intent? = shadowOf(app).nextStartedService

    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        // Broadcast delivery is queued; idle runs it so the receiver has handled the intent before
        // the test checks.
        idle()
    }

    @Test
    fun startServiceRunsTheForegroundServiceAndStopServiceEndsIt() {
        val locations = background(41, "locations")
        val tracker = background(42, "tracker")
        call("locations", "initialize", arrayListOf(41L, 43L))
        call("tracker", "initialize", arrayListOf(42L, 44L))

        call("device", "startService")
        val started = nextStartedService()!!
        assertEquals(ComponentName(app, BackgroundService::class.java), started.component)
        // Creating the service from the queued intent is what initializes both background sides,
        // checked below.
        createService(started)
        val running = service!!.get()
        assertEquals(R.id.foreground_service_notification, shadowOf(running).lastForegroundNotificationId)
        val notificationManager = app.getSystemService(NotificationManager::class.java)
        for (channel in listOf(NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_ID, NOTIFICATION_CHANNEL_EVENTS_CHANNEL_ID, NOTIFICATION_CHANNEL_EXCLAMATIONS_CHANNEL_ID)) {
            assertNotNull(channel, notificationManager.getNotificationChannel(channel))
        }
        assertEquals(true, call("device", "isServiceStarted").value)
        assertTrue(wasStarted)
        assertEquals(listOf(true, true), listOf(locations, tracker).map { it.initialized?.value })
        // single() fails if the heartbeat was scheduled twice or not at all.
        val heartbeat = alarms.single()
        assertEquals(60_000L, heartbeat.interval)
        assertEquals(app.getString(R.string.heartbeat_action), shadowOf(heartbeat.operation).savedIntent.action)

        // The monitor is already registered, so this reaches it after idle: 21 of scale 50 is 42
        // percent.
        app.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 21).putExtra(BatteryManager.EXTRA_SCALE, 50)
        )
        idle()
        // start sends a record at once, carrying the level BatteryMonitor computed.
        call("locations", "start", arrayListOf(0, 60))
        assertEquals(42, (locations.named("onLocationRecord").last() as Map<*, *>)["batteryLevel"])

        call("device", "stopService")
        // stopService only queued the shutdown intent; delivering it makes the service leave the
        // foreground and stop itself.
        stopService(nextStartedService()!!)
        assertTrue(shadowOf(running).isForegroundStopped)
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertEquals(false, call("device", "isServiceStarted").value)
        // Stopping clears the preference, so the boot broadcast below must not start the service.
        assertFalse(wasStarted)
        assertTrue(alarms.isEmpty())

        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(nextStartedService())
    }

    @Test
    fun receiverRestartsAServiceThatWasRunningAndForwardsEventsToTheListener() {
        // commit writes synchronously, so the value is stored before the boot broadcast is
        // handled.
        app.getPluginSharedPreferences().edit().putBoolean(BACKGROUND_SERVICE_WAS_STARTED_KEY, true).commit()
        broadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        createService(nextStartedService()!!)

        // The action is the event prefix plus a name, and the intent is sent explicitly to the
        // receiver.
        val event = Intent(app.getString(R.string.intent_event_receiver_id) + "MESSAGE")
            .setClass(app, BroadcastReceiver::class.java).putExtra("text", "hello")
        // Nobody listens yet, so this first event is dropped, not queued: the list is still empty
        // right after listen.
        broadcast(event)
        val events = listen("device/events")
        assertTrue(events.isEmpty())
        broadcast(event)
        // The second event arrives with its extras as a plain map.
        assertEquals(listOf(mapOf("action" to event.action, "extras" to mapOf("text" to "hello"))), events)
    }

    @Test
    fun geoChecksAnswerFromTheCurrentState() {
        val permissions = listOf("hasFineLocationPermission", "hasBackgroundLocationPermission", "hasActivityRecognitionPermission")
        // Nothing is granted by default.
        assertEquals(listOf(false, false, false), permissions.map { call("geo", it).value })
        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        assertEquals(listOf(true, true, true), permissions.map { call("geo", it).value })

        val providers = shadowOf(locationManager)
        providers.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(listOf(true, false), listOf("isGpsEnabled", "isNetworkEnabled").map { call("geo", it).value })
        providers.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        providers.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        assertEquals(listOf(false, true), listOf("isGpsEnabled", "isNetworkEnabled").map { call("geo", it).value })

        // Play services are unavailable here, which is also why trackers in these tests use the
        // platform GPS provider.
        assertEquals(false, call("geo", "isPlayServicesAvailable").value)
        assertTrue(call("geo", "hasCoarseLocationPermission").notImplemented)
    }
}
