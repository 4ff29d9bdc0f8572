/*
 * Wraps a StartScanningConfig with a retry flag. The config's session is read once in the
 * constructor, while the device is read from the config on each call.
 */
package ru.ixrevia.ecgdongle.service;

import app.research.device.Persistable;

import ru.ixrevia.ecgdongle.model.StartScanningConfig;
import ru.ixrevia.transport.device.IDevice;

public class ScanRequest {
    private final boolean retry;
    private final Persistable session;
    final StartScanningConfig config;

    public ScanRequest(StartScanningConfig config, boolean isRetry) {
        this.config = config;
        session = config.getSession();
        retry = isRetry;
    }

    public StartScanningConfig getConfig() {
        return config;
    }

    public IDevice getDevice() {
        return config.device;
    }

    public Persistable getSession() {
        return session;
    }
}
