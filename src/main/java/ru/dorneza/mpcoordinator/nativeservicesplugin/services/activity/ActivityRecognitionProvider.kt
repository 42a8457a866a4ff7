/*
 * Defines the activity-recognition contract: a caller registers and unregisters a lambda that
 * receives lists of recognized activities, each a coarse type with a confidence.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.services.activity

interface ActivityRecognitionProvider {

    fun startUpdates(callback: (List<RecognizedActivity>) -> Unit)
    fun stopUpdates(callback: (List<RecognizedActivity>) -> Unit)

    data class RecognizedActivity(val type: ActivityType, val confidence: Int)

    enum class ActivityType {
        UNDEFINED,
        STILL,
        ON_FOOT,
        ON_BICYCLE,
        IN_VEHICLE,
        UNKNOWN
    }
}
