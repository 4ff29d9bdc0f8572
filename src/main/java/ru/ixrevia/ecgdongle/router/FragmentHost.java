/*
 * Implemented by screens so PageNavigator can ask which known kind of fragment is showing.
 */
package ru.ixrevia.ecgdongle.router;

public interface FragmentHost {
    enum FragmentType {
        StickResearchFragment,
        DongleDetectionFragment,
        ResearchResultsFragment,
        Unknown
    }

    FragmentHost.FragmentType getFragmentType();
}
