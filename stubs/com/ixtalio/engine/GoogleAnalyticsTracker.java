package com.ixtalio.engine;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the app's wrapper of the Google Analytics service, which is not rebuilt: each
 * event only goes to the log.
 */
public class GoogleAnalyticsTracker {

    private static final String TAG = "GoogleAnalyticsTracker";

    private static GoogleAnalyticsTracker _instance;

    public static GoogleAnalyticsTracker getInstance(Context context) {
        if (_instance == null) {
            _instance = new GoogleAnalyticsTracker();
        }
        return _instance;
    }

    public void sendGAEvent(String category, String action, String label, String value) {
        Log.i(TAG, category + " / " + action + " / " + label + " / " + value);
    }
}
