/*
 * A CardView that can fill itself from a layout resource on demand. The resource id is read from
 * its styled attributes at construction, and inflateIfEmpty inflates it into the card only while
 * the card has no children. That check prevents a second call from adding the content again.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

import ru.ixrevia.petnet.R;

public class LazyContainerCardView extends CardView {
    private int layoutId;

    public LazyContainerCardView(Context context) {
        this(context, null);
    }

    public boolean inflateIfEmpty() {
        // Returns whether it inflated. It does nothing when children already exist or no layout id
        // was given.
        if (getChildCount() == 0 && layoutId != 0) {
            inflate(getContext(), layoutId, this);
            return true;
        } else {
            return false;
        }
    }

    public LazyContainerCardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyContainerCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyContainerCardView, defStyle, 0);
            // Index 0 is the first attribute of the LazyContainerFrameLayout styleable; 0 means
            // none was set.
            layoutId = a.getResourceId(0, 0);
            a.recycle();
        }
    }
}
