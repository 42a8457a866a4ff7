package ru.dorneza.mpcoordinator.nativeservicesplugin.tracker

/**
 * Why tracking stopped; the ordinal is what is sent to Dart.
 */
enum class StopReason {
    /**
     * The ordinal is sent to Dart, so add new reasons only at the end.
     */
    USER,
    EXTERNAL_POWER,
    LOGOUT;

    companion object {
        fun fromOrdinal(ordinal: Int): StopReason? = values().getOrNull(ordinal)
    }
}
