/*
 * Lets a subclass fill itself from a layout resource whose root is a RelativeLayout. It moves the
 * root's children into this view in order and copies the root's background and, conditionally, its
 * padding.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class RelativeLayoutFromResource
  extends RelativeLayout
{
  public RelativeLayoutFromResource(Context context)
  {
    super(context);
  }
  
  public RelativeLayoutFromResource(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public RelativeLayoutFromResource(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  protected void setContent(int layoutResId)
  {
    // The cast throws ClassCastException when the resource root is not a RelativeLayout.
    RelativeLayout v = (RelativeLayout)inflate(getContext(), layoutResId, null);
    if (v == null) {
      return;
    }
    // Children keep their order because index 0 is taken each time, and each is detached from the
    // root first because a view can have only one parent.
    while (v.getChildCount() > 0)
    {
      View child = v.getChildAt(0);
      v.removeView(child);
      addView(child);
    }
    if (v.getBackground() != null) {
      setBackgroundDrawable(v.getBackground());
    }
    // Padding declared on this layout on any side is kept; otherwise the inflated root's padding
    // is used.
    if ((getPaddingLeft() != 0) || (getPaddingRight() != 0) || (getPaddingTop() != 0) || (getPaddingBottom() != 0)) {
      return;
    }
    setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom());
  }
}
