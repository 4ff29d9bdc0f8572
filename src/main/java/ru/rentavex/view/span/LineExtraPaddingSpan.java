/*
 * Line-height span that adds space above the first line and below the last line it covers. For
 * each line the span touches, chooseHeight lowers ascent and top when the line starts at the
 * span's start, and raises descent and bottom when the line ends at the span's end.
 */
package ru.rentavex.view.span;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineHeightSpan;

public class LineExtraPaddingSpan implements LineHeightSpan {
    private final int ascentExtra;
    private final int descentExtra;

    public LineExtraPaddingSpan(int ascentExtra, int descentExtra) {
        this.ascentExtra = ascentExtra;
        this.descentExtra = descentExtra;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end,
                             int spanstartv, int lineHeight,
                             Paint.FontMetricsInt fm) {

        // Lines starting at offset 0 of the whole text, or ending at text.length() - 1, are left
        // unchanged; text must be a Spanned, or the cast throws ClassCastException.
        if (start != 0 && end != text.length() - 1) {
            Spanned spanned = (Spanned) text;
            int newSpanStart = spanned.getSpanStart(this);
            int newSpanEnd = spanned.getSpanEnd(this);
            if (start == newSpanStart) {
                fm.ascent -= ascentExtra;
                fm.top -= ascentExtra;
            }

            if (end == newSpanEnd) {
                fm.descent += descentExtra;
                fm.bottom += descentExtra;
            }
        }

    }
}
