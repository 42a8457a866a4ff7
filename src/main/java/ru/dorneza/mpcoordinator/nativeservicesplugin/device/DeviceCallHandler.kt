/*
 * Answers Dart's device calls by sending intents to BackgroundService. startService runs it as a
 * foreground service, stopService sends it the shutdown action, and isServiceStarted reports the
 * service's own flag. The events channel uses the stream handler kept in ActivityHolder, so events
 * reach Dart through that one shared object. onAttachedToEngine must run before a call or a
 * detach, since it sets both lateinit channels.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.device

import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ru.dorneza.mpcoordinator.nativeservicesplugin.ActivityHolder
import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext
import ru.dorneza.mpcoordinator.nativeservicesplugin.BackgroundService
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.ChannelHandler

/**
 * Method-channel handler for "$namePrefix/device", which starts and stops the background service,
 * plus the "$namePrefix/device/events" stream of event intents.
 */
class DeviceCallHandler(namePrefix: String) : ChannelHandler(namePrefix) {
    private lateinit var eventsChannel: EventChannel

    init {
        Log.d(TAG, "DeviceCallHandler::init $this")
    }

    fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "$namePrefix/device")
        channel.setMethodCallHandler(this)

        eventsChannel = EventChannel(binding.binaryMessenger, "$namePrefix/device/events")
        eventsChannel.setStreamHandler(ActivityHolder.eventSink)
    }

    fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        eventsChannel.setStreamHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Fails with a NullPointerException before AppContext is set.
        val context = AppContext.getContext()!!
        when (call.method) {
            "startService" -> {
                // Replies with null at once; the service is only requested here, so
                // isServiceStarted can still be false until it is created.
                ContextCompat.startForegroundService(context, Intent(context, BackgroundService::class.java))
                result.success(null)
            }
            "stopService" -> {
                // The service acts on the shutdown action itself, and the reply does not wait for
                // it.
                context.startService(
                    Intent(context, BackgroundService::class.java).setAction(BackgroundService.SHUTDOWN_ACTION)
                )
                result.success(null)
            }
            "isServiceStarted" -> result.success(BackgroundService.isServiceStarted())
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "MPCPlugin"
    }
}
