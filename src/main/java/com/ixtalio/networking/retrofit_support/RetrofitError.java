/*
 * Wraps a failed request either as an HTTP error response or as a throwable with no response, and
 * answers code, reason, URL and message from whichever it holds. getType reports HTTP or INTERNAL
 * depending on whether a response exists. getError parses the error body through Retrofit's own
 * registered converters.
 */
package com.ixtalio.networking.retrofit_support;

import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.lang.annotation.Annotation;

import retrofit.Converter;
import retrofit.Response;
import retrofit.Retrofit;

public class RetrofitError {


    private static Annotation[] EMPTY = new Annotation[0];

    private final Retrofit       m_retrofit;
    private final Response<?>    m_response;

    private Throwable            m_throwable;
    
    RetrofitError(final Response<?> response, Retrofit retrofit) {
        m_retrofit  = retrofit;
        m_response  = response;
    }
    
    RetrofitError(final Throwable t) {
        m_throwable = t;
        m_retrofit  = null;
        m_response  = null;
    }
    
    public Throwable getThrowable() {
        return m_throwable;
    }
    
    /**
     * Returns null for INTERNAL errors and when conversion throws; in the latter case the
     * IOException replaces m_throwable, so getThrowable then reports it.
     */
    public <T> T getError(Class<T> clazz) {
        T res = null;
        if (m_retrofit != null && m_response != null) {
            final Converter<ResponseBody, T> converter = 
                    m_retrofit.responseConverter(clazz, EMPTY);
            try {
                res = converter.convert(m_response.errorBody());
            } catch (final IOException e) {
                m_throwable = e;
            }
        }
        return res;
    }
    
    
    /**
     * -1 marks an error that has no HTTP response.
     */
    public int code() {
        return  m_response == null ? -1 : m_response.code();
    }
    
    public String reason() {
        return m_response == null ? null : m_response.message();
    }
    
    public Type getType() {
        return m_response == null ? Type.INTERNAL : Type.HTTP;
    }
    
    public String url() {
        return m_response == null ? null : m_response.raw().request().urlString();
    }
    
    public String getMessage() {
        return m_response != null ? m_response.message() : m_throwable.getMessage();
    }
    
    public static enum Type {
        HTTP, INTERNAL
    }
}
