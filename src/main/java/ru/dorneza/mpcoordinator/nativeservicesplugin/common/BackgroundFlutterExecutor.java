/*
 * Runs Dart callbacks in a background Flutter engine and holds calls back until the Dart side
 * reports that it is ready. start() posts to the main thread, waits for Flutter's asynchronous
 * initialization, then reads a dispatcher callback handle from the plugin preferences. It creates
 * the engine and a method channel on that engine, and runs the dispatcher. Calls passed to
 * executeDartCallback are queued until Dart sends "initialized". The queue is then flushed and
 * later calls go straight out, each posted to the main looper. destroy() tears the engine and
 * channel down and makes new calls queue again.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.FlutterCallbackInformation;
import io.flutter.view.FlutterMain;

import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;

import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext;
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.Logger;

public final class BackgroundFlutterExecutor implements MethodChannel.MethodCallHandler {

    /**
     * Name of the method channel opened on the background engine's messenger; it carries both the
     * outgoing calls and Dart's "initialized" message.
     */
    private final String channelName;
    /**
     * Preferences key under which the dispatcher's callback handle is stored; a stored value of 0
     * counts as unregistered.
     */
    private final String callbackDispatcherKey;
    /**
     * Calls waiting for Dart to be ready. Every read and write happens under the initialized lock.
     * destroy() does not empty it, so queued calls wait for the next "initialized".
     */
    private final ArrayDeque<FlutterCall> queue = new ArrayDeque<>();
    /**
     * The channel and engine are null before the isolate starts and again after destroy(); while
     * either is null, executeDartCallback queues.
     */
    private MethodChannel channel = null;
    private FlutterEngine backgroundEngine = null;

    public BackgroundFlutterExecutor(String channelName, String callbackDispatcherKey) {
        this.channelName = channelName;
        this.callbackDispatcherKey = callbackDispatcherKey;
    }

    // State of the executor which is used to control queueing of incoming messages from Dart.
    //
    // Once Dart's portion of this plugin is initialized, we flush the current queue and dispatch
    // any further calls immediately.
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private final Context getContext() {
        return Objects.requireNonNull(AppContext.INSTANCE.getContext());
    }

    private void createMethodChannel(BinaryMessenger binaryMessenger) {
        channel = new MethodChannel(binaryMessenger, channelName);
        channel.setMethodCallHandler(this);
    }

    /**
     * A call whose handle is 0 is dropped without being queued. Other calls are posted to the main
     * looper because a MethodChannel must be invoked on the platform thread.
     */
    private final void dispatchCall(final FlutterCall flutterCall) {
        Log.d("MPCPlugin", "BackgroundFlutterExecutor::invokeMethod: flutterCall.userCallbackHandle: " + flutterCall.getUserCallbackHandle());
        if (flutterCall.getUserCallbackHandle() != 0L) {
            new Handler(getContext().getMainLooper()).post(() -> invokeDartMethod("BackgroundFlutterExecutor::invokeMethod", flutterCall, BackgroundFlutterExecutor.this));
        }

    }

    /**
     * Sends the arguments as a two-element list, for example handle 42 with a map m gives [42, m].
     * The null result callback ignores any reply. If destroy() cleared the channel between posting
     * and running, the call is silently lost.
     */
    private static final void invokeDartMethod(String tag, final FlutterCall flutterCall, BackgroundFlutterExecutor executor) {
        Log.d("MPCPlugin", tag + ": flutterCall.methodName:" + flutterCall.getMethodName());
        MethodChannel methodChannel = executor.channel;
        if (methodChannel != null) {
            methodChannel.invokeMethod(
                    flutterCall.getMethodName(),
                    CollectionsKt.listOf(flutterCall.getUserCallbackHandle(), flutterCall.getArguments()),
                    null
            );
        }

    }

    /**
     * Returns at once; all the setup runs later on the main thread through this handler.
     */
    public final void start() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> ensureInitialized(BackgroundFlutterExecutor.this, handler, "BackgroundFlutterExecutor::create"));

    }

    private static void ensureInitialized(BackgroundFlutterExecutor executor, Handler mainHandler, String tag) {
        // startInitialization has to come first; the async completion then runs
        // startBackgroundIsolate on the main handler once Flutter's native setup is done.
        FlutterMain.startInitialization(executor.getContext());
        FlutterMain.ensureInitializationCompleteAsync(
                executor.getContext(),
                null,
                mainHandler,
                () -> startBackgroundIsolate(executor, tag));

    }

    private static void startBackgroundIsolate(BackgroundFlutterExecutor executor, String tag) {
        // If the background isolate is already running, don't run it again.
        synchronized (initialized) {
            // A second start while an engine exists only logs an error, so one executor never runs
            // two isolates.
            if (executor.backgroundEngine == null) {
                SharedPreferences prefs = executor.getContext().getSharedPreferences("ru.dorneza.nativeservicesplugin", Context.MODE_PRIVATE);

                // Grab the handle for the callback associated with this executor, then use the handle to
                // grab the FlutterCallbackInformation record that is needed to start a background
                // isolate
                final long callbackHandle = prefs.getLong(executor.callbackDispatcherKey, 0);
                // Without a stored handle no engine is created, so executeDartCallback keeps
                // queueing every call.
                if (callbackHandle == 0) {
                    Logger.INSTANCE.error("MPCPlugin", tag, "Fatal: no background callback registered");
                } else {
                    Logger.INSTANCE.info("MPCPlugin", tag, "Starting background FlutterEngine...");

                    // Create a new background flutter engine
                    executor.backgroundEngine = new FlutterEngine(executor.getContext());
                    // Use the retrieved callback handle to look up the full FlutterCallbackInformation
                    // and create a DartExecutor that is configured to run it inside the new Flutter
                    // engine.
                    FlutterCallbackInformation callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle);
                    // The engine is released again, so a later start can retry.
                    if (callbackInfo == null) {
                        Logger.INSTANCE.error("MPCPlugin", tag, "Fatal: failed to find callback");
                        executor.backgroundEngine.destroy();
                        executor.backgroundEngine = null;
                        return;
                    }

                    DartExecutor dartExecutor = executor.backgroundEngine.getDartExecutor();
                    // Create a new MethodChannel to set up the new background engine
                    // communication with this plugin.
                    executor.createMethodChannel(dartExecutor.getBinaryMessenger());

                    DartExecutor.DartCallback dartCallback = new DartExecutor.DartCallback(
                            executor.getContext().getAssets(),
                            FlutterMain.findAppBundlePath(),
                            callbackInfo
                    );

                    // Starting the entrypoint does not set the ready flag; that waits for Dart's
                    // "initialized" message in onMethodCall.
                    dartExecutor.executeDartCallback(dartCallback);
                }
            } else {
                Logger.INSTANCE.error(
                        "MPCPlugin",
                        tag,
                        "Background isolate already created."
                );
            }

        }

    }

    /**
     * Clears the flag first, so calls arriving afterwards are queued. It detaches the handler
     * before dropping the channel. The flag is static and shared by every instance, so this also
     * resets it for the other executors.
     */
    public final void destroy() {
        Log.d("MPCPlugin", "BackgroundFlutterExecutor::destroy");
        synchronized (initialized) {
            initialized.set(false);
            if (channel != null) {
                channel.setMethodCallHandler(null);
            }

            channel = null;
            if (backgroundEngine != null) {
                backgroundEngine.destroy();
            }

            backgroundEngine = null;

        }

    }

    public final void executeDartCallback(final FlutterCall flutterCall) {
        synchronized (initialized) {
            // Queues unless all three hold: Dart has reported ready, the engine exists and the
            // channel exists.
            if (!initialized.get() || backgroundEngine == null || channel == null) {
                Log.e(
                        "MPCPlugin",
                        "BackgroundFlutterExecutor::executeDartCallback" + ": A background call could not be handled in Dart as no background Flutter Engine created. Call was queued."
                );
                queue.add(flutterCall);
            } else {
                dispatchCall(flutterCall);
            }

        }

    }

    // Received when a message is sent from Dart.
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final String tag = "BackgroundFlutterExecutor::onMethodCall";
        Log.d("MPCPlugin", tag + ": method:" + call.method);
        // The queue is flushed inside the lock before the flag is set. A concurrent
        // executeDartCallback waits, so its call is posted after every queued one and ordering
        // holds. Any other method name gets notImplemented.
        if ("initialized".equals(call.method)) {
            synchronized (initialized) {
                Log.d("MPCPlugin", tag + ": queue.size:" + queue.size());

                while (!queue.isEmpty()) {
                    FlutterCall nextCall = queue.remove();
                    dispatchCall(nextCall);
                }

                initialized.set(true);
            }
            result.success(true);
        }else{
            result.notImplemented();
        }
    }


     /**
      * Immutable value describing one call to the Dart dispatcher: method name, user callback
      * handle and arguments.
      */
     public static final class FlutterCall {
        private final String methodName;
        // The callback handle representing the Dart method to be invoked.
        private final long userCallbackHandle;
        private final Object arguments;

        public FlutterCall(String methodName, long userCallbackHandle, Object arguments) {
            this.methodName = methodName;
            this.userCallbackHandle = userCallbackHandle;
            this.arguments = arguments;
        }

        public final String getMethodName() {
            return this.methodName;
        }

        public final long getUserCallbackHandle() {
            return this.userCallbackHandle;
        }

        public final Object getArguments() {
            return this.arguments;
        }

        public boolean equals(Object other) {
            if (this == other) {
                return true;
            } else if (!(other instanceof FlutterCall)) {
                return false;
            } else {
                FlutterCall otherCall = (FlutterCall) other;
                if (!Objects.equals(this.methodName, otherCall.methodName)) {
                    return false;
                } else if (this.userCallbackHandle != otherCall.userCallbackHandle) {
                    return false;
                } else {
                    return Objects.equals(this.arguments, otherCall.arguments);
                }
            }
        }

        /**
         * Combines the fields with multiplier 31. For example, name "a" (97), handle 1 and null
         * arguments give (97·31+1)·31+0 = 93248.
         */
        public int hashCode() {
            int result = this.methodName.hashCode();
            result = result * 31 + Long.hashCode(this.userCallbackHandle);
            result = result * 31;
            Object arguments = this.arguments;
            return result + (arguments == null ? 0 : arguments.hashCode());
        }

        public String toString() {
            return "FlutterCall(methodName=" + this.methodName + ", userCallbackHandle=" + this.userCallbackHandle + ", arguments=" + this.arguments + ')';
        }
    }
}
