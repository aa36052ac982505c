/*
 * Receives the outcome of one request from RetrofitClient's enqueue helpers: the parsed body, a
 * bad-request or unauthorized error Reader, or a network failure.
 */
package com.dorribex.lib.callback;

import java.io.Reader;

public interface ResponseCallback {
    void onSuccess(Object response);
    void onClientError(Reader responseReader);
    void onUnauthorized(Reader responseReader);
    void onNetworkFailure();
}
