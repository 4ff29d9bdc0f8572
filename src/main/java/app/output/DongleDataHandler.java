package app.output;

import app.research.device.ByteSink;
import app.research.device.PacketListener;

/**
 * Implements both ByteSink and PacketListener and declares no members of its own.
 */
public class DongleDataHandler implements ByteSink, PacketListener {
}
