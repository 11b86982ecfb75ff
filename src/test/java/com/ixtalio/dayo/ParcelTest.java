/*
 * Writes an ImageData and then a WinnerPhoto into one Parcel, rewinds it, and reads both back
 * through their CREATORs in the same order, checking every field and that the two readers consume
 * exactly the bytes written.
 */
package com.ixtalio.dayo;

import android.os.Parcel;

import com.ixtalio.model.ImageData;
import com.ixtalio.model.WinnerPhoto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ParcelTest {

    @Test
    public void imageDataAndWinnerPhotoSurviveAParcel() {
        ImageData image = new ImageData();
        image.setData(11, "/p.jpeg", "thumb", 3, 4, 5, 6, "Ann", "City", 7);
        image.mVoted = 1;
        WinnerPhoto winner = new WinnerPhoto();
        winner.userId = "8";
        winner.userNick = "Bob";
        winner.picturePowCount = 9;
        // A null thumb checks that a null string comes back as null rather than as text.
        winner.photoThumb = null;
        winner.photoPath = "http://x/1.jpeg";
        winner.orderNumber = 2;

        Parcel parcel = Parcel.obtain();
        image.writeToParcel(parcel, 0);
        winner.writeToParcel(parcel, 0);
        // Reading starts at the current position, which is the end of the written data until it is
        // reset to 0.
        parcel.setDataPosition(0);
        ImageData i = ImageData.CREATOR.createFromParcel(parcel);
        WinnerPhoto w = WinnerPhoto.CREATOR.createFromParcel(parcel);
        // A zero remainder shows each creator read exactly what its writeToParcel wrote; any
        // mismatch would also shift the WinnerPhoto fields.
        assertEquals(0, parcel.dataAvail());
        parcel.recycle();

        assertEquals("11 /p.jpeg thumb 3 4 5 6 Ann City 7 1", i.mPictureId + " " + i.mPhotoPath + " " + i.mPhotoThumb + " "
                + i.mDayNmbr + " " + i.mPicturePowCount + " " + i.mUserPicId + " " + i.mUserId + " " + i.mUserNick + " "
                + i.mCompetitionName + " " + i.mCompetitionId + " " + i.mVoted);
        assertEquals("8 Bob 9 null http://x/1.jpeg 2", w.userId + " " + w.userNick + " " + w.picturePowCount + " "
                + w.photoThumb + " " + w.photoPath + " " + w.orderNumber);
    }
}
