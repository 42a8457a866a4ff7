/*
 * Flutter application class that installs MultiDex once the base context is attached, ahead of
 * onCreate.
 */
package ru.dorneza.mpcoordinator

import android.content.Context
import androidx.multidex.MultiDex
import io.flutter.app.FlutterApplication

class Application: FlutterApplication() {
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }
}
