package ru.ixrevia.ecgdongle.view;

import androidx.fragment.app.FragmentManager;

/**
 * Implemented by objects that can return a FragmentManager.
 */
public interface FragmentManagerProvider {
    FragmentManager getFragmentManager();
}
