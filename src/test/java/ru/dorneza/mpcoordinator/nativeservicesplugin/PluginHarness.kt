package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystem

/**
 * Joins NativeServicesPlugin to a stand-in engine as Flutter does, and plays the Dart side:
 * calls on the plug-in's channels, listens on its event channels and runs background entries.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PluginHarness {
    /**
     * The outcome of one call: a success value, or an error code with its details in value, or a
     * notImplemented flag.
     */
    class Reply(val value: Any?, val error: String? = null, val notImplemented: Boolean = false)

    /** A "Dart" background entry: answers each call from native code and keeps it. */
    class BackgroundDart {
        val calls = mutableListOf<MethodCall>()
        var initialized: Reply? = null
        /**
         * Takes element 1 of each matching call's argument list, so it throws on calls whose
         * arguments are not a List of at least two.
         */
        fun named(method: String) = calls.filter { it.method == method }.map { (it.arguments as List<*>)[1] }
    }

    protected val app: Application = RuntimeEnvironment.getApplication()
    protected val engine = FlutterEngine(app)
    protected val locationManager = app.getSystemService(LocationManager::class.java)!!
    protected var service: ServiceController<BackgroundService>? = null

    @Before
    fun attachPlugin() {
        engine.addPlugin(NativeServicesPlugin())
    }

    @After
    fun detachPlugin() {
        // Stopping comes before engine.destroy so that the service is shut down while the plug-in
        // is still attached.
        if (service != null) stopService()
        engine.destroy()
        idle()
    }

    /**
     * The reply may be posted rather than given at once, so idle() runs the looper first; if
     * nothing answered by then, the !! throws.
     */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        var reply: Reply? = null
        MethodChannel(engine.dartExecutor.dartMessenger, "$PREFIX/$channel")
            .invokeMethod(method, arguments, recorder { reply = it })
        idle()
        return reply!!
    }

    /**
     * The returned list is live: events sent later are appended to it, so a test can keep it and
     * check it after later steps.
     */
    fun listen(channel: String): List<Any?> {
        val events = mutableListOf<Any?>()
        EventChannel(engine.dartExecutor.dartMessenger, "$PREFIX/$channel").receiveBroadcastStream(null) { events.add(it) }
        return events
    }

    fun background(handle: Long, channel: String): BackgroundDart {
        val dart = BackgroundDart()
        // Runs only when native code executes the callback registered under this handle; it then
        // answers each background call with null and records the reply to "initialized".
        FlutterCallbackInformation.register(handle) { messenger ->
            val backgroundChannel = MethodChannel(messenger, "$PREFIX/$channel/background")
            backgroundChannel.setMethodCallHandler { call, result -> dart.calls.add(call); result.success(null) }
            backgroundChannel.invokeMethod("initialized", null, recorder { dart.initialized = it })
        }
        return dart
    }

    /** Creates the service from the intent that was last started, as Android would. */
    fun createService(intent: Intent = Intent(app, BackgroundService::class.java)) {
        // Flags 0 and start id 1; stopService uses id 2 for the following command.
        service = Robolectric.buildService(BackgroundService::class.java, intent).create().startCommand(0, 1)
        idle()
    }

    /** Hands the service the SHUTDOWN intent, then destroys it as Android does once it stops itself. */
    fun stopService(intent: Intent = Intent(BackgroundService.SHUTDOWN_ACTION)) {
        service!!.withIntent(intent).startCommand(0, 2).destroy()
        service = null
        idle()
    }

    /**
     * With 0 it runs only tasks already due; a positive value also moves the looper clock forward
     * and runs whatever falls due in between.
     */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun setGps(enabled: Boolean) = shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled)

    /** A GPS fix one second after the previous step (the provider takes none faster). */
    fun fix(latitude: Double, longitude: Double, configure: Location.() -> Unit = {}) {
        // Moving the clock by a second first gives each fix a later elapsedRealtimeNanos and time
        // than the one before.
        idle(1_000)
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            this.latitude = latitude
            this.longitude = longitude
            time = ShadowSystem.currentTimeMillis()
            // Runs last, so it can override any field set above.
            configure()
        }
        shadowOf(locationManager).simulateLocation(location)
        idle()
    }

    companion object {
        const val PREFIX = "ru.dorneza.coordinator/plugin"

        private fun recorder(onReply: (Reply) -> Unit) = object : MethodChannel.Result {
            override fun success(result: Any?) = onReply(Reply(result))
            // The error message is dropped; only the code and the details reach the Reply.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = onReply(Reply(errorDetails, errorCode))
            override fun notImplemented() = onReply(Reply(null, notImplemented = true))
        }
    }
}
