/*
 * Registers the Flutter plugin, which passes engine lifecycle events to five method-call handlers
 * and keeps the current activity in a shared holder. On engine attach, it stores the application
 * context in AppContext first and then attaches the handlers, logger first. On engine detach, it
 * detaches them in a different order and the logger goes last. Activity attach and reattach store
 * the binding's activity. Both kinds of activity detach clear it to null, so code reading the
 * holder must expect null between detach and reattach.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin;

import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import ru.dorneza.mpcoordinator.nativeservicesplugin.device.DeviceCallHandler;
import ru.dorneza.mpcoordinator.nativeservicesplugin.geo.GeoCallHandler;
import ru.dorneza.mpcoordinator.nativeservicesplugin.locations.LocationsCallHandler;
import ru.dorneza.mpcoordinator.nativeservicesplugin.logging.LoggerCallHandler;
import ru.dorneza.mpcoordinator.nativeservicesplugin.tracker.TrackerCallHandler;

public final class NativeServicesPlugin implements FlutterPlugin, ActivityAware {

    /**
     * Each of the five handlers gets the same prefix string, which ChannelHandler keeps as its
     * name prefix.
     */
    private final GeoCallHandler geoChannelHandler = new GeoCallHandler("ru.dorneza.coordinator/plugin");
    private final DeviceCallHandler deviceChannelHandler = new DeviceCallHandler("ru.dorneza.coordinator/plugin");
    private final LoggerCallHandler loggerChannelHandler = new LoggerCallHandler("ru.dorneza.coordinator/plugin");
    private final LocationsCallHandler locationsChannelHandler = new LocationsCallHandler("ru.dorneza.coordinator/plugin");
    private final TrackerCallHandler trackerChannelHandler = new TrackerCallHandler("ru.dorneza.coordinator/plugin");

    public NativeServicesPlugin() {
        Log.d("MPCPlugin", "NativeServicesPlugin::init");
    }


    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Log.d("MPCPlugin", "NativeServicesPlugin::onAttachedToActivity");
        ActivityHolder.Companion.setActivity(binding.getActivity());
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Log.d("MPCPlugin", "NativeServicesPlugin::onAttachedToEngine");
        // The context is stored before any handler attaches, so code reached during attach that
        // reads AppContext finds it set. ContextProvider and the helpers in this package throw
        // through requireNonNull while it is empty.
        AppContext.INSTANCE.setContext(binding.getApplicationContext());

        // The logger attaches first and detaches last, so it stays attached while every other
        // handler attaches and detaches.
        loggerChannelHandler.onAttachedToEngine(binding);
        geoChannelHandler.onAttachedToEngine(binding);
        deviceChannelHandler.onAttachedToEngine(binding);
        locationsChannelHandler.onAttachedToEngine(binding);
        trackerChannelHandler.onAttachedToEngine(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        Log.d("MPCPlugin", "NativeServicesPlugin::onDetachedFromActivity");
        ActivityHolder.Companion.setActivity(null);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        Log.d("MPCPlugin", "NativeServicesPlugin::onDetachedFromActivityForConfigChanges");
        // A configuration change also clears the activity, and
        // onReattachedToActivityForConfigChanges restores it from the new binding.
        ActivityHolder.Companion.setActivity(null);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        Log.d("MPCPlugin", "NativeServicesPlugin::onDetachedFromEngine");
        locationsChannelHandler.onDetachedFromEngine(binding);
        trackerChannelHandler.onDetachedFromEngine(binding);
        deviceChannelHandler.onDetachedFromEngine(binding);
        geoChannelHandler.onDetachedFromEngine(binding);
        loggerChannelHandler.onDetachedFromEngine(binding);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        Log.d("MPCPlugin", "NativeServicesPlugin::onReattachedToActivityForConfigChanges");
        ActivityHolder.Companion.setActivity(binding.getActivity());
    }
}
