/*
 * Turns a Page into its Android fragment and styling, keyed on the page's numeric code.
 * createFragment and getBackgroundColor both switch on the codes that Page.pageTag names, so a new
 * page code needs a case in each. Codes with no fragment yield null, and codes with no listed
 * color get a fixed light grey.
 */
package ru.ixrevia.ecgdongle.router;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.List;

import ru.ixrevia.ecgdongle.fragment.detection.DongleDetectionFragment;
import ru.ixrevia.ecgdongle.fragment.research.ResearchFragment;
import ru.ixrevia.ecgdongle.ui.HelpNoDongleFragment;
import ru.ixrevia.ecgdongle.ui.InstructionsFragment;
import ru.ixrevia.ecgdongle.ui.cards.ResearchResultsFragment;
import ru.ixrevia.petnet.R;

// page codes are the ones listed in Page.pageTag
public class DefaultPageRouter implements PageRouter {
    /**
     * The answer comes from the page's mode state alone; the fragment argument is not consulted.
     */
    @Override
    public boolean isFragmentFor(Fragment fragment, Page page) {
        return page.isModeOn();
    }

    @Override
    public Fragment createFragment(Page page, List<String> searchTags) {
        // Codes 21 and 22, and any unlisted code, reach default and get null, so a caller can
        // receive no fragment.
        switch (page.code) {
            case 20:
                return ResearchResultsFragment.newInstance(page, searchTags);
            case 19:
                return ResearchFragment.newInstance(page, searchTags);
            case 18:
                return DongleDetectionFragment.newInstance(page);
            case 23:
                return new InstructionsFragment();
            case 24:
                return new HelpNoDongleFragment();
            default:
                return null;
        }
    }

    @Override
    public int getBackgroundColor(Page page, Context context) {
        switch (page.code) {
            case 20:
            case 19:
            case 24:
            case 21:
            case 22:
                return context.getResources().getColor(R.color.bgWhite);
            case 18:
            case 23:
                return context.getResources().getColor(R.color.mainColor);
        }

        // Fallback for unlisted codes: an opaque ARGB value (alpha FF) giving a light grey.
        return 0xFFF5F5F5;
    }

    @Override
    public boolean isFullscreen(Page page) {
        return false;
    }
}
