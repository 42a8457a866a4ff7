// Stands in for the Flutter engine's BinaryMessenger (the engine is not served by any registry).
// No codec: each message object is passed to the other side as it is.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    interface BinaryReply {
        /** A null reply means that no handler answered. */
        void reply(Object reply);
    }

    /** Delivers the message to the other side's handler of the channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Handles the messages that the other side sends on the channel; null removes the handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
