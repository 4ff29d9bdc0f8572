/*
 * Reads the FlowLayout attributes from a view's XML into a settings object, passing each value
 * through a setter that normalizes it. The TypedArray is recycled even if a setter throws.
 */
package ru.rentavex.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import ru.ixrevia.petnet.R;

class LayoutConfiguration
{
  private int orientation = 0;
  private boolean debugDraw = false;
  private float weight = 0.0F;
  private int gravity = 51;
  private int layoutDirection = 0;
  
  public LayoutConfiguration(Context context, AttributeSet attrs)
  {
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FlowLayout);
    try
    {
      setOrientation(a.getInteger(R.styleable.FlowLayout_android_orientation, 0));
      setDebugDraw(a.getBoolean(R.styleable.FlowLayout_debugDraw, false));
      setWeight(a.getFloat(R.styleable.FlowLayout_weightDefault, 0.0F));
      setGravity(a.getInteger(R.styleable.FlowLayout_android_gravity, 0));
      setLayoutDirection(a.getInteger(R.styleable.FlowLayout_layoutDirection, 0));
    }
    finally
    {
      a.recycle();
    }
  }
  
  public int getGravity()
  {
    return gravity;
  }
  
  public int getLayoutDirection()
  {
    return layoutDirection;
  }
  
  public int getOrientation()
  {
    return orientation;
  }
  
  public float getWeight()
  {
    return weight;
  }
  
  public boolean isDebugDraw()
  {
    return debugDraw;
  }
  
  public void setDebugDraw(boolean debugDraw)
  {
    this.debugDraw = debugDraw;
  }
  
  /**
   * Fills in a missing axis with a default. No horizontal bits (mask 0x7) adds LEFT (0x3), and no
   * vertical bits (mask 0x70) adds TOP (0x30). Input 0 becomes 0x33, which is 51, the field's
   * initial value; CENTER_VERTICAL (0x10) becomes 0x13.
   */
  public void setGravity(int gravity)
  {
    int g = gravity;
    if ((g & 0x7) == 0) {
      g |= 0x3;
    }
    if ((g & 0x70) == 0) {
      g |= 0x30;
    }
    this.gravity = g;
  }
  
  public void setLayoutDirection(int layoutDirection)
  {
    if (layoutDirection == 1) {
      this.layoutDirection = layoutDirection;
    } else {
      this.layoutDirection = 0;
    }
  }
  
  public void setOrientation(int orientation)
  {
    // Only 1 is kept; every other value, including unknown ones, falls back to 0.
    if (orientation == 1) {
      this.orientation = orientation;
    } else {
      this.orientation = 0;
    }
  }
  
  public void setWeight(float weight)
  {
    // Negative weights are clamped to 0.
    this.weight = Math.max(0.0F, weight);
  }
}
