// Stands in for the Flutter engine's DartExecutor (the engine is not served by any registry).
// It holds the two ends of one engine's messenger: the native end that plug-ins get, and the Dart
// end that the Dart side's part (a test or the example) uses.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

public class DartExecutor {
    private final End nativeEnd = new End();
    private final End dartEnd = new End();

    public DartExecutor() {
        nativeEnd.peer = dartEnd;
        dartEnd.peer = nativeEnd;
    }

    public BinaryMessenger getBinaryMessenger() {
        return nativeEnd;
    }

    public BinaryMessenger getDartMessenger() {
        return dartEnd;
    }

    /** Runs the "Dart" entry registered under the callback's handle with this engine's Dart end. */
    public void executeDartCallback(DartCallback dartCallback) {
        dartCallback.callbackInformation.run(dartEnd);
    }

    public static class DartCallback {
        public final AssetManager androidAssetManager;
        public final String pathToBundle;
        public final FlutterCallbackInformation callbackInformation;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle,
                            FlutterCallbackInformation callbackInformation) {
            this.androidAssetManager = androidAssetManager;
            this.pathToBundle = pathToBundle;
            this.callbackInformation = callbackInformation;
        }
    }

    private static final class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
        private End peer;

        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            // Handler and reply run inside send on the calling thread; the engine delivers to Dart
            // later.
            BinaryReply reply = callback != null ? callback : ignored -> { };
            BinaryMessageHandler handler = peer.handlers.get(channel);
            if (handler == null) {
                reply.reply(null);
            } else {
                handler.onMessage(message, reply);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }
    }
}
