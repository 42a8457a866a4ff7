// Stands in for the Flutter engine's FlutterCallbackInformation (the engine is not served by any
// registry). The Dart side's part registers a "Dart" entry under a callback handle, as Dart's
// callback handles name a Dart function; DartExecutor.executeDartCallback runs it.
package io.flutter.view;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.plugin.common.BinaryMessenger;

public final class FlutterCallbackInformation {
    private static final Map<Long, FlutterCallbackInformation> registered = new HashMap<>();

    /**
     * Carries no callback name, class name or library path, unlike the engine's class.
     */
    private final Consumer<BinaryMessenger> entry;

    private FlutterCallbackInformation(Consumer<BinaryMessenger> entry) {
        this.entry = entry;
    }

    public static synchronized FlutterCallbackInformation lookupCallbackInformation(long handle) {
        return registered.get(handle);
    }

    /** The entry gets the Dart end of the messenger of the engine that runs it. */
    public static synchronized void register(long handle, Consumer<BinaryMessenger> entry) {
        registered.put(handle, new FlutterCallbackInformation(entry));
    }

    public void run(BinaryMessenger dartMessenger) {
        entry.accept(dartMessenger);
    }
}
