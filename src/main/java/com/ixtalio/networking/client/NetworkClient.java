/*
 * Builds one Retrofit DayOAPI service on UrlHelper.BASE_URL, converting bodies with the app's
 * shared Gson. Every caller then gets that same instance.
 */
package com.ixtalio.networking.client;

import com.ixtalio.networking.DayOAPI;
import com.ixtalio.utils.DOGson;
import com.ixtalio.utils.UrlHelper;

import retrofit.GsonConverterFactory;
import retrofit.Retrofit;

/**
 * Builds the DayOAPI service once, against UrlHelper.BASE_URL.
 */
public class NetworkClient {

    private static DayOAPI sharedInstance;

    /**
     * Synchronized, so concurrent first calls cannot build two services. BASE_URL is read only
     * once, on that first build.
     */
    public static synchronized DayOAPI get() {
        if (sharedInstance == null) {
            sharedInstance = new Retrofit.Builder()
                    .baseUrl(UrlHelper.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(DOGson.get()))
                    .build()
                    .create(DayOAPI.class);
        }
        return sharedInstance;
    }
}
