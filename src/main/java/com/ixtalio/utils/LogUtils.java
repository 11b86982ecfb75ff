/*
 * Passes the tag and message unchanged to Log.w and Log.e; there is no helper for other levels.
 */
package com.ixtalio.utils;

import android.util.Log;

/**
 * Thin static wrapper over android.util.Log.
 */
public class LogUtils {

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
