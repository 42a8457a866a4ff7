package ru.dorneza.mpcoordinator.nativeservicesplugin.tracker

import android.location.Location
import ru.dorneza.mpcoordinator.nativeservicesplugin.locations.LocationRecord

/**
 * A track point: the fields of a LocationRecord, tagged "TrackRecord", plus the event's ordinal.
 */
class TrackRecord(
    location: Location,
    private val event: TrackEvent,
    batteryLevel: Int,
    satNumber: Long,
    gpsRssi: Long,
    gsmRssi: Long
) {
    private val record = LocationRecord(location, batteryLevel, satNumber, gpsRssi, gsmRssi)

    /**
     * The right-hand map wins on equal keys, so "_type" replaces LocationRecord's own.
     */
    fun toMap(): Map<String, Any> = record.toMap() + mapOf("_type" to "TrackRecord", "event" to event.ordinal)
}
