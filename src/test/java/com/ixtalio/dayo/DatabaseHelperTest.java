/*
 * Tests DatabaseHelper's store of the user's own photos, on Robolectric's application context:
 * adding rows, reading them newest first, listing ids, removing one, updating a count and removing
 * everything. store wraps one picture in the HistoryResponseDTO JSON shape that
 * addNewPhotosToMyPhotos accepts, with distinct values per field, so every field can be read back
 * and compared.
 */
package com.ixtalio.dayo;

import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.PostDTO.HistoryResponseDTO;
import com.ixtalio.utils.DOGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * A new helper per test instance. The first assertions show that an empty store gives null
     * from getAllMyPhotos, not an empty list, and "" from getMyPicIds.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    private void store(String id, String path, int pows) {
        db.addNewPhotosToMyPhotos(DOGson.get().fromJson("{'data':{'pictures':[{'pictureId':'" + id + "','photoPath':'" + path
                + "','photoThumb':'t" + id + "','pictureDay':4,'picturePowCount':" + pows
                + ",'userId':5,'userNick':'Ann','competitionName':'C" + id + "'}]}}", HistoryResponseDTO.class));
    }

    @Test
    public void photosComeBackNewestFirstAndCanBeChanged() {
        assertNull(db.getAllMyPhotos());
        assertEquals("", db.getMyPicIds());
        // Stored in the order 7, 12, 9 but read back as 12,9,7. That is numeric id descending:
        // insertion order reversed would give 9,12,7, and string order descending would give
        // 9,7,12.
        store("7", "/x/7.jpeg", 3);
        store("12", "/x/12.jpeg", 1);
        store("9", "/x/9.jpeg", 0);

        HistoryPhotoModel p = db.getAllMyPhotos().get(0);
        assertEquals("12 /x/12.jpeg t12 4 1 5 Ann C12", p.pictureId + " " + p.photoPath + " " + p.photoThumb + " "
                + p.pictureDay + " " + p.picturePowCount + " " + p.userId + " " + p.userNick + " " + p.competitionName);
        assertEquals("12,9,7,", db.getMyPicIds());

        db.removePicture("9");
        // Removal takes a string id while the count update takes an int id. After 9 is gone, photo
        // 7 sits at index 1 with its new count of 8, and 12 keeps its count of 1.
        db.updateVoteCountForPicture(7, 8);
        assertEquals("12,7,", db.getMyPicIds());
        assertEquals(2, db.getAllMyPhotos().size());
        assertEquals(8, db.getAllMyPhotos().get(1).picturePowCount);
        assertEquals(1, db.getAllMyPhotos().get(0).picturePowCount);
    }

    @Test
    public void removeAllMyPhotoDataDeletesRowsAndStoredLocalFilesOnly() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File stored = new File(dir, "mine.jpeg");
        File other = new File(dir, "other.jpeg");
        assertTrue(stored.createNewFile() && other.createNewFile());
        // One row points at a real file under the app's files directory, the other at a remote
        // URL. The wipe deletes only the file a row refers to, so other.jpeg, which no row
        // references, survives.
        store("1", stored.getPath(), 0);
        store("2", "http://127.0.0.1/photos/2.jpeg", 0);

        db.removeAllMyPhotoData();

        assertFalse(stored.exists());
        assertTrue(other.exists());
        assertNull(db.getAllMyPhotos());
        assertEquals("", db.getMyPicIds());
    }
}
