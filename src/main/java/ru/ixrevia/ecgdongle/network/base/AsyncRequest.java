/*
 * Runs one HTTP exchange on a background pool thread and reports its outcome to listeners. start
 * queues runRequest, which announces the start and asks the subclass to buildRequest; sendAndRead
 * then fetches the body, and handleResponse either parses a result or builds an error through the
 * subclass hooks. Success and error both pass through markFinished, so at most one of them reaches
 * a listener. When a Handler is set, callbacks are posted to it instead of running on the pool
 * thread, and listeners and handler should be set before start.
 */
package ru.ixrevia.ecgdongle.network.base;

import android.os.AsyncTask;
import android.os.Handler;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.IOException;

public abstract class AsyncRequest<Result> {
    protected final OkHttpClient httpClient;
    protected final String url;
    protected String charset = "UTF-8";
    /**
     * Set by sendAndRead and read afterwards by handleResponse and the subclass hooks, all on the
     * same worker thread.
     */
    private int responseCode;
    /**
     * Volatile because setHandler may run on a different thread from the worker that reads it;
     * null means callbacks run directly on the worker thread.
     */
    private volatile Handler handler;
    /**
     * Turns true the first time markFinished runs, whether a result or an error claims the
     * request.
     */
    protected volatile boolean cancelled;
    protected SuccessListener<Result> successListener;
    protected ErrorListener errorListener;
    protected StartListener startListener;
    protected CancelToken canceller;

    protected abstract Request buildRequest();
    protected abstract Result parseResponse(String response, int responseCode);
    protected abstract Exception parseError(String response, int responseCode);

    public AsyncRequest(OkHttpClient httpClient, String url) {
        this.httpClient = httpClient;
        this.url = url;
    }

    /**
     * Successful response when the HTTP code is 200
     */
    protected boolean isResponseOk(String response, int responseCode) {
        return responseCode == 200;
    }

    /**
     * Convert the server response to the result
     */
    private void handleResponse(String response) {
        // The subclass check picks the path: for a rejected response the subclass builds the error
        // from the same body and code, and the result parser never runs.
        if (!isResponseOk(response, responseCode)) {
            notifyError(parseError(response, responseCode));
            return;
        }
        // parseResponse runs before the finish check, so a parser that throws ends up in
        // executeRequest's catch and is reported as an error.
        Result result = parseResponse(response, responseCode);
        if (canceller != null) {
            throw null;
        }
        // When schedule the result then check crossing with the error or cancelling
        if (!markFinished()) {
            return;
        }

        if (successListener != null) {
            // Copied to a local so a concurrent setHandler cannot change it between the null test
            // and the post.
            Handler handler = this.handler;
            if (handler == null) {
                successListener.onSuccess(this, result);
            } else {
                handler.post(() -> deliverResult(result));
            }
        }
    }

    // Support methods

    private void deliverError(Exception error) {
        errorListener.onError(AsyncRequest.this, error);
    }

    private void deliverResult(Result result) {
        successListener.onSuccess(AsyncRequest.this, result);
    }

    private void deliverStart() {
        startListener.onStart(AsyncRequest.this);
    }

    /**
     * Sending request and return the received string answer
     */
    protected String sendAndRead(Request request) throws IOException {
        // CancelToken provides no operations, so a set token fails the request
        if (canceller != null) {
            throw null;
        }
        String res;
        // try-with-resources closes the response, releasing its connection, even when reading the
        // body throws.
        try (Response reply = httpClient.newCall(request).execute()) {
            responseCode = reply.code();
            // The whole body is read into memory, decoded with the charset of the response content
            // type (UTF-8 by default); a non-200 body is still read, so the subclass can parse
            // error details from it.
            res = reply.body().string();

            if (canceller != null) {
                throw null;
            }
        }
        return res;
    }

    /**
     * Send the request to server and process the response
     */
    protected void executeRequest(Request request) {
        // Network and parser exceptions land here. If markFinished has already run for a result,
        // notifyError drops the error, so an exception thrown by a success listener called
        // directly on this thread is swallowed.
        try {
            String response = sendAndRead(request);

            handleResponse(response);
        } catch (Exception error) {
            notifyError(error);
        }
    }

    /**
     * Run request at a background thread
     */
    public AsyncRequest start() {
        // Returns at once; the shared AsyncTask pool runs the exchange, so listeners must already
        // be attached when this is called.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(this::runRequest);
        return this;
    }

    /**
     * Before deliver data - mark the transaction if it is already either cancelled or finished
     * @return true when request became finished
     */
    protected boolean markFinished() {
        // Test-and-set under the object's lock: the first caller finds false, flips the flag and
        // gets true, and every later caller gets false. When a result and an error race, both call
        // this and only one is delivered.
        synchronized (this) {
            boolean cancelled = this.cancelled;
            this.cancelled = true;
            return !cancelled;
        }
    }

    protected void notifyError(Exception error) {
        if (canceller != null) {
            throw null;
        }
        // An error arriving after a result or an earlier error has been delivered is dropped here.
        if (!markFinished()) {
            return;
        }

        if (errorListener != null) {
            Handler handler = this.handler;
            if (handler == null)
                errorListener.onError(this, error);
            else
                handler.post(() -> deliverError(error));
        }
    }

    public AsyncRequest<Result> setSuccessListener(final SuccessListener<Result> listener) {
        this.successListener = listener;
        return this;
    }

    public AsyncRequest<Result> setErrorListener(final ErrorListener listener) {
        this.errorListener = listener;
        return this;
    }

    /**
     * Entry point on the pool thread. The start callback is posted before any network work, so
     * with a handler it precedes any result posted to the same handler.
     */
    protected void runRequest() {
        if (startListener != null) {
            Handler handler = this.handler;
            if (handler == null)
                startListener.onStart(this);
            else {
                handler.post(this::deliverStart);
            }
        }
        Request request;
        try {
            // Failures while building, e.g. an invalid url rejected by OkHttp's Request.Builder,
            // are reported like network errors, and the exchange is skipped.
            request = buildRequest();
        } catch (Exception error) {
            notifyError(error);
            return;
        }
        executeRequest(request);
    }

    /**
     * Callbacks posted to this handler run on its thread; leave it null to run them on the pool
     * thread.
     */
    public AsyncRequest<Result> setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }
}
