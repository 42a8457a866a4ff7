package ru.dorneza.mpcoordinator.nativeservicesplugin.tracker

/**
 * What a track point marks; NONE is a regular point.
 */
enum class TrackEvent {
    /**
     * TrackRecord sends the ordinal, so add new events only at the end.
     */
    NONE,
    STARTED_PARKING,
    STOPPED_PARKING
}
