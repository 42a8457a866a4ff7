/*
 * Routes broadcasts by action while the service runs in this process: actions containing the
 * action-receiver id go to ActivityHolder.handleAction, those containing the event-receiver id to
 * the event sink. When the in-memory flag is off but the persisted preference says the service had
 * been started, it starts the service in the foreground again.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger

open class BroadcastReceiver: android.content.BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppContext.initialize(context)
        Logger.debug(MPC_PLUGIN_TAG, "BroadcastReceiver::onReceive", "action:${intent.action}")
        Logger.debug(MPC_PLUGIN_TAG, "BroadcastReceiver::onReceive", "isServiceStarted:${BackgroundService.isServiceStarted()}")
        if(BackgroundService.isServiceStarted()) {
            // Uses contains, not equality, so the id may appear anywhere in the action, and one
            // action can match both branches.
            if(intent.action?.contains(context.getString(R.string.intent_action_receiver_id)) == true) {
                ActivityHolder.handleAction(intent)
            }
            if(intent.action?.contains(context.getString(R.string.intent_event_receiver_id)) == true) {
                ActivityHolder.eventSink.handleEvent(intent)
            }
        } else {
            val serviceWasStarted = context.getPluginSharedPreferences().getBoolean(BACKGROUND_SERVICE_WAS_STARTED_KEY, false)
            Logger.debug(MPC_PLUGIN_TAG, "BroadcastReceiver::onReceive", "serviceWasStarted:$serviceWasStarted")

            if(serviceWasStarted) {
                ContextCompat.startForegroundService(context, Intent(context, BackgroundService::class.java))
            }
        }
    }
}
