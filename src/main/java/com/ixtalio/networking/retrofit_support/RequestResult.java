/*
 * Receives a tracked request's outcome from ClientManager: success, failure or cancellation.
 */
package com.ixtalio.networking.retrofit_support;

import retrofit.Response;

public interface RequestResult<T> {
    void success(final T res, final Response<?> r);
    void failure(final RetrofitError error);
    void cancel();
}
