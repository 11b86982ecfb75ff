/*
 * Holds one Gson, built when the class loads, that keeps Java field names as JSON keys and reads
 * or writes only fields marked with @Expose; get returns that same instance every time.
 */
package com.ixtalio.utils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class DOGson {
	/** Object singleton. */
    private static Gson sharedInstance = create();

    /**
     * Static Methode für einen exposen Gson.
     *
     * @return gson - Instanz
     */
    public static Gson get() {
        return sharedInstance;
    }

    private static Gson create() {
        return new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY)
                .excludeFieldsWithoutExposeAnnotation()
                .create();
    }
}
