package app.output;

import app.research.device.ByteSink;
import app.research.device.PacketListener;

/**
 * Implements both ByteSink and PacketListener and declares no members of its own; subclasses supply both
 * callbacks.
 */
public abstract class DongleDataHandler implements ByteSink, PacketListener {
}
