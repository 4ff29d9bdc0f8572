package ru.ixrevia.transport.device;

/**
 * Extent of a device layout as rows, columns and depth.
 */
public interface DeviceGeometry {
    int getRows();
    int getColumns();
    int getDepth();
}
