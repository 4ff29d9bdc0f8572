/*
 * Base for a manager that watches one kind of device. Subclasses supply lookup and the
 * onStart/onStop hooks, while this class tracks the current device and fans found and lost events
 * out to its listeners. Three flags decide when the hooks run: start runs onStart only on its
 * first call, and stop and setSuspended run onStop only once the manager has started, is no longer
 * running and is not suspended.
 */
package ru.ixrevia.transport.manager.device;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.ixrevia.transport.device.DeviceType;
import ru.ixrevia.transport.device.IDevice;
import ru.ixrevia.transport.device.ReplyMode;

public abstract class AbstractDeviceManager {
    private final ArrayList<DeviceListener> listeners = new ArrayList<>();
    protected final Context appContext;
    /**
     * Example: start(), then setSuspended(true), then stop() leaves the manager started because it
     * is suspended; a later setSuspended(false) calls onStop and clears started.
     */
    protected boolean started, running, suspended;
    protected volatile IDevice device;

    public AbstractDeviceManager(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public abstract void handleEvent(ReplyMode mode);

    @Nullable
    public abstract IDevice findDevice(Object source);

    @Nullable
    public abstract IDevice getDevice(@Nullable DeviceType deviceType);

    public abstract boolean supports(@Nullable DeviceType deviceType);

    public abstract boolean isAvailable(@Nullable DeviceType deviceType);

    protected void handleDeviceLost(IDevice lostDevice) {
        device = null;
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDeviceLost(lostDevice, false);
        }
        onStop();
    }

    private void stopIfIdle() {
        if (started && !running && !suspended) {
            started = false;
            onStop();
        }
    }

    protected void handleDeviceFound(IDevice foundDevice) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onDeviceFound(foundDevice, false);
        }
    }

    protected abstract void onStart();

    protected abstract void onStop();

    public void start() {
        running = true;
        if (!started) {
            started = true;
            onStart();
        }
    }

    public void stop() {
        running = false;
        stopIfIdle();
    }

    public void addListener(DeviceListener listener, boolean newSession) {
        // Duplicates are ignored, so a listener is added and replayed at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            if (newSession) {
                // With newSession the new listener is told the current state at once, with true as
                // the second argument: found if a device is held and available, otherwise lost,
                // possibly with a null device.
                if (device != null && device.isAvailable(appContext)) {
                    listener.onDeviceFound(device, true);
                } else {
                    listener.onDeviceLost(device, true);
                }
            }
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
        stopIfIdle();
    }

    public void removeListener(DeviceListener listener) {
        listeners.remove(listener);
    }
}
