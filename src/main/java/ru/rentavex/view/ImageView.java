/*
 * Measures an image view so the drawable's aspect ratio is kept while honoring a maximum width and
 * height. The overridden setters pass each value to the base view and also copy it into local
 * fields, which onMeasure reads. measureDimension clamps one axis against its measure spec and
 * maximum. onMeasure first lets the base class measure, then recomputes both sizes from the
 * drawable's intrinsic size plus padding and replaces the result with setMeasuredDimension.
 */
package ru.rentavex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class ImageView extends android.widget.ImageView
{
  private int maxWidth = Integer.MAX_VALUE;
  private int maxHeight = Integer.MAX_VALUE;
  
  public ImageView(Context context)
  {
    super(context);
  }
  
  public ImageView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public ImageView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  private int intrinsicWidth;
  private int intrinsicHeight;
  private boolean adjustViewBounds;
  
  /**
   * Clamps a desired size on one axis. AT_MOST (Integer.MIN_VALUE) takes the smallest of desired,
   * spec and maximum; UNSPECIFIED (0) takes the smaller of desired and maximum; EXACTLY
   * (1073741824) takes the spec size regardless. For example, desired 300 against AT_MOST 200 with
   * maximum 250 gives 200.
   */
  private int measureDimension(int desiredSize, int maxSize, int measureSpec)
  {
    int result = desiredSize;
    
    int specMode = View.MeasureSpec.getMode(measureSpec);
    int specSize = View.MeasureSpec.getSize(measureSpec);
    switch (specMode)
    {
    case Integer.MIN_VALUE: 
      result = Math.min(Math.min(desiredSize, specSize), maxSize);
      break;
    case 0: 
      result = Math.min(desiredSize, maxSize);
      break;
    case 1073741824: 
      result = specSize;
    }
    return result;
  }
  
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    // Reset on each pass so that a removed drawable does not leave the previous drawable's size
    // behind.
    intrinsicHeight = (this.intrinsicWidth = 0);
    Drawable d = getDrawable();
    if (d != null)
    {
      this.intrinsicWidth = d.getIntrinsicWidth();
      this.intrinsicHeight = d.getIntrinsicHeight();
    }
    int dw = 0;
    int dh = 0;
    

    float desiredAspect = 0.0F;
    
    boolean resizeHeight = false;
    boolean resizeWidth = false;
    if (this.intrinsicWidth > 0)
    {
      int actualWidth = this.intrinsicWidth;int actualHeight = this.intrinsicHeight;
      
      if (actualWidth <= 0) {
        actualWidth = 1;
      }
      // A drawable can report a positive width with no height; using 1 keeps the aspect division
      // below from dividing by zero.
      if (actualHeight <= 0) {
        actualHeight = 1;
      }
      dw = actualWidth;
      dh = actualHeight;
      if (this.adjustViewBounds)
      {
        // only a dimension that is not fixed exactly may be adjusted
        resizeWidth = View.MeasureSpec.getMode(widthMeasureSpec) != 1073741824;
        resizeHeight = View.MeasureSpec.getMode(heightMeasureSpec) != 1073741824;
        
        desiredAspect = (float)actualWidth / actualHeight;
      }
    }
    int pleft = getPaddingLeft();
    int pright = getPaddingRight();
    int ptop = getPaddingTop();
    int pbottom = getPaddingBottom();
    
    int widthSize;
    int heightSize;
    if ((!resizeWidth) && (!resizeHeight))
    {
      dw += pleft + pright;
      dh += ptop + pbottom;
      
      dw = Math.max(dw, getSuggestedMinimumWidth());
      dh = Math.max(dh, getSuggestedMinimumHeight());
      
      widthSize = resolveSize(dw, widthMeasureSpec);
      heightSize = resolveSize(dh, heightMeasureSpec);
    }
    else
    {
      widthSize = measureDimension(dw + pleft + pright, maxWidth, widthMeasureSpec);
      heightSize = measureDimension(dh + ptop + pbottom, this.maxHeight, heightMeasureSpec);
      // Worked case with no padding: a 400x100 drawable (aspect 4) with width AT_MOST 300 and
      // height AT_MOST 500 first measures 300x100. Width from height would be 400, which is too
      // wide, so height is recomputed from width as 300/4 = 75, giving 300x75.
      if (desiredAspect != 0.0F)
      {
        float actualHeight = heightSize - ptop - pbottom;
        
        float actualAspect = (widthSize - pleft - pright) / actualHeight;
        if (Math.abs(actualAspect - desiredAspect) > 1.0E-7D)
        {
          boolean done = false;
          if (resizeWidth)
          {
            int newWidth = (int)(actualHeight * desiredAspect) + pleft + pright;
            // Width may only shrink to match the aspect, never grow past what was measured;
            // otherwise the height is adjusted instead.
            if (newWidth <= widthSize)
            {
              widthSize = newWidth;
              done = true;
            }
          }
          if ((!done) && (resizeHeight))
          {
            heightSize = measureDimension((int)((widthSize - pleft - pright) / desiredAspect) + ptop + pbottom, this.maxHeight, heightMeasureSpec);
          }
        }
      }
    }
    setMeasuredDimension(widthSize, heightSize);
  }
  
  public void setAdjustViewBounds(boolean adjustViewBounds)
  {
    super.setAdjustViewBounds(adjustViewBounds);
    this.adjustViewBounds = adjustViewBounds;
  }
  
  public void setMaxHeight(int maxHeight)
  {
    super.setMaxHeight(maxHeight);
    this.maxHeight = maxHeight;
  }
  
  public void setMaxWidth(int maxWidth)
  {
    super.setMaxWidth(maxWidth);
    this.maxWidth = maxWidth;
  }
}
