/*
 * A FrameLayout that reads a layout resource id from its styled attributes when built and keeps it
 * in a private field. Without attributes the id stays 0.
 */
package ru.ixrevia.ecgdongle.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import ru.ixrevia.petnet.R;

public class LazyContainerFrameLayout extends FrameLayout {
    private int layoutId;

    public LazyContainerFrameLayout(Context context) {
        this(context, null);
    }

    public LazyContainerFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LazyContainerFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LazyContainerFrameLayout, defStyle, 0);
            // Takes the first attribute of the styleable, with 0 as the default when it is absent.
            layoutId = a.getResourceId(0, 0);
            a.recycle();
        }
    }
}
