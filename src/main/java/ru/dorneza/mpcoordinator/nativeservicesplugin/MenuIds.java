package ru.dorneza.mpcoordinator.nativeservicesplugin;

/**
 * Resource ids for menu items and the bottom navigation view.
 */
public final class MenuIds {
    public static final int menuItemFirst = R.id.request;
    public static final int menuItemSecond = R.id.start_tracking;
    public static final int menuItemThird = R.id.stop_tracking;
    public static final int menuItemFourth = R.id.bottom_navigation;
}
