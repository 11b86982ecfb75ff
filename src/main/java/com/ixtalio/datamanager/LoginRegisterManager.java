/*
 * Logs users in and registers new accounts through asynchronous requests. A successful login keeps
 * the session hash token and the logged-in flag that the other managers read. Login also stores
 * the account details in Settings and, when a different account signs in, wipes the stored and
 * cached photo history. One shared instance, made on the first get() call, holds this state.
 */
package com.ixtalio.datamanager;

import android.content.Context;

import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.PostDTO.LoginResponseDTO;
import com.ixtalio.model.PostDTO.RegisterResponseDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.client.NetworkClient;
import com.ixtalio.networking.retrofit_support.ClientManager;
import com.ixtalio.networking.retrofit_support.RequestResult;
import com.ixtalio.networking.retrofit_support.RetrofitError;

import retrofit.Response;

public class LoginRegisterManager {
    private ClientManager manager = new ClientManager();

    private static LoginRegisterManager sharedInstance = null;

    /**
     * Set here only by a successful login; DataManager and SendPhotoManager send it with their
     * requests.
     */
    public String mHashToken;
    public Boolean mLoggedIn = false;



    private LoginRegisterManager() {

    }

    public static LoginRegisterManager get() {
        if (sharedInstance == null) {
            sharedInstance = new LoginRegisterManager();

        }
        return sharedInstance;
    }


    public void login(final Context context, final String email, final String password, final LoginListener callBack) {
        this.manager.handle(NetworkClient.get().login(email, password), new RequestResult<LoginResponseDTO>() {
            @Override
            public void success(LoginResponseDTO result, Response<?> response) {
                // A success reply without a hash counts as a failed login and changes no stored
                // state or flag.
                if (result.hash == null) {
                    callBack.onFailure();
                } else {
                    Settings.getInstance(context).setDayNumber(result.dayNumber);
                    Settings.getInstance(context).setUsername(result.userNick);
                    Settings.getInstance(context).setEmail(email);
                    Settings.getInstance(context).setPassword(password);
                    // Compared before setUserId overwrites the stored id. When a different account
                    // logs in, both photo tables and the cached history are cleared, so the
                    // previous user's photos are not shown.
                    if (Settings.getInstance(context).getUserId().compareTo(String.valueOf(result.userID))!=0)
                    {
                        DatabaseHelper db= new DatabaseHelper(context);
                        db.removeAllMyPhotoData();                        
                        db.removeAllPhotoData();
                        DataManager.get().clearHistoryPhotos();
                    }
                    Settings.getInstance(context).setUserId(String.valueOf(result.userID));
                    Settings.getInstance(context).setProfilePictureNumber(result.userPicture);
                    mHashToken = result.hash;
                    mLoggedIn = true;
                    callBack.onSuccess();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Only a request failure resets the flag; a reply without a hash leaves it as it
                // was.
                mLoggedIn = false;
                callBack.onFailure();
            }

            @Override
            public void cancel() {

            }
        });
    }

    public void registerNewUser(String username, String password, String nick, String allowEmail, final NetworkCallBack<RegisterResponseDTO> callBack) {
        this.manager.handle(NetworkClient.get().registerNewUser("true", username, password, nick, allowEmail), new RequestResult<RegisterResponseDTO>() {
            @Override
            public void success(RegisterResponseDTO result, Response<?> response) {
                // Only a status of OK, in any letter case, counts as success; any other status
                // calls onFailure with a null error.
                if (result.registerStatus.equalsIgnoreCase("OK")) {
                    callBack.onSuccess(result, response);
                } else {
                    callBack.onFailure(null, false);
                }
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

    public interface LoginListener {
        void onSuccess();

        void onFailure();
    }
}
