/*
 * Drives ImageDetailActivity, opened from a CompetitionGalleryActivity grid, against the backend:
 * voting, reporting through the toolbar menu, deleting an own photo, and what happens when the
 * backend is stopped. open always builds the same state: Bob's photo and then Ann's in competition
 * 1, with Ann logged in. It taps the given grid cell and launches the detail screen with the
 * intent the gallery started for a result. page reaches the views of the ViewPager fragment on
 * screen, since each page has its own toolbar, counter and buttons. menu picks an item, waits for
 * the answering dialog and dismisses it.
 */
package com.ixtalio.dayo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.TabbarViews.CompetitionGalleryActivity;
import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO.CompetitionPhotoModel;
import com.ixtalio.model.PostDTO.HistoryRequestDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.utils.UrlHelper;

import org.json.JSONObject;
import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ImageDetailActivityTest extends AppTestBase {

    /**
     * Kept so the delete test can hand the detail screen's result back to this gallery together
     * with the same request intent.
     */
    private CompetitionGalleryActivity gallery;
    private Intent detailIntent;

    /** Bob's photo, then Ann's, in competition 1; Ann taps the one at the position in the gallery. */
    private ImageDetailActivity open(int position) throws Exception {
        loginAs("bob@example.com", "secret", "Bob");
        sendPhoto("1");
        loginAs("ann@example.com", "secret", "Ann");
        sendPhoto("1");
        gallery = launch(CompetitionGalleryActivity.class, new Intent().putExtra("competitionId", 1).putExtra("competitionName", "City Lights"));
        GridView grid = (GridView) gallery.findViewById(R.id.competitiongrid_view);
        // Two children means both photos are laid out. As the tests below show, position 0 is
        // Ann's own photo and position 1 is Bob's.
        waitFor(() -> grid.getChildCount() == 2);
        grid.performItemClick(grid.getChildAt(position), position, position);
        // Robolectric only records the started activity, so its intent is captured here and
        // launched by hand.
        detailIntent = shadowOf(gallery).getNextStartedActivityForResult().intent;
        ImageDetailActivity detail = launch(ImageDetailActivity.class, detailIntent);
        settle();
        return detail;
    }

    /** The page on screen. */
    private static View page(Activity detail) {
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Asks the adapter for the fragment at the current index to reach that page's views.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    private static Menu toolbarMenu(Activity detail) {
        return ((Toolbar) page(detail).findViewById(R.id.image_details_app_bar)).getMenu();
    }

    private static String powCount(Activity detail) {
        return ((TextView) page(detail).findViewById(R.id.pow_count_label)).getText().toString();
    }

    /** Picks the menu item, then closes the dialog that answers and returns its message. */
    private static String menu(Activity detail, int item) {
        shadowOf(detail).clickMenuItem(item);
        waitFor(() -> latestDialogMessage() != null);
        String message = latestDialogMessage();
        // settle lets the work queued by the dismissal run before the caller's next check.
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return message;
    }

    /** The POW count of Bob's photo as the backend has it. */
    private static int backendPowCount() throws Exception {
        // Posts form data straight to the backend's competition pictures URL, bypassing the app,
        // so the count read is what the server stored.
        HttpURLConnection c = (HttpURLConnection) new URL(UrlHelper.URL_LOAD_COMPETITION_PICTURES).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("competId=1&meuserid=" + ownId() + "&hash=" + LoginRegisterManager.get().mHashToken).getBytes());
        String body = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // Index 1 of pictures is Bob's photo, matching the gallery order used by open(1).
        return new JSONObject(body).getJSONObject("data").getJSONArray("pictures").getJSONObject(1).getInt("picturePowCount");
    }

    @Test
    public void voteRaisesThePowCountOnce() throws Exception {
        ImageDetailActivity detail = open(1);
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // Opening position 1 shows Bob's page, the second of two, with no votes yet.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Bob", ((TextView) page(detail).findViewById(R.id.username_text)).getText().toString());
        assertEquals("0", powCount(detail));

        page(detail).findViewById(R.id.vote_button).performClick();
        waitFor(() -> powCount(detail).equals("1"));
        // A second tap on the same photo must not vote again: both the screen and the backend stay
        // at 1.
        page(detail).findViewById(R.id.vote_button).performClick();
        settle();
        assertEquals("1", powCount(detail));
        assertEquals(1, backendPowCount());
        // Rotating to landscape recreates the activity, and the new instance must still show the
        // count of 1, not the unvoted 0.
        Configuration turned = new Configuration(detail.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controllerOf(detail).configurationChange(turned);
        assertEquals("1", powCount(controllerOf(detail).get()));
    }

    @Test
    public void failedVoteLeavesTheCountAndFreesTheButton() throws Exception {
        ImageDetailActivity detail = open(1);
        // With the backend down the vote fails. The wait is for the button image to return to
        // btn_vote, and the count stays at 0.
        backend.stop();
        ImageView vote = (ImageView) page(detail).findViewById(R.id.vote_button);
        vote.performClick();
        waitFor(() -> shadowOf(((BitmapDrawable) vote.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.btn_vote);
        assertEquals("0", powCount(detail));

        java.net.ServerSocket silent = silentServer();
        vote.performClick(); // fails only after the screen is closed
        controllerOf(detail).pause().stop().destroy();
        // The second vote is still pending when the activity is destroyed. Closing the server
        // afterwards delivers its failure to the destroyed screen, and settle runs that delivery.
        silent.close();
        settle();
    }

    @Test
    public void reportThanksThenSaysAlreadyReported() throws Exception {
        ImageDetailActivity detail = open(0); // the page on screen holds the menu, also after a swipe
        assertNotNull(toolbarMenu(detail).findItem(R.id.menu_offensive_picture));
        ((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1, false);
        settle();
        // After swiping to Bob's page, the delete item is hidden both in that page's toolbar and
        // in the activity's options menu.
        assertFalse(toolbarMenu(detail).findItem(R.id.menu_delete_picture).isVisible());
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.menu_delete_picture).isVisible());
        assertEquals(detail.getString(R.string.picture_copyright_msg), menu(detail, R.id.menu_copyright_issue));
        assertFalse(page(detail).findViewById(R.id.imgMarkSpinner).isShown());
        assertEquals(detail.getString(R.string.picture_already_marked_msg), menu(detail, R.id.menu_offensive_picture));
    }

    @Test
    public void failedReportShowsTheFailure() throws Exception {
        ImageDetailActivity detail = open(1);
        backend.stop();
        // With the backend down, a report shows the mark-failure message.
        assertEquals(detail.getString(R.string.picture_mark_faiure_msg), menu(detail, R.id.menu_offensive_picture));
    }

    @Test
    public void deletingOwnPhotoRemovesItAndReloadsTheGrid() throws Exception {
        ImageDetailActivity detail = open(0);
        // On Ann's own photo the delete item is visible.
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.menu_delete_picture).isVisible());
        HistoryRequestDTO history = new HistoryRequestDTO();
        history.userid = history.meuserid = ownId();
        history.hash = LoginRegisterManager.get().mHashToken;
        // A one-element array, so the anonymous callback can set the flag.
        boolean[] stored = {false};
        // Loads Ann's history first so the database holds her photo. The deletion below must also
        // remove that stored row, leaving getAllMyPhotos null.
        DataManager.get().getHistoryPhotos(detail, history, new NetworkCallBack<List<HistoryPhotoModel>>() {
            @Override
            public void onSuccess(List<HistoryPhotoModel> body, retrofit.Response response) {
                stored[0] = true;
            }
        });
        waitFor(() -> stored[0]);
        assertNotNull(new DatabaseHelper(detail).getAllMyPhotos());

        assertEquals(detail.getString(R.string.picture_remove_msg_success), menu(detail, R.id.menu_delete_picture));
        assertNull(new DatabaseHelper(detail).getAllMyPhotos());
        // The detail screen finishes with RESULT_OK. Passing that result to the gallery makes it
        // reload, leaving only Bob's photo.
        assertTrue(detail.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        shadowOf(gallery).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
        GridView grid = (GridView) gallery.findViewById(R.id.competitiongrid_view);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertEquals("Bob", ((CompetitionPhotoModel) grid.getAdapter().getItem(0)).userNick);
    }

    @Test
    public void failedDeleteKeepsThePhotoOnScreen() throws Exception {
        ImageDetailActivity detail = open(0);
        backend.stop();
        // A failed delete shows the failure message and keeps the detail screen open.
        assertEquals(detail.getString(R.string.picture_remove_msg_fail), menu(detail, R.id.menu_delete_picture));
        assertFalse(detail.isFinishing());
    }
}
