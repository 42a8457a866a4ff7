package ru.dorneza.mpcoordinator.nativeservicesplugin.tracker

/**
 * Why tracking started; the ordinal is what is stored and sent to Dart.
 */
enum class StartReason {
    /**
     * The ordinal is stored, so add new reasons only at the end.
     */
    USER,
    EXTERNAL_POWER;

    companion object {
        fun fromOrdinal(ordinal: Int): StartReason? = values().getOrNull(ordinal)
    }
}
