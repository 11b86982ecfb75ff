/*
 * Fetches a page of ranked user profiles from the server and hands them to a shared listener. A
 * lazily created singleton keeps the last started AsyncTask: each loadProfiles call cancels that
 * task if it is pending or running, starts a new one, and tells the listener a sync has started.
 * The task builds URL-encoded form parameters from the load state, posts them over
 * HttpURLConnection, and parses the JSON array reply into Profiles, decoding base64 thumbnails
 * into bitmaps. Unless cancelled, it delivers the list on the main thread. Failures are logged and
 * produce the profiles parsed so far, possibly none, rather than an error.
 */
package com.ixtalio.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.model.Profiles;
import com.ixtalio.utils.UrlHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadPowRankProfiles {
    /**
     * Created on the first getInstance call with that call's context. Later calls return this same
     * object and ignore their argument.
     */
    private static DownloadPowRankProfiles _instance;

    public interface PowRankProfilesListener
    {
        public void powRankProfilesLoaded(List<Profiles> profiles);
        public void powRankProfileSyncStarted();
    }

    private String TAG = "DownloadPowRankProfiles";
    private Context mContext;

    /**
     * Static, so all callers share it. loadProfiles and onPostExecute call it without a null
     * check, so a listener has to be set before each screen's first load.
     */
    public static PowRankProfilesListener mPowRankProfileInfoListener;

    /**
     * The last task started by loadProfiles, kept so a newer load or cancelDownload can cancel it.
     */
    private AsyncTask mLoadProfilesTask;

    private DownloadPowRankProfiles(Context con){
        mContext = con;
        mLoadProfilesTask = null;
    }

    public void setPowRankProfilesListener(PowRankProfilesListener sub){mPowRankProfileInfoListener = sub;}

    /**
     * A screen calls this as it is destroyed: while its listener is still the one set, a load still
     * running is dropped and the listener let go, so the screen is not kept.
     */
    public void removePowRankProfilesListener(PowRankProfilesListener sub){
        // Compares by identity, so a screen whose listener has already been replaced cannot cancel
        // or clear another screen's load.
        if(mPowRankProfileInfoListener == sub){
            cancelDownload();
            mPowRankProfileInfoListener = null;
        }
    }

    public static DownloadPowRankProfiles getInstance(Context con){
        if(_instance == null){
            _instance = new DownloadPowRankProfiles(con);
        }
        return _instance;
    }

    /**
     * Each state selects which extra form parameters the task sends; see the switch in
     * doInBackground.
     */
    public static enum  DownloadProfileState{INITIAL, SCROLL_DOWN, SCROLL_UP, LOAD_FRIENDS, SEARCH}

    public void loadProfiles(DownloadProfileState state, String additionalInformation, String userId){

        if(mLoadProfilesTask != null){

            AsyncTask.Status taskStatus = mLoadProfilesTask.getStatus();

            // cancel(true) may interrupt the worker thread. A cancelled task skips onPostExecute
            // and runs onCancelled instead, so stale results never reach the listener.
            if(taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING){
                mLoadProfilesTask.cancel(true);
            }
        }

        // execute passes additionalInformation to the task as params[0].
        mLoadProfilesTask = new LoadPowProfiles(state, userId)
                    .execute(additionalInformation);
                    // execute only queues the task, so this started notice reaches the listener
                    // before the loaded list does.
                    mPowRankProfileInfoListener.powRankProfileSyncStarted();
    }

    public void loadProfiles (DownloadProfileState state, String additionalInformation){
        // A null user id means userIdToCheck is never sent and LOAD_FRIENDS is never skipped.
        loadProfiles(state, additionalInformation, null);
    }

    /**
     * The task reference is kept after cancelling. A task that has already finished is left
     * untouched.
     */
    public void cancelDownload(){

        if(mLoadProfilesTask != null){

            AsyncTask.Status taskStatus = mLoadProfilesTask.getStatus();

            if(taskStatus == AsyncTask.Status.RUNNING || taskStatus == AsyncTask.Status.PENDING){
                mLoadProfilesTask.cancel(true);
            }
        }
    }

    private class LoadPowProfiles extends AsyncTask<String, Void, List<Profiles>>{

        String url;
        String hash;
        String meuserid;
        String userIdToCheck; // the users pow ranks to get

        DownloadProfileState state;

        /**
         * The hash token and own user id are read here, on the calling thread, so the request uses
         * the values current when the load began.
         */
        public LoadPowProfiles(DownloadProfileState state, String userId){
            this.state = state;
            this.url = UrlHelper.URL_LIST_USERS;
            this.hash = LoginRegisterManager.get().mHashToken;
            this.meuserid = Settings.getInstance(mContext).getUserId();
            this.userIdToCheck = userId;
        }

        @Override
        protected List<Profiles> doInBackground(String... params) {
            // This list is returned on every path, including failure, so the listener gets an
            // empty or partial list instead of null.
            List<Profiles> listData = new ArrayList<>();
            try{
                if(!isCancelled()) {
                    // The hash goes both in the query string and, below, in the form body.
                    String apiUrl = url + "&hash=" + hash;
                    URL newUrl = new URL(apiUrl);
                    HttpURLConnection httpCon = null;

                    // Prepare Http connection
                    httpCon = (HttpURLConnection)newUrl.openConnection();

                    // Set the HTTP Parameters
                    httpCon.setRequestMethod("POST");
                    // Timeouts are in milliseconds: 10 seconds to read and 15 seconds to connect.
                    httpCon.setReadTimeout(10000);
                    httpCon.setConnectTimeout(15000);

                    httpCon.setDoInput(true);
                    httpCon.setDoOutput(true);

                    List<NameValuePair> prms = new ArrayList<>();

                    prms.add(new BasicNameValuePair("hash", this.hash));
                    prms.add(new BasicNameValuePair("meuserid", this.meuserid));

                    // ensure that i dont try and load my own records
                    if(userIdToCheck != null){
                        // The user id is sent only when it belongs to someone else; asking for
                        // one's own id sends no userIdToCheck.
                        if(!userIdToCheck.equals(this.meuserid)){
                            prms.add(new BasicNameValuePair("userIdToCheck", this.userIdToCheck));
                        }
                    }

                    String additionalInformation = "";

                    // Guards against execute being called with no arguments, in which case an
                    // empty string is used.
                    if(params.length >= 1){
                        additionalInformation = params[0];
                    }

                    switch (state){

                        case INITIAL:

                            prms.add(new BasicNameValuePair("newStyle", "1"));

                            break;

                        case SCROLL_DOWN:

                            prms.add(new BasicNameValuePair("newStyle", "1"));
                            prms.add(new BasicNameValuePair("rotation", "down"));
                            // For paging, the start id comes from additionalInformation, and the
                            // rotation tells the server which direction to page from it.
                            prms.add(new BasicNameValuePair("startid", additionalInformation));

                            break;

                        case SCROLL_UP:

                            prms.add(new BasicNameValuePair("newStyle", "1"));
                            prms.add(new BasicNameValuePair("rotation", "up"));
                            prms.add(new BasicNameValuePair("startid", additionalInformation));
                            break;

                        case LOAD_FRIENDS:

                            //don't load my friends if i am not me
                            if(userIdToCheck != null){
                                if(!userIdToCheck.equals(this.meuserid)){
                                    // This break leaves the switch, so viewing another user's
                                    // profile sends only hash, meuserid and userIdToCheck, without
                                    // the friends parameter.
                                    break;
                                }
                            }

                            prms.add(new BasicNameValuePair("friends", additionalInformation));

                            break;

                        case SEARCH:

                            prms.add(new BasicNameValuePair("searchUsers", additionalInformation));

                            break;

                        default:

                            break;
                    }

                    // Writing the body through getOutputStream sends the POST; the response code
                    // is read only after the stream is closed.
                    OutputStream os = httpCon.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    String q = getQuery(prms);


                    writer.write(q);
                    writer.flush();
                    writer.close();
                    os.close();

                    // Any non-200 reply throws and is caught below, which yields an empty list.
                    if (httpCon.getResponseCode()!= HttpURLConnection.HTTP_OK) {
                        httpCon.disconnect();
                        throw new Exception("Failed to connect");
                    }

                    if(!isCancelled()){
                        // Read the Response
                        InputStream is = httpCon.getInputStream();
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(is, "UTF-8"));
                        String data = "";
                        String response = "";
                        while ((data = reader.readLine()) != null) {
                            // Each line is joined with a trailing newline. The whole body is
                            // collected before parsing.
                            response += data + "\n";
                        }
                        reader.close();
                        httpCon.disconnect();

                        if(!isCancelled()){

                            // The body must be a top-level JSON array. A malformed item throws,
                            // and the catch returns the profiles built before it.
                            JSONArray dataArray = new JSONArray(response);
                            for (int i = 0; i < dataArray.length(); i++)  {
                                JSONObject c = dataArray.getJSONObject(i);

                                // Storing each json item in variable
                                String powRank =  String.valueOf(c.getInt("position"));
                                String nick =  c.getString("nick");
                                String userId = String.valueOf(c.getInt("id"));
                                // Both the user id and the image id come from the same "id" field.
                                String userImageId = String.valueOf(c.getInt("id"));
                                String powRatings = String.valueOf(c.getInt("powpoints"));

                                Profiles p = new Profiles(powRank, nick, userId, userImageId, powRatings);

                                String b64image = c.getString("thumbnail");
                                // The literal text null, in any letter case, means the user has no
                                // thumbnail, and no bitmap is set.
                                if (!b64image.equalsIgnoreCase("null")){
                                    byte[] decodedString = Base64.decode(b64image, Base64.DEFAULT);
                                    // decodeByteArray returns null when the bytes are not a
                                    // decodable image, so the profile may end up with a null
                                    // picture.
                                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                    p.setProfilePicture(decodedByte);
                                }

                                listData.add(p);
                            }
                        }

                    }
                }

            }catch (Exception e){

                // Any network, parse or cancellation failure ends here, and only the profiles
                // built so far are returned.
                Log.e(TAG, "powrank profile downloading failed: " + e);
                return listData;
            }

            return listData;

        }

        /**
         * Builds the form body from the pairs in order, with each name and value encoded
         * separately. For example, ("hash","a b") and ("meuserid","5") give "hash=a+b&meuserid=5".
         */
        private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (NameValuePair pair : params)
            {
                if (first)
                    first = false;
                else
                    result.append("&");

                result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(List<Profiles> resultPosts) {
            // A task cancelled after its background work has finished still delivers nothing.
            if(!isCancelled()){

                mPowRankProfileInfoListener.powRankProfilesLoaded(resultPosts);
            }
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread in place of onPostExecute, so a cancelled load never reaches
            // the listener.
            Log.e(TAG, "powrank profile downloading cancelled");
        }
    }
}
