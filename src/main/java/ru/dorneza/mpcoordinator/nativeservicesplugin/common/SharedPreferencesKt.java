/*
 * Opens the plugin's private preferences file, the same file name BackgroundFlutterExecutor reads
 * its dispatcher handle from.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

import android.content.Context;
import android.content.SharedPreferences;

public final class SharedPreferencesKt {
    public static final SharedPreferences getPluginSharedPreferences(Context context) {
        return context.getSharedPreferences("ru.dorneza.nativeservicesplugin", Context.MODE_PRIVATE);
    }
}
