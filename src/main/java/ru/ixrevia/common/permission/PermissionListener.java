/*
 * Observer interface used by Permission to report its request outcome to listeners.
 */
package ru.ixrevia.common.permission;

public interface PermissionListener {
	void onFinished(final Permission p, final boolean cancelled);

	void onAttached(final Permission p);
}
