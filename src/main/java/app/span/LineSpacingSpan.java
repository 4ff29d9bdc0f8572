/*
 * Scales the ascent of a line that starts where this span starts and the descent of a line that
 * ends where it ends, widening or narrowing the space above and below the spanned text while inner
 * lines keep their metrics.
 */
package app.span;

import android.graphics.Paint;
import android.text.Spanned;
import android.text.style.LineHeightSpan;

public class LineSpacingSpan implements LineHeightSpan {
    private final float ascentScale;
    private final float descentScale;

    public LineSpacingSpan(float ascentScale, float descentScale) {
        this.ascentScale = ascentScale;
        this.descentScale = descentScale;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight, Paint.FontMetricsInt fm) {
        Spanned spanned = (Spanned) text;
        int spanStart = spanned.getSpanStart(this);
        int spanEnd = spanned.getSpanEnd(this);
        int delta;

        if (start == spanStart) {
            // Ascent is negative, so a scale of 1.5 on an ascent of -20 gives a delta of -10,
            // moving both ascent and top up by 10; the cast truncates toward zero.
            delta = (int) (fm.ascent * ascentScale - fm.ascent);
            fm.ascent += delta;
            fm.top += delta;
        }

        if (end == spanEnd) {
            delta = (int) (fm.descent * descentScale - fm.descent);
            fm.descent += delta;
            fm.bottom += delta;
        }
    }
}
