/*
 * Drives the history tab of BaseTabActivity against the backend: the grid of own photos, the copy
 * of them in the database, and the winners grid with sticky competition headers that loads older
 * pages on scroll. historyTab reuses one activity within a test and waits for the history spinner
 * to exist and then be hidden, which marks the end of a load. A test sets tabs to null to get a
 * new activity after changing user. endedCompetitions restarts the backend with six rounds that
 * all end two seconds later, so winners exist when the tab is opened.
 */
package com.ixtalio.dayo;

import android.app.Activity;
import android.view.View;
import android.widget.*;

import com.ixtalio.dayo.TabbarViews.BaseTabActivity;
import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.model.HistoryPhotoModel;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import static com.ixtalio.dayo.ProfileViewTest.*;
import static org.junit.Assert.assertEquals;

/** The history tab: my photos and the winners. */
public class HistoryViewTest extends AppTestBase {

    /**
     * The tab activity shared by helper calls within a test; null makes historyTab launch a new
     * one.
     */
    private Activity tabs;

    /** Opens the history tab and waits for its load of my photos. */
    private GridView historyTab() {
        if (tabs == null) {
            tabs = launch(BaseTabActivity.class, null);
        }
        tabs.findViewById(R.id.tabbar_historybutton).performClick();
        // The first wait lets the spinner view come into the hierarchy, so the second wait does
        // not call getVisibility on null.
        waitFor(() -> tabs.findViewById(R.id.historySpinner) != null);
        waitFor(() -> tabs.findViewById(R.id.historySpinner).getVisibility() == View.GONE);
        return tabs.findViewById(R.id.historygrid_view);
    }

    private static String pictureId(GridView grid, int position) {
        return ((HistoryPhotoModel) grid.getItemAtPosition(position)).pictureId;
    }

    @Test
    public void myPhotosAreStoredNewestFirstAndOpenWithoutVoting() throws Exception {
        loginAs("me@x", "pw", "Me");
        sendPhoto("1");
        sendPhoto("2");
        sendPhoto("3");
        GridView grid = historyTab();
        // Photos sent as 1, 2, 3 show 3 first and 1 last, and the database keeps the same
        // newest-first ids.
        waitFor(() -> grid.getCount() == 3);
        assertEquals("3", pictureId(grid, 0));
        assertEquals("1", pictureId(grid, 2));
        assertEquals("3,2,1,", new DatabaseHelper(app()).getMyPicIds());
        tap(grid, 0);
        Activity detail = launchNext(tabs);
        assertEquals("FACES OF THE STREET", text(detail, R.id.app_bar_title));
        // Opening an own photo hides the vote button on the detail screen.
        assertEquals(View.GONE, detail.findViewById(R.id.vote_button).getVisibility());
        loginAs("ann@x", "pw", "Ann"); // another user on the same install sees none of these
        // Clearing tabs forces a new activity, so the empty count comes from Ann's load and not
        // from the grid Me already saw.
        tabs = null;
        assertEquals(0, historyTab().getCount());
    }

    @Test
    public void storedPhotosStayWhenTheLoadFails() throws Exception {
        loginAs("me@x", "pw", "Me");
        sendPhoto("1");
        sendPhoto("2");
        // The first open loads and stores both photos. After switching tabs and stopping the
        // backend, reopening must still show the stored two, newest first, although that load
        // fails.
        waitFor(() -> historyTab().getCount() == 2);
        tabs.findViewById(R.id.tabbar_taskbutton).performClick();
        settle();
        backend.stop();
        GridView grid = historyTab();
        assertEquals(2, grid.getCount());
        assertEquals("2", pictureId(grid, 0));
    }

    /** Ended competitions "Round 1" to "Round 6", two photos in Round 6, one in each other. */
    private void endedCompetitions() throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= 6; i++) {
            // Builds [{"name":"Round 1","endsInSeconds":2},...] by hand. Round i is the i-th
            // entry, which sendPhoto(i) below targets.
            json.append(i > 1 ? "," : "").append("{\"name\":\"Round ").append(i).append("\",\"endsInSeconds\":2}");
        }
        File file = File.createTempFile("competitions", ".json");
        Files.write(file.toPath(), json.append("]").toString().getBytes());
        restartBackend(file);
        // Taken right after the restart, so once it has passed all six rounds have ended.
        long end = System.currentTimeMillis() + 2000;
        loginAs("me@x", "pw", "Me");
        for (int i = 1; i <= 6; i++) {
            sendPhoto(String.valueOf(i));
        }
        sendPhoto("6");
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private StickyGridHeadersGridView winners() {
        historyTab();
        tabs.findViewById(R.id.winners_button).performClick();
        StickyGridHeadersGridView grid = tabs.findViewById(R.id.winnersgrid_view);
        // Headers are read from the laid-out child views, so a non-empty set means the first page
        // is on screen.
        waitFor(() -> headers(grid).size() > 0);
        return grid;
    }

    /** The headers over the rows on screen. */
    private static Set<String> headers(StickyGridHeadersGridView grid) {
        // Keeps first-seen order and drops repeats when several visible rows share one header.
        Set<String> names = new LinkedHashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getHeaderAt(i) instanceof TextView) {
                names.add(((TextView) grid.getHeaderAt(i)).getText().toString());
            }
        }
        return names;
    }

    @Test
    public void winnersShowEndedCompetitionsUnderHeadersAndOlderOnScroll() throws Exception {
        endedCompetitions();
        StickyGridHeadersGridView grid = winners();
        // Newest round first, and the first page holds only Round 6 and Round 5. The three rank
        // labels are two for Round 6's two photos and one for Round 5's.
        assertEquals("[ROUND 6, ROUND 5]", headers(grid).toString());
        assertEquals("[1., 2., 1.]", texts(grid).toString());
        tabs.findViewById(R.id.tabbar_taskbutton).performClick();
        // The winners grid is looked up again after leaving the tab and coming back through
        // historyTab.
        StickyGridHeadersGridView again = historyTab().getRootView().findViewById(R.id.winnersgrid_view);
        again.setSelection(again.getCount() - 1);
        waitFor(() -> headers(again).contains("ROUND 1"));
        assertEquals(6 * 2 * 3, again.getCount()); // per competition a header row and a photo row of 3
        // With three cells per row, getCount() - 3 is the first cell of the last photo row, which
        // holds Round 1's only photo.
        tap(again, again.getCount() - 3); // Round 1's photo
        Activity detail = launchNext(tabs);
        assertEquals("ROUND 1", text(detail, R.id.app_bar_title));
        assertEquals("Me", text(detail, R.id.username_text));
    }

    @Test
    public void winnersPageOnAfterMyPhotosWereScrolledFurther() throws Exception {
        endedCompetitions();
        // 24 more photos to Round 1, plus the seven from endedCompetitions, give the 31 own photos
        // waited for below.
        for (int i = 0; i < 24; i++) {
            sendPhoto("1");
        }
        GridView mine = historyTab();
        // Selecting row 19 makes the grid load further pages of own photos until all 31 are there.
        mine.setSelection(19);
        waitFor(() -> mine.getCount() == 31);
        settle(); // a further page of my photos may start; the winners tab waits for it to end
        waitFor(() -> tabs.findViewById(R.id.historySpinner).getVisibility() == View.GONE);
        tabs.findViewById(R.id.winners_button).performClick();
        StickyGridHeadersGridView grid = tabs.findViewById(R.id.winnersgrid_view);
        waitFor(() -> grid.getCount() == 30); // fewer than the photos scrolled past
        // Selecting the last row makes the winners grid page on until Round 1's header shows.
        grid.setSelection(grid.getCount() - 1);
        waitFor(() -> headers(grid).contains("ROUND 1"));
    }
}
