package com.ixtalio.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

/**
 * Stand-in for the update check against the app store, which is not rebuilt: the store's version
 * is the dayo.store.version setting (a system property), and with none set the store lists the
 * installed version. The installed versionName is compared with it off the main thread, and the
 * answer comes on the main thread.
 */
public class GetVersionCode extends AsyncTask<Void, Void, Boolean> {

    private static final String TAG = "GetVersionCode";

    public interface UpdateApplicationInterface {
        void onShouldUpdateCallBack();

        void onVersionUptoDateCallBack();
    }

    private final Context mContext;
    private final UpdateApplicationInterface mListener;

    public GetVersionCode(Context context, UpdateApplicationInterface listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            String installed = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
            String store = System.getProperty("dayo.store.version", installed);
            return compareVersions(store, installed) > 0;
        } catch (Exception e) {
            Log.e(TAG, "version check failed: " + e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean storeIsNewer) {
        if (storeIsNewer) {
            mListener.onShouldUpdateCallBack();
        } else {
            mListener.onVersionUptoDateCallBack();
        }
    }

    /**
     * Compares dotted version names part by part as numbers: "1.10" is newer than "1.9".
     */
    private static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i].trim()) : 0;
            int r = i < right.length ? Integer.parseInt(right[i].trim()) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }
}
