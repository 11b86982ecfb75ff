/*
 * Tests LoginActivity against the backend: registering, logging in, logging in by itself from
 * stored Settings, and the failure dialogs. fill launches a new login screen and types the three
 * fields. Success shows as the screen finishing and a BaseTabActivity being started; failure shows
 * as the given message in the latest dialog, with the screen still open and nothing started. After
 * each flow, Settings from the application context is read to check what was stored.
 */
package com.ixtalio.dayo;

import android.widget.EditText;

import com.ixtalio.dayo.LoginRegister.LoginActivity;
import com.ixtalio.dayo.TabbarViews.BaseTabActivity;
import com.ixtalio.engine.Settings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTestBase {

    private LoginActivity fill(String email, String password, String nick) {
        LoginActivity login = launch(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        ((EditText) login.findViewById(R.id.login_nick)).setText(nick);
        return login;
    }

    private void assertFailure(LoginActivity login, int message) {
        // Waits for that exact message text, so a dialog with other text does not end the wait.
        waitFor(() -> login.getString(message).equals(latestDialogMessage()));
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    private Settings settings() {
        return Settings.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void registeringLogsInAndOpensTheTabs() {
        LoginActivity login = fill("ann@example.com", "secret", "Ann");
        login.findViewById(R.id.register_button).performClick();
        // Finishing signals that registration went through; launchNext then brings up the activity
        // that was started.
        waitFor(login::isFinishing);

        assertTrue(launchNext(login) instanceof BaseTabActivity);
        assertEquals("ann@example.com", settings().getEmail());
    }

    @Test
    public void registeringATakenEmailShowsAFailure() {
        // The email is registered beforehand through the base helper, so the attempt made on
        // screen hits an existing account.
        register("ann@example.com", "other", "Annie");
        LoginActivity login = fill("ann@example.com", "secret", "Ann");
        login.findViewById(R.id.register_button).performClick();
        assertFailure(login, R.string.register_failed_message);
    }

    @Test
    public void registeringRejectedByTheServerShowsAFailure() {
        // Registering with an empty nick is refused by the server, and the same
        // register_failed_message appears as for a taken email.
        LoginActivity login = fill("ann@example.com", "secret", "");
        login.findViewById(R.id.register_button).performClick();
        assertFailure(login, R.string.register_failed_message);
    }

    @Test
    public void loggingInStoresTheUserAndOpensTheTabs() {
        register("bob@example.com", "pw1", "Bob");
        // Login succeeds with the nick field left empty.
        LoginActivity login = fill("bob@example.com", "pw1", "");
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);

        assertTrue(launchNext(login) instanceof BaseTabActivity);
        assertEquals("bob@example.com", settings().getEmail());
        assertEquals("pw1", settings().getPassword());
        // The user id is stored too, as a non-empty string.
        assertFalse(settings().getUserId().isEmpty());
    }

    @Test
    public void aWrongPasswordShowsAFailure() {
        register("bob@example.com", "pw1", "Bob");
        LoginActivity login = fill("bob@example.com", "wrong", "");
        login.findViewById(R.id.login_button).performClick();
        assertFailure(login, R.string.login_failed_message);
        // A failed login stores no email; Settings gives an empty string, not null.
        assertEquals("", settings().getEmail());
    }

    @Test
    public void loggingInWithoutAServerShowsAFailure() {
        backend.stop();
        LoginActivity login = fill("bob@example.com", "pw1", "");
        login.findViewById(R.id.login_button).performClick();
        assertFailure(login, R.string.login_failed_message);
    }

    @Test
    public void storedCredentialsLogInByThemselves() {
        register("bob@example.com", "pw1", "Bob");
        // With both email and password stored, launching the screen logs in with no tap at all.
        settings().setEmail("bob@example.com");
        settings().setPassword("pw1");
        LoginActivity login = launch(LoginActivity.class, null);
        waitFor(login::isFinishing);

        assertTrue(launchNext(login) instanceof BaseTabActivity);
    }

    @Test
    public void aStoredEmailWithoutPasswordWaitsForTheUser() {
        // With only the email stored, no login is tried: even after settle there is no dialog, no
        // finish and no started activity.
        register("bob@example.com", "pw1", "Bob");
        settings().setEmail("bob@example.com");
        LoginActivity login = launch(LoginActivity.class, null);
        settle();

        assertFalse(login.isFinishing());
        assertNull(latestDialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
