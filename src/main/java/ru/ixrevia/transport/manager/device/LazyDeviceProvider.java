/*
 * Base provider that holds a fixed channel parser and builds its device manager through
 * createManager on the first getManager call, caching it for later calls.
 */
package ru.ixrevia.transport.manager.device;

import android.content.Context;

import app.channel.ChannelParser;

public abstract class LazyDeviceProvider implements DeviceProvider {
    private volatile AbstractDeviceManager manager;
    private final ChannelParser loader;

    public LazyDeviceProvider(ChannelParser loader) {
        this.loader = loader;
    }

    @Override
    public AbstractDeviceManager getManager(Context context) {
        if (manager == null) {
            // The lock is the class object, so all instances share it; the volatile field lets
            // later calls skip the lock once the manager is set.
            synchronized (LazyDeviceProvider.class) {
                if (manager == null) {
                    manager = createManager(context.getApplicationContext());
                }
            }
        }
        return manager;
    }

    @Override
    public ChannelParser getLoader() {
        return loader;
    }

    protected abstract AbstractDeviceManager createManager(Context context);
}
