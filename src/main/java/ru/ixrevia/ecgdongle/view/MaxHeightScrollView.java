/*
 * Caps this ScrollView's measured height at maxHeight by rewriting the height measure spec before
 * the ScrollView's own measuring runs. setMaxHeight stores the cap, which is read on the next
 * measure pass. A value of zero or less, including the default 0, leaves measuring unchanged.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {

    private int maxHeight;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A cap of zero or less skips the rewrite, so the incoming spec reaches the ScrollView
        // untouched.
        if (maxHeight > 0) {
            int hSize = View.MeasureSpec.getSize(heightMeasureSpec);
            int hMode = View.MeasureSpec.getMode(heightMeasureSpec);

            switch (hMode) {
                case View.MeasureSpec.AT_MOST:
                    // The parent's limit and the cap are combined by taking the smaller one:
                    // AT_MOST 800 with a cap of 500 becomes AT_MOST 500.
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), View.MeasureSpec.AT_MOST);
                    break;
                case View.MeasureSpec.UNSPECIFIED:
                    // An UNSPECIFIED height would let the content grow freely, so it becomes
                    // AT_MOST maxHeight, and the view scrolls beyond that.
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
                    break;
                case View.MeasureSpec.EXACTLY:
                    // An exact size is also clipped: EXACTLY 800 with a cap of 500 becomes EXACTLY
                    // 500, so the view ends up shorter than the parent requested.
                    heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(hSize, maxHeight), View.MeasureSpec.EXACTLY);
                    break;
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxHeightScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
