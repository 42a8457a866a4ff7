/*
 * Base for components that read the application context from AppContext and must react to
 * heartbeat, service-created and service-destroyed events.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

import android.content.Context;

import java.util.Objects;

import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext;

abstract public class ContextProvider {
    /**
     * Throws NullPointerException while AppContext holds no context.
     */
    public final Context getContext(){
        return Objects.requireNonNull(AppContext.INSTANCE.getContext());
    }

    public abstract void onHeartbeat();

    public abstract void onServiceCreated();

    public abstract void onServiceDestroyed();
}
