package ru.dorneza.mpcoordinator.nativeservicesplugin

import android.content.Context

/**
 * The application context shared by the plug-in's handlers, services and helpers; null until the
 * plug-in attaches to an engine or a service or receiver initializes it.
 */
object AppContext {
    private var appContext: Context? = null

    fun getContext(): Context? = appContext

    /**
     * Keeps the context exactly as given; initialize instead stores only the application context.
     */
    fun setContext(context: Context?) {
        appContext = context
    }

    fun initialize(context: Context) {
        appContext = context.applicationContext
    }
}
