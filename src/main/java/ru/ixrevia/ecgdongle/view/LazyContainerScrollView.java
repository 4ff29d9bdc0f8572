/*
 * A ScrollView that inflates a layout resource into itself on demand. The id comes from styled
 * attributes or setLayoutId. inflateIfEmpty adds content only while the view has no child, which
 * also respects ScrollView's limit of one direct child.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import ru.ixrevia.petnet.R;

public class LazyContainerScrollView extends ScrollView {
    private int layoutId;

    public LazyContainerScrollView(Context context) {
        this(context, null);
    }

    public boolean inflateIfEmpty() {
        // Returns true only when it inflated. An id of 0 or an existing child makes it a no-op.
        if (getChildCount() == 0 && layoutId != 0) {
            inflate(getContext(), layoutId, this);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces any id from XML; it takes effect on the next inflateIfEmpty call while the view is
     * still empty.
     */
    public void setLayoutId(int id) {
        layoutId = id;
    }

    public LazyContainerScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyContainerScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyContainerScrollView, defStyle, 0);
            layoutId = a.getResourceId(0, 0);
            a.recycle();
        }
    }
}
