/*
 * Lets a subclass fill itself from a layout resource. A ScrollView root is unpacked, with its
 * child, background and padding moved onto this view, while any other root is added whole as this
 * view's child.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public abstract class ScrollViewFromResource
  extends ScrollView
{
  public ScrollViewFromResource(Context context)
  {
    super(context);
  }
  
  public ScrollViewFromResource(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public ScrollViewFromResource(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  protected void setContent(int layoutResId)
  {
    View v = inflate(getContext(), layoutResId, null);
    if ((v instanceof ScrollView))
    {
      ScrollView ll = (ScrollView)v;
      while (ll.getChildCount() > 0)
      {
        View child = ll.getChildAt(0);
        ll.removeView(child);
        addView(child);
      }
      if (ll.getBackground() != null) {
        setBackgroundDrawable(ll.getBackground());
      }
      setPadding(ll.getPaddingLeft(), ll.getPaddingTop(), ll.getPaddingRight(), ll.getPaddingBottom());
    }
    else
    {
      // A ScrollView hosts a single direct child, so this call fails if the view already has one.
      addView(v);
    }
  }
}
