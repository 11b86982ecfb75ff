/*
 * Robolectric tests that drive the own profile tab, other users' profiles and the screens they
 * open, using data built first through the base class helpers or direct DataManager calls. Each
 * test then launches activities, clicks views and uses waitFor until asynchronous loads reach the
 * screen. User ids follow the order in which a test first introduces the accounts, so the first
 * account is "1". Several tests stop the backend partway through, so that only the next request
 * fails and its dialog or toast can be checked.
 */
package com.ixtalio.dayo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.*;

import com.ixtalio.datamanager.*;
import com.ixtalio.dayo.LoginRegister.LoginActivity;
import com.ixtalio.dayo.TabbarViews.*;
import com.ixtalio.engine.*;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.utils.DayOUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The own and other users' profiles, and the screens they open. */
public class ProfileViewTest extends AppTestBase {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(AbsListView list, int position) {
        // The list makes row views only after layout, so tap first waits for the row. The child
        // index is relative to the first visible row: position 5 with row 3 first visible uses
        // child 2.
        waitFor(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
    }

    /** Brings the activity back to the front. */
    static void returnTo(Activity a) {
        // Pausing and then resuming runs the activity's onResume code again, as when the user
        // comes back from another screen.
        getInstrumentation().callActivityOnPause(a);
        getInstrumentation().callActivityOnResume(a);
    }

    /** Sends a request and waits for its success. */
    private static void call(Consumer<NetworkCallBack> request) {
        // A one-element array lets the callback, which may run on another thread, flip a flag the
        // lambda can capture. A request that never succeeds leaves it false, so waitFor never sees
        // it finish.
        boolean[] done = {false};
        request.accept(new NetworkCallBack<Object>() {
            public void onSuccess(Object body, retrofit.Response response) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    static void follow(String who, String whom) {
        // The follow is sent with the token of whoever is logged in at that moment.
        call(cb -> DataManager.get().startFollowingUser(who, whom, LoginRegisterManager.get().mHashToken, who, cb));
    }

    private Activity profileTab() {
        // The profile loads asynchronously, so the tab counts as ready only once the user name is
        // filled in.
        Activity tabs = launch(BaseTabActivity.class, null);
        tabs.findViewById(R.id.tabbar_profilebutton).performClick();
        waitFor(() -> text(tabs, R.id.profile_username).length() > 0);
        return tabs;
    }

    private Activity profileOf(String userId) {
        // The profile activity gets its user id through Settings, not through the intent, so the
        // id must be stored before launch.
        Settings.getInstance(app()).setUserIdToCheck(userId);
        Activity profile = launch(ProfileFragmentActivity.class, null);
        waitFor(() -> text(profile, R.id.profile_username).length() > 0);
        return profile;
    }

    @Test
    public void profileTabShowsOwnProfile() throws Exception {
        loginAs("me@x", "pw", "Me");
        sendPhoto("1");
        sendPhoto("2");
        // Bob is id 2 and Me is id 1, so the next line makes Bob follow Me.
        loginAs("bob@x", "pw", "Bob");
        follow("2", "1");
        call(cb -> DataManager.get().updatePowCount(app(), 2, cb));
        boolean[] in = {false};
        // Logging back in as Me makes the profile tab show Me's data. onFailure is empty, so a
        // failed login leaves the flag false and the wait never ends.
        LoginRegisterManager.get().login(app(), "me@x", "pw", new LoginRegisterManager.LoginListener() {
            public void onSuccess() {
                in[0] = true;
            }

            public void onFailure() {
            }
        });
        waitFor(() -> in[0]);

        Activity tabs = profileTab();
        assertEquals("Me", text(tabs, R.id.profile_username));
        // The account was created during this test, so its member-since date is today.
        assertEquals("Member since " + java.time.LocalDate.now(), text(tabs, R.id.profile_membersince));
        assertEquals("1", text(tabs, R.id.profile_follower_count));
        assertEquals("0", text(tabs, R.id.profile_following_count));
        assertEquals("1", text(tabs, R.id.profile_powrank_count));
        assertEquals("2", text(tabs, R.id.profile_picture_count));
        ImageView avatar = tabs.findViewById(R.id.profile_image);
        // user_0 is the drawable shown when no profile picture was uploaded; the avatar test below
        // checks the opposite case.
        assertEquals(R.drawable.user_0, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failedProfileLoadShowsRetryDialog() {
        loginAs("me@x", "pw", "Me");
        Activity tabs = launch(BaseTabActivity.class, null);
        // Waiting for the competition list lets the tab's first load finish before the backend
        // stops, so only the profile request fails.
        waitFor(() -> ((ListView) tabs.findViewById(R.id.complist)).getCount() > 0);
        backend.stop();
        tabs.findViewById(R.id.tabbar_profilebutton).performClick();
        waitFor(() -> latestDialogMessage() != null);
        assertEquals(tabs.getString(R.string.profile_dialog_loading_failed_try_again), latestDialogMessage());
        // The POW rank button stays disabled because the profile never loaded.
        assertFalse(tabs.findViewById(R.id.profile_powrank_button).isEnabled());
    }

    @Test
    public void avatarOnDetailShowsOwnersProfile() throws Exception {
        loginAs("bob@x", "pw", "Bob");
        // The image is written to the path that sendProfilePicture uploads from, so Bob gets a
        // real profile picture.
        writeJpeg(DayOUtils.getImagePath(app()), 60, 60, 0xFF00FF00);
        call(cb -> SendPhotoManager.get(app()).sendProfilePicture(cb));
        sendPhoto("1");
        loginAs("me@x", "pw", "Me");
        Intent open = new Intent().putExtra("competitionId", 1).putExtra("competitionName", "City Lights");
        Activity gallery = launch(CompetitionGalleryActivity.class, open);
        // Bob's photo is the only one in competition 1, so it fills grid cell 0.
        tap(gallery.findViewById(R.id.competitiongrid_view), 0);
        Activity detail = launchNext(gallery);
        detail.findViewById(R.id.userpicture_button).performClick();
        Activity profile = launchNext(detail);
        waitFor(() -> text(profile, R.id.profile_username).equals("Bob"));
        ImageView avatar = profile.findViewById(R.id.profile_image); // Bob's picture, not the default
        assertNotEquals(R.drawable.user_0, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void followButtonFollowsAndUnfollows() {
        loginAs("bob@x", "pw", "Bob");
        // Registering u2 to u12 gives each the id in its name, so Me becomes 13 and the friend
        // list "12" contains "1" as a substring.
        for (int i = 2; i <= 12; i++) {
            register("u" + i + "@x", "pw", "u" + i);
        }
        loginAs("me@x", "pw", "Me");
        follow("13", "12"); // "12" holds Bob's id 1 as a substring
        FriendHandler friends = FriendHandler.getInstance(app());
        friends.loadFriendList();
        // The profile of user 1 must start from "Follow" even though the stored friend list "12"
        // contains the character 1.
        waitFor(() -> friends.getFriends().equals("12"));
        Activity profile = profileOf("1");
        assertEquals("Follow", text(profile, R.id.follow_button_text));
        profile.findViewById(R.id.profile_follow_clicklayout).performClick();
        // The button text changes at once on click, before any answer arrives. The friend list is
        // updated later, which is why the next line waits.
        assertEquals("Following", text(profile, R.id.follow_button_text));
        waitFor(() -> friends.getFriends().equals("1,12"));
        profile.findViewById(R.id.profile_follow_clicklayout).performClick();
        assertEquals("Follow", text(profile, R.id.follow_button_text));
        waitFor(() -> friends.getFriends().equals("12"));
    }

    @Test
    public void ownFollowingListShowsTappedProfileAfterReturn() {
        loginAs("bob@x", "pw", "Bob");
        loginAs("me@x", "pw", "Me");
        follow("2", "1");
        FriendHandler.getInstance(app()).loadFriendList();
        Activity tabs = profileTab();
        waitFor(() -> FriendHandler.getInstance(app()).getFriends().equals("1"));
        tabs.findViewById(R.id.profile_following_button).performClick();
        // This is the list of users Me follows, opened from the following button.
        AbsListView rows = launchNext(tabs).findViewById(R.id.followerslist);
        tap(rows, 0);
        // The row shows the followed user's rank with a dot, nick and POW points.
        assertEquals("[1., Bob, 0]", texts(rows).toString());
        returnTo(tabs);
        waitFor(() -> text(tabs, R.id.profile_username).equals("Bob"));
        // After returning, the tab shows the tapped user's profile, and the picture button is not
        // shown for it.
        assertFalse(tabs.findViewById(R.id.profilepicturebutton).isShown());
    }

    @Test
    public void otherUsersFollowersAreFetched() {
        loginAs("bob@x", "pw", "Bob");
        loginAs("carl@x", "pw", "Carl");
        // Carl, id 2, follows Bob, id 1, while Carl is the logged-in user.
        follow("2", "1");
        loginAs("me@x", "pw", "Me");
        Activity profile = profileOf("1");
        profile.findViewById(R.id.profile_followers_button).performClick();
        AbsListView rows = launchNext(profile).findViewById(R.id.followerslist);
        waitFor(() -> rows.getChildCount() > 0);
        assertEquals("[2., Carl, 0]", texts(rows).toString());
    }

    @Test
    public void failedFollowerFetchShowsToast() {
        loginAs("bob@x", "pw", "Bob");
        loginAs("me@x", "pw", "Me");
        Activity profile = profileOf("1");
        // The backend stops only after the profile has loaded, so the follower fetch is the
        // request that fails.
        backend.stop();
        profile.findViewById(R.id.profile_followers_button).performClick();
        launchNext(profile);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(profile.getString(R.string.usr_friendlist_download_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void picturesButtonPagesUsersPhotosAndOpensDetail() throws Exception {
        loginAs("bob@x", "pw", "Bob");
        // Twenty-five photos fill one page of 20 and a second page of 5.
        for (int i = 0; i < 25; i++) {
            sendPhoto("1");
        }
        loginAs("me@x", "pw", "Me");
        Activity profile = profileOf("1");
        profile.findViewById(R.id.profile_images_button).performClick();
        Activity gallery = launchNext(profile);
        assertEquals("Bob", text(gallery, R.id.imagegallery_topic));
        GridView grid = gallery.findViewById(R.id.imagegallery_gridview);
        waitFor(() -> grid.getCount() == 20);
        // Selecting the last row of the first page makes the grid request the remaining photos.
        grid.setSelection(19);
        waitFor(() -> grid.getCount() == 25);
        // Photos come newest first, so Bob's last upload, id 25, is first and id 1 is last.
        assertEquals("25", ((HistoryPhotoModel) grid.getItemAtPosition(0)).pictureId);
        assertEquals("1", ((HistoryPhotoModel) grid.getItemAtPosition(24)).pictureId);
        tap(grid, grid.getFirstVisiblePosition());
        assertEquals("Bob", text(launchNext(gallery), R.id.username_text));
        // The gallery reloads from the first page, so the test pages to 25 again.
        returnRemoved(gallery); // reloads from the first page, then pages on
        waitFor(() -> grid.getAdapter().getCount() >= 20);
        grid.setSelection(19);
        waitFor(() -> grid.getAdapter().getCount() == 25);
    }

    @Test
    public void settingsSwitchContactPageAndLogOut() {
        loginAs("me@x", "pw", "Me");
        Activity tabs = profileTab();
        tabs.findViewById(R.id.settings_click).performClick();
        PreferenceActivity prefs = (PreferenceActivity) launchNext(tabs);
        AbsListView rows = prefs.getListView();
        // Row 0 is the save-to-gallery switch, and tapping it turns the setting on.
        tap(rows, 0);
        assertTrue(Settings.getInstance(app()).getSavePhotosToGallery());

        // Row 1 opens the contact page, whose icon starts a VIEW intent for the page link.
        tap(rows, 1);
        Activity contact = launchNext(prefs);
        contact.findViewById(R.id.setting_page_facebook_icon).performClick();
        Intent link = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.facebook.com/ExamplePage/", link.getDataString());

        tap(rows, 2);
        // Row 2 logs out; the preferences screen starts a screen that in turn starts the login
        // activity.
        Activity login = launchNext(launchNext(prefs));
        assertEquals("", Settings.getInstance(app()).getPassword());
        assertTrue(login instanceof LoginActivity);
        settle();
        // After pending work has run, the login activity must still be open and not finishing at
        // once.
        assertFalse(login.isFinishing());
    }
}
