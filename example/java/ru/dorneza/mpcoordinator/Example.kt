/*
 * Runs one scripted session against the plug-in. It grants permissions and turns GPS on, then
 * makes the geo checks. It registers a background Dart side for the locations and tracker channels
 * and initializes both. It then starts the background service, feeds five GPS fixes one simulated
 * minute apart and stops everything. Each foreground call goes through dart(), which prints the
 * reply and then the calls each background side received since the last print, so the output reads
 * in the order things happened.
 */
package ru.dorneza.mpcoordinator

import android.Manifest
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.dorneza.mpcoordinator.nativeservicesplugin.PluginHarness

/**
 * Runs the app with the Flutter stand-in under Robolectric, playing the engine's and Dart's part,
 * and prints each call, its answer, and what the background Dart side receives.
 * Not a test: the README's test command does not run it, and it asserts nothing.
 */
class Example : PluginHarness() {
    private val backgrounds = mutableMapOf<String, BackgroundDart>()
    /**
     * How many calls of each background side have already been printed, so each call is printed
     * once; a channel missing here counts as 0.
     */
    private val shown = mutableMapOf<String, Int>()

    private fun dart(channel: String, method: String, arguments: Any? = null) {
        val reply = call(channel, method, arguments)
        // notImplemented wins over an error, and only a reply with neither prints its value.
        val answer = when {
            reply.notImplemented -> "notImplemented"
            reply.error != null -> "error ${reply.error}"
            else -> reply.value
        }
        println("Dart -> $channel.$method($arguments): $answer")
        showReceived()
    }

    private fun showReceived() {
        for ((channel, background) in backgrounds) {
            // drop skips what was printed before: with 3 shown and 5 received, only the last two
            // are printed.
            background.calls.drop(shown[channel] ?: 0).forEach { println("    $channel background Dart <- ${it.method}${it.arguments}") }
            shown[channel] = background.calls.size
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        engine.attachToActivity(activity)
        println("Robolectric: ${app.javaClass.name} created, ${activity.javaClass.name} launched, plug-in attached")

        grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACTIVITY_RECOGNITION)
        setGps(true)
        println("User: fine location and activity recognition granted, GPS on")

        dart("logger", "info", arrayListOf("Example", "app started", "main"))
        for (check in listOf("hasFineLocationPermission", "hasActivityRecognitionPermission", "isGpsEnabled", "isPlayServicesAvailable")) {
            dart("geo", check)
        }
        // Registered before initialize so the background side exists when the service later
        // initializes it; 101 and 102 match the first initialize argument.
        backgrounds["locations"] = background(101, "locations")
        backgrounds["tracker"] = background(102, "tracker")
        dart("locations", "initialize", arrayListOf(101L, 201L))
        dart("tracker", "initialize", arrayListOf(102L, 202L))

        dart("device", "startService")
        // The start request only queues an intent; createService builds the service from that
        // intent, and until then the service has not run.
        createService(shadowOf(app).nextStartedService)
        println("Android: BackgroundService created")
        // initialized is nullable, so a side that was never initialized prints null.
        for ((channel, background) in backgrounds) println("    $channel background Dart: initialized -> ${background.initialized?.value}")
        dart("device", "isServiceStarted")

        dart("locations", "start", arrayListOf(0, 60))
        dart("tracker", "start", arrayListOf(0, 60))
        // The clock moves a minute before each fix, matching the 60 passed to start; latitude goes
        // 55.75, 55.751 and so on up to 55.754.
        for (step in 0 until 5) {
            idle(60_000)
            fix(55.75 + step * 0.001, 37.62) { bearing = 0f; speed = 8f; accuracy = 6f }
            println("GPS: fix ${55.75 + step * 0.001}, 37.62 after a minute")
            showReceived()
        }

        dart("locations", "stop")
        dart("tracker", "stop", arrayListOf(0))
        dart("device", "stopService")
        // Like the start, the stop request only queues an intent carrying the shutdown action;
        // stopService delivers it.
        stopService(shadowOf(app).nextStartedService)
        println("Android: BackgroundService stopped")
        dart("device", "isServiceStarted")
    }
}
