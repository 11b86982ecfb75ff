package com.ixtalio.dayo;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.ixtalio.dayo.LoginRegister.LoginActivity;
import com.ixtalio.dayo.TabbarViews.BaseTabActivity;
import com.ixtalio.engine.Settings;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestBase {

    private void fill(Activity activity, String email, String password, String nick) {
        ((EditText) activity.findViewById(R.id.login_email)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        ((EditText) activity.findViewById(R.id.login_nick)).setText(nick);
    }

    @Test
    public void registeringLogsInAndShowsTheCompetitions() {
        LoginActivity login = launch(LoginActivity.class, null);
        fill(login, "ann@example.com", "secret", "Ann");
        login.findViewById(R.id.register_button).performClick();
        waitFor(login::isFinishing);

        Activity tabs = launchNext(login);
        assertTrue(tabs instanceof BaseTabActivity);
        assertEquals("ann@example.com", Settings.getInstance(login).getEmail());
        ListView list = tabs.findViewById(R.id.complist);
        waitFor(() -> list.getAdapter().getCount() > 0);
        System.out.println(texts(list));
    }
}
