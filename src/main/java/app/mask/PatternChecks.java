/*
 * Guards for the mask pattern: it must be non-null and non-empty, and it must contain the
 * placeholder character at least once.
 */
package app.mask;

final class PatternChecks {
    static void requireSpecialChar(String pattern, char specialChar) {
        if (pattern.indexOf(specialChar) < 0) {
            throw new IllegalStateException("There should be at least one special character in the pattern string.");
        }
    }

    static void requirePattern(String pattern) {
        if(pattern == null) {
            throw new NullPointerException("Pattern can't be null.");
        } else if(pattern.isEmpty()) {
            throw new IllegalArgumentException("Pattern can't be empty.");
        }
    }
}
