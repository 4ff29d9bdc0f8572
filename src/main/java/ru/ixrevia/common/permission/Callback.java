/*
 * Single completion hook run when a permission or group request flow ends.
 */
package ru.ixrevia.common.permission;

public interface Callback {
	void onComplete();
}
