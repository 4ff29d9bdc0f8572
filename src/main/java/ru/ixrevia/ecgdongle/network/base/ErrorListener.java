/*
 * Callback receiving the request and its exception when an AsyncRequest fails, on the handler's
 * thread if one is set.
 */
package ru.ixrevia.ecgdongle.network.base;

public interface ErrorListener {
    void onError(AsyncRequest request, Exception error);
}
