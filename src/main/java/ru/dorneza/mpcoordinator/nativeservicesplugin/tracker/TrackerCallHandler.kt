/*
 * Connects Dart to the tracker manager in ActivityHolder through one method channel and one event
 * channel. Method calls save callback handles to shared preferences, start or stop the tracker
 * with reason codes, and read or replace its TrackStat. onAttachedToEngine also launches a
 * coroutine in PluginScope that collects the manager's activeState and pushes each value to the
 * event sink Dart is currently listening with. Values emitted while no one listens are dropped.
 * onDetachedFromEngine clears both channels and cancels that coroutine, so the two engine methods
 * are meant to be called in pairs.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.tracker

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import ru.dorneza.mpcoordinator.nativeservicesplugin.ActivityHolder
import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext
import ru.dorneza.mpcoordinator.nativeservicesplugin.PluginScope
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.ChannelHandler
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences
import java.util.UUID

class TrackerCallHandler(namePrefix: String) : ChannelHandler(namePrefix) {
    /**
     * Random for each instance and used only in the init log, to tell instances apart.
     */
    private val uuid = UUID.randomUUID()
    private lateinit var stateEventChannel: EventChannel
    /**
     * Set in onListen and cleared in onCancel. The collector reads it on every emission, so a
     * value is lost whenever it is null.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Kept so that onDetachedFromEngine can cancel the collector launched at attach.
     */
    private var stateJob: Job? = null

    init {
        Log.d(TAG, "TrackerCallHandler::init uuid:$uuid")
    }

    fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "$namePrefix/tracker")
        channel.setMethodCallHandler(this)

        stateEventChannel = EventChannel(binding.binaryMessenger, "$namePrefix/tracker/events/state")
        stateEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                // The qualifier is needed because the parameter shadows the field of the same
                // name.
                this@TrackerCallHandler.eventSink = eventSink
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
        // Forward tracker active state changes to the state event stream
        stateJob = PluginScope.scope.launch {
            // Collection keeps running until stateJob is cancelled or the flow completes.
            ActivityHolder.trackerManager.activeState.collect { active ->
                eventSink?.success(active)
            }
        }
    }

    fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        // Clearing the stream handler stops delivery to Dart, and the collector is cancelled.
        stateEventChannel.setStreamHandler(null)
        stateJob?.cancel()
    }

    private fun saveTrackerHandles(call: MethodCall, result: MethodChannel.Result) {
        // Item 0 is the dispatcher handle and item 1 the user handle. Each is parsed as a Long
        // from its text, and a non-numeric item throws NumberFormatException.
        val rawHandles = call.arguments as ArrayList<*>
        // The !! throws if no context has been set yet.
        val context = AppContext.getContext()!!
        with(context.getPluginSharedPreferences().edit()) {
            putLong("tracker_dispatcher_callback_handle", rawHandles[0].toString().toLong())
            putLong("tracker_user_callback_handle", rawHandles[1].toString().toLong())
            // apply() writes in the background; the reply does not wait for the disk write.
            apply()
        }
        result.success(true)
    }

    private fun startTracker(call: MethodCall, result: MethodChannel.Result) {
        // Item 0 is a StartReason ordinal and item 1 the interval in seconds. The !! on the next
        // line but one throws if fromOrdinal yields null.
        val startReasonInt = (call.arguments as ArrayList<*>)[0].toString().toInt()
        val timeIntervalSecond = (call.arguments as ArrayList<*>)[1].toString().toInt()
        val trackerManager = ActivityHolder.trackerManager
        val startReason = StartReason.fromOrdinal(startReasonInt)!!
        trackerManager.start(
            startReason,
            timeIntervalSecond,
        )
        result.success(null)
    }

    private fun stopTracker(call: MethodCall, result: MethodChannel.Result) {
        // Item 0 is a StopReason ordinal, and the !! below throws if it maps to null.
        val stopReasonInt = (call.arguments as ArrayList<*>)[0].toString().toInt()
        val trackerManager = ActivityHolder.trackerManager
        val stopReason = StopReason.fromOrdinal(stopReasonInt)!!
        trackerManager.stop(stopReason)
        result.success(null)
    }

    private fun updateTrackStat(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments as ArrayList<*>
        // Item 0 may be a map or null. The cast checks only that the value is a Map, not its key
        // and value types, and null is passed straight to TrackStat.
        val nativeArgs = args[0] as Map<String, Any>?
        ActivityHolder.trackerManager.trackStat = TrackStat(map = nativeArgs)
        result.success(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> saveTrackerHandles(call, result)
            "start" -> startTracker(call, result)
            "stop" -> stopTracker(call, result)
            "isActive" -> result.success(ActivityHolder.trackerManager.isActive)
            "trackStat" -> result.success(ActivityHolder.trackerManager.trackStat.toMap())
            "updateTrackStat" -> updateTrackStat(call, result)
            else -> result.notImplemented()
        }
    }

    companion object {
        private const val TAG = "MPCPlugin"
    }
}
