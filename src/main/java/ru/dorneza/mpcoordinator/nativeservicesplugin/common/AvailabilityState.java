/*
 * Three-valued availability status: unknown, available or unavailable.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

public enum AvailabilityState{
    UNKNOWN,
    AVAILABLE,
    UNAVAILABLE,
}
