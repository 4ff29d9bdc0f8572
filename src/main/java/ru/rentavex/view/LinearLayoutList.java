/*
 * Shows every item of a SpacingAdapter as a direct child of a LinearLayout, without scrolling or
 * view recycling. populate rebuilds all children from the adapter and inserts thin spacer views,
 * tagged with a private sentinel, between items the adapter marks. Clicks on item views come back
 * through onClick, which turns the view into an item position by skipping spacers and reports it
 * to the listener.
 */
package ru.rentavex.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class LinearLayoutList
  extends LinearLayout
  implements View.OnClickListener
{
  protected int spacerColor = 503316480;
  private boolean useSpacers = true;
  /**
   * Spacers are recognised by identity with this object, so no other tag value can be mistaken for
   * one.
   */
  private static final Object SPACER_TAG = new Object();
  SpacingAdapter adapter;
  OnItemClickListener itemClickListener;
  
  public static abstract class SpacingAdapter
    extends BaseAdapter
  {
    public abstract boolean isSpacerAfter(int position);
  }
  
  private DataSetObserver dataSetObserver = new DataSetObserver()
  {
    public void onChanged()
    {
      super.onChanged();
    }
    
    public void onInvalidated()
    {
      super.onInvalidated();
    }
  };
  
  public LinearLayoutList(Context context)
  {
    this(context, null);
  }
  
  public LinearLayoutList(Context context, AttributeSet attrs)
  {
    this(context, attrs, 0);
  }
  
  public LinearLayoutList(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  public void setUseSpacers(boolean useSpacers)
  {
    this.useSpacers = useSpacers;
  }
  
  void addSpacer()
  {
    View v = new View(getContext());
    v.setTag(SPACER_TAG);
    v.setBackgroundColor(spacerColor);
    // Full width (-1 is MATCH_PARENT) and a height equal to the screen density truncated to
    // pixels, so 1 px at density 1.0 and 3 px at 3.0.
    addView(v, new LinearLayout.LayoutParams(-1, (int)getResources().getDisplayMetrics().density));
  }
  
  /**
   * The item position is the number of non-spacer children before the view. Views that are not
   * children give -1.
   */
  int getItemPosition(View view)
  {
    int position = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (view == child) {
        return position;
      }
      if (child.getTag() != SPACER_TAG) {
        position++;
      }
    }
    return -1;
  }
  
  void populate()
  {
    removeAllViews();
    if (adapter == null) {
      return;
    }
    int c = adapter.getCount();
    for (int i = 0; i < c; i++)
    {
      // A spacer goes before item i when item i-1 asks for one, so none appears before the first
      // item or after the last. With three items and only isSpacerAfter(0) true, the children are
      // item0, spacer, item1, item2.
      if ((i > 0) && (adapter.isSpacerAfter(i - 1))) {
        addSpacer();
      }
      View v = adapter.getView(i, null, this);
      // Only views that are not already clickable are routed to onClick, so already-clickable
      // views never report item clicks through this layout.
      if (!v.isClickable()) {
        v.setOnClickListener(this);
      }
      // Padding is saved because setting a background drawable can replace it with the drawable's
      // own padding; it is restored afterwards.
      int pl = v.getPaddingLeft();int pt = v.getPaddingTop();int pr = v.getPaddingRight();int pb = v.getPaddingBottom();
      if (v.getBackground() == null)
      {
        TypedValue tv = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.listSelector, tv, true);
        try
        {
          if (Build.VERSION.SDK_INT >= 16) {
            v.setBackground(getResources().getDrawable(tv.resourceId));
          } else {
            v.setBackgroundDrawable(getResources().getDrawable(tv.resourceId));
          }
        }
        catch (Exception localException) {}
      }
      v.setPadding(pl, pt, pr, pb);
      addView(v);
    }
  }
  
  public void onClick(View v)
  {
    int position = getItemPosition(v);
    if (position >= 0) {
      if (itemClickListener != null) {
        itemClickListener.onItemClick(adapter, v, position, adapter.getItemId(position));
      }
    }
  }
  
  public void setAdapter(SpacingAdapter adapter)
  {
    // The old adapter stops notifying this layout before the new one is registered; a null adapter
    // leaves the list empty.
    if (this.adapter != null) {
      this.adapter.unregisterDataSetObserver(dataSetObserver);
    }
    this.adapter = adapter;
    if (adapter != null) {
      adapter.registerDataSetObserver(dataSetObserver);
    }
    populate();
  }
  
  public void setOnItemClickListener(OnItemClickListener itemClickListener)
  {
    this.itemClickListener = itemClickListener;
  }
  
  public static abstract interface OnItemClickListener
  {
    public abstract void onItemClick(ListAdapter adapter, View view, int position, long id);
  }
}
