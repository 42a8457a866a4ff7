/*
 * Checks that the logger channel writes to the folder it reports, that all five channels answer
 * once the engine is attached, and that the activity holder follows attach and detach.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.app.Activity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class NativeServicesPluginTest : PluginHarness() {

    @Test
    fun loggerWritesTheLineToAFileUnderTheLogFilesPath() {
        // A null error means the call succeeded.
        assertNull(call("logger", "info", arrayListOf("Dart", "user signed in", "LoginPage")).error)

        val directory = File(call("logger", "getLogFilesPath").value as String)
        // Every file in the folder is read, so the test does not depend on the file's name.
        val text = directory.listFiles()!!.joinToString("\n") { it.readText() }
        assertTrue(text, text.contains("I/Dart: user signed in: LoginPage"))
        assertTrue(call("logger", "trace", arrayListOf("Dart", "x", "y")).notImplemented)
    }

    @Test
    fun allChannelsAnswerAfterEngineAttachAndTheActivityFollowsAttachAndDetach() {
        val answers = mapOf(
            "logger" to "getLogFilesPath", "locations" to "isActive", "tracker" to "isActive",
            "geo" to "isPlayServicesAvailable", "device" to "isServiceStarted"
        ).mapValues { (channel, method) -> call(channel, method).value }
        assertTrue(answers.toString(), answers["logger"] is String)
        // Before any session each boolean check answers false, and the logger's path is a string.
        assertEquals(mapOf("locations" to false, "tracker" to false, "geo" to false, "device" to false), answers - "logger")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine.attachToActivity(activity)
        assertSame(activity, ActivityHolder.activity)
        // Detaching clears the held activity.
        engine.detachFromActivity()
        assertNull(ActivityHolder.activity)
    }
}
