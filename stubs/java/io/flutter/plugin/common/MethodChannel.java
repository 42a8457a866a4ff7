// Stands in for the Flutter engine's MethodChannel (the engine is not served by any registry).
// The same class serves both sides: native code on the engine's messenger, the Dart side's part
// (played by a test or the example) on the Dart end of that messenger.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls the other side's handler; a channel with no handler answers notImplemented. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments), reply -> {
            if (callback == null) {
                return;
            }
            if (reply == null) {
                callback.notImplemented();
            } else {
                Envelope envelope = (Envelope) reply;
                if (envelope.errorCode == null) {
                    callback.success(envelope.value);
                } else {
                    callback.error(envelope.errorCode, envelope.errorMessage, envelope.value);
                }
            }
        });
    }

    /** A handler that throws is answered with an error, as the engine does. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            // Nothing stops a second reply here; the engine throws on one.
            Result result = new Result() {
                @Override
                public void success(Object value) {
                    reply.reply(new Envelope(value, null, null));
                }

                @Override
                public void error(String errorCode, String errorMessage, Object errorDetails) {
                    reply.reply(new Envelope(errorDetails, errorCode, errorMessage));
                }

                @Override
                public void notImplemented() {
                    reply.reply(null);
                }
            };
            try {
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // The message is e.toString() here; the engine sends getMessage() with the stack
                // trace.
                result.error("error", e.toString(), null);
            }
        });
    }

    /** A reply passed back without a codec: a value, or an error code with its message. */
    private static final class Envelope {
        final Object value;
        final String errorCode;
        final String errorMessage;

        Envelope(Object value, String errorCode, String errorMessage) {
            this.value = value;
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }
}
