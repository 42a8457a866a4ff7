/*
 * Tracks the battery level and charging state while the service runs and pushes each change to the
 * locations and tracker managers. start registers a receiver once and reads the sticky broadcast
 * right away; stop unregisters it so a later start can register again.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.WeakReceiver

/**
 * Keeps the battery level (percent) from ACTION_BATTERY_CHANGED while started, and hands each
 * change to both managers.
 */
class BatteryMonitor {
    /**
     * 0 until the first battery broadcast arrives.
     */
    var batteryLevel: Int = 0
        private set

    private var receiver: BatteryReceiver? = null

    private class BatteryReceiver(monitor: BatteryMonitor) : WeakReceiver<BatteryMonitor>(monitor) {
        override fun onReceive(context: Context, intent: Intent) {
            reference.get()?.onBatteryChanged(intent)
        }
    }

    fun start(context: Context) {
        // A second start is a no-op, so the receiver is never registered twice.
        if (receiver != null) {
            return
        }
        val batteryReceiver = BatteryReceiver(this)
        receiver = batteryReceiver
        // The sticky broadcast, when there is one, gives the current state at once.
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.let { onBatteryChanged(it) }
    }

    fun stop(context: Context) {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    private fun onBatteryChanged(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Any non-zero EXTRA_PLUGGED counts as charging.
        val charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Percent of scale: level 21 with scale 50 gives 42, as DeviceTest checks; a missing scale
        // defaults to 100 and a zero scale keeps the raw level.
        batteryLevel = if (scale > 0) level * 100 / scale else level

        ActivityHolder.locationsManager.onBatteryLevelChanged(batteryLevel)
        ActivityHolder.trackerManager.onBatteryLevelChanged(batteryLevel)
        ActivityHolder.locationsManager.onChargingStateChanged(charging)
        ActivityHolder.trackerManager.onChargingStateChanged(charging)
    }
}
