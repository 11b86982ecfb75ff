/*
 * Exercises the task tab of BaseTabActivity against the test backend. The tests cover the
 * competition rows and their countdowns, a row the user has attended, refused and lost loads,
 * leaving the tab mid-load, the info screen, campaign codes, and the store-version update offer.
 * openTasks() logs Ann in and waits for the first row, and most tests build on it. Network error
 * dialogs are counted by fragment tag, so a test can require exactly one. The dayo.store.version
 * system property set by two of the tests is cleared after each test.
 */
package com.ixtalio.dayo;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtalio.dayo.LoginRegister.LoginActivity;
import com.ixtalio.dayo.TabbarViews.BaseTabActivity;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompetitionsViewTest extends AppTestBase {

    @After
    public void clearStoreVersion() {
        // A system property outlives the test, so it is cleared to keep later tests from seeing a
        // set store version.
        System.clearProperty("dayo.store.version");
    }

    private BaseTabActivity openTasks() {
        loginAs("ann@example.com", "secret", "Ann");
        BaseTabActivity tabs = launch(BaseTabActivity.class, null);
        waitFor(() -> firstRow(tabs) != null);
        return tabs;
    }

    private static View firstRow(BaseTabActivity tabs) {
        return ((ListView) tabs.findViewById(R.id.complist)).getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Parses "h:m:s" into seconds; hours may exceed 24. Example: "71:59:30" gives 71*3600 + 59*60
     * + 30 = 259170.
     */
    private static int seconds(String hms) {
        String[] p = hms.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    /**
     * Counts the fragments tagged "networkErrorDialog", so a duplicate dialog shows up as a count
     * above 1.
     */
    private static long networkDialogs(BaseTabActivity tabs) {
        return tabs.getFragmentManager().getFragments().stream()
                .filter(f -> "networkErrorDialog".equals(f.getTag())).count();
    }

    private static Intent started(BaseTabActivity tabs) {
        // peek waits without consuming the start, and get then removes it from the queue.
        waitFor(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        return shadowOf(tabs).getNextStartedActivity();
    }

    @Test
    public void rowsShowTheCompetitionsWithATickingCountdown() {
        View row = firstRow(openTasks());
        String countdown = text(row, R.id.competition_time);
        // A fresh competition shows a little under 72 hours left.
        assertTrue(countdown, countdown.matches("71:5\\d:\\d\\d"));
        assertEquals(Arrays.asList("CITY LIGHTS", countdown, "DayO Photo Club",
                "A framed print of the winning photo", "Info", "Peek", "Shoot"), texts(row));

        // The format has a fixed width, as in "71:5x:xx", so comparing the strings orders them by
        // time, and a smaller string means the countdown has ticked.
        waitFor(() -> text(row, R.id.competition_time).compareTo(countdown) < 0);
    }

    @Test
    public void anAttendedRowShowsPositionParticipantsAndPowPoints() throws Exception {
        loginAs("ann@example.com", "secret", "Ann");
        // Sending a photo first makes the row an attended one, which shows a Rating button instead
        // of Shoot.
        sendPhoto("1");
        BaseTabActivity tabs = launch(BaseTabActivity.class, null);
        waitFor(() -> firstRow(tabs) != null);

        List<String> texts = texts(firstRow(tabs));
        assertEquals("CITY LIGHTS", texts.get(0));
        // The list is checked from index 4 onward, past the name and the next three texts.
        assertEquals(Arrays.asList("0 POW", "1", "/1", "Info", "Peek", "Rating"), texts.subList(4, texts.size()));
    }

    @Test
    public void aRefusedLoadShowsTheLoadingFailedDialog() {
        // Without a log-in the backend answers 403.
        BaseTabActivity tabs = launch(BaseTabActivity.class, null);

        String message = tabs.getString(R.string.competitionview_failed_to_load_competitions_message);
        waitFor(() -> message.equals(latestDialogMessage()));
    }

    @Test
    public void leftTabsStopTheCountdownAndShowNoLateFailure() throws Exception {
        BaseTabActivity tabs = openTasks();
        TextView countdown = firstRow(tabs).findViewById(R.id.competition_time);
        java.net.ServerSocket silent = silentServer();
        tabs.findViewById(R.id.tabbar_historybutton).performClick();
        settle();
        // The countdown text is captured after leaving the task tab; it must not change during the
        // 1.5 s wait that follows.
        String shown = countdown.getText().toString();
        tabs.findViewById(R.id.tabbar_taskbutton).performClick(); // its load and then the profile's are left waiting
        settle();
        tabs.findViewById(R.id.tabbar_profilebutton).performClick();
        settle();
        tabs.findViewById(R.id.tabbar_historybutton).performClick();
        final long end = System.currentTimeMillis() + 1500;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(shown, countdown.getText().toString());

        silent.close();
        // Once the silent server closes, the loads left waiting must end in exactly one network
        // dialog, and that dialog must be the latest one shown.
        waitFor(() -> networkDialogs(tabs) == 1);
        settle();
        assertEquals(tabs.getString(R.string.no_network_error_message), latestDialogMessage());
    }

    @Test
    public void theInfoButtonShowsTheCompetitionWithACountdown() {
        BaseTabActivity tabs = openTasks();
        View row = firstRow(tabs);
        row.findViewById(R.id.competition_info).performClick();
        MoreInfoActivity info = (MoreInfoActivity) launchNext(tabs);
        View root = info.findViewById(android.R.id.content);

        assertEquals("DayO Photo Club", text(root, R.id.moreinfo_host));
        assertEquals("City Lights", text(root, R.id.competition_name));
        assertEquals("A framed print of the winning photo", text(root, R.id.competition_prize));
        assertEquals("Show us your city after dark: street lamps, neon signs, traffic trails.", text(root, R.id.moreinfo_text));
        assertEquals("http://127.0.0.1/", text(root, R.id.moreinfo_link));
        int countdown = seconds(text(root, R.id.competition_time));

        // Advancing the main looper's clock by 3 s ticks the countdown without any real waiting.
        shadowOf(info.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(seconds(text(root, R.id.competition_time)) < countdown);
    }

    @Test
    public void aCampaignCodeIsClearedAndAnswered() {
        BaseTabActivity tabs = openTasks();
        EditText code = (EditText) tabs.findViewById(R.id.campaing_text);
        code.setText("SUMMER");
        tabs.findViewById(R.id.join_campaing_button).performClick();

        // Submitting the code clears the field, whatever the answer.
        assertEquals("", code.getText().toString());
        assertEquals(tabs.getString(R.string.competitionview_no_active_campaign_message), latestDialogMessage());
    }

    @Test
    public void anEmptyCampaignCodeDoesNothing() {
        BaseTabActivity tabs = openTasks();
        tabs.findViewById(R.id.join_campaing_button).performClick();
        settle();

        assertNull(latestDialogMessage());
    }

    @Test
    public void aLostNetworkShowsOneDialogWhoseOkOpensTheLogin() {
        loginAs("ann@example.com", "secret", "Ann");
        // The backend stops before launch, so the very first load fails.
        backend.stop();
        BaseTabActivity tabs = launch(BaseTabActivity.class, null);
        waitFor(() -> networkDialogs(tabs) == 1);

        // Switching tabs while the dialog is up must not add a second one.
        tabs.findViewById(R.id.tabbar_historybutton).performClick();
        settle();
        assertEquals(1, networkDialogs(tabs));

        DialogFragment dialog = (DialogFragment) tabs.getFragmentManager().findFragmentByTag("networkErrorDialog");
        ((AlertDialog) dialog.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent next = started(tabs);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login opens with FLAG_ACTIVITY_CLEAR_TASK set, so it replaces the existing task.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void aLostNetworkOnTheProfileTabShowsNoNetworkDialog() {
        BaseTabActivity tabs = openTasks();
        backend.stop();
        tabs.findViewById(R.id.tabbar_profilebutton).performClick();

        String retry = tabs.getString(R.string.profile_dialog_loading_failed_try_again);
        waitFor(() -> retry.equals(latestDialogMessage()));
        // A failure on the profile tab shows the profile's own retry message rather than the
        // network dialog.
        assertEquals(0, networkDialogs(tabs));
    }

    @Test
    public void aNewerStoreVersionOffersTheUpdate() {
        // The store version is set far above the app's version so that an update is offered.
        System.setProperty("dayo.store.version", "99.0");
        BaseTabActivity tabs = openTasks();
        String message = tabs.getString(R.string.new_version_dialog_message);
        waitFor(() -> message.equals(latestDialogMessage()));

        latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = started(tabs);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.ixtalio.dayo"));
    }

    @Test
    public void theSameStoreVersionShowsNothing() {
        System.setProperty("dayo.store.version", "1.0");
        openTasks();
        settle();

        assertNull(latestDialogMessage());
    }
}
