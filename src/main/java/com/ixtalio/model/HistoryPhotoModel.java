/*
 * Describes one photo in a user's history, filled either by Gson from a history response or by the
 * constructor, and turns its Base64 thumbnail into a Bitmap.
 */
package com.ixtalio.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.google.gson.annotations.Expose;

public class HistoryPhotoModel {

    @Expose
    public String competitionHost;
    @Expose
    public String competitionName;
    @Expose
    public String photoThumb;
    @Expose
    public String photoPath;
    @Expose
    public double lon;
    @Expose
    public double lat;
    @Expose
    public String pictureId;
    @Expose
    public int pictureDay;
    @Expose
    public int picturePowCount;
    @Expose
    public int userId;
    @Expose
    public String userNick;

    /**
     * Sets every field but competitionHost, which stays null; lat and lon are always 0 here rather
     * than taken from the caller.
     */
    public HistoryPhotoModel(String photoId, String photoPath, String photoThumb, int dayNmbr, int picturePowCount,
                             int userId, String userNick, String competitionName)
    {
        this.userId = userId;
        this.userNick = userNick;
        this.photoPath = photoPath;
        this.photoThumb = photoThumb;
        this.picturePowCount = picturePowCount;
        this.pictureDay = dayNmbr;
        this.pictureId = photoId;
        this.lat = 0;
        this.lon = 0;
        this.competitionName = competitionName;
    }

    /**
     * Decodes photoThumb from Base64 and then as image bytes; malformed Base64 throws
     * IllegalArgumentException, and bytes that are not a readable image give null.
     */
    public Bitmap getBitmap()
    {
        byte[] encodeByte = Base64.decode(photoThumb, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

}
