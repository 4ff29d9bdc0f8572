/*
 * Callback told when an AsyncRequest begins on its pool thread, before the request is built.
 */
package ru.ixrevia.ecgdongle.network.base;

public interface StartListener {
    void onStart(AsyncRequest request);
}
