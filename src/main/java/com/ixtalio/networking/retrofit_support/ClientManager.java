/*
 * Tracks in-flight Retrofit calls by RequestTag so they can be cancelled or queried, and forwards
 * each outcome to a RequestResult. handle stores a wrapper under a fresh tag and enqueues the
 * call. Whichever comes first (a reply, a failure or a cancel) removes the tag, and only the side
 * that removed it acts, so a cancelled call never reaches its result. Every access to the shared
 * map is synchronized on the map itself.
 */
package com.ixtalio.networking.retrofit_support;

import android.support.annotation.Nullable;

import com.ixtalio.EventBus.DOEventBus;
import com.ixtalio.EventBus.event.NetworkNotFoundEvent;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

public class ClientManager {
    private final HashMap<RequestTag, InternalCallback<?>> m_calls = new HashMap<>();
    private class InternalCallback<T> implements Callback<T> {
        private final Call<T> m_call;
        private final RequestTag m_tag;
        private final RequestResult<T> m_callback;
        public InternalCallback(Call<T> call, RequestTag tag, RequestResult<T> callback) {
            m_call     = call;
            m_tag      = tag;
            m_callback = callback;
        }
        @Override
        public void onResponse(Response<T> response, Retrofit retrofit) {
            // removeCall returns false if cancel already took the tag, which silently drops the
            // late response. A non-success reply becomes an HTTP RetrofitError that carries the
            // response.
            if (removeCall(m_tag)) {
                if (response.isSuccess()) {
                    m_callback.success(response.body(), response);
                } else {
                    m_callback.failure(new RetrofitError(response, retrofit));
                }
            }
        }
        @Override
        public void onFailure(Throwable t) {
            if (removeCall(m_tag)) {
                final RetrofitError error = new RetrofitError(t);
                // A failure without a response is typed INTERNAL; that case also posts a
                // NetworkNotFoundEvent before the result is told of the failure.
                if (error.getType() == RetrofitError.Type.INTERNAL) {
                    DOEventBus.get().post(new NetworkNotFoundEvent());
                }
                m_callback.failure(error);
            }
        }
        void cancel() {
            m_call.cancel();
            m_callback.cancel();
        }
    }
        public <T> RequestTag handle(final Call<T> call, final RequestResult<T> callback) {
        final RequestTag tag = new RequestTag();
        final InternalCallback<T> internalCallback = new InternalCallback<>(call, tag, callback);
            // The call is registered before enqueue so that a reply arriving immediately still
            // finds its tag in the map.
            synchronized (m_calls) {
            m_calls.put(tag, internalCallback);
        }
        call.enqueue(internalCallback);
        return tag;
    }
        private boolean removeCall(final RequestTag tag) {
        synchronized (m_calls) {
            return m_calls.remove(tag) != null;
        }
    }
        public void cancel(final RequestTag tag) {
        synchronized (m_calls) {
            // An unknown or already finished tag is a no-op; otherwise both the Retrofit call and
            // the result's cancel hook run while the lock is held.
            final InternalCallback<?> call = m_calls.remove(tag);
            if (call != null) {
                call.cancel();
            }
        }
    }
        public void cancelAll() {
        synchronized (m_calls) {
            // The keys are copied first because entries are removed from the map while iterating.
            final ArrayList<RequestTag> list = new ArrayList<>(m_calls.keySet());
            for (RequestTag tag : list) {
                final InternalCallback<?> call = m_calls.remove(tag);
                call.cancel();
            }
        }
    }
        public boolean isRunning(final @Nullable RequestTag tag) {
        synchronized (m_calls) {
            boolean res;
            // A null tag asks whether any request at all is still pending.
            if (tag == null) {
                res = !m_calls.isEmpty();
            } else {
                res = m_calls.containsKey(tag);
            }
            return res;
        }
    }
}
