/*
 * Acquire/release pair like ReferenceCounted, but release reports nothing.
 */
package app.util;

public interface SharedResource {
    void acquire();

    void release();
}
