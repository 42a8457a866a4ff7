/*
 * Forwards log requests from the "<prefix>/logger" channel to Logger at the matching level, and
 * reports Logger's log directory. Each logging call expects a list holding tag, message and
 * context at items 0, 1 and 2. Every item passes through toString(), so a null item is logged as
 * the text "null". onAttachedToEngine creates the channel and must come before any call;
 * onDetachedFromEngine removes the handler.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.logging

import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import ru.dorneza.mpcoordinator.nativeservicesplugin.common.ChannelHandler

class LoggerCallHandler(namePrefix: String) : ChannelHandler(namePrefix) {
    init {
        Log.d(TAG, "LoggerCallHandler::init $this")
    }

    private fun logInfo(call: MethodCall, result: MethodChannel.Result) {
        // Positions are fixed, so swapping tag and message on the Dart side mislabels entries
        // without any error. A list with fewer than three items throws IndexOutOfBoundsException.
        Logger.info(
            tag = ((call.arguments as ArrayList<*>)[0]).toString(),
            message = ((call.arguments as ArrayList<*>)[1]).toString(),
            context = ((call.arguments as ArrayList<*>)[2]).toString(),
        )
        // The reply is sent only after Logger.info returns; if it throws, no success is sent.
        result.success(null)
    }

    private fun logWarn(call: MethodCall, result: MethodChannel.Result) {
        // Uses the same argument layout as logInfo; only the level differs.
        Logger.warn(
            tag = ((call.arguments as ArrayList<*>)[0]).toString(),
            message = ((call.arguments as ArrayList<*>)[1]).toString(),
            context = ((call.arguments as ArrayList<*>)[2]).toString(),
        )
        result.success(null)
    }

    private fun logError(call: MethodCall, result: MethodChannel.Result) {
        // Uses the same argument layout as logInfo; only the level differs.
        Logger.error(
            tag = ((call.arguments as ArrayList<*>)[0]).toString(),
            message = ((call.arguments as ArrayList<*>)[1]).toString(),
            context = ((call.arguments as ArrayList<*>)[2]).toString(),
        )
        result.success(null)
    }

    private fun logDebug(call: MethodCall, result: MethodChannel.Result) {
        // Uses the same argument layout as logInfo; only the level differs.
        Logger.debug(
            tag = ((call.arguments as ArrayList<*>)[0]).toString(),
            message = ((call.arguments as ArrayList<*>)[1]).toString(),
            context = ((call.arguments as ArrayList<*>)[2]).toString(),
        )
        result.success(null)
    }

    fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "$namePrefix/logger")
        channel.setMethodCallHandler(this)
    }

    fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "info" -> logInfo(call, result)
            "warn" -> logWarn(call, result)
            "debug" -> logDebug(call, result)
            "error" -> logError(call, result)
            "getLogFilesPath" -> {
                // The value is read at call time, so Dart receives whatever Logger.logDirectory
                // holds when it asks.
                result.success(Logger.logDirectory)
            }
            else -> {
                // Any other method name answers notImplemented rather than failing silently.
                result.notImplemented()
            }
        }
    }

    companion object {
        private const val TAG = "MPCPlugin"
    }
}
