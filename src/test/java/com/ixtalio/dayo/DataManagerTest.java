/*
 * Tests DataManager's in-memory photo lists and its network loads against the backend run by the
 * shared test base. Two tests set mCompetitionPhotos straight from a parsed fixture, so filtering
 * and vote counting are checked without the network. The other two log in, upload photos through
 * the base helpers and wait on asynchronous callbacks. Every callback built by collect appends its
 * body to got, so each test reads its results from there; JUnit 4 makes a new instance per test
 * method, so got starts empty in each test.
 */
package com.ixtalio.dayo;

import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO.CompetitionPhotoModel;
import com.ixtalio.model.PostDTO.HistoryRequestDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoRequestDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoResponseDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.utils.DOGson;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import retrofit.Response;

import static org.junit.Assert.*;

public class DataManagerTest extends AppTestBase {

    /**
     * Each list handed to a callback made by collect, in arrival order. Tests read its size to
     * count how many callbacks fired.
     */
    private final List<List<?>> got = new ArrayList<>();
    private DataManager dm;

    @Before
    public void freshManager() {
        dm = DataManager.get(); // after the base class has reset the singleton
    }

    /**
     * Only onSuccess is overridden, so a load that never succeeds leaves got empty and gives the
     * waiting test no result.
     */
    private <T> NetworkCallBack<List<T>> collect() {
        return new NetworkCallBack<List<T>>() {
            @Override
            public void onSuccess(List<T> body, Response response) {
                got.add(body);
            }
        };
    }

    /** Photos 1..4 of users 2, 12, 3, 2, each with 4 pows and not liked. */
    private static List<CompetitionPhotoModel> photos() {
        // Gson's fromJson reads single-quoted JSON leniently. picturePowCount is a string here,
        // which is why the vote test compares it with "4" and "5".
        return DOGson.get().fromJson("{'data':{'pictures':[{'pictureId':1,'userId':2,'picturePowCount':'4'},"
                + "{'pictureId':2,'userId':12,'picturePowCount':'4'},{'pictureId':3,'userId':3,'picturePowCount':'4'},"
                + "{'pictureId':4,'userId':2,'picturePowCount':'4'}]}}", CompPhotoResponseDTO.class).data.pictures;
    }

    /**
     * Joins pictureIds, each followed by a comma, so photos 1 and 4 give "1,4,". Anything that is
     * not a HistoryPhotoModel is cast to CompetitionPhotoModel, so any other element type throws
     * ClassCastException.
     */
    private static String ids(List<?> list) {
        StringBuilder s = new StringBuilder();
        for (Object p : list) {
            s.append(p instanceof HistoryPhotoModel ? ((HistoryPhotoModel) p).pictureId : ((CompetitionPhotoModel) p).pictureId).append(',');
        }
        return s.toString();
    }

    @Test
    public void friendPhotosAreThoseOfTheFollowedUsers() throws Exception {
        // Users 2 and 3 own photos 1, 4 and 3, and the expected order is 1,4,3 rather than the
        // list order 1,3,4. So results follow the order of ids in the array, with each id's photos
        // in list order. Id 12 must not pick up user 2's photos by its digits, and an empty array
        // gives an empty list.
        dm.mCompetitionPhotos = photos();
        assertEquals("1,4,3,", ids(dm.getFriendPhotos(new JSONArray("[2,3]"))));
        assertEquals("2,", ids(dm.getFriendPhotos(new JSONArray("[12]"))));
        assertTrue(dm.getFriendPhotos(new JSONArray()).isEmpty());
    }

    @Test
    public void pictureVotedCountsOnlyTheVotedPhoto() {
        // Voting before mCompetitionPhotos is set must not throw. Afterwards only photo 3 gets
        // liked = 1, and its string count goes from "4" to "5".
        dm.pictureVoted(1);
        dm.mCompetitionPhotos = photos();
        dm.pictureVoted(3);
        for (CompetitionPhotoModel p : dm.mCompetitionPhotos) {
            assertEquals(p.pictureId == 3 ? 1 : 0, p.liked);
            assertEquals(p.pictureId == 3 ? "5" : "4", p.picturePowCount);
        }
    }

    @Test
    public void winnersLeaveOutCompetitionsWithoutPhotos() throws Exception {
        // The backend reads its competitions from this file. "Empty" ends after 1 s and gets no
        // photo; "Shot" is the second entry, ends after 1.5 s and receives the photo sent for
        // competition 2.
        File file = File.createTempFile("competitions", ".json");
        file.deleteOnExit();
        // Single quotes are swapped for double quotes before writing, so the file holds standard
        // JSON.
        Files.write(file.toPath(), "[{'name':'Empty','endsInSeconds':1},{'name':'Shot','endsInSeconds':1.5}]".replace('\'', '"').getBytes("UTF-8"));
        restartBackend(file);
        // 1600 ms from just after the restart passes the 1.5 s end of the later competition, so
        // both have ended when the winners are requested.
        final long ended = System.currentTimeMillis() + 1600;
        loginAs("ann@example.com", "pw", "Ann");
        sendPhoto("2");
        waitFor(() -> System.currentTimeMillis() > ended);

        WinnersPhotoRequestDTO request = new WinnersPhotoRequestDTO();
        request.meuserid = ownId();
        request.hash = LoginRegisterManager.get().mHashToken;
        // Two identical requests are made back to back, yet the asserts below expect exactly one
        // delivered result. settle gives any late second response time to arrive before the count
        // is checked.
        dm.getWinnersPhotos(request, this.<WinnersPhotoResponseDTO>collect());
        dm.getWinnersPhotos(request, this.<WinnersPhotoResponseDTO>collect());
        waitFor(() -> !got.isEmpty());
        settle();

        // One callback carrying one competition: "Empty" is left out because it has no photos, and
        // mWinnerPhotos holds the same single entry.
        assertEquals(1, got.size());
        assertEquals(1, got.get(0).size());
        WinnersPhotoResponseDTO shot = (WinnersPhotoResponseDTO) got.get(0).get(0);
        assertEquals("Shot", shot.competition);
        assertEquals(1, shot.winners.size());
        assertEquals(1, dm.mWinnerPhotos.size());
    }

    /**
     * Loads one page of own history with the given giveMeMore value and returns the ids held in
     * mHistoryPhotos. The assertSame shows the callback receives the manager's own list, not a
     * separate copy.
     */
    private String history(String giveMeMore) {
        HistoryRequestDTO request = new HistoryRequestDTO();
        request.userid = request.meuserid = ownId();
        request.hash = LoginRegisterManager.get().mHashToken;
        request.giveMeMore = giveMeMore;
        // Cleared so that the wait below ends on this call's result, not on an earlier page's.
        got.clear();
        dm.getHistoryPhotos(RuntimeEnvironment.getApplication(), request, this.<HistoryPhotoModel>collect());
        waitFor(() -> !got.isEmpty());
        assertSame(got.get(0), dm.mHistoryPhotos);
        return ids(dm.mHistoryPhotos);
    }

    @Test
    public void historyPagesMergeNewestFirst() throws Exception {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        loginAs("ann@example.com", "pw", "Ann");
        sendPhoto("1");
        sendPhoto("2");
        // The first page, asked for with an empty giveMeMore, comes back newest first.
        assertEquals("2,1,", history(""));
        sendPhoto("1");
        // Passing the stored ids "2,1," as giveMeMore brings in the new photo 3. It is merged
        // ahead of the existing ones, and the database ids gain it in the same order.
        assertEquals("3,2,1,", history(db.getMyPicIds()));
        assertEquals("3,2,1,", db.getMyPicIds());
    }
}
