package ru.dorneza.mpcoordinator.nativeservicesplugin.location

/**
 * The order matches FusedLocationProvider's priorities, and the ordinal is what is stored and sent.
 */
enum class LocationPriority {
    ACCURATE,
    BALANCED,
    LOW_POWER;

    companion object {
        /**
         * Out-of-range ordinals, negative ones included, give null instead of throwing.
         */
        fun fromOrdinal(ordinal: Int): LocationPriority? = values().getOrNull(ordinal)
    }
}
