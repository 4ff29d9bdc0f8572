/*
 * Contract for demo signal producers: start prepares the data, after which each nextChunk call
 * yields one chunk.
 */
package ru.ixrevia.transport.demo;

import ru.ixrevia.transport.device.DeviceSession;

public interface SignalSource {
	void start();
	DeviceSession nextChunk();
}
