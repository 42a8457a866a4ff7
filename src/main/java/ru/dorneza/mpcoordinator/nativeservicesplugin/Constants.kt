/*
 * Names shared across the plug-in: the app name, the log tag, a preferences key, and the ids of
 * three notification channels and one notification group.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

const val APP_NAME = "MPCoordinator"
const val MPC_PLUGIN_TAG = "MPCPlugin"

/**
 * Preference that tells BroadcastReceiver to start the service again after the process was gone.
 */
const val BACKGROUND_SERVICE_WAS_STARTED_KEY = "background_service_was_started"

/**
 * DeviceTest checks that the running service has created all three channels.
 */
const val NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_ID = "ru.dorneza.mpcoordinator.NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_ID"
const val NOTIFICATION_CHANNEL_EVENTS_CHANNEL_ID = "ru.dorneza.mpcoordinator.NOTIFICATION_CHANNEL_EVENTS_CHANNEL_ID"
const val NOTIFICATION_CHANNEL_EXCLAMATIONS_CHANNEL_ID = "ru.dorneza.mpcoordinator.NOTIFICATION_CHANNEL_EXCLAMATIONS_CHANNEL_ID"
const val NOTIFICATION_GROUP_EXCLAMATIONS = "ru.dorneza.mpcoordinator.NOTIFICATION_GROUP_EXCLAMATIONS"
