/*
 * Base for method-call handlers: holds a channel name prefix fixed at construction and a channel
 * that subclasses assign and read.
 */
package ru.dorneza.mpcoordinator.nativeservicesplugin.common;

import io.flutter.plugin.common.MethodChannel;

public abstract class ChannelHandler implements MethodChannel.MethodCallHandler {
    private final String namePrefix;
    public ChannelHandler(String namePrefix) {
        this.namePrefix = namePrefix;
    }

    /**
     * Null until a subclass assigns it; subclasses can reach it directly or through the accessors.
     */
    protected MethodChannel channel;


    protected final MethodChannel getChannel() {
        return channel;
    }

    protected final void setChannel(MethodChannel channel) {
        this.channel = channel;
    }

    protected final String getNamePrefix() {
        return namePrefix;
    }

}
