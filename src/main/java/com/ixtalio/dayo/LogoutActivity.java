/*
 * Logs the user out by clearing the saved password and the logged-in flag, then opens the login
 * screen in a new task that replaces the old one, so Back cannot return to screens of the
 * logged-in session.
 */
package com.ixtalio.dayo;

import android.content.Intent;
import android.os.Bundle;

import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.dayo.LoginRegister.LoginActivity;
import com.ixtalio.engine.Settings;

public class LogoutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Settings.getInstance(getApplicationContext()).setPassword("");
        LoginRegisterManager.get().mLoggedIn = false;

        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
