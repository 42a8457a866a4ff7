/*
 * Foreground service that keeps the process alive behind an ongoing low-priority notification. On
 * creation it registers notification channels on Android 8 and later, enters the foreground, and
 * records that it runs in both an in-memory flag and a persisted preference; onDestroy clears
 * both. The flag resets with the process while the preference survives, which lets the broadcast
 * receiver restart the service. A SHUTDOWN intent stops it.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import java.util.concurrent.atomic.AtomicBoolean
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.getPluginSharedPreferences

/**
 * Reified helper returning the typed system service, or null when it is unavailable.
 */
inline fun <reified T : Any> Context.systemService()=ContextCompat.getSystemService(this,T::class.java)
class BackgroundService : Service() {
    companion object {
        val SHUTDOWN_ACTION = "SHUTDOWN"
        /**
         * Process-wide flag, atomic so it can be read and set from any thread.
         */
        private val serviceStarted = AtomicBoolean(false)
        fun isServiceStarted(): Boolean {
            return serviceStarted.get()
        }
        fun setServiceStarted(started: Boolean) {
            serviceStarted.set(started)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(MPC_PLUGIN_TAG, "BackgroundService::onCreate")

        AppContext.initialize(this)

        // NotificationChannel exists only from API 26, so older devices skip this and the channel
        // id given to the builder is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            systemService<NotificationManager>()?.run {
                createNotificationChannel(
                    NotificationChannel(
                        NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_ID,
                        getString(R.string.notification_channel_foreground_service_name),
                        NotificationManager.IMPORTANCE_LOW
                    ).apply {
                        setShowBadge(false)
                        lockscreenVisibility = Notification.VISIBILITY_SECRET
                    }
                )
            }

            systemService<NotificationManager>()?.apply {
                createNotificationChannel(
                    NotificationChannel(
                        NOTIFICATION_CHANNEL_EVENTS_CHANNEL_ID,
                        getString(R.string.notification_channel_events_name),
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply { setShowBadge(true) }
                )
            }

            systemService<NotificationManager>()?.apply {
                createNotificationChannel(
                    NotificationChannel(
                        NOTIFICATION_CHANNEL_EXCLAMATIONS_CHANNEL_ID,
                        getString(R.string.notification_channel_exclamations_name),
                        NotificationManager.IMPORTANCE_HIGH
                    ).apply { setShowBadge(true) }
                )
            }
        }

        val notification = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_FOREGROUND_SERVICE_ID)
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setContentText(getString(R.string.app_service_description))

            .setSmallIcon(R.drawable.ic_statusbar_online)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setNotificationSilent()
            .build()
        // Must follow startForegroundService promptly or the system treats the start as failed; on
        // API 26+ the channel above must already exist.
        startForeground(R.id.foreground_service_notification, notification)
        setServiceStarted(true)

        // Persisted so that after the process is killed the receiver can tell the service had been
        // running and start it again.
        this.getPluginSharedPreferences().edit {
            putBoolean(BACKGROUND_SERVICE_WAS_STARTED_KEY, true)
        }

        ActivityHolder.notifyServiceStarted()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(MPC_PLUGIN_TAG, "BackgroundService::onDestroy")
        setServiceStarted(false)

        // Clearing the key on a normal stop keeps the receiver from restarting the service
        // afterwards.
        this.getPluginSharedPreferences().edit {
            putBoolean(BACKGROUND_SERVICE_WAS_STARTED_KEY, false)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(MPC_PLUGIN_TAG, "BackgroundService::onStartCommand")

        // With START_STICKY the system may recreate the service with a null intent, which this
        // safe call treats as an ordinary start.
        if(intent?.action == SHUTDOWN_ACTION) {
            ActivityHolder.notifyServiceStopped()

            systemService<PowerManager>()?.run {
                newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MPCPlugin::WAKE_LOCK").run {
                    if(isHeld) release()
                }
            }
            stopForeground(true)
            // Leads to onDestroy, which clears the flag and the preference.
            stopSelf()
        }

        return START_STICKY
    }
}
