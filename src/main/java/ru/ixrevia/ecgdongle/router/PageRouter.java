/*
 * Maps a Page to the fragment that shows it, its background color and fullscreen choice.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

public interface PageRouter {
    boolean isFragmentFor(Fragment fragment, Page page);

    Fragment createFragment(Page page, List<String> searchTags);

    int getBackgroundColor(Page page, Context context);

    boolean isFullscreen(Page page);
}
