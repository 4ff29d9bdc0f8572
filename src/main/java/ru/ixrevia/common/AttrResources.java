/*
 * Holds int ids for attribute resources, one public constant per resource, referenced by field
 * name.
 */
package ru.ixrevia.common;

public final class AttrResources {
    public static final int actions = 2130903040;
    public static final int quality = 2130903044;
    public static final int sex_array = 2130903045;
}
