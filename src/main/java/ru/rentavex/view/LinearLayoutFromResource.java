/*
 * Lets a subclass fill itself from a layout resource whose root is a LinearLayout. The root is
 * inflated, its children are moved into this view in order, and its background, padding,
 * orientation and layout transition are copied over.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class LinearLayoutFromResource
  extends LinearLayout
{
  public LinearLayoutFromResource(Context context)
  {
    super(context);
  }
  
  public LinearLayoutFromResource(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public LinearLayoutFromResource(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  protected void setContent(int layoutResId)
  {
    LinearLayout ll = (LinearLayout)inflate(getContext(), layoutResId, null);
    if (ll == null) {
      return;
    }
    // Taking index 0 each time keeps the original order, and each child is detached from the
    // inflated root first because a view cannot be added while it still has a parent.
    while (ll.getChildCount() > 0)
    {
      View child = ll.getChildAt(0);
      ll.removeView(child);
      addView(child);
    }
    if (ll.getBackground() != null) {
      setBackgroundDrawable(ll.getBackground());
    }
    // Padding is chosen per side: a nonzero side on this view wins, and a zero side takes the
    // root's value. Left 8 here with 16 all round in the resource gives 8, 16, 16, 16.
    int padL = getPaddingLeft() == 0 ? ll.getPaddingLeft() : getPaddingLeft();
    int padT = getPaddingTop() == 0 ? ll.getPaddingTop() : getPaddingTop();
    int padR = getPaddingRight() == 0 ? ll.getPaddingRight() : getPaddingRight();
    int padB = getPaddingBottom() == 0 ? ll.getPaddingBottom() : getPaddingBottom();
    
    setPadding(padL, padT, padR, padB);
    
    setOrientation(ll.getOrientation());
    setLayoutTransition(ll.getLayoutTransition());
  }
}
