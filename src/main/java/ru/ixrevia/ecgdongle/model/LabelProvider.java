/*
 * Provides a display label, resolved through a context so resources can be reached.
 */
package ru.ixrevia.ecgdongle.model;

import android.content.Context;

public interface LabelProvider {
    String getLabel(final Context context);
}
