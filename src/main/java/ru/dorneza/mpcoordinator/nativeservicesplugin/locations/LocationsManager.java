/*
 * Runs location tracking for a background service and forwards fixes to a Dart callback through a
 * background Flutter executor. start saves the accuracy and battery threshold to shared
 * preferences, configures the tracker and subscribes onLocationChanged, and stop undoes that and
 * clears the saved settings. onServiceCreated replays a saved start, so tracking resumes after the
 * service is recreated. onLocationChanged drops two warm-up fixes and throttles the rest to one
 * per minute. onHeartbeat resends the last known location when fixes stop arriving, and after ten
 * minutes without one it resubscribes. start, stop and that resubscription share state and
 * serialize on the manager's monitor.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.locations;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import ru.dorneza.mpcoordinator.nativeservicesplugin.ActivityHolder;
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.BackgroundFlutterExecutor;
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.ContextProvider;
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.SharedPreferencesKt;
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.LocationPriority;
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.LocationTracker;
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger;

public final class LocationsManager extends ContextProvider {
    /**
     * Location update interval and heartbeat threshold in millis
     */
    private final long heartbeatMs;

    /**
     * Minimum location update interval in millis
     */
    private final long minUpdateIntervalMs;

    /**
     * 600000 ms, or ten minutes; once that long passes without an accepted fix, onHeartbeat drops
     * and re-registers the tracker subscription.
     */
    private final long stuckTimeoutMs;

    private final BackgroundFlutterExecutor backgroundExecutor;

    /**
     * Becomes true only when the tracker reports that the request succeeded, and false only when
     * removal succeeds. A failed call therefore leaves the previous state in place.
     */
    private final AtomicBoolean active;

    private final LocationTracker locationsProvider;

    /**
     * Only fixes that pass the warm-up and throttle checks are stored here. lastLocationTime is on
     * the elapsedRealtime clock, not wall time, and stays 0 until the first accepted fix.
     */
    private Location lastLocation;
    private long lastLocationTime;
    /**
     * Counts discarded warm-up fixes; stop resets it to 0 only when the manager was active.
     */
    private int warmupCount;

    private boolean charging;
    /**
     * Set from onBatteryLevelChanged and compared with batteryThreshold in updateState. The record
     * built in sendLocation reads the level from the battery monitor instead of this field.
     */
    private int batteryLevel;

    /**
     * Battery level threshold
     */
    private int batteryThreshold;

    /**
     * All timing values are fixed here rather than passed in. The executor gets a channel name and
     * the preferences key that stores its dispatcher handle.
     */
    public LocationsManager(LocationTracker locationsProvider) {
        super();
        Intrinsics.checkNotNullParameter(locationsProvider, "locationsProvider");
        this.locationsProvider = locationsProvider;

        this.heartbeatMs = 90000;
        this.minUpdateIntervalMs = 60000;
        this.stuckTimeoutMs = 600000;
        this.active = new AtomicBoolean(false);

        this.backgroundExecutor = new BackgroundFlutterExecutor("ru.dorneza.coordinator/plugin/locations/background",
                "locations_dispatcher_callback_handle");

        Log.d("MPCPlugin", "LocationsManager::init");
    }

    private final void updateState() {
        // Battery state does not affect location updates
        if (this.batteryLevel < this.batteryThreshold) {
        }
        else {
        }
    }

    /**
     * A missing setting yields -1. onServiceCreated treats a null result from fromOrdinal as
     * meaning there is no saved session to restore.
     */
    private final LocationPriority loadAccuracy() {
        int accuracy = SharedPreferencesKt.getPluginSharedPreferences(this.getContext()).
                getInt("locations_settings_accuracy_key", -1);
        return LocationPriority.Companion.fromOrdinal(accuracy);
    }

    /**
     * Runs for each fix the tracker delivers. Only fixes that get past the warm-up and throttle
     * checks update lastLocation and are sent.
     */
    private final void onLocationChanged(Location location) {
        Logger.INSTANCE.debug("MPCPlugin", "LocationsManager::onLocationChanged", "location:" + location);

        // The first two fixes after a fresh start are counted and dropped. The third and later
        // ones go to the throttle. For example, with the last accepted fix at 170000 and
        // elapsedRealtime at 200000, the gap is 30000, which is under 60000, so that fix is
        // dropped.
        if (this.warmupCount < 2) {
            ++this.warmupCount;
        } else if (SystemClock.elapsedRealtime() - this.lastLocationTime < this.minUpdateIntervalMs) {
        } else {
            this.lastLocation = location;
            this.lastLocationTime = SystemClock.elapsedRealtime();

            this.sendLocation(location);
        }
    }

    /**
     * Sends a record that carries only a provider name and the current wall-clock time; every
     * other Location field keeps its default. The Dart side still receives a record when no real
     * fix exists yet.
     */
    private final void sendEmptyLocation() {
        Logger.INSTANCE.debug("MPCPlugin", "LocationsManager::sendEmptyLocation", null);
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setTime(System.currentTimeMillis());

        this.sendLocation(location);
    }

    /**
     * Does not update lastLocationTime, so a heartbeat keeps resending the same fix until a new
     * one is accepted.
     */
    private final void sendLastLocation() {
        Location location = this.lastLocation;
        if (location != null) {
            this.sendLocation(location);
        } else {
            this.sendEmptyLocation();
        }
    }

    private final void sendLocation(Location location) {
        Logger.INSTANCE.debug("MPCPlugin", "LocationsManager::sendLocation", null);

        final long handle = SharedPreferencesKt.getPluginSharedPreferences(this.getContext()).
                getLong("locations_user_callback_handle", 0);
        // A handle of 0 means no user callback has been stored, and the record is dropped
        // silently.
        if (handle == 0L) {
            return;
        }

        // Satellite count, GPS RSSI and GSM RSSI are passed as the fixed values 0, 50 and 50; only
        // the battery level is read live.
        final Map<String, Object> rec = new LocationRecord(
                        location,
                        ActivityHolder.Companion.getBatteryMonitor().getBatteryLevel(),
                        0,
                        50,
                        50
        ).toMap();
        // Passes a copy of the record map with the callback handle, so the executor does not hold
        // the map built above.
        this.backgroundExecutor.executeDartCallback(new BackgroundFlutterExecutor.FlutterCall(
                "onLocationRecord",
                handle,
                MapsKt.toMap(rec)
        ));
    }

    /**
     * Only stores the level and calls updateState; nothing here changes the tracker subscription.
     */
    public final void onBatteryLevelChanged(int level) {
        Log.d("MPCPlugin", "LocationsManager::batteryLevelChanged: level:" + level);

        this.batteryLevel = level;

        this.updateState();
    }

    public final void onChargingStateChanged(boolean isCharging) {
        Log.d("MPCPlugin", "LocationsManager::chargingStateChanged: isCharging:" + isCharging);

        this.charging = isCharging;

        this.updateState();
    }

    public final LocationTracker getLocationsProvider() {
        return this.locationsProvider;
    }

    public final boolean isActive() {
        return this.active.get();
    }

    /**
     * Both checks measure from the last accepted fix. Before any fix, lastLocationTime is 0, so
     * the gap is the time since boot. Example: with the last fix at 1000000 and elapsedRealtime at
     * 1100000, the gap of 100000 exceeds 90000 and the last location is resent. At 1700000 the gap
     * of 700000 also exceeds 600000, so the subscription is rebuilt as well.
     */
    public void onHeartbeat() {
        Log.d("MPCPlugin", "LocationsManager::onHeartbeat: isActive:" + this.isActive());
        if (!this.isActive()) {
            return;
        }

        final long timeSinceUpdate = SystemClock.elapsedRealtime() - this.lastLocationTime;
        if (timeSinceUpdate > this.heartbeatMs) {
            Logger.INSTANCE.info("MPCPlugin", "LocationsManager::onHeartbeat", "send heartbeat location");
            this.sendLastLocation();
        }

        if (timeSinceUpdate > this.stuckTimeoutMs) {
            Logger.INSTANCE.info("MPCPlugin", "LocationsManager::onHeartbeat", "locations stucked");

            synchronized (this) {
                // Function reference to onLocationChanged, bound to this manager
                final class HeartbeatRemoveListener extends FunctionReferenceImpl implements Function1 {
                    HeartbeatRemoveListener(LocationsManager manager) {
                        super(1, manager, LocationsManager.class, "onLocationChanged",
                                "onLocationChanged(Landroid/location/Location;)V", 0);
                    }

                    @Override
                    public Object invoke(Object location) {
                        invoke((Location) location);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Location location) {
                        ((LocationsManager) receiver).onLocationChanged(location);
                    }
                }
                // A fresh function-reference instance is passed. Kotlin function references bound
                // to the same receiver and method compare equal, which lets it stand for the
                // listener registered earlier.
                getLocationsProvider().removeLocationUpdates(new HeartbeatRemoveListener(this));
                final class HeartbeatSubscribeListener extends FunctionReferenceImpl implements Function1 {
                    HeartbeatSubscribeListener(LocationsManager manager) {
                        super(1, manager, LocationsManager.class, "onLocationChanged",
                                "onLocationChanged(Landroid/location/Location;)V", 0);
                    }

                    @Override
                    public Object invoke(Object location) {
                        invoke((Location) location);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Location location) {
                        ((LocationsManager) receiver).onLocationChanged(location);
                    }
                }
                // Re-registers with the interval and priority set by the last start. warmupCount
                // is not reset here, so fixes after the resubscription are not treated as warm-up.
                getLocationsProvider().requestLocationUpdates(new HeartbeatSubscribeListener(this));
            }
        }
    }

    public void onServiceCreated() {
        Log.d("MPCPlugin", "LocationsManager::onServiceCreated");

        // Started first because start ends by sending a record through this executor.
        this.backgroundExecutor.start();

        // Restores a session only if start saved one; a prior stop removed the keys.
        LocationPriority accuracy = this.loadAccuracy();
        if (accuracy != null) {
            Logger.INSTANCE.debug(
                    "MPCPlugin",
                    "LocationsManager::onServiceCreated", "restore locations updates state");

            // A missing threshold falls back to 0.
            this.start(accuracy, SharedPreferencesKt.getPluginSharedPreferences(this.getContext()).
                    getInt("locations_settings_battery_threshold_key", 0));
        }
    }

    /**
     * stop runs first so no further fix reaches the executor once it is destroyed. Because stop
     * clears the saved settings when tracking was active, a later onServiceCreated restores
     * nothing.
     */
    public void onServiceDestroyed() {
        Log.d("MPCPlugin", "LocationsManager::onServiceDestroyed");

        this.stop();

        this.backgroundExecutor.destroy();
    }

    /**
     * Settings are persisted before subscribing, so a recreated service can replay this call
     * through onServiceCreated. Calling start while already active replaces the subscription
     * rather than adding a second one.
     */
    public final void start(LocationPriority accuracy, int batteryThreshold) {
        Intrinsics.checkNotNullParameter(accuracy, "accuracy");

        Logger.INSTANCE.info("MPCPlugin", "LocationsManager::start", "accuracy:" + accuracy + " batteryThreshold:" + batteryThreshold);

        synchronized (this) {
            // Put to shared prefs
            this.batteryThreshold = batteryThreshold;

            // apply writes asynchronously, so a crash right after this call may lose the saved
            // settings.
            SharedPreferences.Editor editor = SharedPreferencesKt.getPluginSharedPreferences(this.getContext()).edit();
            editor.putInt("locations_settings_accuracy_key", accuracy.ordinal());
            editor.putInt("locations_settings_battery_threshold_key", batteryThreshold);

            editor.apply();

            // If started, restart
            if (this.isActive()) {
                final class ResumeListener extends FunctionReferenceImpl implements Function1 {
                    ResumeListener(LocationsManager manager) {
                        super(1, manager, LocationsManager.class, "onLocationChanged",
                                "onLocationChanged(Landroid/location/Location;)V", 0);
                    }

                    @Override
                    public Object invoke(Object location) {
                        invoke((Location) location);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Location location) {
                        ((LocationsManager) receiver).onLocationChanged(location);
                    }
                }
                // Removes the existing subscription so the new interval and priority take effect
                // on re-registration.
                this.getLocationsProvider().removeLocationUpdates(new ResumeListener(this));
            }
            // Requests fixes every heartbeat (90 s) and accepts none faster than 60 s, matching
            // the throttle in onLocationChanged.
            this.getLocationsProvider().setInterval(this.heartbeatMs);
            this.getLocationsProvider().setFastestInterval(this.minUpdateIntervalMs);
            // The ordinal of this priority is what was saved above and is what loadAccuracy turns
            // back into a LocationPriority.
            this.getLocationsProvider().setPriority(accuracy);

            // start / resume
            final class StartListener extends FunctionReferenceImpl implements Function1 {
                StartListener(LocationsManager manager) {
                    super(1, manager, LocationsManager.class, "onLocationChanged",
                            "onLocationChanged(Landroid/location/Location;)V", 0);
                }

                @Override
                public Object invoke(Object location) {
                    invoke((Location) location);
                    return Unit.INSTANCE;
                }

                public final void invoke(Location location) {
                    ((LocationsManager) receiver).onLocationChanged(location);
                }
            }
            // If the tracker rejects the request, active keeps its previous value. Heartbeats then
            // stay suppressed unless an earlier start had succeeded.
            if (this.getLocationsProvider().requestLocationUpdates(new StartListener(this))) {
                this.active.set(true);
            }
            // Runs whether or not the subscription succeeded, sending either the last accepted fix
            // or a placeholder with only a time.
            sendLastLocation();
        }

    }

    /**
     * Does nothing when inactive, so the saved settings survive a stop issued before any
     * successful start.
     */
    public final void stop() {
        Logger.INSTANCE.info("MPCPlugin", "LocationsManager::stop", null);

        synchronized (this) {
            if (this.isActive()) {
                // Clearing both keys stops onServiceCreated from resuming tracking.
                SharedPreferences.Editor editor = SharedPreferencesKt.getPluginSharedPreferences(this.getContext()).edit();
                editor.remove("locations_settings_accuracy_key");
                editor.remove("locations_settings_battery_threshold_key");

                editor.apply();

                // if stopped
                final class StopListener extends FunctionReferenceImpl implements Function1 {
                    StopListener(LocationsManager manager) {
                        super(1, manager, LocationsManager.class, "onLocationChanged",
                                "onLocationChanged(Landroid/location/Location;)V", 0);
                    }

                    @Override
                    public Object invoke(Object location) {
                        invoke((Location) location);
                        return Unit.INSTANCE;
                    }

                    public final void invoke(Location location) {
                        ((LocationsManager) receiver).onLocationChanged(location);
                    }
                }
                // active turns false only if the tracker confirms removal. warmupCount is reset
                // either way, but lastLocation and lastLocationTime are kept, so the one-minute
                // throttle still applies after the next start.
                if (this.getLocationsProvider().removeLocationUpdates(new StopListener(this))) {
                    this.active.set(false);
                }
                this.warmupCount = 0;
            }
        }
    }
}
