/*
 * Runs the log-in and register form, and both of its paths go through LoginRegisterManager. A
 * successful registration goes on to log in with the same e-mail and password that were sent. A
 * successful log-in starts loading the own friend list in FriendHandler, opens BaseTabActivity and
 * finishes this screen. Either failure ends in one OK dialog, which is skipped once the screen is
 * finishing.
 */
package com.ixtalio.dayo.LoginRegister;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.R;
import com.ixtalio.dayo.TabbarViews.BaseTabActivity;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.PostDTO.RegisterResponseDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;
import com.ixtalio.utils.Dialogs;

import retrofit.Response;

/**
 * The launcher: logs in, or registers a new user and then logs in. Stored credentials log in by
 * themselves as soon as the screen opens.
 */
public class LoginActivity extends BaseActivity {

    private EditText mEmail;
    private EditText mPassword;
    private EditText mNick;
    private CheckBox mAllowEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmail = (EditText) findViewById(R.id.login_email);
        mPassword = (EditText) findViewById(R.id.login_password);
        mNick = (EditText) findViewById(R.id.login_nick);
        mAllowEmail = (CheckBox) findViewById(R.id.login_allow_email);

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time, so the latest typed values are the ones sent.
                login(mEmail.getText().toString(), mPassword.getText().toString());
            }
        });

        findViewById(R.id.register_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                register();
            }
        });

        Settings settings = Settings.getInstance(this);
        // Both stored values must be non-empty to log in at once; with either one empty, the form
        // waits for input. The stored values are not put into the fields.
        if (settings.getEmail().length() > 0 && settings.getPassword().length() > 0) {
            login(settings.getEmail(), settings.getPassword());
        }
    }

    private void login(String email, String password) {
        LoginRegisterManager.get().login(this, email, password, new LoginRegisterManager.LoginListener() {
            @Override
            public void onSuccess() {
                // Fired before the tab screen opens and not waited for; it fills FriendHandler's
                // own lists in the background.
                FriendHandler.getInstance(LoginActivity.this).loadFriendList();
                startActivity(new Intent(LoginActivity.this, BaseTabActivity.class));
                // Finishing takes this form off the back stack, so going back from the tab screen
                // does not return to it.
                finish();
            }

            @Override
            public void onFailure() {
                showFailure(R.string.login_failed_title, R.string.login_failed_message);
            }
        });
    }

    private void register() {
        // Captured as final, so the success callback logs in with exactly the values that were
        // registered, even if the fields change meanwhile.
        final String email = mEmail.getText().toString();
        final String password = mPassword.getText().toString();
        // The checkbox reaches the server as the string "1" or "0".
        String allowEmail = mAllowEmail.isChecked() ? "1" : "0";
        LoginRegisterManager.get().registerNewUser(email, password, mNick.getText().toString(), allowEmail, new NetworkCallBack<RegisterResponseDTO>() {
            @Override
            public void onSuccess(RegisterResponseDTO body, Response response) {
                // Registering does not log in by itself; this second request does.
                login(email, password);
            }

            @Override
            public void onFailure(RetrofitError error, boolean errorHandled) {
                showFailure(R.string.register_failed_title, R.string.register_failed_message);
            }
        });
    }

    private void showFailure(int title, int message) {
        // A callback can arrive after the screen has started finishing, and then no dialog is
        // shown.
        if (!isFinishing()) {
            Dialogs.showDialogWithOkButton(getFragmentManager(), getString(title), getString(message), null);
        }
    }
}
