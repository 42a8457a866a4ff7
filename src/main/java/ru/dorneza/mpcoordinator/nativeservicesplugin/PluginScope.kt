package ru.dorneza.mpcoordinator.nativeservicesplugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Coroutines of the plug-in run on the main thread; one failing child does not cancel the others.
 */
object PluginScope {
    /**
     * Children must not block, since they run on the UI thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
