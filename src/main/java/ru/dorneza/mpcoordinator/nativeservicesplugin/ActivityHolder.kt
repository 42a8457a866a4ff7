/*
 * Ties the background service's lifecycle to the location and tracker managers.
 * notifyServiceStarted starts the battery monitor, tells both managers the service exists and
 * schedules a wake-up alarm every minute. notifyServiceStopped cancels the alarm first, then stops
 * the battery monitor and the managers. handleAction sends the activity recognition action to the
 * recognizer and the heartbeat action to both managers. The managers are created lazily on first
 * use and read the context through AppContext, which must be set before any of them is touched.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.GooglePlayServicesHelper
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.FusedLocationProvider
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.GpsLocationProvider
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.LocationTracker
import ru.dorneza.mpcoordinator.nativeservicesplugin.locations.LocationsManager
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger
import ru.dorneza.mpcoordinator.nativeservicesplugin.services.activity.GmsActivityRecognition
import ru.dorneza.mpcoordinator.nativeservicesplugin.tracker.TrackerManager

/**
 * Holds what the plug-in, the service and the receiver share: the current activity, the managers
 * and their providers, the battery monitor, the device events stream and the heartbeat alarm.
 */
class ActivityHolder {
    companion object {
        /**
         * One minute; DeviceTest checks this interval on the scheduled alarm.
         */
        private const val HEARTBEAT_INTERVAL_MS = 60 * 1000L

        /**
         * Set and cleared as the plug-in attaches to and detaches from an activity, as
         * NativeServicesPluginTest checks.
         */
        var activity: Activity? = null

        val batteryMonitor = BatteryMonitor()

        val eventSink = EventsStreamHandler()

        private val activityRecognition by lazy { GmsActivityRecognition() }

        /**
         * Each manager gets its own tracker from createLocationTracker. The choice of provider is
         * made on first use and kept afterwards.
         */
        val locationsManager by lazy { LocationsManager(createLocationTracker()) }

        val trackerManager by lazy { TrackerManager(createLocationTracker(), activityRecognition) }

        /**
         * Throws a NullPointerException if AppContext has not been set.
         */
        private val context: Context
            get() = AppContext.getContext()!!

        /**
         * Play services' fused provider where they are available, else the platform GPS provider.
         */
        private fun createLocationTracker(): LocationTracker =
            if (GooglePlayServicesHelper.instance.isPlayServicesAvailable) FusedLocationProvider() else GpsLocationProvider()

        /**
         * Built the same way each time (same target, action and request code 0), so the intent
         * made in notifyServiceStopped matches the scheduled one and cancel finds the alarm.
         */
        private fun heartbeatIntent(): PendingIntent =
            Intent(context, BroadcastReceiver::class.java)
                .apply { action = context.getString(R.string.heartbeat_action) }
                .let { PendingIntent.getBroadcast(context, 0, it, 0) }

        fun notifyServiceStarted() {
            Logger.debug(MPC_PLUGIN_TAG, "ActivityHolder::notifyServiceStarted")
            // The battery level comes first, so records sent on restoring tracking carry it.
            batteryMonitor.start(context)
            locationsManager.onServiceCreated()
            trackerManager.onServiceCreated()
            // The first heartbeat fires one interval after start, not at once; with no
            // AlarmManager the alarm is skipped without error.
            context.systemService<AlarmManager>()?.setRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS,
                heartbeatIntent()
            )
        }

        fun notifyServiceStopped() {
            Logger.debug(MPC_PLUGIN_TAG, "ActivityHolder::notifyServiceStopped")
            // The alarm and the battery updates are stopped before the managers are destroyed, so
            // neither is still scheduled to call into them afterwards.
            context.systemService<AlarmManager>()?.cancel(heartbeatIntent())
            batteryMonitor.stop(context)
            trackerManager.onServiceDestroyed()
            locationsManager.onServiceDestroyed()
        }

        fun handleAction(intent: Intent) {
            // Actions are compared with the resource strings at call time; any other action,
            // including null, is ignored.
            when (intent.action) {
                context.getString(R.string.activity_recognition_action) -> activityRecognition.onReceive(intent)
                context.getString(R.string.heartbeat_action) -> {
                    locationsManager.onHeartbeat()
                    trackerManager.onHeartbeat()
                }
            }
        }
    }
}
