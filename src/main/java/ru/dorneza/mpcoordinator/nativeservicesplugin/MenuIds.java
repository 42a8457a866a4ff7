/*
 * Exposes the view resource ids of three menu items and a bottom navigation view as plain int
 * constants.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin;

public final class MenuIds {
    public static final int menuItemRequest = R.id.request;
    public static final int menuItemStartTracking = R.id.start_tracking;
    public static final int menuItemStopTracking = R.id.stop_tracking;
    public static final int bottomNavigation = R.id.bottom_navigation;
}
