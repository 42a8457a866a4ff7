// Stands in for the Flutter engine's FlutterMain (the engine is not served by any registry):
// there is no Dart code to load, so initialization completes at once.
package io.flutter.view;

import android.content.Context;
import android.os.Handler;

public final class FlutterMain {
    private FlutterMain() {
    }

    public static void startInitialization(Context applicationContext) {
    }

    public static void ensureInitializationCompleteAsync(Context applicationContext, String[] args,
                                                         Handler callbackHandler, Runnable callback) {
        callbackHandler.post(callback);
    }

    public static String findAppBundlePath() {
        return "flutter_assets";
    }
}
