/*
 * Supplies empty implementations of both hooks so subclasses override only what they need, and
 * widens handleError to public while keeping its default of false.
 */
package com.ixtalio.networking.callback;

import com.ixtalio.networking.retrofit_support.RetrofitError;

import retrofit.Response;

public abstract class NetworkCallBack<T> extends  DOCallBack<T>{
    @Override
    public void onSuccess(T body, Response response) {

    }

    @Override
    public void onFailure(RetrofitError error, boolean errorHandled) {

    }

    @Override
    public boolean handleError(RetrofitError error) {
        return super.handleError(error);
    }
}
