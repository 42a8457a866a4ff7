package ru.dorneza.mpcoordinator.nativeservicesplugin.tracker

/**
 * The track statistics that Dart keeps here and reads back unchanged.
 */
class TrackStat(private val map: Map<String, Any>? = null) {
    /**
     * Null when constructed without a map.
     */
    fun toMap(): Map<String, Any>? = map
}
