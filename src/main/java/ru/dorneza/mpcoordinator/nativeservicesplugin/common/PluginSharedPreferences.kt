package ru.dorneza.mpcoordinator.nativeservicesplugin.common

import android.content.Context
import android.content.SharedPreferences

/**
 * The plug-in's preferences file, as SharedPreferencesKt gives it to Java callers.
 */
fun Context.getPluginSharedPreferences(): SharedPreferences =
    SharedPreferencesKt.getPluginSharedPreferences(this)
