/*
 * Collects the child views of one line of a flow layout, tracking the running length along the
 * main axis and the largest cross-axis thickness. addView reads sizes from
 * FlowLayout.LayoutParams, while canFit tests a candidate's measured width or height, chosen by
 * orientation, against maxLength. setLastLength and setMaxExtent shift stored positions while
 * keeping the trailing length and the extent-minus-margin difference.
 */
package ru.rentavex.view;

import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

class FlowLine {

    private final List<View> views = new ArrayList<View>();
    private int extra = 0;
    private int gap = 0;
    private int length;
    private int lastLength;
    private int maxExtent;
    private int maxMargin;
    private final int maxLength;
    private final LayoutConfiguration layoutConfig;

    public FlowLine(int maxLength, LayoutConfiguration layoutConfig) {
        this.maxLength = maxLength;
        this.layoutConfig = layoutConfig;
    }

    public void addGap(int value) {
        gap += value;
    }

    public void addExtra(int value) {
        extra += value;
    }

    public void addView(int index, View view) {
        final FlowLayout.LayoutParams params =
                (FlowLayout.LayoutParams) view.getLayoutParams();
        views.add(index, view);
        // With spacing 4 and length 30 on an empty line, length becomes 4, lastLength 4, then
        // length 34.
        length += params.getSpacingLength();
        lastLength = length;
        length += params.getLength();
        maxExtent = Math.max(maxExtent, params.getThickness() + params.getSpacingThickness());
        maxMargin = Math.max(maxMargin, params.getSpacingThickness());
    }

    public void addView(View view) {
        addView(views.size(), view);
    }

    public boolean canFit(View view) {
        int childLength;
        if (layoutConfig.getOrientation() == LinearLayout.HORIZONTAL) {
            childLength = view.getMeasuredWidth();
        } else {
            childLength = view.getMeasuredHeight();
        }
        // Only the measured size is compared; the candidate's spacing enters length later, in
        // addView.
        return length + childLength <= maxLength;
    }

    public int getLastLength() {
        return lastLength;
    }

    public void setLastLength(int newLength) {
        // With length 34 and lastLength 4 the offset is 30, so setLastLength(10) makes length 40.
        int offset = length - lastLength;
        lastLength = newLength;
        length = lastLength + offset;
    }

    public int getGap() {
        return gap;
    }

    public int getExtra() {
        return extra;
    }

    public int getMaxExtent() {
        return maxExtent;
    }

    public List<View> getViews() {
        return views;
    }

    public void setMaxExtent(int newExtent) {
        // With maxExtent 20 and maxMargin 5 the difference is 15, so setMaxExtent(30) makes
        // maxMargin 15.
        int difference = maxExtent - maxMargin;
        maxExtent = newExtent;
        maxMargin = maxExtent - difference;
    }

}
