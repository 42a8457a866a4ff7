/*
 * Turns Google activity-recognition broadcasts into RecognizedActivity lists for registered
 * lambdas. The first startUpdates creates a broadcast PendingIntent and requests updates for it;
 * later calls only add their lambda. stopUpdates removes the lambda and, once the list is empty,
 * asks GMS to stop and clears the intent. onReceive takes a delivered intent, converts each
 * probable activity and hands the list to every stored lambda. pendingIntent and callbacks are
 * read and changed only under this instance's monitor.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.services.activity

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.DetectedActivity

import ru.dorneza.mpcoordinator.nativeservicesplugin.APP_NAME
import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext
import ru.dorneza.mpcoordinator.nativeservicesplugin.BroadcastReceiver
import ru.dorneza.mpcoordinator.nativeservicesplugin.R
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.PermissionChecker

class GmsActivityRecognition: ActivityRecognitionProvider {

    /**
     * Non-null while updates are meant to be active. startUpdates treats null as the signal to
     * register with GMS.
     */
    private var pendingIntent: PendingIntent? = null

    /**
     * A list, not a set, so a lambda added twice needs two stopUpdates calls before the list
     * empties and updates stop.
     */
    private val callbacks = mutableListOf<(List<ActivityRecognitionProvider.RecognizedActivity>) -> Unit>()

    private val context: Context
        get() = AppContext.getContext()!!

    /**
     * Used only for debug logging. A type outside the listed constants is shown with its raw
     * number.
     */
    private fun describe(activity: DetectedActivity) = "DetectedActivity [${activityTypeName(activity)} ${activity.confidence}]"
    private fun activityTypeName(activity: DetectedActivity) = when (activity.type) {
        DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
        DetectedActivity.ON_FOOT -> "ON_FOOT"
        DetectedActivity.RUNNING -> "RUNNING"
        DetectedActivity.WALKING -> "WALKING"
        DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
        DetectedActivity.TILTING -> "TILTING"
        DetectedActivity.STILL -> "STILL"
        DetectedActivity.UNKNOWN -> "UNKNOWN"
        else -> "UNDEF(${activity.type})"
    }

    /**
     * Removing a lambda that was never added leaves the list unchanged. If the list is empty and
     * an intent exists, updates are still stopped.
     */
    override fun stopUpdates(callback: (List<ActivityRecognitionProvider.RecognizedActivity>) -> Unit) {

        val SCOPE = "GmsActivityRecognition::removeUpdates"
        Logger.debug(APP_NAME, SCOPE)

        synchronized(this) {
            callbacks.remove(callback)
            if (callbacks.isEmpty()) {
                pendingIntent?.let { pi ->
                    ActivityRecognition.getClient(context)
                        .removeActivityUpdates(pi)
                        .addOnSuccessListener { synchronized(this) { if (pendingIntent == null) pi.cancel() } }
                        .addOnFailureListener { e -> Logger.error(APP_NAME, "$SCOPE::OnFailureListener", "Error: ${e.message}") }
                    // Cleared right away, before the async removal finishes, so the next
                    // startUpdates registers again. It gets back this same intent, so the removal
                    // cancels the intent only if no startUpdates has taken it since.
                    pendingIntent = null
                }

            }
        }
    }

    /**
     * Without the permission it returns without storing the lambda, so that lambda never receives
     * results.
     */
    override fun startUpdates(callback: (List<ActivityRecognitionProvider.RecognizedActivity>) -> Unit) {
        val SCOPE = "GmsActivityRecognition::requestUpdates"
        Logger.debug(APP_NAME, SCOPE)

        if (!PermissionChecker.instance.hasActivityRecognitionPermission()) {
            Logger.error(APP_NAME, SCOPE, "activity recognition permission was not granted")
            return
        }

        synchronized(this) {
            if (pendingIntent == null) {
                pendingIntent = Intent(context, BroadcastReceiver::class.java)
                    .apply { action = context.getString(R.string.activity_recognition_action) }
                    .let { PendingIntent.getBroadcast(context, 0, it, 0) }


                // Asks for a detection interval of 1000 ms. The request is asynchronous and a
                // failure is only logged, so the lambda is stored and pendingIntent stays set even
                // then. Only a stopUpdates call that empties the list resets it.
                pendingIntent?.let { pi ->

                    ActivityRecognition.getClient(context)
                        .requestActivityUpdates(1000, pi)
                        .addOnSuccessListener { v -> Logger.info(APP_NAME, "$SCOPE::OnSuccessListener") }
                        .addOnFailureListener { e -> Logger.error(APP_NAME, "$SCOPE::OnFailureListener", "Error: ${e.message}") }

                    callbacks.add(callback)
                }
            } else {
                // The intent is already registered with GMS, so only the lambda is added and
                // results from the shared intent reach it as well.
                callbacks.add(callback)
            }
        }
    }

    /**
     * Iterates a copy of the callbacks, taken under the lock used by start and stop, so a callback
     * may start or stop updates while it runs.
     */
    fun onReceive(intent: Intent) {
        // extractResult returns null for an intent with no recognition result, and such an intent
        // is ignored.
        val result = ActivityRecognitionResult.extractResult(intent)
        if (result != null) {
            for (callback in synchronized(this) { callbacks.toList() }) {
                // The mapping runs once per callback, so each lambda gets its own list and the
                // debug line repeats. For example, two callbacks and three activities produce six
                // log lines.
                callback.invoke(result.probableActivities.map {
                    Logger.debug(APP_NAME, "GmsActivityRecognition::onReceive", "f:" + describe(it))
                    toRecognizedActivity(it)
                })
            }
        }
    }

    /**
     * Collapses the GMS types: WALKING and RUNNING become ON_FOOT, while TILTING, UNKNOWN and any
     * other value become UNKNOWN, so UNDEFINED is never produced here. The confidence is passed
     * through unchanged.
     */
    private fun toRecognizedActivity(it: DetectedActivity): ActivityRecognitionProvider.RecognizedActivity =
        ActivityRecognitionProvider.RecognizedActivity(
            when (it.type) {
                DetectedActivity.STILL -> ActivityRecognitionProvider.ActivityType.STILL
                DetectedActivity.ON_FOOT,
                DetectedActivity.WALKING,
                DetectedActivity.RUNNING -> ActivityRecognitionProvider.ActivityType.ON_FOOT
                DetectedActivity.ON_BICYCLE -> ActivityRecognitionProvider.ActivityType.ON_BICYCLE
                DetectedActivity.IN_VEHICLE -> ActivityRecognitionProvider.ActivityType.IN_VEHICLE
                else -> {
                    ActivityRecognitionProvider.ActivityType.UNKNOWN
                }
            },
            it.confidence)

}
