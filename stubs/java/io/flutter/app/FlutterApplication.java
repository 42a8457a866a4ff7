// Stands in for the Flutter engine's FlutterApplication (the engine is not served by any registry).
package io.flutter.app;

import android.app.Application;

/**
 * Its onCreate starts no Flutter loading, unlike the engine's class.
 */
public class FlutterApplication extends Application {
}
