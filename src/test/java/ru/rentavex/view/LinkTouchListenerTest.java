package ru.rentavex.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The consent check boxes' links (send form): a tap on the link opens it, a tap elsewhere toggles the box. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkTouchListenerTest {

    @Test
    public void tapOnTheLinkClicksItAndATapElsewhereIsLeftToTheBox() {
        final int[] clicks = {0};
        CheckBox box = boxWithLink(clicks);

        // One pixel below the top padding, which puts the tap on the text's first line.
        float y = box.getTotalPaddingTop() + 1;
        // Offset 20 is the space inside "offer terms", so this x falls within the link.
        float linkX = box.getTotalPaddingLeft() + box.getLayout().getPrimaryHorizontal(20);
        assertTrue(tap(box, linkX, y));
        assertEquals(1, clicks[0]);

        // Offset 3 falls inside "agree", outside the span.
        float plainX = box.getTotalPaddingLeft() + box.getLayout().getPrimaryHorizontal(3);
        // Only an ACTION_UP is sent here, with no ACTION_DOWN before it; the listener should
        // return false and click nothing.
        assertFalse(new LinkTouchListener().onTouch(box, event(MotionEvent.ACTION_UP, plainX, y)));
        assertEquals(1, clicks[0]);
    }

    @Test
    public void tapRightOfALinkThatEndsTheLineIsLeftToTheBox() {
        final int[] clicks = {0};
        CheckBox box = boxWithLink(clicks);

        // x = 1900 lies right of where the single text line ends in the 2000 px wide box, beside
        // the link's end; the test expects false and no click.
        assertFalse(tap(box, 1900, box.getTotalPaddingTop() + 1));
        assertEquals(0, clicks[0]);
    }

    /** A laid-out consent box whose text ends with a link; each click on the link counts in clicks[0]. */
    private static CheckBox boxWithLink(final int[] clicks) {
        SpannableString text = new SpannableString("I agree to the offer terms");
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                clicks[0]++;
            }
        }, 15, 26, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        CheckBox box = new CheckBox(RuntimeEnvironment.getApplication());
        box.setText(text);
        box.setOnTouchListener(new LinkTouchListener());
        // A fixed width of 2000 and a height of at most 200 keep the text on one line; measure and
        // layout must both run before getLayout() and the padding values can be used.
        box.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        box.layout(0, 0, 2000, box.getMeasuredHeight());
        return box;
    }

    private static boolean tap(View view, float x, float y) {
        // The DOWN goes through the box and its own listener, but the UP goes to a new
        // LinkTouchListener, so its result cannot depend on anything that instance kept from the
        // DOWN.
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
        return new LinkTouchListener().onTouch(view, event(MotionEvent.ACTION_UP, x, y));
    }

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; meta state 0 means no modifier keys.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}
