/*
 * Slides a view vertically with an EasedValueAnimator so its bottom edge lines up with the end of
 * the current ViewPager page's content. The offset is recomputed on every page selection. While a
 * page reports height 0, it retries on the main thread; a pending retry is cancelled when the
 * pager detaches and restarted when it reattaches.
 */
package ru.ixrevia.ecgdongle.util;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Moves the specified view for ViewPager usage.
 */
public class ViewPagerTranslator {
    public interface PageHeightProvider {
        int getPageHeight(int position);
    }

    private final View view;
    private final EasedValueAnimator translator;
    private final ViewPager pager;
    private final PageHeightProvider heightProvider;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept in one field so removeCallbacks can find the exact Runnable that was posted.
     */
    private final Runnable retry = this::updateTranslation;
    /**
     * Set while waiting for a measured page, so that reattaching restarts the retry.
     */
    private boolean retryPending;

    public ViewPagerTranslator(View view, ViewPager pager, PageHeightProvider heightProvider) {
        this.view = view;
        // Each animation frame writes straight into the view's translationY.
        this.translator = new EasedValueAnimator(view::setTranslationY);
        this.pager = pager;
        this.heightProvider = heightProvider;

        translator.setDuration(400);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                updateTranslation();
            }
        });
        pager.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                if (retryPending) updateTranslation();
            }

            @Override public void onViewDetachedFromWindow(View v) {
                handler.removeCallbacks(retry);
            }
        });
    }

    public void updateTranslation() {
        // Drops any queued retry, so at most one is ever posted.
        handler.removeCallbacks(retry);
        retryPending = false;
        int pos = pager.getCurrentItem();
        int height = heightProvider.getPageHeight(pos);
        // Retries every 50 ms while the pager is attached until the page reports a height.
        if (height == 0) {
            // Not measured yet
            retryPending = true;
            handler.postDelayed(retry, 50);
            return;
        }

        // Moves the view's bottom to the pager's inner height minus the page height; with inner
        // height 1000, page 300 and view bottom 200 the offset is 500, which puts the bottom at
        // 700.
        float y = pager.getHeight() - pager.getPaddingBottom() - pager.getPaddingTop()
                  - height - view.getBottom();
        translator.animateTo(y);
    }
}
