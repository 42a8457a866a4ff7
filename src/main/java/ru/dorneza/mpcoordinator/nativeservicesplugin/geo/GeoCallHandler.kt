/*
 * Maps each geo method name to one check on a shared singleton and replies with its boolean.
 * DeviceTest shows the replies following permission and provider changes made between calls.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.geo

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.ChannelHandler
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.GooglePlayServicesHelper
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.PermissionChecker
import ru.dorneza.mpcoordinator.nativeservicesplugin.location.LocationAvailabilityChecker

/**
 * Method-channel handler for "$namePrefix/geo": permission, location provider and Play services
 * checks, each answered with a boolean.
 */
class GeoCallHandler(namePrefix: String) : ChannelHandler(namePrefix) {
    init {
        Log.d(TAG, "GeoCallHandler::init $this")
    }

    /**
     * Must run before any call; detaching only removes the handler, and a later attach creates a
     * new channel.
     */
    fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "$namePrefix/geo")
        channel.setMethodCallHandler(this)
    }

    fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Any name not listed, such as hasCoarseLocationPermission, gets notImplemented rather
        // than an error.
        when (call.method) {
            "hasFineLocationPermission" -> result.success(PermissionChecker.instance.hasFineLocationPermission())
            "hasBackgroundLocationPermission" -> result.success(PermissionChecker.instance.hasBackgroundLocationPermission())
            "hasActivityRecognitionPermission" -> result.success(PermissionChecker.instance.hasActivityRecognitionPermission())
            "isGpsEnabled" -> result.success(LocationAvailabilityChecker.instance.isGpsEnabled)
            "isNetworkEnabled" -> result.success(LocationAvailabilityChecker.instance.isNetworkEnabled)
            "isPlayServicesAvailable" -> result.success(GooglePlayServicesHelper.instance.isPlayServicesAvailable)
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "MPCPlugin"
    }
}
