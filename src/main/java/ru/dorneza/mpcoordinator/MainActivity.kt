/*
 * Flutter host activity using the default FlutterActivity behaviour unchanged.
 */
package ru.dorneza.mpcoordinator

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity() {
}
