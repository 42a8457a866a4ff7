/*
 * Routes calls on the "<prefix>/locations" channel to the location manager held by ActivityHolder.
 * onAttachedToEngine must run before any call arrives, because it creates the channel and
 * registers this handler; onDetachedFromEngine unregisters it. initialize stores two callback
 * handles in the plugin's shared preferences, start and stop drive the manager, and isActive
 * reports its state. Arguments arrive as a positional list, and a failed cast, parse or null
 * lookup throws instead of calling result.error.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.locations

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ru.dorneza.mpcoordinator.nativeservicesplugin.ActivityHolder
import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.ChannelHandler
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.LocationPriority

class LocationsCallHandler(namePrefix: String) : ChannelHandler(namePrefix) {
    init {
        Log.d(TAG, "LocationsCallHandler::init $this")
    }

    private fun initialize(call: MethodCall, result: MethodChannel.Result) {
        // Expects the dispatcher handle at item 0 and the user handle at item 1. Each is turned to
        // text and parsed as a Long, so 12345 and "12345" both store 12345L, while a non-numeric
        // item throws NumberFormatException.
        val rawData = call.arguments as ArrayList<*>
        // The !! throws if no context has been set yet.
        val context = AppContext.getContext()!!
        with(context.getPluginSharedPreferences().edit()) {
            putLong("locations_dispatcher_callback_handle", rawData[0].toString().toLong())
            putLong("locations_user_callback_handle", rawData[1].toString().toLong())
            // apply() writes in the background, so success(true) is sent without waiting for the
            // disk write.
            apply()
        }
        result.success(true)
    }

    private fun start(call: MethodCall, result: MethodChannel.Result) {
        // Item 0 is the priority's ordinal and item 1 the interval in seconds. The !! below throws
        // if fromOrdinal yields null for an ordinal.
        val locationPriorityInt = (call.arguments as ArrayList<*>)[0].toString().toInt()
        val timeIntervalSecond = (call.arguments as ArrayList<*>)[1].toString().toInt()
        val locationsManager = ActivityHolder.locationsManager
        locationsManager.start(
            LocationPriority.fromOrdinal(locationPriorityInt)!!,
            timeIntervalSecond,
        )
        result.success(null)
    }

    private fun stop(call: MethodCall, result: MethodChannel.Result) {
        ActivityHolder.locationsManager.stop()
        result.success(null)
    }

    fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The name must match the Dart side; for example, prefix "x" gives "x/locations".
        channel = MethodChannel(binding.binaryMessenger, "$namePrefix/locations")
        channel.setMethodCallHandler(this)
    }

    fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {

        Log.d(TAG, "LocationsCallHandler::onMethodCall: method:${call.method}")

        when (call.method) {
            "initialize" -> {
                initialize(call, result)
            }
            "start" -> {
                start(call, result)
            }
            "stop" -> {
                stop(call, result)
            }
            "isActive" -> {
                result.success(ActivityHolder.locationsManager.isActive)
            }
            else -> {
                // Unknown names get notImplemented, which Dart sees as a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    companion object {
        private const val TAG = "MPCPlugin"
    }
}
