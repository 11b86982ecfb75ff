/*
 * Drives the competition photo flow from end to end against the test backend. A fake camera app
 * and a fake gallery app are installed before every test. Ann opens the task tab, and a click
 * starts PhotoHandlerActivity. The helpers choose() and crop() play the source dialog and the crop
 * step, and sendFromGallery() carries the result back to the tabs. The field tabs is set by
 * firstRow() or by a recreate, and every helper reads it, so firstRow() or an equivalent must run
 * first. The tests then check the saved image size, the competition gallery and its filters, send
 * failures, and the profile picture upload.
 */
package com.ixtalio.dayo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImage;
import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.TabbarViews.BaseTabActivity;
import com.ixtalio.dayo.TabbarViews.CompetitionGalleryActivity;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO.CompetitionPhotoModel;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.utils.DayOUtils;
import com.ixtalio.utils.UrlHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompetitionPhotoTest extends AppTestBase {

    /**
     * choose() compares against these constants with ==, so callers must pass CAMERA or GALLERY
     * themselves.
     */
    private static final ComponentName CAMERA = new ComponentName("com.example.camera", "com.example.camera.Shoot");
    private static final ComponentName GALLERY = new ComponentName("com.example.gallery", "com.example.gallery.Pick");
    private BaseTabActivity tabs;

    /** The device's camera and gallery apps. */
    @Before
    public void installApps() throws Exception {
        IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
        pick.addDataType("image/*");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(CAMERA);
        pm.addIntentFilterForActivity(CAMERA, new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE));
        pm.addActivityIfNotPresent(GALLERY);
        pm.addIntentFilterForActivity(GALLERY, pick);
    }

    /** Ann logged in, on the task tab: returns the first competition's row. */
    private View firstRow() {
        loginAs("ann@example.com", "secret", "Ann");
        tabs = launch(BaseTabActivity.class, null);
        ListView list = (ListView) tabs.findViewById(R.id.complist);
        // The competition list fills in asynchronously, so the test waits for a child before
        // reading row 0.
        waitFor(() -> list.getChildCount() > 0);
        return list.getChildAt(0);
    }

    /** Picks the source in the dialog, which lists both apps, and returns the intent it started. */
    private static Intent choose(Activity photo, ComponentName app) {
        ListView sources = latestAlert().getListView();
        waitFor(() -> sources.getChildCount() == 2);
        // The dialog lists the camera first and the gallery second, which is why index 0 is the
        // camera and 1 is the gallery.
        assertEquals("[com.example.camera, com.example.gallery]", texts(sources).toString());
        int i = app == CAMERA ? 0 : 1;
        sources.performItemClick(sources.getChildAt(i), i, i);
        // getNextStartedActivityForResult removes the intent from the shadow's queue, so the next
        // call sees the following start.
        Intent started = shadowOf(photo).getNextStartedActivityForResult().intent;
        assertEquals(app, started.getComponent());
        return started;
    }

    /** Runs the crop that PhotoHandlerActivity started and gives it the result; the preview shows. */
    private static Intent crop(Activity photo) {
        // The next start-for-result from the photo activity must be the crop request. Its result
        // code and intent are fed back under that same request intent.
        Intent started = shadowOf(photo).getNextStartedActivityForResult().intent;
        CropImage crop = Robolectric.buildActivity(CropImage.class, started).setup().get();
        shadowOf(photo).receiveResult(started, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertTrue(photo.findViewById(R.id.image_preview).isShown());
        return started;
    }

    /** Picks a 1200x900 photo with the gallery app in the PhotoHandlerActivity tabs started, crops it, sends. */
    private String sendFromGallery() throws Exception {
        // This takes the PhotoHandlerActivity start that tabs made when a row or the shoot button
        // was clicked, so one of those clicks must come first.
        Intent started = shadowOf(tabs).getNextStartedActivityForResult().intent;
        PhotoHandlerActivity photo = launch(PhotoHandlerActivity.class, started);
        Intent pick = choose(photo, GALLERY);
        File picked = new File(photo.getCacheDir(), "picked.jpeg");
        writeJpeg(picked, 1200, 900, 0xFFCC3333);
        // Plays the gallery app by answering the pick request with the file's Uri.
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop(photo);
        photo.findViewById(R.id.image_btn_send).performClick();
        // Forwards the photo activity's result to the tabs under the intent that started it, just
        // as the system would.
        shadowOf(tabs).receiveResult(started, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
        // The size of the image that was sent: a 1200x900 pick comes out 800x800 for a competition
        // and 400x400 for a profile picture.
        return size(DayOUtils.getImagePath(photo));
    }

    private static String size(File jpeg) {
        android.graphics.Bitmap image = BitmapFactory.decodeFile(jpeg.getPath());
        return image.getWidth() + "x" + image.getHeight();
    }

    /** The next activity tabs started for the class, others skipped, or null. */
    private Intent started(Class<?> cls) {
        // Drains the started-activity queue. Every skipped intent is consumed, and null comes back
        // once the queue is empty.
        for (Intent i; (i = shadowOf(tabs).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
                return i;
            }
        }
        return null;
    }

    private GridView openGallery() {
        // A one-element array lets the lambda store the intent it found, because captured locals
        // must be effectively final.
        Intent[] next = {null};
        waitFor(() -> (next[0] = started(CompetitionGalleryActivity.class)) != null);
        return (GridView) launch(CompetitionGalleryActivity.class, next[0]).findViewById(R.id.competitiongrid_view);
    }

    @Test
    public void galleryPhotoIsCroppedSentAndShownInTheCompetitionGallery() throws Exception {
        View row = firstRow();
        ((ListView) tabs.findViewById(R.id.complist)).performItemClick(row, 0, 0);
        assertEquals("800x800", sendFromGallery());

        GridView grid = openGallery();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
        // The only photo in the gallery must belong to the logged-in user.
        assertEquals(ownId(), String.valueOf(((CompetitionPhotoModel) grid.getAdapter().getItem(0)).userId));
    }

    @Test
    public void cameraPhotoStaysInPicturesWhenSavingToGalleryIsOn() throws Exception {
        // commit writes the preference synchronously, so it is in place before the shoot button is
        // clicked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(Settings.KEY_SAVE_PHOTOS_TO_GALLERY, true).commit();
        firstRow().findViewById(R.id.competition_shoot).performClick();
        PhotoHandlerActivity photo = launch(PhotoHandlerActivity.class, shadowOf(tabs).getNextStartedActivityForResult().intent);

        Intent camera = choose(photo, CAMERA);
        // The test plays the camera: it writes the JPEG itself at the EXTRA_OUTPUT location that
        // PhotoHandlerActivity chose.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = new File(output.getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), shot.getParentFile());
        writeJpeg(shot, 900, 1600, 0xFF33CC33);
        // Data is null because the camera has already written the image to the output Uri.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        // The crop request reads that same Uri, and the shot must still exist afterwards because
        // saving to the gallery is on.
        assertEquals(output, crop(photo).getData());
        assertEquals("800x800", size(DayOUtils.getImagePath(photo)));
        assertTrue(shot.exists());
        photo = controllerOf(photo).recreate().get(); // turned with the preview on screen
        assertTrue(photo.findViewById(R.id.image_preview).isShown());
        assertTrue(photo.findViewById(R.id.image_btn_send).isShown());
    }

    @Test
    public void tabsTurnedWhileThePhotoIsSentSendItOnce() throws Exception {
        firstRow().findViewById(R.id.competition_shoot).performClick();
        sendFromGallery();
        tabs = controllerOf(tabs).recreate().get();
        settle();
        ListView list = (ListView) tabs.findViewById(R.id.complist);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.competition_peek).performClick();
        GridView grid = openGallery();
        // The test waits for any entry and then demands exactly one, so a second send after the
        // recreate would fail it.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void aPhotoSentAsItsCompetitionEndsOpensNoGallery() throws Exception {
        File file = File.createTempFile("competitions", ".json");
        // One competition that ends half a second after the backend restarts with it.
        java.nio.file.Files.write(file.toPath(), "[{\"name\":\"Short\",\"endsInSeconds\":0.5}]".getBytes());
        restartBackend(file);
        loginAs("ann@example.com", "secret", "Ann");
        // No PhotoHandlerActivity runs here, so the image is written at the path the send reads.
        writeJpeg(DayOUtils.getImagePath(RuntimeEnvironment.getApplication()), 80, 80, 0xFFCC3333);
        tabs = launch(BaseTabActivity.class, null);
        final long ended = System.currentTimeMillis() + 600;
        // The wait of 600 ms outlasts the 0.5 s lifetime, so the competition has ended before the
        // result arrives.
        waitFor(() -> System.currentTimeMillis() > ended);
        tabs.onActivityResult(1, 1, new Intent().putExtra("compId", "1")); // as PhotoHandlerActivity answers
        settle();
        assertNull(latestDialogMessage());
        assertNull(started(CompetitionGalleryActivity.class));
    }

    @Test
    public void failedSendShowsTheFailureDialog() throws Exception {
        firstRow().findViewById(R.id.competition_shoot).performClick();
        // The backend stops after the list has loaded but before the send, so only the upload
        // fails.
        backend.stop();
        sendFromGallery();
        String failed = tabs.getString(R.string.photo_sending_failed_message);
        // The test searches every shown dialog rather than only the latest one, so another dialog
        // on top does not hide the failure.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
                && d.findViewById(android.R.id.message) != null && failed.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString())));
        assertNull(started(CompetitionGalleryActivity.class));
    }

    @Test
    public void galleryLoadsMoreOnScrollAndFriendsShowsOnlyFollowedUsers() throws Exception {
        loginAs("bob@example.com", "secret", "Bob");
        String bob = ownId();
        // Bob sends 20 photos and Cid sends one, so competition "1" holds 21 photos, 20 of them
        // Bob's.
        for (int i = 0; i < 20; i++) {
            sendPhoto("1");
        }
        loginAs("cid@example.com", "secret", "Cid");
        sendPhoto("1");
        // firstRow logs Ann in, so from here ownId() is Ann's, and Ann is the one following Bob.
        View row = firstRow();
        boolean[] followed = {false};
        DataManager.get().startFollowingUser(ownId(), bob, LoginRegisterManager.get().mHashToken, ownId(), new NetworkCallBack<String>() {
            @Override
            public void onSuccess(String body, retrofit.Response response) {
                followed[0] = true;
            }
        });
        waitFor(() -> followed[0]);
        // The friend list is reloaded after the follow; a length of 1 means Bob is in it.
        FriendHandler friends = FriendHandler.getInstance(tabs);
        friends.loadFriendList();
        waitFor(() -> friends.mFriendsArray.length() == 1);

        row.findViewById(R.id.competition_peek).performClick();
        GridView grid = openGallery();
        // The first load shows 20 of the 21 photos.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 20);
        // Selecting the last item and forcing a measure and layout puts the end of the grid on
        // screen; a further load should then bring the count to 21.
        grid.setSelection(19);
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom()); // the frame at the end asks for more
        waitFor(() -> grid.getAdapter().getCount() == 21);
        Activity gallery = (Activity) grid.getContext();
        // The friends filter keeps Bob's 20 photos and drops Cid's.
        gallery.findViewById(R.id.friends_button).performClick();
        assertEquals(20, grid.getAdapter().getCount());
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertEquals("Bob", ((CompetitionPhotoModel) grid.getAdapter().getItem(i)).userNick);
        }

        gallery.findViewById(R.id.recent_button).performClick();
        assertEquals(21, grid.getAdapter().getCount());

        gallery.findViewById(R.id.friends_button).performClick();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        returnRemoved(gallery); // the reload keeps to the followed users
        // A hidden spinner marks the end of the reload.
        waitFor(() -> gallery.findViewById(R.id.spinner).getVisibility() == View.GONE);
        assertTrue(grid.getAdapter().getCount() > 0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            assertEquals("Bob", ((CompetitionPhotoModel) grid.getAdapter().getItem(i)).userNick);
        }
    }

    @Test
    public void newProfilePictureIsUploadedAndShown() throws Exception {
        firstRow();
        tabs.findViewById(R.id.tabbar_profilebutton).performClick();
        waitFor(() -> texts(tabs.findViewById(R.id.profile_username)).contains("Ann"));
        // Before any upload, the profile shows the default user_0 drawable.
        assertEquals(R.drawable.user_0, profileImage());

        tabs.findViewById(R.id.profilepicturebutton).performClick();
        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // peek does not consume the intent, so sendFromGallery can still take it.
        assertTrue(shadowOf(tabs).peekNextStartedActivityForResult().intent.getBooleanExtra("profilepicture", false));
        assertEquals("400x400", sendFromGallery());

        waitFor(() -> profileImage() != R.drawable.user_0 && profileImage() != 0);
        // The uploaded picture must be served as a JPEG under the user's id.
        HttpURLConnection picture = (HttpURLConnection) new URL(UrlHelper.USER_IMAGE_URL + ownId() + ".jpeg").openConnection();
        assertEquals(200, picture.getResponseCode());
        assertEquals("image/jpeg", picture.getContentType());
    }

    /** The resource the profile picture came from: -1 for none, 0 while there is no picture. */
    private int profileImage() {
        ImageView image = (ImageView) tabs.findViewById(R.id.profile_image);
        return image == null || image.getDrawable() == null ? 0 : shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
