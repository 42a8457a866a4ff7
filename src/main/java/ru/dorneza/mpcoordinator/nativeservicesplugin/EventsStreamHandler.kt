/*
 * One instance, kept in ActivityHolder, serves the events channel and holds only the latest
 * listener's sink.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.content.Intent
import io.flutter.plugin.common.EventChannel
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger

/**
 * Stream of "$namePrefix/device/events": forwards an event intent's action and extras to Dart, and
 * drops it while nobody listens.
 */
class EventsStreamHandler : EventChannel.StreamHandler {
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    fun handleEvent(intent: Intent) {
        val sink = eventSink
        if (sink == null) {
            Logger.debug(MPC_PLUGIN_TAG, "EventsStreamHandler::handleEvent", "no listener, dropped:${intent.action}")
            return
        }
        // Extras become a key-to-value map, and an intent without extras is sent with an empty map
        // rather than null, for example {action: …MESSAGE, extras: {text: hello}}.
        val extras = intent.extras?.let { bundle -> bundle.keySet().associateWith { bundle.get(it) } }
        sink.success(mapOf("action" to intent.action, "extras" to (extras ?: emptyMap())))
    }
}
