/*
 * Tests how HeaderGridImageAdapter maps flat grid positions to competition sections, and how
 * DataManager finds a winner by the same flat position. In each fixture the winners' userNick
 * equals their competition name, so the headers helper can check every item against the header
 * reported for its position while it builds the summary string.
 */
package com.ixtalio.dayo;

import com.google.gson.reflect.TypeToken;
import com.ixtalio.adapters.HeaderGridImageAdapter;
import com.ixtalio.datamanager.DataManager;
import com.ixtalio.model.PostDTO.WinnersPhotoResponseDTO;
import com.ixtalio.model.WinnerPhoto;
import com.ixtalio.utils.DOGson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HeaderGridImageAdapterTest {

    private static List<WinnersPhotoResponseDTO> parse(String json) {
        return DOGson.get().fromJson(json, new TypeToken<List<WinnersPhotoResponseDTO>>() {}.getType());
    }

    /** Each item's header, checked against its section, then "|" and the header past the end. */
    private static String headers(HeaderGridImageAdapter adapter) {
        StringBuilder s = new StringBuilder();
        int position = 0;
        // Walks the sections in order while position counts every item, so at the end position
        // must equal getCount().
        for (int header = 0; header < adapter.getNumHeaders(); header++) {
            for (int i = 0; i < adapter.getCountForHeader(header); i++, position++) {
                String name = adapter.mCompetitions.get(header).competition;
                assertEquals(name, ((WinnerPhoto) adapter.getItem(position)).userNick);
                assertEquals(name, adapter.getHeaderForImageInPosition(position));
                s.append(name);
            }
        }
        assertEquals(adapter.getCount(), position);
        // Here position equals getCount(), one past the last item. The expected strings end in "|"
        // with nothing after it, so the header lookup there gives an empty string.
        return s.append('|').append(adapter.getHeaderForImageInPosition(position)).toString();
    }

    @Test
    public void headersFollowTheSectionsAlsoAfterSetWinners() {
        HeaderGridImageAdapter adapter = new HeaderGridImageAdapter(RuntimeEnvironment.getApplication(),
                parse("[{'competition':'A','winners':[{'userNick':'A'},{'userNick':'A'},{'userNick':'A'}]},"
                + "{'competition':'B','winners':[{'userNick':'B'},{'userNick':'B'}]}]"));
        assertEquals("AAABB|", headers(adapter));
        // setWinners adds to the existing sections: headers go from 2 to 4. Section C has no
        // winners, so it adds no items, and the string only gains D.
        adapter.setWinners(parse("[{'competition':'C','winners':[]},{'competition':'D','winners':[{'userNick':'D'}]}]"));
        assertEquals(4, adapter.getNumHeaders());
        assertEquals("AAABBD|", headers(adapter));
    }

    @Test
    public void dataManagerFindsAWinnerByItsGridPosition() {
        // Flat index 2 skips the two winners of the first section and lands on the first winner of
        // the second, C.
        DataManager.get().mWinnerPhotos = parse("[{'winners':[{'userNick':'A'},{'userNick':'B'}]},{'winners':[{'userNick':'C'}]}]");
        assertEquals("C", DataManager.get().getWinnerPhotoForIndex(2).userNick);
    }
}
