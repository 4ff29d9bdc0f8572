/*
 * Displays a URL in a text view with the password in its user-info shown as asterisks, without
 * changing the stored text. As a TransformationMethod, it wraps the displayed text in a
 * MaskedSequence. That wrapper computes the password range and attaches itself as a span when the
 * text is Spannable. As a TextWatcher, it finds that span after each edit and recomputes the
 * range. The object must also be added as a text watcher on the view for those updates to happen.
 */
package ru.ixrevia.ecgdongle.view.ftp;

import android.graphics.Rect;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPasswordMasker implements TransformationMethod, TextWatcher {

    // Password is after ':', before '@'
    private static final Pattern PASSWORD_PATTERN = Pattern.compile("[a-z,A-Z]*:\\/\\/[^\\/]*:([^\\/]+)@.*");

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new MaskedSequence(source);
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // A MaskedSequence reaches here directly only when it is itself the text being watched.
        // Otherwise it is found as a span on the editable text.
        if (s instanceof MaskedSequence) {
            ((MaskedSequence) s).updateRange();
        }
        if (s instanceof Spanned) {
            MaskedSequence[] spans = ((Spanned) s).getSpans(0, s.length(), MaskedSequence.class);
            if (spans.length > 0) {
                spans[0].updateRange();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    private class MaskedSequence implements CharSequence {

        private CharSequence source;

        int start = 0;
        int end = 0;

        public MaskedSequence(CharSequence source) {
            this.source = source;
            updateRange();
            // INCLUSIVE_INCLUSIVE makes the span grow with text inserted at either end, so
            // getSpans over the whole text still finds it after edits.
            if (this.source instanceof Spannable) {
                ((Spannable) this.source).setSpan(this, 0, source.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            }
        }

        public void updateRange() {
            Matcher matcher = PASSWORD_PATTERN.matcher(source);
            if (matcher.find(0)) {
                start = matcher.start(1);
                end = matcher.end(1);
            } else {
                // With both bounds at -1, no index passes the check in charAt, so nothing is
                // masked.
                start = end = -1;
            }
        }

        @Override
        public char charAt(int index) {
            // The length stays unchanged, so cursor and selection offsets still line up with the
            // real text.
            if (index >= start && index < end) {
                return '*';
            }

            return source.charAt(index);
        }

        @Override
        public int length() {
            return source.length();
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // Characters returned here are masked the same way as in charAt.
            StringBuilder sb = new StringBuilder(end - start);
            // The parameters shadow the range fields. The loop uses the requested bounds, and
            // charAt applies the mask to each character.
            for (int i = start; i < end; i++) {
                sb.append(charAt(i));
            }
            return sb;
        }
    }
}
