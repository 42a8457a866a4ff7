/*
 * Single-instance checker for location and activity-recognition runtime permissions. On SDK levels
 * below the one where a permission became a runtime permission, it reports the permission as
 * granted. Every check on a newer SDK needs AppContext to hold a context.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import java.util.Objects;

import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext;

public final class PermissionChecker {
    public static final PermissionChecker instance = new PermissionChecker();

    /**
     * Background location became a separate runtime permission in API 29 (Q); below that this
     * returns true without checking.
     */
    public  boolean hasBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(Objects.requireNonNull(AppContext.INSTANCE.getContext()),
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else return true;

    }

    /**
     * Runtime permission checks exist from API 23 (M); on older devices it returns true, because
     * permissions were granted at install.
     */
    public  boolean hasFineLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(Objects.requireNonNull(AppContext.INSTANCE.getContext()),
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        } else return true;

    }


    /**
     * ACTIVITY_RECOGNITION is checked only from API 29 (Q); older devices return true.
     */
    public  boolean hasActivityRecognitionPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return ContextCompat.checkSelfPermission(Objects.requireNonNull(AppContext.INSTANCE.getContext()),
                    Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED;
        } else return true;

    }


    private PermissionChecker() {
    }
}
