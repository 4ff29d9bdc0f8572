/*
 * Contract for views that write their state into a Bundle and later read it back from one.
 */
package ru.ixrevia.ecgdongle.view;

import android.os.Bundle;

public interface StatefulView {
    void onSaveInstanceState(Bundle bundle);
    void restoreState(Bundle bundle);
}
