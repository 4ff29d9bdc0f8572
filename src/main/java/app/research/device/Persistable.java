/*
 * Marker type that makes implementers Serializable and adds no methods.
 */
package app.research.device;

import java.io.Serializable;

public interface Persistable extends Serializable {}
