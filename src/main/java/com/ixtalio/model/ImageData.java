/*
 * Carries one competition or winners photo between Android components as a Parcelable, filled by
 * one of two setters and able to turn its Base64 thumbnail into a Bitmap. writeToParcel and
 * CREATOR must move the same fields in the same order, because a Parcel is read back by position,
 * not by name.
 */
package com.ixtalio.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

public class ImageData implements Parcelable {

    public int mPictureId;
    public String mPhotoPath;
    public String mPhotoThumb;
    public double mLon;
    public double mLat;
    public int mDayNmbr;
    public int mPicturePowCount;
    public int mUserId;
    public String mUserNick;
    public String mUserPicture;
    public String mCompetitionName;
    public int mCompetitionId;
    public int mUserPicId;
    public int mVoted;

    /**
     * Fills a photo from a competition listing; location and vote state always start at 0, and
     * mUserPicture is left as it was.
     */
    public void setData(int pictureId, String pictureUrl, String pictureThumb, int dayNmbr, int pictureRating,
                        int userPicId, int userId, String nick, String cName, int cId) {
        mPictureId = pictureId;
        mPhotoPath = pictureUrl;
        mPhotoThumb = pictureThumb;
        mDayNmbr = dayNmbr;
        mPicturePowCount = pictureRating;
        mUserPicId = userPicId;
        mUserId = userId;
        mUserNick = nick;
        mCompetitionName = cName;
        mCompetitionId = cId;
        mLat = 0;
        mLon = 0;
        mVoted = 0;
    }

    /**
     * Same as setData for a winners entry, which is given no picture id, so mPictureId is fixed at
     * -1.
     */
    public void setWinnersData(String pictureUrl, String pictureThumb, int dayNmbr, int pictureRating,
                        int userPicId, int userId, String nick, String cName, int cId) {
        mPictureId = -1;
        mDayNmbr = dayNmbr;
        mPhotoPath = pictureUrl;
        mPhotoThumb = pictureThumb;
        mPicturePowCount = pictureRating;
        mUserPicId = userPicId;
        mUserId = userId;
        mUserNick = nick;
        mCompetitionName = cName;
        mCompetitionId = cId;
        mLat = 0;
        mLon = 0;
        mVoted = 0;
    }


    public static final Parcelable.Creator<ImageData> CREATOR = new Parcelable.Creator<ImageData>() {

        @Override
        public ImageData createFromParcel(Parcel source) {
            // Reads back in exactly the order writeToParcel wrote; mLat, mLon and mUserPicture are
            // not in the parcel, so the copy holds 0, 0 and null for them.
            ImageData p = new ImageData();
            p.mPictureId = source.readInt();
            p.mPhotoPath = source.readString();
            p.mPhotoThumb = source.readString();

            p.mDayNmbr = source.readInt();
            p.mPicturePowCount = source.readInt();
            p.mUserPicId = source.readInt();
            p.mUserId = source.readInt();
            p.mUserNick = source.readString();
            p.mCompetitionName = source.readString();
            p.mCompetitionId = source.readInt();
            p.mVoted = source.readInt();

            return p;
        }

        @Override
        public ImageData[] newArray(int size) {
            return new ImageData[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field added here needs a matching read at the same position in createFromParcel, or
        // every later value is read from the wrong slot.
        dest.writeInt(mPictureId);
        dest.writeString(mPhotoPath);
        dest.writeString(mPhotoThumb);
        dest.writeInt(mDayNmbr);
        dest.writeInt(mPicturePowCount);
        dest.writeInt(mUserPicId);
        dest.writeInt(mUserId);
        dest.writeString(mUserNick);
        dest.writeString(mCompetitionName);
        dest.writeInt(mCompetitionId);
        dest.writeInt(mVoted);
    }

    public Bitmap getBitmap()
    {
        // Base64 that cannot be decoded throws IllegalArgumentException; decoded bytes that are
        // not an image make BitmapFactory return null.
        byte[] encodeByte = Base64.decode(mPhotoThumb, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

}
