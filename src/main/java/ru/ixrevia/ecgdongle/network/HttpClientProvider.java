/*
 * Holds one shared OkHttpClient, created lazily on the first getInstance call, which every backend
 * request in the app builds on; connecting times out after 15 seconds and reading after 60.
 */
package ru.ixrevia.ecgdongle.network;

import okhttp3.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpClientProvider {
    private static HttpClientProvider instance;
    public final OkHttpClient client;

    /**
     * Double-checked lazy creation: the unlocked read skips the lock once the instance exists, and
     * the second read inside the lock keeps two racing threads from each building a client.
     */
    public static HttpClientProvider getInstance() {
        HttpClientProvider result = instance;
        if (result == null) {
            synchronized (HttpClientProvider.class) {
                result = instance;
                if (result == null) {
                    result = new HttpClientProvider();
                    instance = result;
                }
            }
        }
        return result;
    }

    public HttpClientProvider() {
        this.client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
    }
}
