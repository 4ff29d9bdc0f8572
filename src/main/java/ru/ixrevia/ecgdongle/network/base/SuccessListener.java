/*
 * Callback receiving the request and its parsed result, once, after the reply passes isResponseOk.
 */
package ru.ixrevia.ecgdongle.network.base;

public interface SuccessListener<Result> {
    void onSuccess(AsyncRequest request, Result result);
}
