/*
 * Changes a TextView's text from a string resource while animating its height from the old size to
 * the new one over 300 ms, then returns the height to wrap content.
 */
package ru.rentavex.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class SmoothResizeTextView
  extends TextView
{
  public SmoothResizeTextView(Context context)
  {
    super(context);
  }
  
  public SmoothResizeTextView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public SmoothResizeTextView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  public void setTextAnimated(final int resId)
  {
    int oldHeight = getHeight();
    int oldWidth = getWidth();
    // A view with no size yet has not been laid out, so the text is set directly with no
    // animation.
    if ((oldHeight == 0) && (oldWidth == 0))
    {
      setText(resId);
      return;
    }
    final CharSequence oldText = getText();
    setText(resId);
    
    // The new height is found by measuring at the current exact width with an unbounded height.
    int wMeas = View.MeasureSpec.makeMeasureSpec(oldWidth, 1073741824);
    int hMeas = View.MeasureSpec.makeMeasureSpec(0, 0);
    getLayoutParams().height = -2;
    measure(wMeas, hMeas);
    
    int newHeight = getMeasuredHeight();
    
    ValueAnimator animator = ValueAnimator.ofInt(new int[] { oldHeight, newHeight });
    animator.setDuration(300L);
    animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
    {
      public void onAnimationUpdate(ValueAnimator animation)
      {
        Integer v = (Integer)animation.getAnimatedValue();
        SmoothResizeTextView.this.getLayoutParams().height = v.intValue();
        SmoothResizeTextView.this.requestLayout();
      }
    });
    // When shrinking, the old text is put back and stays shown until the animation ends; when
    // growing, the new text shows at once. For example, going from 100 px to 60 px keeps the old
    // text while the height steps down to 60.
    if (newHeight < oldHeight) {
      setText(oldText);
    }
    animator.addListener(new Animator.AnimatorListener()
    {
      public void onAnimationCancel(Animator animation) {}
      
      public void onAnimationEnd(Animator animation)
      {
        SmoothResizeTextView.this.setText(resId);
        SmoothResizeTextView.this.getLayoutParams().height = -2;
        SmoothResizeTextView.this.requestLayout();
      }
      
      public void onAnimationRepeat(Animator animation) {}
      
      public void onAnimationStart(Animator animation) {}
    });
    animator.start();
  }
}
