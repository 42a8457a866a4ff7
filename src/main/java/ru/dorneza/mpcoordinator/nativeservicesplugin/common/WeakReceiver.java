/*
 * Broadcast receiver base that holds its target only weakly. A registered receiver therefore does
 * not keep the target alive, and get() on the reference can return null.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

import android.content.BroadcastReceiver;

import java.lang.ref.WeakReference;

public abstract class WeakReceiver<T> extends BroadcastReceiver {
    private final WeakReference<T> reference;

    public WeakReceiver(T referent) {
        this.reference = new WeakReference<T>(referent);
    }

    protected final WeakReference<T> getReference() {
        return reference;
    }

}
