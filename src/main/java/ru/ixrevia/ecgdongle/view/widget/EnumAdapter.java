/*
 * Feeds enum constants to an ArrayAdapter as strings. Each constant shows its label() when it
 * implements Labeled, and its name() otherwise. The strings are computed once at construction, so
 * adapter positions follow the order of the given array.
 */
package ru.ixrevia.ecgdongle.view.widget;

import android.content.Context;
import android.widget.ArrayAdapter;

public class EnumAdapter<T extends Enum> extends ArrayAdapter<String> {

    public EnumAdapter(Context ctx, int textViewResourceId, T[] objects) {
        super(ctx, textViewResourceId, labelsOf(objects));
    }

    private static String[] labelsOf(Enum[] values) {
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            Enum e = values[i];
            if (e instanceof Labeled) {
                result[i] = ((Labeled) e).label();
            } else {
                result[i] = e.name();
            }
        }

        return result;
    }
}
