package ru.ixrevia.ecgdongle.view;

import androidx.fragment.app.j;

/**
 * Implemented by objects that can return a j instance.
 */
public interface FragmentManagerProvider {
    j getFragmentManager();
}
