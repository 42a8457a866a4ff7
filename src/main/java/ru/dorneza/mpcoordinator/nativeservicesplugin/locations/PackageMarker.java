/*
 * Declares an empty public class with no fields or methods.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.locations;

public class PackageMarker {
}
