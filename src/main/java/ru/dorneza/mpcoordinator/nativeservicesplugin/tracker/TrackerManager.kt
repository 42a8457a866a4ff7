/*
 * Runs a location-tracking session, filters location fixes and hands accepted points to a Dart
 * callback through a background Flutter executor. start registers location and
 * activity-recognition listeners, persists the start reason and battery threshold and posts an
 * ongoing notification, and stop undoes these. Fixes pass the filters in onLocationChanged before
 * recordTrack sends them, while activity results drive a still/parked state that sends parking
 * start and stop points at the last accepted location. start builds its notification from
 * notificationBuilder, which onServiceCreated initializes, so onServiceCreated must run first; it
 * also restarts tracking when a start reason is still persisted.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.tracker

import android.location.Location
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import ru.dorneza.mpcoordinator.nativeservicesplugin.ActivityHolder
import ru.dorneza.mpcoordinator.nativeservicesplugin.NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_ID
import ru.dorneza.mpcoordinator.nativeservicesplugin.PluginScope
import ru.dorneza.mpcoordinator.nativeservicesplugin.R
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.BackgroundFlutterExecutor
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.ContextProvider
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.LocationTracker
import ru.dorneza.mpcoordinator.nativeservicesplugin.services.activity.ActivityRecognitionProvider
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger

/**
 * Overrides the service lifecycle hooks of ContextProvider and uses its context for every
 * preference, string and notification lookup.
 */
class TrackerManager (
    private val locationsProvider: LocationTracker,
    private val activitiesRecognitionProvider: ActivityRecognitionProvider
) : ContextProvider() {
    init {
        Log.d(LOG_TAG, "TrackerManager::init")
    }

    companion object {
        private const val LOG_TAG = "MPCPlugin"

        /**
         * The start reason is stored as an enum ordinal and removed by stop, so its presence means
         * a session was not stopped and should be restored.
         */
        private const val LATEST_START_REASON = "tracker_settings_start_reason"
        private const val LATEST_BATTERY_THRESHOLD = "tracker_settings_battery_threshold"

        private const val FlutterBgChannelName = "ru.dorneza.coordinator/plugin/tracker/background"
        /**
         * The dispatcher handle key goes to the executor once, while the user handle key is read
         * again on every sendEvent.
         */
        private const val FlutterCallbackHandleKey = "tracker_dispatcher_callback_handle"
        private const val FlutterCallbackUserHandleKey = "tracker_user_callback_handle"
    }

    private val backgroundExecutor = BackgroundFlutterExecutor(
        FlutterBgChannelName,
        FlutterCallbackHandleKey
    )

    /**
     * Last point actually sent by recordTrack, used as the reference for bearing, distance and
     * time thinning.
     */
    private var lastTrackedLocation: Location? = null
    /**
     * Last fix that passed the accuracy, bearing and speed filters, recorded or not; parking
     * points are sent at this location.
     */
    private var lastLocation: Location? = null

    /**
     * Counts the fixes dropped after each start; the first two are skipped and the third is
     * processed.
     */
    private var warmUpCount: Int = 0

    private lateinit var notificationBuilder: NotificationCompat.Builder

    private val active = AtomicBoolean(false)

    /**
     * With the default replay of zero, a collector only sees changes emitted after it subscribes,
     * so isActive gives the current value.
     */
    private val activeChannel = MutableSharedFlow<Boolean>()

    val activeState: SharedFlow<Boolean> = activeChannel.asSharedFlow()

    /**
     * A missing user handle is read as 0 and is still sent in the FlutterCall.
     */
    private fun sendEvent(funcName: String, args: Any?) {
        val userHandle = context.getPluginSharedPreferences()
            .getLong(FlutterCallbackUserHandleKey, 0)
        backgroundExecutor.executeDartCallback(
            BackgroundFlutterExecutor.FlutterCall(
                funcName,
                userHandle,
                args
            )
        )
    }

    fun onBatteryLevelChanged(level: Int) {
        Log.d(LOG_TAG, "TrackerManager::batteryLevelChanged: $level")
    }

    /**
     * The charging state and the external-power preference decide which case applies, and either
     * case is only logged.
     */
    fun onChargingStateChanged(isCharging: Boolean) {
        val enableWithExternalPower = context.getPluginSharedPreferences()
            .getBoolean("tracker_enable_with_external_power", false)

        Log.d(LOG_TAG, "TrackerManager::chargingStateChanged: isCharging:$isCharging trackOnExtPower:$enableWithExternalPower")

        if (isCharging && enableWithExternalPower && !active.get()) {
            Log.d(LOG_TAG, "TrackerManager::chargingStateChanged: need to start tracking")
        }

        if (!isCharging && enableWithExternalPower && active.get()) {
            Log.d(LOG_TAG, "TrackerManager::chargingStateChanged: need to stop tracking")
        }
    }

    val isActive: Boolean
        get() = active.get()

    /**
     * Sixty seconds in milliseconds, compared against the elapsed-time difference in isParked.
     */
    private val stillTimeoutMs = 60 * 1000

    private var stillSinceMs: Long = SystemClock.elapsedRealtime()

    private var isStill: Boolean = false

    // Parked once the device has stayed still for longer than stillTimeoutMs
    private val isParked: Boolean
        get() = isStill && SystemClock.elapsedRealtime() - stillSinceMs > stillTimeoutMs

    /**
     * parkingStarted and parkingStopped flip together when a parking point is sent; parkingStopped
     * starts true, so no stop point can come before a start point.
     */
    private var parkingStarted: Boolean = false

    private var parkingStopped: Boolean = true

    /**
     * Holds the value behind trackStat atomically so other threads can read and replace it.
     */
    private val trackStatValue = AtomicReference<TrackStat>(TrackStat())

    var trackStat: TrackStat
        get() = trackStatValue.get()
        set(value) = trackStatValue.set(value)

    override fun onHeartbeat() {
        Log.d(LOG_TAG, "TrackerManager::onHeartbeat: isActive:$isActive")
    }

    override fun onServiceCreated() {
        Log.d(LOG_TAG, "TrackerManager::onServiceCreated")

        backgroundExecutor.start()

        notificationBuilder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_ID)
            .setContentTitle(context.getString(R.string.app_service_tracking_title))
            .setContentText(context.getString(R.string.app_service_tracking_description))
            .setSmallIcon(R.drawable.ic_statusbar_tracking)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setSilent(true)

        // Non-null only while a previous session's reason is still persisted; its battery
        // threshold defaults to 0 when missing.
        val reason = startReason

        reason?.let {
            Logger.debug(LOG_TAG,"TrackerManager::onServiceCreated","restore locations updates state")
            start(it, context.getPluginSharedPreferences().getInt(LATEST_BATTERY_THRESHOLD, 0))
        }
    }

    override fun onServiceDestroyed() {
        Log.d(LOG_TAG, "TrackerManager::onServiceDestroyed")
        // If tracking is active, stop removes the persisted reason, so the next onServiceCreated
        // does not restart tracking.
        stop(StopReason.LOGOUT)
        backgroundExecutor.destroy()
    }

    /**
     * Expects a non-empty list, since index 0 throws otherwise.
     */
    private fun onActivityRecognized(activityRecognition: List<ActivityRecognitionProvider.RecognizedActivity>) {
        val mostProbable = activityRecognition[0]
        val nextProbable = activityRecognition.getOrNull(1)
        // A low-confidence STILL result gives way to the next recognized activity
        val activity = if (
            nextProbable != null &&
            mostProbable.type == ActivityRecognitionProvider.ActivityType.STILL &&
            mostProbable.confidence < 80
        ) nextProbable else mostProbable

        Logger.debug(LOG_TAG,"TrackerManager::onActivityRecognized","pact [type:${mostProbable.type} confidence:${mostProbable.confidence}]")
        Logger.debug(LOG_TAG,"TrackerManager::onActivityRecognized","fact [type:${activity.type} confidence:${activity.confidence}]")

        // stillSinceMs is set only on the change to STILL, so repeated STILL results keep the
        // original start; for example, STILL at 70 with WALKING next counts as WALKING, while
        // STILL at 85 counts as STILL.
        if (activity.type == ActivityRecognitionProvider.ActivityType.STILL) {
            if (!isStill) {
                isStill = true
                stillSinceMs = SystemClock.elapsedRealtime()
            }
            startParkingRoutines()
        } else {
            if (isStill) {
                isStill = false
                stopParkingRoutines()
            }
        }
    }

    /**
     * Sends one start point per parking stay, only after more than 60 s of stillness; if
     * lastLocation is null the flags stay unchanged and a later call retries.
     */
    private fun startParkingRoutines() {
        if (!isParked) {
            return
        }

        if (parkingStarted) {
            return
        }

        Logger.debug(LOG_TAG, "TrackerManager::doStartParkingRoutinesIfNeed", "send start parking point")

        lastLocation?.let {
            recordTrack(it, TrackEvent.STARTED_PARKING)
            parkingStarted = true
            parkingStopped = false
        }
    }

    /**
     * Reached after isStill is cleared, so isParked is false, and it sends a stop point only when
     * a start point was sent.
     */
    private fun stopParkingRoutines() {
        if (isParked) {
            return
        }

        if (parkingStopped) {
            return
        }

        Logger.debug(LOG_TAG,"TrackerManager::doStopParkingRoutinesIfNeed", "send stop parking point")

        lastLocation?.let {
            recordTrack(it, TrackEvent.STOPPED_PARKING)
            parkingStopped = true
            parkingStarted = false
        }
    }

    private fun onLocationChanged(
        location: Location
    ) {
        Logger.debug(LOG_TAG, "TrackerManager::onLocationChanged", "location:$location")

        if (warmUpCount < 2) {
            Logger.debug(LOG_TAG, "TrackerManager::onLocationChanged", "skip: warming up")
            ++warmUpCount
            return
        }

        // Не считаем точки с погрешностью более 50м
        if (!location.hasAccuracy() || location.accuracy > 50) {
            Logger.debug(
                LOG_TAG,
                "TrackerManager::onLocationChanged",
                "skip: bad horizontal accuracy"
            )
            return
        }

        // Если нет данных о курсе движения
        // (0 - в направлении на север, 90 - восток, 180 - юг, 270 - запад, 360 - 0),
        // то пропускаем точку как не валидную
        if (!location.hasBearing() || location.bearing < 0f) {
            Logger.debug(LOG_TAG, "TrackerManager::onLocationChanged", "skip: bad course")
            return
        }

        // Если отсутствует скорость использования - пропускаем точку как подозрительную
        if (!location.hasSpeed() || location.speed < 0.5) {
            Logger.debug(LOG_TAG, "TrackerManager::onLocationChanged", "skip: bad speed")
            return
        }

        // Fixes reaching here have accuracy within 50 m, a bearing and a speed of at least 0.5
        // m/s, so a stationary device produces no points.
        lastLocation = location

        // While parked, fixes are not recorded but retry the parking start point, which matters
        // when lastLocation was null at the time of the STILL result.
        if (isParked) {
            Logger.debug(LOG_TAG, "TrackerManager::onLocationChanged", "skip: parked")
            startParkingRoutines()
            return
        }

        // Thinning applies only when the heading stays within 15 degrees of the last recorded
        // point: bearings 90 and 100 with 8 m moved skip the fix, 50 m within 20 s also skips, and
        // bearings 90 and 130 record it. The first fix after warm-up has no reference and is
        // always recorded.
        lastTrackedLocation?.let {
            val tBearing = it.bearing
            val currentBearing = location.bearing
            // The delta is the smaller angle between the two bearings, so 10 and 20 give 10
            // and 350 and 10 give 20.
            val bearingDelta: Int = abs(tBearing - currentBearing).toInt().let { minOf(it, 360 - it) }

            if (bearingDelta < 15) {
                val distance = it.distanceTo(location).toInt()
                if (distance < 10) {
                    Logger.debug(LOG_TAG, "TrackerManager::onLocationChanged", "skip: TrackDistanceMin")
                    return
                }
                // Location times are in milliseconds, so the limit is 30 s.
                val d = location.time - it.time
                if (d < 30 * 1000) {
                    Logger.debug(LOG_TAG, "TrackerManager::onLocationChanged", "skip: TrackIntervalLocate")
                    return
                }
            }
        }

        recordTrack(location, TrackEvent.NONE)
    }

    /**
     * Parking points also become the thinning reference, because lastTrackedLocation is updated
     * for every event.
     */
    private fun recordTrack(location: Location, event: TrackEvent) {
        lastTrackedLocation = location
        sendEvent(
            "onNewRecordTracking",
            TrackRecord(
                location,
                event,
                ActivityHolder.batteryMonitor.batteryLevel,
                0,
                0,
                0
            ).toMap()
        )
    }

    /**
     * A missing key gives -1, which is passed to fromOrdinal.
     */
    private val startReason: StartReason?
        get() {
            val reasonValue = context.getPluginSharedPreferences()
                .getInt(LATEST_START_REASON, -1)
            return StartReason.fromOrdinal(reasonValue)
        }



    /**
     * Preferences are written before the location request, so after a failed request the reason
     * stays persisted and stop, which exits when inactive, does not remove it.
     */
    fun start(reason: StartReason, batteryThreshold: Int) {
        Log.d(LOG_TAG, "TrackerManager::start: reason:$reason batteryThreshold:$batteryThreshold")

        synchronized(this) {
            if (active.get()) {
                return
            }

            val preferences = context.getPluginSharedPreferences().edit()
            preferences.putInt(LATEST_START_REASON, reason.ordinal)
            preferences.putInt(LATEST_BATTERY_THRESHOLD, batteryThreshold)
            preferences.apply()

            // Resets per-session state so warm-up and thinning start fresh.
            warmUpCount = 0
            lastLocation = null
            lastTrackedLocation = null

            // The active flag, the activity updates and the notification are set up only if the
            // location request succeeds, so a failed start leaves nothing for stop to remove; the
            // start event is still sent either way.
            if (locationsProvider.requestLocationUpdates(::onLocationChanged)) {
                active.set(true)
                activitiesRecognitionProvider.startUpdates(::onActivityRecognized)

                // emit suspends, so it runs in the plugin coroutine scope rather than inside the
                // lock.
                PluginScope.scope.launch {
                    activeChannel.emit(isActive)
                }

                NotificationManagerCompat.from(context)
                    .notify(
                        R.id.notification_track_location,
                        notificationBuilder.build())
            }

            sendEvent("onStartTracking", reason.ordinal)
        }
    }

    /**
     * Activity updates are stopped, the event is sent and the notification is cancelled even when
     * location removal fails; the flag then stays true, so a later stop runs again.
     */
    fun stop(reason: StopReason) {
        Log.d(LOG_TAG, "TrackerManager::stop")

        synchronized(this) {
            if (!active.get()) {
                return
            }

            val preferences = context.getPluginSharedPreferences().edit()
            preferences.remove(LATEST_START_REASON)
            preferences.apply()

            activitiesRecognitionProvider.stopUpdates(::onActivityRecognized)

            if (locationsProvider.removeLocationUpdates(::onLocationChanged)) {
                active.set(false)

                PluginScope.scope.launch {
                    activeChannel.emit(isActive)
                }
            }

            sendEvent("onStopTracking", reason.ordinal)

            NotificationManagerCompat.from(context).cancel(R.id.notification_track_location)
        }
    }

}
