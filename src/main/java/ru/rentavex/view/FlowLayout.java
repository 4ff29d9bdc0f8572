/*
 * Lays out the visible children in lines along the orientation's axis. onMeasure measures each
 * child, stores its size along and across the line in its LayoutParams, and starts a new FlowLine
 * when the current one cannot fit the child. onLayout then walks the same lines list to place the
 * children, so it relies on onMeasure having filled it. The longest line sets the length and the
 * sum of the lines' largest extents sets the thickness; the orientation decides which of the two
 * is the width and which the height.
 */
package ru.rentavex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Places its children one after another along the orientation's axis and starts a new line where
 * the next child no longer fits; FlowLine keeps each line, LayoutConfiguration the attributes.
 */
public class FlowLayout
  extends ViewGroup
{
  private final LayoutConfiguration config;
  /**
   * Rebuilt on every measure pass and read by onLayout, one FlowLine per row; the last line may be
   * empty when no child is visible.
   */
  private final List<FlowLine> lines = new ArrayList<FlowLine>();

  public FlowLayout(Context context)
  {
    this(context, null);
  }

  public FlowLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    config = new LayoutConfiguration(context, attrs);
  }

  private boolean isHorizontal()
  {
    return config.getOrientation() == LinearLayout.HORIZONTAL;
  }

  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    boolean horizontal = isHorizontal();
    int spec = horizontal ? widthMeasureSpec : heightMeasureSpec;
    int padding = horizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
    // With no size limit every child goes on one line; otherwise the limit is the spec size less
    // the padding, e.g. 300 px with 10 px padding on each side gives 280.
    int maxLength = MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED
        ? Integer.MAX_VALUE : MeasureSpec.getSize(spec) - padding;
    lines.clear();
    FlowLine line = new FlowLine(maxLength, config);
    for (int i = 0; i < getChildCount(); i++)
    {
      View child = getChildAt(i);
      if (child.getVisibility() == View.GONE) {
        continue;
      }
      // Used space is 0 because FlowLayout wraps children onto new lines instead of shrinking them
      // to the room left; update right after stores the measured length and thickness that
      // lineLength and onLayout read later.
      measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
      ((LayoutParams)child.getLayoutParams()).update(child, horizontal);
      // A child always goes onto an empty line, so a child longer than maxLength gets a line of
      // its own instead of leaving an empty line behind.
      if (!line.getViews().isEmpty() && !line.canFit(child))
      {
        lines.add(line);
        line = new FlowLine(maxLength, config);
      }
      line.addView(child);
    }
    // The last line is added even when it is empty, and lineLength returns 0 for it.
    lines.add(line);
    int length = 0;
    int thickness = 0;
    for (FlowLine l : lines)
    {
      length = Math.max(length, lineLength(l));
      thickness += l.getMaxExtent();
    }
    int width = horizontal ? length : thickness;
    int height = horizontal ? thickness : length;
    // resolveSize keeps the content size plus padding unless the parent's spec caps or fixes it.
    setMeasuredDimension(
        resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  /**
   * Adds the last child's length to the line's getLastLength value; an empty line counts as 0.
   */
  private static int lineLength(FlowLine line)
  {
    List<View> views = line.getViews();
    if (views.isEmpty()) {
      return 0;
    }
    return line.getLastLength() + ((LayoutParams)views.get(views.size() - 1).getLayoutParams()).getLength();
  }

  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    boolean horizontal = isHorizontal();
    int across = horizontal ? getPaddingTop() : getPaddingLeft();
    for (FlowLine line : lines)
    {
      int along = horizontal ? getPaddingLeft() : getPaddingTop();
      for (View child : line.getViews())
      {
        LayoutParams params = (LayoutParams)child.getLayoutParams();
        // Margins offset only the child's start: with leftMargin 4, width 50 and rightMargin 6,
        // the child is placed at along + 4 and along moves on by 60 for the next child.
        int x = horizontal ? along + params.leftMargin : across + params.leftMargin;
        int y = horizontal ? across + params.topMargin : along + params.topMargin;
        child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        along += params.getSpacingLength() + params.getLength();
      }
      // Each line moves the next one across by its largest extent, the same sum onMeasure used for
      // the thickness.
      across += line.getMaxExtent();
    }
  }

  protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
  {
    // onMeasure and onLayout cast every child's params to this class, so any other params are
    // converted through generateLayoutParams.
    return p instanceof LayoutParams;
  }

  protected LayoutParams generateDefaultLayoutParams()
  {
    return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  public LayoutParams generateLayoutParams(AttributeSet attrs)
  {
    return new LayoutParams(getContext(), attrs);
  }

  protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p)
  {
    return new LayoutParams(p);
  }

  /** A child's size and margins along the line (length) and across it (thickness). */
  public static class LayoutParams
    extends ViewGroup.MarginLayoutParams
  {
    /**
     * Measured sizes along and across the line, set by update on each measure pass; margins are
     * kept apart and returned by the spacing getters.
     */
    private int length;
    private int thickness;
    /**
     * Stays true until the first update, so before any measure the spacing follows the horizontal
     * axis.
     */
    private boolean horizontal = true;

    public LayoutParams(Context context, AttributeSet attrs)
    {
      super(context, attrs);
    }

    public LayoutParams(int width, int height)
    {
      super(width, height);
    }

    public LayoutParams(ViewGroup.LayoutParams source)
    {
      super(source);
    }

    void update(View child, boolean horizontal)
    {
      this.horizontal = horizontal;
      length = horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
      thickness = horizontal ? child.getMeasuredHeight() : child.getMeasuredWidth();
    }

    public int getLength()
    {
      return length;
    }

    public int getThickness()
    {
      return thickness;
    }

    public int getSpacingLength()
    {
      return horizontal ? leftMargin + rightMargin : topMargin + bottomMargin;
    }

    public int getSpacingThickness()
    {
      return horizontal ? topMargin + bottomMargin : leftMargin + rightMargin;
    }
  }
}
