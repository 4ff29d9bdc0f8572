/*
 * Holds int ids for plural resources, one public constant per resource.
 */
package ru.ixrevia.common;

public final class PluralResources {
    public static final int age = 2131689472;
    public static final int days = 2131689473;
}
