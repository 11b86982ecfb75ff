/*
 * Defines the success and failure hooks a caller implements; handleError lets a subclass claim an
 * error and, by default, claims none.
 */
package com.ixtalio.networking.callback;

import com.ixtalio.networking.retrofit_support.RetrofitError;

import retrofit.Response;

public abstract class DOCallBack<T> {

    public abstract void onSuccess(T body, Response response);

    public abstract void onFailure(RetrofitError error, boolean errorHandled);

    protected boolean handleError(final RetrofitError error) {
        return false;
    }
}
