/*
 * Holds one immutable location sample together with device readings. It can be built from raw
 * values or from an Android Location plus battery level, satellite count and the two RSSI values.
 * toMap flattens it into a string-keyed map tagged with a "_type" entry, for delivery to a Dart
 * callback. equals and hashCode compare all twelve fields by value, so two records built from the
 * same inputs are interchangeable as map keys or set members.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.locations;

import android.location.Location;
import android.os.Build;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class LocationRecord {
    /**
     * Taken from Location.getTime, which Android defines as UTC milliseconds since the epoch; the
     * placeholder sent by LocationsManager uses System.currentTimeMillis instead.
     */
    private final long dateTime;
    private final double latitude;
    private final double longitude;

    /**
     * Altitude, meters
     */
    private final long altitude;

    /**
     * Course, degrees
     */
    private final int course;

    /**
     * Current speed, m/s
     */
    private final double speed;

    /**
     * Accuracy, meters
     */
    private final long horizontalAccuracy;
    /**
     * Stays 0 on devices below API 26, where Location.getVerticalAccuracyMeters does not exist, so
     * 0 can mean either unavailable or zero.
     */
    private final long verticalAccuracy;

    /**
     * Battery charge level
     */
    private final int batteryLevel;

    /**
     * GPS satellites count
     */
    private final long satNumber;

    /**
     * Received Signal Strength Indicator
     */
    private final long gpsRssi;
    private final long gsmRssi;

    /**
     * Assigns the values exactly as given, with no range checks; the other constructor does all
     * the conversion from Location.
     */
    public LocationRecord(long dateTime, double latitude, double longitude,
                          long altitude, int course, double speed,
                          long horizontalAccuracy, long verticalAccuracy, int batteryLevel,
                          long satNumber, long gpsRssi, long gsmRssi) {
        this.dateTime = dateTime;
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.course = course;
        this.speed = speed;
        this.horizontalAccuracy = horizontalAccuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.batteryLevel = batteryLevel;
        this.satNumber = satNumber;
        this.gpsRssi = gpsRssi;
        this.gsmRssi = gsmRssi;
    }

    /**
     * The casts truncate toward zero rather than round: altitude 123.9 becomes 123, bearing 359.7
     * becomes 359, and accuracy 4.8 becomes 4. Speed is a float widened to double, so it keeps its
     * value. The SDK check is evaluated before the getter, so older devices never call
     * getVerticalAccuracyMeters.
     */
    public LocationRecord(Location location, int batteryLevel, long satNumber, long gpsRssi, long gsmRssi) {
        this(
                location.getTime(),
                location.getLatitude(),
                location.getLongitude(),
                (long) location.getAltitude(),
                (int) location.getBearing(),
                location.getSpeed(),
                (long) location.getAccuracy(),
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O ? 0 : (long) location.getVerticalAccuracyMeters(),
                batteryLevel,
                satNumber,
                gpsRssi,
                gsmRssi
        );
    }

    /**
     * Keys match the field names and the values are boxed as Long, Double or Integer according to
     * each field's type. Kotlin's mapOf keeps insertion order, so "_type" comes first when the map
     * is iterated.
     */
    public final Map<String, Object> toMap() {
        return MapsKt.mapOf(
                TuplesKt.to("_type", "LocationRecord"),
                TuplesKt.to("dateTime", this.dateTime),
                TuplesKt.to("latitude", this.latitude),
                TuplesKt.to("longitude", this.longitude),
                TuplesKt.to("altitude", this.altitude),
                TuplesKt.to("course", this.course),
                TuplesKt.to("speed", this.speed),
                TuplesKt.to("horizontalAccuracy", this.horizontalAccuracy),
                TuplesKt.to("verticalAccuracy", this.verticalAccuracy),
                TuplesKt.to("batteryLevel", this.batteryLevel),
                TuplesKt.to("satNumber", this.satNumber),
                TuplesKt.to("gpsRssi", this.gpsRssi),
                TuplesKt.to("gsmRssi", this.gsmRssi)
                );
    }

    /**
     * Double.compare is used rather than == so NaN equals NaN and 0.0 differs from -0.0. This
     * matches Double.hashCode and keeps the equals/hashCode contract.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocationRecord)) return false;

        LocationRecord that = (LocationRecord) o;

        if (dateTime != that.dateTime) return false;
        if (Double.compare(latitude, that.latitude) != 0) return false;
        if (Double.compare(longitude, that.longitude) != 0) return false;
        if (altitude != that.altitude) return false;
        if (course != that.course) return false;
        if (Double.compare(speed, that.speed) != 0) return false;
        if (horizontalAccuracy != that.horizontalAccuracy) return false;
        if (verticalAccuracy != that.verticalAccuracy) return false;
        if (batteryLevel != that.batteryLevel) return false;
        if (satNumber != that.satNumber) return false;
        if (gpsRssi != that.gpsRssi) return false;
        return gsmRssi == that.gsmRssi;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order equals checks them, multiplying by 31 each step; int
        // overflow simply wraps, which is harmless for a hash.
        int result = Long.hashCode(dateTime);
        result = 31 * result + Double.hashCode(latitude);
        result = 31 * result + Double.hashCode(longitude);
        result = 31 * result + Long.hashCode(altitude);
        result = 31 * result + course;
        result = 31 * result + Double.hashCode(speed);
        result = 31 * result + Long.hashCode(horizontalAccuracy);
        result = 31 * result + Long.hashCode(verticalAccuracy);
        result = 31 * result + batteryLevel;
        result = 31 * result + Long.hashCode(satNumber);
        result = 31 * result + Long.hashCode(gpsRssi);
        result = 31 * result + Long.hashCode(gsmRssi);
        return result;
    }

    @Override
    public String toString() {
        return "LocationRecord(dateTime=" + dateTime + ", latitude=" + latitude + ", longitude=" + longitude + ", altitude=" + altitude + ", course=" + course + ", speed=" + speed + ", horizontalAccuracy=" + horizontalAccuracy + ", verticalAccuracy=" + verticalAccuracy + ", batteryLevel=" + batteryLevel + ", satNumber=" + satNumber + ", gpsRssi=" + gpsRssi + ", gsmRssi=" + gsmRssi + ')';
    }
}
