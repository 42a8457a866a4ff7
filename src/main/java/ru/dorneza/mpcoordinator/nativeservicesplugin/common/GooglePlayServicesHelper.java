/*
 * Single-instance helper that asks GoogleApiAvailability whether Play services are usable on the
 * application context and can show its error notification. Every method throws if AppContext has
 * no context.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Objects;

import ru.dorneza.mpcoordinator.nativeservicesplugin.AppContext;

public final class GooglePlayServicesHelper {
    public static final GooglePlayServicesHelper instance = new GooglePlayServicesHelper();

    /**
     * Returns the raw ConnectionResult code; only SUCCESS counts as available in
     * isPlayServicesAvailable.
     */
    public int getPlayServicesStatus() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        Context context = Objects.requireNonNull(AppContext.INSTANCE.getContext());
        return availability.isGooglePlayServicesAvailable(context);
    }

    public boolean isPlayServicesAvailable() {
        return this.getPlayServicesStatus() == ConnectionResult.SUCCESS;
    }

    /**
     * Queries the status again rather than reusing a stored value, then passes that error code to
     * the library's system error notification.
     */
    public void showErrorNotification() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int errorCode = apiAvailability.isGooglePlayServicesAvailable(Objects.requireNonNull(AppContext.INSTANCE.getContext()));

        apiAvailability.showErrorNotification(Objects.requireNonNull(AppContext.INSTANCE.getContext()), errorCode);
    }

    private GooglePlayServicesHelper() {
    }
}
