// Stands in for the Flutter engine's EventChannel (the engine is not served by any registry).
// Native code sets a StreamHandler on the engine's messenger; the Dart side's part listens on the
// Dart end of that messenger with receiveBroadcastStream.
package io.flutter.plugin.common;

public final class EventChannel {
    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            // Every message, even a cancel, reaches onListen; the engine sends a cancel to
            // onCancel.
            handler.onListen(((MethodCall) message).arguments, event -> messenger.send(name, event, null));
            reply.reply(null);
        });
    }

    /** The Dart side's listen: each event that native code sends reaches the listener. */
    public void receiveBroadcastStream(Object arguments, EventSink listener) {
        messenger.setMessageHandler(name, (event, reply) -> listener.success(event));
        messenger.send(name, new MethodCall("listen", arguments), null);
    }
}
