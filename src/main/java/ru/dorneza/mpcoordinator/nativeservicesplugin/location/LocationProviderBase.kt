/*
 * Gives the location providers a shared application context and two warning notifications, which
 * they post when a request cannot start. Both notifications use the same channel, title, icon,
 * priority and group. They differ only in text and notification id, so repeating one failure
 * replaces that notification instead of adding another.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.location

import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext
import ru.dorneza.mpcoordinator.nativeservicesplugin.MenuIds
import ru.dorneza.mpcoordinator.nativeservicesplugin.NOTIFICATION_CHANNEL_EXCLAMATIONS_CHANNEL_ID
import ru.dorneza.mpcoordinator.nativeservicesplugin.NOTIFICATION_GROUP_EXCLAMATIONS
import ru.dorneza.mpcoordinator.nativeservicesplugin.R

abstract class LocationProviderBase: LocationTracker {
    /**
     * Read again on every access. The !! throws if AppContext has no context, so the providers
     * must not be used before AppContext has one.
     */
    val context: Context
        get() = AppContext.getContext()!!

    protected fun showPermissionNotification() {
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_EXCLAMATIONS_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.notification_functions_are_limited_title))
            .setContentText(context.getString(R.string.notification_locations_permission_description))
            .setSmallIcon(R.drawable.ic_statusbar_error)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
            .setGroup(NOTIFICATION_GROUP_EXCLAMATIONS)

        // Posted under the id MenuIds.menuItemStartTracking, so a repeated permission failure
        // updates this one notification.
        NotificationManagerCompat.from(context).notify(MenuIds.menuItemStartTracking, builder.build())
    }

    protected fun showProviderNotification() {
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_EXCLAMATIONS_CHANNEL_ID)
            .setContentTitle(context.getString(R.string.notification_functions_are_limited_title))
            .setContentText(context.getString(R.string.notification_locations_provider_description))
            .setSmallIcon(R.drawable.ic_statusbar_error)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
            .setGroup(NOTIFICATION_GROUP_EXCLAMATIONS)

        // Posted under MenuIds.menuItemStopTracking, an id separate from the permission notice, so
        // both warnings can be shown at once.
        NotificationManagerCompat.from(context).notify(MenuIds.menuItemStopTracking, builder.build())
    }

}
