/*
 * Tests the POW rank list opened from the own profile tab: the first page built around the user's
 * own row, paging both ways on scroll, the follow icons, the friends filter and search. users
 * creates accounts u1..un in order, with Me created at slot me, so with no points the rank order
 * is known ahead. rankList launches the tabs, waits for the profile to load, opens the rank screen
 * and waits for its first rows.
 */
package com.ixtalio.dayo;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import com.ixtalio.dayo.TabbarViews.BaseTabActivity;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.model.Profiles;

import org.junit.Test;

import java.util.stream.*;

import static com.ixtalio.dayo.ProfileViewTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The POW rank list, opened from the own profile. */
public class POWRankActivityTest extends AppTestBase {

    private Activity tabs;
    private Activity rank;

    /** Users u1..un without points, so ranked by id; "Me" is number me. */
    private void users(int n, int me) {
        // Accounts are made in id order, so with no points Me ranks between u(me-1) and u(me+1).
        for (int i = 1; i <= n; i++) {
            if (i == me) {
                loginAs("me@x", "pw", "Me");
            } else {
                register("u" + i + "@x", "pw", "u" + i);
            }
        }
    }

    private ListView rankList() {
        tabs = launch(BaseTabActivity.class, null);
        tabs.findViewById(R.id.tabbar_profilebutton).performClick();
        // Waits until the profile shows a username before the rank button is pressed.
        waitFor(() -> text(tabs, R.id.profile_username).length() > 0);
        tabs.findViewById(R.id.profile_powrank_button).performClick();
        rank = launchNext(tabs);
        ListView list = rank.findViewById(R.id.powlist);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    private static String nicks(ListView list) {
        return IntStream.range(0, list.getAdapter().getCount())
                .mapToObj(i -> ((Profiles) list.getAdapter().getItem(i)).getNick()).collect(Collectors.joining(","));
    }

    /** Scrolls to the row and waits for the list to hold count rows. */
    private static void scroll(ListView list, int row, int count) {
        list.setSelection(row);
        waitFor(() -> list.getAdapter().getCount() == count);
    }

    @Test
    public void opensAtOwnRowPagesUpAndDownAndShowsTappedProfile() {
        users(18, 7);
        ListView list = rankList();
        // With 18 users and Me at 7, the first page is 10 rows: four above Me (u3..u6) and five
        // below (u8..u12). It opens scrolled so that Me, at index 4, is the first visible row.
        assertEquals("u3,u4,u5,u6,Me,u8,u9,u10,u11,u12", nicks(list));
        assertEquals(4, list.getFirstVisiblePosition());
        // Scrolling to the top adds the two rows above, 10 + 2 = 12. Scrolling to index 11, the
        // last, adds the remaining six, u13..u18.
        scroll(list, 0, 12);
        scroll(list, 11, 18);
        assertEquals("u1,u2,u3,u4,u5,u6,Me,u8,u9,u10,u11,u12,u13,u14,u15,u16,u17,u18", nicks(list));
        int row = list.getFirstVisiblePosition();
        // Tapping the first visible row and returning to the tabs must show that row's nick as the
        // profile name.
        tap(list, row);
        returnTo(tabs);
        waitFor(() -> text(tabs, R.id.profile_username).equals(nicks(list).split(",")[row]));
    }

    @Test
    public void nextPagesStartAfterTheLastRowAndBeforeTheFirst() {
        users(11, 6);
        ListView list = rankList();
        // With 11 users and Me at 6, the first page is u2..u11: four above Me and five below.
        assertEquals("u2,u3,u4,u5,Me,u7,u8,u9,u10,u11", nicks(list));
        // u12 is registered after the first page, so scrolling to the end fetches a page holding
        // only u12. u13 then comes as the next page, so a next page starts after the last row
        // shown. Scrolling to the top finally adds u1.
        register("u12@x", "pw", "u12");
        scroll(list, 9, 11); // a page of one row
        register("u13@x", "pw", "u13");
        scroll(list, 10, 12);
        scroll(list, 0, 13);
        settle();
        assertEquals("u1,u2,u3,u4,u5,Me,u7,u8,u9,u10,u11,u12,u13", nicks(list));
    }

    @Test
    public void followIconFollowsAndFriendsShowsSelfAndFollowed() {
        users(12, 1);
        follow("1", "12"); // "12" holds u2's id 2 as a substring
        // Loads the friend list so the rank screen sees 12 as followed; the wait requires the
        // stored string to be exactly "12".
        FriendHandler.getInstance(app()).loadFriendList();
        waitFor(() -> FriendHandler.getInstance(app()).getFriends().equals("12"));
        ListView list = rankList();
        list.getChildAt(0).findViewById(R.id.pow_follow_clicked).performClick(); // the own row: nothing
        ImageView icon = list.getChildAt(1).findViewById(R.id.pow_followimage);
        // u2 is not followed even though "12" contains "2". Its icon starts as btn_follow and
        // changes to btn_following right after the tap.
        assertEquals(R.drawable.btn_follow, shadowOf(icon.getDrawable()).getCreatedFromResId());
        list.getChildAt(1).findViewById(R.id.pow_follow_clicked).performClick();
        assertEquals(R.drawable.btn_following, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // After the follow, the friend string becomes "2,12", and the friends button lists Me
        // followed by the followed users u2 and u12.
        waitFor(() -> FriendHandler.getInstance(tabs).getFriends().equals("2,12"));
        rank.findViewById(R.id.powrank_friends_button).performClick();
        waitFor(() -> nicks(list).equals("Me,u2,u12"));
    }

    @Test
    public void searchNeedsTwoLetters() {
        users(4, 4);
        register("bob@x", "pw", "Bob");
        ListView list = rankList();
        EditText search = rank.findViewById(R.id.powsearch);
        // A single letter starts no search, so all five rows stay.
        search.setText("b");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertEquals("u1,u2,u3,Me,Bob", nicks(list));
        search.setText("bo");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Two letters filter the list down to Bob.
        waitFor(() -> nicks(list).equals("Bob"));
    }
}
