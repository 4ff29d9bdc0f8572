/*
 * Merges several device providers into one. The constructor gathers each provider's parser into a
 * single composite parser, and getKnownDevices unions the providers' permission groups. getManager
 * builds one composite manager over the providers' managers the first time it is asked and returns
 * that same instance afterwards.
 */
package ru.ixrevia.transport.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.channel.ChannelParser;
import ru.ixrevia.common.permission.PermissionGroup;
import ru.ixrevia.transport.manager.device.AbstractDeviceManager;
import ru.ixrevia.transport.manager.device.CompositeDeviceManager;
import ru.ixrevia.transport.manager.device.DeviceProvider;

public class CompositeDeviceProvider implements DeviceProvider {

    private final DeviceProvider[] providers;
    private CompositeChannelParser loader;
    /**
     * Created lazily with double-checked locking; volatile so a thread that skips the lock sees a
     * fully built manager.
     */
    private volatile CompositeDeviceManager manager;

    public CompositeDeviceProvider(DeviceProvider... providers) {
        this.providers = providers;
        ChannelParser[] loaders = new ChannelParser[providers.length];
        for (int i = 0; i < providers.length; i++) {
            loaders[i] = providers[i].getLoader();
        }
        loader = new CompositeChannelParser(loaders);
    }

    @Override
    public PermissionGroup getKnownDevices() {
        PermissionGroup groups = new PermissionGroup();
        for (DeviceProvider provider : providers) {
            PermissionGroup next = provider.getKnownDevices();
            // A provider without known devices may return null; it is skipped.
            if (next != null) {
                groups.addAll(next);
            }
        }
        return groups;
    }

    @Override
    public ChannelParser getLoader() {
        return loader;
    }

    @Override
    public CompositeDeviceManager getManager(Context context) {
        if (manager == null) {
            synchronized (this) {
                if (manager == null) {
                    // Every child manager gets the application context, so the cached composite
                    // holds no activity context.
                    Context appContext = context.getApplicationContext();
                    List<AbstractDeviceManager> list = new ArrayList<>();
                    for (DeviceProvider provider : providers) {
                        AbstractDeviceManager mgr = provider.getManager(appContext);
                        // Providers that return null are left out, so the composite may have fewer
                        // managers than there are providers.
                        if (mgr != null) {
                            list.add(mgr);
                        }
                    }
                    AbstractDeviceManager[] managers = list.toArray(new AbstractDeviceManager[0]);
                    manager = new CompositeDeviceManager(appContext, managers);
                    return manager;
                } else {
                    return manager;
                }
            }
        } else {
            return manager;
        }
    }
}
