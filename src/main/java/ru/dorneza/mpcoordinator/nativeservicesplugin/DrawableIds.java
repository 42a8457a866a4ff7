/*
 * Exposes the notification icon drawable resource ids in three sizes as plain int constants that
 * other code can reference.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin;

public final class DrawableIds {
    public static final int drawableIconMedium = R.drawable.ic_mpcoordinator_notification_medium;
    public static final int drawableIconLarge = R.drawable.ic_mpcoordinator_notification_large;
    public static final int drawableIconSmall = R.drawable.ic_mpcoordinator_notification_small;
}
