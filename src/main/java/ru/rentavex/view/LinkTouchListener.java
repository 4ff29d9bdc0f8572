package ru.rentavex.view;

import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Lets a ClickableSpan in a TextView's (or CheckBox's) text take the tap that lands on it; a tap
 * anywhere else is left to the view (a CheckBox still toggles).
 */
public class LinkTouchListener
  implements View.OnTouchListener
{
  public boolean onTouch(View view, MotionEvent event)
  {
    int action = event.getActionMasked();
    if (!(view instanceof TextView) || (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP)) {
      return false;
    }
    TextView textView = (TextView)view;
    CharSequence text = textView.getText();
    Layout layout = textView.getLayout();
    if (!(text instanceof Spanned) || layout == null) {
      return false;
    }
    int x = (int)event.getX() - textView.getTotalPaddingLeft() + textView.getScrollX();
    int y = (int)event.getY() - textView.getTotalPaddingTop() + textView.getScrollY();
    int line = layout.getLineForVertical(y);
    if (y < 0 || y >= layout.getHeight() || x < layout.getLineLeft(line) || x >= layout.getLineRight(line)) {
      return false;
    }
    int offset = layout.getOffsetForHorizontal(line, x);
    ClickableSpan[] links = ((Spanned)text).getSpans(offset, offset, ClickableSpan.class);
    if (links.length == 0) {
      return false;
    }
    if (action == MotionEvent.ACTION_UP) {
      links[0].onClick(textView);
    }
    return true;
  }
}
