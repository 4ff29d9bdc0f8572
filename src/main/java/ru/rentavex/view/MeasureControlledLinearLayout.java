/*
 * Lets outside code react after each measurement of a LinearLayout. onMeasure runs the normal
 * measurement, then hands the same specs to the listener.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MeasureControlledLinearLayout
  extends LinearLayout
{
  public MeasureControlledLinearLayout(Context context)
  {
    super(context);
  }
  
  boolean measuring = false;
  OnMeasureListener measureListener;
  
  public MeasureControlledLinearLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public MeasureControlledLinearLayout(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    // The flag blocks reentry. A listener that measures this layout again from inside onMeasured
    // gets the nested pass without a second callback, instead of recursing without end.
    if ((!measuring) && (measureListener != null))
    {
      measuring = true;
      measureListener.onMeasured(this, widthMeasureSpec, heightMeasureSpec);
      measuring = false;
    }
  }
  
  public void setOnMeasureListener(OnMeasureListener measureListener)
  {
    this.measureListener = measureListener;
  }
  
  public static abstract interface OnMeasureListener
  {
    public abstract void onMeasured(LinearLayout layout, int widthMeasureSpec, int heightMeasureSpec);
  }
}
