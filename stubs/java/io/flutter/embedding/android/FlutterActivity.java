// Stands in for the Flutter engine's FlutterActivity (the engine is not served by any registry):
// a plain activity that shows no Flutter view.
package io.flutter.embedding.android;

import android.app.Activity;

public class FlutterActivity extends Activity {
}
