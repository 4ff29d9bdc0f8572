/*
 * Formats an Android editable text against a pattern in which the placeholder marks a digit slot
 * and every other character is a fixed literal. onTextChanged records each edit's start, removed
 * count and added count in a ChangeTracker. afterTextChanged then classifies the edit and appends
 * the next literal, deletes a literal together with the digit before it, truncates overflow, or
 * rebuilds the text through reformat when it no longer fits. With classification off, any text
 * that fails matchesMask is replaced by the last accepted value.
 */
package app.mask;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

public class MaskWatcher implements TextWatcher {
    /**
     * Options read once by the constructor; keepLast is forced on there when classifyChanges is
     * off, because that mode restores lastValue.
     */
    public static class Config {
        String pattern;
        char placeholder;

        boolean classifyChanges;
        boolean deleteOnBackspace;
        boolean keepRawText;
        boolean truncateOverflow;
        boolean ignoreRepeat;

        boolean keepLast;

        public Config(String pattern) {
            this.pattern = pattern;
            placeholder = '#';
            classifyChanges = true;
            deleteOnBackspace = true;
            keepRawText = false;
            truncateOverflow = true;
            ignoreRepeat = false;
            keepLast = false;
        }
    }

    enum ChangeType {
        Append, Insert, // value is being appended or inserted
        Backspace, DeleteSingleChar, // value is being backspaced or deleted
        Delete,
        Replace, // e.g. replacing selection with new string
        PureOverflow, // add at the end with full state
        InsertOverflow, // forward insert with full state
    }

    /**
     * Holds the arguments of the latest onTextChanged call so classify can compare them with the
     * Editable in afterTextChanged; maxLength is the pattern length.
     */
    private static class ChangeTracker {
        final int maxLength;
        int newLength;
        int changeStart;
        int changeAfter;
        int changeCount;

        public ChangeTracker(int maxLength) {
            this.maxLength = maxLength;
        }

        private ChangeType classify(Editable s) {
            // A length different from the one seen in onTextChanged means the text changed again
            // in between, so the edit is treated as a general replacement.
            if (s.length() != newLength) // text is replaced
                return ChangeType.Replace;

            int pos;
            // Nothing removed: one character typed at the end is Append; with pattern length 5,
            // 'ab' becoming 'abc' gives start 2, count 1, newLength 3, and 2 == 3 - 1.
            if (changeCount == 0) { // any new character was added
                if (newLength <= maxLength) {
                    if (changeStart == newLength - changeAfter && changeAfter == 1)
                        return ChangeType.Append;
                    return ChangeType.Insert;
                }

                // adding at the end with full state
                if (changeStart == (pos = newLength - changeAfter) && pos == maxLength)
                    return ChangeType.PureOverflow;

                // Over the pattern length but not a single run added right after a full field,
                // such as a paste into the middle of a full field.
                return ChangeType.InsertOverflow;
            } else if (changeCount == 1) { // a single character is deleted
                // One character removed with none added is Backspace when it was the last one,
                // otherwise DeleteSingleChar.
                if (changeAfter == 0 && changeStart == newLength)
                    return ChangeType.Backspace; // deleting from the end
                if (changeAfter == 0 /*changeCount == 1*/)
                    return ChangeType.DeleteSingleChar; // deleting from inside
            } else if (changeAfter == 0)
                return ChangeType.Delete;
            // Several removed with none added is Delete; any edit that both removes and adds
            // characters ends here.
            return ChangeType.Replace;
        }

        public void onTextChangedState(CharSequence s, int start, int before, int count) {
            newLength = s.length();
            changeStart = start;
            changeCount = before;
            changeAfter = count;
        }
    }

    private final boolean classifyChanges;
    private final boolean deleteOnBackspace;
    private final boolean keepRawText;
    private final boolean truncateOverflow;
    private final boolean ignoreRepeat;

    /**
     * Positions holding the placeholder accept digits; all other positions are literals.
     */
    private final char[] maskChars;

    private final boolean keepLast;

    private final char placeholder;

    /**
     * Set while afterTextChanged edits the Editable; those edits re-enter the watcher, and the
     * guard at its top returns early for them.
     */
    private boolean updating;
    private final StringBuilder buffer;
    private final StringBuilder rawBuffer;
    private final ChangeTracker tracker;

    private String lastValue;
    private boolean enabled;

    public MaskWatcher(String pattern) {
        this(new Config(pattern));
    }

    /**
     * Accepts text no longer than the pattern, with digits exactly at placeholder positions and
     * any non-digit at literal positions, that does not stop just before a literal; with '##-##',
     * '12' fails because position 2 expects a literal, and '12-3' passes.
     */
    private boolean matchesMask(CharSequence s) {
        if (s.length() > maskChars.length) return false;
        if (s.length() < maskChars.length && maskChars[s.length()] != placeholder) return false;

        for (int i = 0; i < s.length(); i++) {
            boolean digit = Character.isDigit(s.charAt(i));
            if (maskChars[i] == placeholder) {
                if (!digit) {
                    return false;
                }
            } else {
                if (digit)
                    return false;
            }
        }

        return true;
    }

    /**
     * Keeps only the digits, then inserts each literal at its pattern position, shifting the saved
     * selection with every removal and insertion so the cursor stays beside the same digit.
     */
    private void reformat(Editable s) {
        int sSelectionStart = Selection.getSelectionStart(s);
        int sSelectionEnd = Selection.getSelectionEnd(s);

        buffer.delete(0, buffer.length());
        buffer.append(s);
        int i;

        // remove invalid characters
        for (i = 0; i < buffer.length(); i++) {
            if (!Character.isDigit(buffer.charAt(i))) {
                buffer.delete(i, i + 1);

                if (sSelectionStart > i) sSelectionStart--;
                if (sSelectionEnd > i) sSelectionEnd--;
                // Steps back so the character shifted into index i is also checked.
                i--;
            }
        }

        // insert the fixed mask characters
        for (i = 0; i < maskChars.length; i++) {
            // Literals go in only up to the current end, so a trailing one is added once the slots
            // before it are filled; with '##-##', the digits '12' give '12-' and the digits '123'
            // give '12-3'.
            if (i <= buffer.length() && maskChars[i] != placeholder) {
                buffer.insert(i, maskChars[i]);
                if (sSelectionStart >= i) sSelectionStart++;
                if (sSelectionEnd >= i) sSelectionEnd++;
            }
        }

        if (truncateOverflow) {
            if (buffer.length() > maskChars.length)
                buffer.delete(maskChars.length, buffer.length());
        }

        s.replace(0, s.length(), buffer);

        // Truncation can leave the selection past the end, so it is clamped; a negative selection
        // is left unset.
        if (sSelectionStart > s.length()) sSelectionStart = s.length();
        if (sSelectionEnd > s.length()) sSelectionEnd = s.length();
        if (sSelectionStart >= 0 && sSelectionEnd >= 0)
            Selection.setSelection(s, sSelectionStart, sSelectionEnd);
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public synchronized void afterTextChanged(Editable s) {
        if (updating || !isEnabled()) return;
        updating = true;

        if (keepRawText) {
            rawBuffer.delete(0, rawBuffer.length());
            rawBuffer.append(s);
        }

        if (!classifyChanges) {
            // An edit that breaks the mask is undone by restoring lastValue, which starts empty.
            if (!matchesMask(s))
                s.replace(0, s.length(), lastValue);
        } else {
            ChangeType type = tracker.classify(s);
            switch (type) {
                case PureOverflow:
                    if (truncateOverflow) s.delete(maskChars.length, s.length());
                    break;
                case Append: // append the next fixed mask character
                    // After a digit is typed at the end, the literal that follows is appended;
                    // with '##-##', typing '2' after '1' gives '12-'.
                    if (s.length() < maskChars.length && maskChars[s.length()] != placeholder)
                        s.append(maskChars[s.length()]);
                    break;
                case Replace:
                case Insert:
                case InsertOverflow:
                case Delete:
                    if (!matchesMask(s))
                        reformat(s);
                    break;
                case Backspace:
                    // at a fixed mask position, also remove the preceding character
                    if (s.length() < maskChars.length && maskChars[s.length()] != placeholder && deleteOnBackspace) {
                        // The character just removed sat at a literal position, so the digit
                        // before it goes too; backspacing '12-' leaves '1'.
                        s.delete(tracker.newLength - 1, tracker.newLength);
                    }
                    break;
                case DeleteSingleChar:
                    // Same rule for a deletion inside the text: removing a literal also removes
                    // the character before it, then the rest is rebuilt if it no longer fits.
                    if (tracker.changeStart < maskChars.length && maskChars[tracker.changeStart] != placeholder && deleteOnBackspace)
                        s.delete(tracker.changeStart - 1, tracker.changeStart);
                    if (!matchesMask(s))
                        reformat(s);
                    break;
            }
        }

        // Stores the text after formatting, which is the value restored when classification is
        // off.
        if (keepLast)
            lastValue = s.toString();

        updating = false;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        tracker.onTextChangedState(s, start, before, count);
    }

    /**
     * Validates the pattern before reading any other option: null throws NullPointerException,
     * empty throws IllegalArgumentException, and no placeholder throws IllegalStateException.
     */
    MaskWatcher(Config config) {
        this.buffer = new StringBuilder();
        this.lastValue = "";
        this.enabled = true;

        PatternChecks.requirePattern(config.pattern);
        PatternChecks.requireSpecialChar(config.pattern, config.placeholder);

        String pattern = config.pattern;
        this.classifyChanges = config.classifyChanges;
        this.deleteOnBackspace = config.deleteOnBackspace;
        this.keepRawText = config.keepRawText;
        this.truncateOverflow = config.truncateOverflow;
        this.ignoreRepeat = config.ignoreRepeat;
        this.placeholder = config.placeholder;
        this.keepLast = config.keepLast || !classifyChanges;
        this.rawBuffer = keepRawText ? new StringBuilder() : null;

        maskChars = pattern.toCharArray();

        tracker = new ChangeTracker(maskChars.length);
    }
}
