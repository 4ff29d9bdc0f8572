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

    /**
     * Retries post to the main looper and so run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ViewPagerTranslator(View view, ViewPager pager, PageHeightProvider heightProvider) {
        this.view = view;
        this.translator = new EasedValueAnimator(view::setTranslationY);
        this.pager = pager;
        this.heightProvider = heightProvider;

        translator.setDuration2(400);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                updateTranslation();
            }
        });
    }

    public void updateTranslation() {
        int pos = pager.getCurrentItem();
        int height = heightProvider.getPageHeight(pos);
        // Retries every 50 ms with no limit until the page reports a height.
        if (height == 0) {
            // Not measured yet
            handler.postDelayed(this::updateTranslation, 50);
            return;
        }

        // For example, pager height 1000, paddings 20 and 20, page height 600 and view bottom 300
        // give y = 60. The view's bottom then sits at the inner height minus the page height.
        float y = pager.getHeight() - pager.getPaddingBottom() - pager.getPaddingTop()
                  - height - view.getBottom();
        translator.animateTo(y);
    }
}
