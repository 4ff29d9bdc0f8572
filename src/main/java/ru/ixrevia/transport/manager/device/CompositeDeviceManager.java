/*
 * Presents several device managers as one. Events, start/stop, suspension, the lifecycle hooks and
 * listener registration are forwarded to every child, while lookups ask the children in array
 * order and take the first answer. getDevice can favour a preferred device type when no type is
 * asked for, and the ...For helpers route a listener to the one child that supports a given
 * device's type.
 */
package ru.ixrevia.transport.manager.device;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.ReplyMode;

public class CompositeDeviceManager extends AbstractDeviceManager {

    private final AbstractDeviceManager[] managers;
    /**
     * Volatile so getDevice sees a value set from another thread; it is read once into a local, so
     * one call uses a single value.
     */
    private volatile DeviceType preferredType;

    public CompositeDeviceManager(Context context, AbstractDeviceManager... managers) {
        super(context);
        this.managers = managers;
    }

    @Override
    public void handleEvent(ReplyMode mode) {
        for (AbstractDeviceManager manager : managers) {
            manager.handleEvent(mode);
        }
    }

    @Nullable
    @Override
    public IDevice findDevice(Object source) {
        for (AbstractDeviceManager manager : managers) {
            IDevice device = manager.findDevice(source);
            if (device != null) {
                return device;
            }
        }
        return null;
    }

    /**
     * A device of this type, when one is found, wins over other devices in getDevice(null).
     */
    public void setPreferredType(@Nullable DeviceType type) {
        preferredType = type;
    }

    @Nullable
    @Override
    public IDevice getDevice(@Nullable DeviceType deviceType) {
        DeviceType preferred = preferredType;
        // This branch runs only for a null type; the recursive call passes a non-null type and so
        // cannot re-enter it. If no device of the preferred type exists, the search falls through
        // to the general loop.
        if (deviceType == null && preferred != null && supports(preferred)) {
            final IDevice dev = getDevice(preferred);
            if (dev != null) {
                return dev;
            }
        }
        for (int i = 0; i < managers.length; i++) {
            final AbstractDeviceManager mgr = managers[i];
            // With a null type each child is asked with null; otherwise only children that support
            // the type are asked. Example: children A and B both support a type and A returns
            // null, so B's device is returned.
            if (deviceType == null || mgr.supports(deviceType)) {
                final IDevice dev = mgr.getDevice(deviceType);
                if (dev != null) {
                    return dev;
                }
            }
        }
        return null;
    }

    @Override
    public boolean supports(@Nullable DeviceType deviceType) {
        for (int i = 0; i < managers.length; i++) {
            if (managers[i].supports(deviceType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAvailable(@Nullable DeviceType deviceType) {
        for (int i = 0; i < managers.length; i++) {
            final AbstractDeviceManager mgr = managers[i];
            if (mgr.supports(deviceType) && mgr.isAvailable(deviceType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void start() {
        // Only the running flag is set; the composite's own started flag stays false, because each
        // child's start tracks its own started flag and calls its own onStart.
        running = true;
        for (int i = 0; i < managers.length; i++) {
            managers[i].start();
        }
    }

    @Override
    public void stop() {
        running = false;
        for (int i = 0; i < managers.length; i++) {
            managers[i].stop();
        }
    }

    @Override
    public void addListener(DeviceListener listener, boolean newSession) {
        // The newSession flag is not passed on: every child receives false, so no current state is
        // replayed to the listener.
        for (int i = 0; i < managers.length; i++) {
            managers[i].addListener(listener, false);
        }
    }

    @Override
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        for (int i = 0; i < managers.length; i++) {
            managers[i].setSuspended(suspended);
        }
    }

    @Override
    protected void onStart() {
        for (int i = 0; i < managers.length; i++) {
            managers[i].onStart();
        }
    }

    @Override
    protected void onStop() {
        for (int i = 0; i < managers.length; i++) {
            managers[i].onStop();
        }
    }

    @Override
    public void removeListener(DeviceListener listener) {
        for (int i = 0; i < managers.length; i++) {
            managers[i].removeListener(listener);
        }
    }

    public List<IDevice> getDevices() {
        List<IDevice> list = new ArrayList<>();
        // Queries every device type in declaration order; a device returned for several types is
        // listed once, compared with equals.
        for (DeviceType type : DeviceType.values()) {
            IDevice device = getDevice(type);
            if (device != null && !list.contains(device)) {
                list.add(device);
            }
        }
        return list;
    }

    /**
     * Same order as getDevice: the first child that supports the type, or null when none does.
     */
    public AbstractDeviceManager findManager(DeviceType type) {
        for (int i = 0; i < managers.length; i++) {
            AbstractDeviceManager mgr = managers[i];
            if (mgr.supports(type)) {
                return managers[i];
            }
        }
        return null;
    }

    public void addListenerFor(IDevice device, DeviceListener listener, boolean newSession) {
        AbstractDeviceManager mgr = findManager(device.getType());
        if (mgr != null) {
            mgr.addListener(listener, newSession);
        }
    }

    public void removeListenerFor(IDevice device, DeviceListener listener) {
        // With no device to pick a child, the listener is removed from all of them.
        if (device == null) {
            for (int i = 0; i < managers.length; i++) {
                managers[i].removeListener(listener);
            }
        } else {
            AbstractDeviceManager mgr = findManager(device.getType());
            if (mgr != null) {
                mgr.removeListener(listener);
            }
        }
    }
}
