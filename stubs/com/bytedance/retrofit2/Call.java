/*
 * Stand-in for the HTTP client library's Call: one request, sent when it is enqueued.
 */
package com.bytedance.retrofit2;

import sdk.main.ApiCallback;

/**
 * Only enqueue is here; Retrofit's Call also has execute, cancel and clone.
 */
public interface Call<T> {
    /**
     * Sends the request off the main thread and reports to the callback on the main thread.
     */
    void enqueue(ApiCallback<T> callback);
}
