/*
 * Maps a competition-photos response: data.pictures holds the photo list and day the server's day
 * number, and each photo can decode its thumbnail into a Bitmap.
 */
package com.ixtalio.model.PostDTO;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.Expose;

import java.util.List;

public class CompPhotoResponseDTO {

    /**
     * Non-static inner class, so each instance is tied to an enclosing response; competitionId and
     * picturePowCount arrive as strings here, not ints.
     */
    public class CompetitionPhotoModel{
        @Expose
        public int pictureId;
        @Expose
        public String photoThumb;
        @Expose
        public String photoPath;
        @Expose
        public double lat;
        @Expose
        public double lon;
        @Expose
        public int userId;
        @Expose
        public String userNick;
        @Expose
        public String competitionId;
        @Expose
        public String competitionName;
        @Expose
        public String picturePowCount;
        @Expose
        public int liked;
        @Expose
        public int userPictureId;

        /**
         * Malformed Base64 throws IllegalArgumentException; bytes that are not an image yield
         * null.
         */
        public Bitmap getBitmap()
        {
            byte[] encodeByte = Base64.decode(photoThumb, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        }
    }

    public class PhotoData {
        @Expose
        public List<CompetitionPhotoModel> pictures;
    }

    @Expose
    public PhotoData data;
    @Expose
    public int day;
}
