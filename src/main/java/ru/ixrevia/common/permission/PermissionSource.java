/*
 * Marker type with no methods, accepted by PermissionManager.request and addPermission.
 */
package ru.ixrevia.common.permission;

public interface PermissionSource {
}
