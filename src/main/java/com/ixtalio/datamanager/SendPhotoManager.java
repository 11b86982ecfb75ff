/*
 * Uploads the photo at the app's image path in two steps. sendPhoto first posts its details to the
 * API, and the reply names the image server and a database id; sendPhotoData then uses these to
 * post the file itself with an MD5 checksum. sendProfilePicture posts the same image file as the
 * user's profile picture in a single request. Every request carries the hash token from
 * LoginRegisterManager, which is null until a login succeeds. One shared instance is made on the
 * first get() call and keeps that call's Context.
 */
package com.ixtalio.datamanager;

import android.content.Context;
import android.util.Log;

import com.ixtalio.engine.Settings;
import com.ixtalio.model.PostDTO.SendPhotoInformationResponseDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.client.NetworkClient;
import com.ixtalio.networking.retrofit_support.ClientManager;
import com.ixtalio.networking.retrofit_support.RequestResult;
import com.ixtalio.networking.retrofit_support.RetrofitError;
import com.ixtalio.utils.DayOUtils;
import com.ixtalio.utils.UrlHelper;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Response;

public class SendPhotoManager {

    private ClientManager manager = new ClientManager();

    private static SendPhotoManager sharedInstance = null;
    private String TAG = "SendPhotoManager";
    /**
     * Taken from the first get() call only, and contexts passed later are ignored; it is used to
     * find the image file and to read the stored user id.
     */
    private Context mContext;

    private SendPhotoManager(Context context) {
        mContext = context;
    }

    public static SendPhotoManager get(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new SendPhotoManager(context);

        }
        return sharedInstance;
    }


    public void sendPhoto(final String userId, String lat, String lon, final String competId, final NetworkCallBack<String> callBack) {
        manager.handle(NetworkClient.get().sendPhotoInformation(userId, lat, lon, "true", LoginRegisterManager.get().mHashToken, competId, userId), new RequestResult<SendPhotoInformationResponseDTO>() {

            @Override
            public void success(SendPhotoInformationResponseDTO result, Response<?> response) {
                //now actually send the file to the server, over the same scheme as the API server
                String url = UrlHelper.BASE_URL.split("//")[0] + "//" + result.imgServer + "/newday.php";
                String databaseId = String.valueOf(result.otherDBId);
                // The caller's callback is passed on, so it hears nothing until the file upload
                // itself succeeds or fails.
                sendPhotoData(url, databaseId, userId, competId, callBack);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    private void sendPhotoData(String imageAddress, String databaseId, final String userId, final String competId, final NetworkCallBack<String> callBack) {
        // Always hashes and uploads the file at the path given by DayOUtils; if hashing fails, the
        // md5 entry is null.
        File image = DayOUtils.getImagePath(mContext);
        //get md5 sum for upload
        String mD5String = calculateMD5(image);
        Map<String, String> params = new HashMap<String, String>();
        params.put("photoData", "true");
        params.put("hash", LoginRegisterManager.get().mHashToken);
        params.put("meuserid", userId);
        params.put("otherDBId", databaseId);
        params.put("md5", mD5String);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), image);

        manager.handle(NetworkClient.get().sendPhotoData(imageAddress, params, requestBody), new RequestResult<JSONObject>() {

            // On success the callback gets the competition id of the upload, not anything from the
            // reply.
            @Override
            public void success(JSONObject result, Response<?> response) {
                //send back the competition id
                callBack.onSuccess(competId, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    public void sendProfilePicture(final NetworkCallBack<String> callBack) {
        File image = DayOUtils.getImagePath(mContext);
        //get md5 sum for upload
        String mD5String = calculateMD5(image);
        Map<String, String> params = new HashMap<String, String>();
        params.put("userPicture", "true");
        params.put("hash", LoginRegisterManager.get().mHashToken);
        params.put("userid", Settings.getInstance(mContext).getUserId());
        params.put("meuserid", Settings.getInstance(mContext).getUserId());
        params.put("md5", mD5String);

        RequestBody requestBody = RequestBody.create(MediaType.parse("image/*"), image);

        manager.handle(NetworkClient.get().sendProfilePicture(params, requestBody), new RequestResult<JSONObject>() {

            @Override
            public void success(JSONObject result, Response<?> response) {
                //just send back an empty string
                callBack.onSuccess("", response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }
    /**
     * Returns the file's MD5 as 32 lowercase hex characters, or null when MD5 is unavailable or
     * the file cannot be opened. A read error is rethrown as a RuntimeException once the stream
     * has been closed.
     */
    private String calculateMD5(File updateFile) {
        MessageDigest digest;
        String md5Result = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return md5Result;
        }

        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return md5Result;
        }

        // Reads 8 KB at a time, so large images are hashed without loading the whole file into
        // memory.
        byte[] buffer = new byte[8192];
        int read;
        try {
            while ((read = is.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            byte[] md5sum = digest.digest();
            // Signum 1 keeps the value positive, so there is no minus sign. toString drops leading
            // zeros, so a digest starting with byte 0x0a gives only 31 hex digits until the
            // padding restores the leading 0.
            BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            md5Result = output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
        return md5Result;
    }
}
