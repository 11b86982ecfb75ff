/*
 * Keeps two id lists for the own user: the ids they follow and the ids following them.
 * loadFriendList and loadFollowersList fill these, and callers read them as comma-joined strings;
 * loadFriendList also keeps the raw JSON array. loadUsersFriendList and loadUsersFollowersList
 * fetch the same lists for any user id and pass them to a listener without storing them. Each
 * fetch is a LoadIdsTask, which downloads a JSON array off the main thread and delivers it, or
 * null, to onPostExecute on the main thread.
 */
package com.ixtalio.engine;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.utils.UrlHelper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;

/**
 * A process-wide singleton holding the ids of the users that the own user follows (friends) and
 * of those that follow the own user (followers), and fetching other users' lists on request.
 */
public class FriendHandler {

    private static final String TAG = "FriendHandler";

    /**
     * Created by the first getInstance call, which keeps that context's application context.
     */
    private static FriendHandler _instance;

    public interface DownloadFriendsListener {
        void onSuccessFriends(String friends);

        void onSuccessFollowers(String followers);

        void onFailure();
    }

    private Context mContext;

    /**
     * The ids that the own user follows, as the server sent them.
     */
    public JSONArray mFriendsArray = new JSONArray();
    /**
     * Empty until a load succeeds, then replaced whole and never appended to.
     */
    private String mFriends = "";
    private String mFollowers = "";

    private FriendHandler(Context context) {
        mContext = context.getApplicationContext();
    }

    public static FriendHandler getInstance(Context context) {
        if (_instance == null) {
            _instance = new FriendHandler(context);
        }
        return _instance;
    }

    /**
     * The followed users' ids, comma-separated.
     */
    public String getFriends() {
        return mFriends;
    }

    /**
     * The followers' ids, comma-separated.
     */
    public String getFollowers() {
        return mFollowers;
    }

    public void loadFriendList() {
        // The own id is used both as the target id and as meuserid.
        new LoadIdsTask(UrlHelper.URL_LOAD_FRIEND_LIST, Settings.getInstance(mContext).getUserId()) {
            @Override
            protected void onPostExecute(JSONArray ids) {
                // On null the earlier values stay, so a failed reload does not wipe the lists.
                if (ids != null) {
                    mFriendsArray = ids;
                    mFriends = join(ids);
                }
            }
        }.execute();
    }

    public void loadFollowersList() {
        new LoadIdsTask(UrlHelper.URL_GET_FOLLOWERS, Settings.getInstance(mContext).getUserId()) {
            @Override
            protected void onPostExecute(JSONArray ids) {
                if (ids != null) {
                    mFollowers = join(ids);
                }
            }
        }.execute();
    }

    public void loadUsersFriendList(final DownloadFriendsListener listener, String userId) {
        new LoadIdsTask(UrlHelper.URL_LOAD_FRIEND_LIST, userId) {
            @Override
            protected void onPostExecute(JSONArray ids) {
                if (ids != null) {
                    // Called on the main thread, once per task, with either the joined ids or
                    // onFailure.
                    listener.onSuccessFriends(join(ids));
                } else {
                    listener.onFailure();
                }
            }
        }.execute();
    }

    public void loadUsersFollowersList(final DownloadFriendsListener listener, String userId) {
        new LoadIdsTask(UrlHelper.URL_GET_FOLLOWERS, userId) {
            @Override
            protected void onPostExecute(JSONArray ids) {
                if (ids != null) {
                    listener.onSuccessFollowers(join(ids));
                } else {
                    listener.onFailure();
                }
            }
        }.execute();
    }

    /**
     * JSONArray.join writes each element in its JSON form: numeric ids [12,7] give "12,7", but
     * string ids come out quoted. If join throws, the result is "".
     */
    private static String join(JSONArray ids) {
        try {
            return ids.join(",");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fetches one list of ids, a JSON array, off the main thread; null on any failure.
     */
    private abstract class LoadIdsTask extends AsyncTask<Void, Void, JSONArray> {

        private final String mUrl;

        LoadIdsTask(String listUrl, String userId) {
            // Stays null when building fails, for example when an id is null and URLEncoder
            // throws. Then new URL(null) in doInBackground throws, and the task yields null.
            String url = null;
            try {
                // The encoded target id goes straight after listUrl with no separator.
                // String.valueOf turns a null hash token into the text "null".
                url = listUrl + URLEncoder.encode(userId, "UTF-8")
                        + "&meuserid=" + URLEncoder.encode(Settings.getInstance(mContext).getUserId(), "UTF-8")
                        + "&hash=" + URLEncoder.encode(String.valueOf(LoginRegisterManager.get().mHashToken), "UTF-8");
            } catch (Exception e) {
                Log.e(TAG, "bad friend list request: " + e);
            }
            mUrl = url;
        }

        @Override
        protected JSONArray doInBackground(Void... params) {
            try {
                HttpURLConnection httpCon = (HttpURLConnection) new URL(mUrl).openConnection();
                // Waits up to 15 s to connect and up to 10 s for each read; a timeout lands in the
                // catch below.
                httpCon.setReadTimeout(10000);
                httpCon.setConnectTimeout(15000);
                // Any status other than 200 counts as failure and goes to the catch.
                if (httpCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new Exception("Failed to connect");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(httpCon.getInputStream(), "UTF-8"));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops the line breaks, which JSON does not need between tokens.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();
                // A body that is not a JSON array throws here and also gives null.
                return new JSONArray(response.toString());
            } catch (Exception e) {
                Log.e(TAG, "friend list downloading failed: " + e);
                return null;
            }
        }
    }
}
