/*
 * Drives fragment-based page navigation for the main activity. navigate decides whether a page
 * needs a new fragment or can be handed to the current PageHost. When a new fragment is needed, it
 * records the page as the activity intent, trims the back stack through popToPage and, unless that
 * found an existing entry, pushes a fragment through showPage before flushing pending
 * transactions. syncActivity works in the other direction, reading the visible fragment back into
 * toolbar state, background colour and the activity intent. Flushing retries on a main-thread
 * handler. A page whose transaction throws IllegalStateException can be stored in
 * PersistentPageStore under a fixed key.
 */
package ru.ixrevia.ecgdongle;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ixrevia.common.CrashReporter;
import ru.ixrevia.ecgdongle.router.FragmentHost;
import ru.ixrevia.ecgdongle.router.Page;
import ru.ixrevia.ecgdongle.router.PageRouter;
import ru.ixrevia.ecgdongle.ui.Dismissible;
import ru.ixrevia.ecgdongle.ui.PageHost;
import ru.ixrevia.petnet.R;

public class PageNavigator {
    private final MainActivityEcgStick activity;
    private final PageRouter router;
    /**
     * Bound to the main looper, so delayed flush retries run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewGroup container;
    /**
     * Counts consecutive failed flushes and is reset to 0 by any successful one.
     */
    private int retryCount = 0;

    public PageNavigator(MainActivityEcgStick activity) {
        this.activity = activity;
        router = PetNetConfig.instance.getPageRouter();
        // Kept for syncActivity, which paints its background to match the active page.
        container = activity.findViewById(R.id.rootContainer);
    }

    /**
     * Returns true only when the tag search finds the target already on the stack, so the caller
     * must not push a new fragment. Every other branch returns false, and the caller then pushes
     * one. The branches are checked in order and the first match wins.
     */
    private boolean popToPage(Page to, Fragment current) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // remove from stack / clear stack
        if (to.isBit64() || router.isFragmentFor(current, to)) {
            clearBackStack();
        } else if (to.getMode() > 0) {
            // The mode value counts entries to pop, capped by the stack size; for example, mode 3
            // with 2 entries pops 2.
            int count = Math.min(to.getMode(), fm.getBackStackEntryCount());
            for (int i = 0; i < count; ++i) {
                fm.popBackStack();
            }
        } else if (to.getRemoveToTag() != null) {
            // Pops down to the named entry, and also removes that entry when the inclusive flag is
            // set.
            fm.popBackStack(to.getRemoveToTag(), to.isRemoveToTagInclusive() ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
        } else if (to.isBit8()) {
            int count = fm.getBackStackEntryCount();
            String needle = to.getTag();
            int index = -1;
            // Entries are indexed from bottom (0) to top, so index becomes the number of entries
            // above the first match; a match at i=1 with count 4 gives 2 pops.
            for (int i = 0; i < count; ++i) {
                if (needle.equals(fm.getBackStackEntryAt(i).getName())) {
                    index = count - i - 1;
                    break;
                }
            }
            if (index >= 0) {
                for (int i = 0; i < index; ++i) {
                    fm.popBackStack();
                }
                return true;
            } else {
                // When the tag is not on the stack, the stack is cleared and false is returned, so
                // a fresh fragment is pushed.
                clearBackStack();
                return false;
            }
        }
        return false;
    }

    /**
     * Flushes queued transactions. If the flush throws IllegalStateException, it reposts itself
     * every 20 ms; after 64 consecutive failures it reports the exception instead of retrying.
     */
    private void executePendingTransactions() {
        FragmentManager fm = activity.getSupportFragmentManager();
        try {
            fm.executePendingTransactions();
            retryCount = 0;
        } catch (IllegalStateException ex) {
            if (++retryCount < 64) {
                handler.postDelayed(this::executePendingTransactions, 20L);
            } else {
                CrashReporter.report(ex);
            }
        }
    }

    private androidx.fragment.app.Fragment currentFragment() {
        FragmentManager fm = activity.getSupportFragmentManager();
        return fm.findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Pushes a new fragment for page. Every push is added to the back stack under the page tag,
     * which is what the tag lookups in popToPage search for.
     */
    private void showPage(Page page, Page current) {
        // page must be pushed to the stack
        boolean base = activity.getSupportFragmentManager().getBackStackEntryCount() == 0;
        Fragment fragment = router.createFragment(page, activity.getRoutes());
        // The router may produce no fragment, and then nothing is pushed.
        if (fragment == null) {
            return;
        }
        if (fragment instanceof FragmentHost) {
            // A fragment that can host others is registered with the navigator before its
            // transaction is committed.
            PetNetConfig.instance.getNavigator().setFragmentHost((FragmentHost) fragment);
        }
        FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
        if (!base) {
            // Moving to another page with the same code cross-fades; a different code slides
            // horizontally, with reversed slides on pop.
            if (current != null && current.getCode() == page.getCode()) {
                trans.setCustomAnimations(
                        R.animator.fade_in,
                        R.animator.fade_out,
                        R.animator.fade_in,
                        R.animator.fade_out
                );
            } else {
                trans.setCustomAnimations(
                        R.animator.slide_in_right,
                        R.animator.slide_out_left,
                        R.animator.slide_in_left,
                        R.animator.slide_out_right);
            }
        }
        // Fullscreen pages are added on top, so the previous fragment stays underneath; other
        // pages replace the container content.
        if (router.isFullscreen(page) || base) {
            trans.add(R.id.fragmentContainer, fragment, page.getTag());
        } else {
            trans.replace(
                    R.id.fragmentContainer,
                    fragment,
                    page.getTag());
        }
        trans.addToBackStack(page.getTag());
        // This flag allows committing even after the activity state has been saved.
        if (page.isBit4()) {
            trans.commitAllowingStateLoss();
        } else {
            trans.commit();
        }
    }

    /**
     * Pops every entry including the bottom one; a NullPointerException raised here is swallowed.
     */
    protected void clearBackStack() {
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            // remove other fragments from stack
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (NullPointerException ignore) {}
    }

    /**
     * Sync active page to activity
     */
    public void syncActivity() {
        // process current content
        androidx.fragment.app.Fragment fragment = currentFragment();
        // Toolbar visibility follows the visible fragment's own dismissible flag.
        if (fragment instanceof Dismissible) {
            boolean dismissible = ((Dismissible) fragment).isDismissible();
            activity.setToolbarVisible(dismissible, true);
        }
        if (!(fragment instanceof PageHost)) {
            return;
        }
        Page page = ((PageHost) fragment).getPage();
        // The router chooses the container background for each page.
        container.setBackgroundColor(router.getBackgroundColor(page, activity));
        // An intent page with the same code as the hosted page is forwarded to the fragment's
        // navigateTo, so the fragment receives the intent's page without a fragment swap.
        Page intentPage = Page.fromIntent(activity.getIntent());
        // check if intent page belongs to the active fragment
        if (page != null && intentPage != null && page.code == intentPage.code) {
            ((PageHost) fragment).navigateTo(intentPage);
        }
        // The intent is rewritten only when it no longer matches the visible page.
        if (!page.matchesIntent(activity.getIntent())) {
            activity.setIntent(page.toIntent(activity));
        }
    }

    /**
     * Navigate to page
     */
    public void navigate(Page page) {
        // pages of type 22 are not navigated to
        if (page.code == 22) {
            return;
        }
        // Code 22 is returned from above before any lookup or state change.
        Fragment current = currentFragment();
        Page currentPage = (current instanceof PageHost) ? ((PageHost) current).getPage() : null;
        // isModeOn forces a full fragment navigation even for the page already shown; otherwise an
        // equal page is only passed to the current host's navigateTo, and the back stack is left
        // alone.
        if (page.isModeOn() || !page.equals(currentPage)) {
            // make current page active
            activity.setIntent(page.toIntent(activity));
            // update content
            FragmentManager fm = activity.getSupportFragmentManager();
            try {
                boolean needExecute = popToPage(page, current);
                // An existing entry was found, so it is flushed immediately and the method
                // returns; this skips the retrying flush and the removal of the saved page.
                if (needExecute) {
                    fm.executePendingTransactions();
                    return;
                }
                showPage(page, currentPage);
            } catch (IllegalStateException ignored) {
                if (page.isBit16()) {
                    activity.setIntent(page.toIntent(activity));
                    PersistentPageStore.getInstance(activity)
                            .save(page, "MainActivityEcgStick.page");
                }
                return;
            } catch (Exception e) {
                Log.e(PageNavigator.class.getSimpleName(), e.getMessage(), e);
            }
            // After a successful push, pending transactions are flushed and any previously saved
            // pending page is dropped.
            executePendingTransactions();
            PersistentPageStore.getInstance(activity).remove("MainActivityEcgStick.page");
        } else {
            if (current instanceof Dismissible) {
                boolean dismissible = ((Dismissible) current).isDismissible();
                activity.setToolbarVisible(dismissible, false);
            }
            ((PageHost) current).navigateTo(page);
        }
    }

    /**
     * Navigates to whatever start page the navigator builds at call time.
     */
    public void navigateHome() {
        navigate(PetNetConfig.instance.getNavigator()
                .buildStartPage());
    }
}
