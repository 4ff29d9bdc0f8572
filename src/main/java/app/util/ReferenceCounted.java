/*
 * Counter contract; RefCounter's release returns true at zero, and reset sets the count to one.
 */
package app.util;

public interface ReferenceCounted {
    void acquire();
    boolean release();
    void reset();
}
