/*
 * Caps a ListView's measured height at maxHeight pixels by rewriting the height spec before the
 * normal ListView measurement. A maxHeight of 0 or less leaves measuring unchanged.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class ListViewLimitHeight
  extends ListView
{
  int maxHeight;
  
  public ListViewLimitHeight(Context context)
  {
    super(context);
  }
  
  public ListViewLimitHeight(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public ListViewLimitHeight(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    if (maxHeight > 0)
    {
      int height = View.MeasureSpec.getSize(heightMeasureSpec);int mode = View.MeasureSpec.getMode(heightMeasureSpec);
      switch (mode)
      {
      case Integer.MIN_VALUE: 
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), Integer.MIN_VALUE);
        break;
      case 0: 
        // An unbounded height becomes AT_MOST maxHeight, so the list can still be shorter than the
        // cap but never taller.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, Integer.MIN_VALUE);
        break;
      case 1073741824: 
        // An exact height above the cap is reduced: EXACTLY 600 with maxHeight 400 measures
        // exactly 400.
        heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(height, maxHeight), 1073741824);
      }
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
  }
  
  public void setMaxHeight(int maxHeight)
  {
    this.maxHeight = maxHeight;
  }
}
