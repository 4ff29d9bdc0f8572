/*
 * Lists the device kinds: USB, Jack, Microphone, BLE4 and Virtual.
 */
package ru.ixrevia.transport.device;

public enum DeviceType {
    USB,
    Jack,
    Microphone,
    BLE4,
    Virtual
}
