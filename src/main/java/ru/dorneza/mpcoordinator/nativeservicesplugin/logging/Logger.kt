/*
 * All four level methods go through one synchronized log call, so lines written from different
 * threads don't interleave in the file. Each message reaches logcat first and the file second.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.logging

import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext

/**
 * Writes each message to logcat and appends it as a line to the log file in logDirectory.
 */
object Logger {
    private const val LOG_FILE_NAME = "native_services.log"

    /**
     * A folder in the app's files dir; null while there is no context.
     */
    val logDirectory: String?
        get() = AppContext.getContext()?.let { File(it.filesDir, "logs").absolutePath }

    fun debug(tag: String, message: String, context: String? = null) = log(Log.DEBUG, "D", tag, message, context)

    fun info(tag: String, message: String, context: String? = null) = log(Log.INFO, "I", tag, message, context)

    fun warn(tag: String, message: String, context: String? = null) = log(Log.WARN, "W", tag, message, context)

    fun error(tag: String, message: String, context: String? = null) = log(Log.ERROR, "E", tag, message, context)

    @Synchronized
    private fun log(priority: Int, level: String, tag: String, message: String, context: String?) {
        // The optional context follows a colon: info("Dart", "user signed in", "LoginPage") writes
        // "I/Dart: user signed in: LoginPage", the text NativeServicesPluginTest looks for.
        val text = if (context == null) message else "$message: $context"
        Log.println(priority, tag, text)

        // Before a context exists the message still reaches logcat; only the file write is
        // skipped.
        val directory = logDirectory ?: return
        try {
            // Called on every write, so a deleted folder is created again; an existing folder is
            // left as it is.
            File(directory).mkdirs()
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            File(directory, LOG_FILE_NAME).appendText("$time $level/$tag: $text\n")
        } catch (ex: IOException) {
            // A failed write is reported to logcat only and is not thrown to the caller.
            Log.e(tag, "Logger::log: $ex")
        }
    }
}
