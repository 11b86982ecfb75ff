/*
 * One winning photo, filled by Gson from a winners response and passed between Android components
 * as a Parcelable; its Base64 thumbnail can be decoded into a Bitmap.
 */
package com.ixtalio.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

import com.google.gson.annotations.Expose;

public class WinnerPhoto implements Parcelable
{
    @Expose
    public int orderNumber;

    @Expose
    public int picturePowCount;

    @Expose
    public String photoPath;

    @Expose
    public String userId;

    @Expose
    public String userNick;

    @Expose
    public String photoThumb;


    public static final Parcelable.Creator<WinnerPhoto> CREATOR = new Parcelable.Creator<WinnerPhoto>() {

		@Override
		public WinnerPhoto createFromParcel(Parcel source) {
            // Reads fields in the order writeToParcel writes them, which differs from declaration
            // order; the two methods must always change together or values land in the wrong
            // fields.
            WinnerPhoto winnerPhoto = new WinnerPhoto();
            winnerPhoto.userId = source.readString();
            winnerPhoto.userNick = source.readString();
            winnerPhoto.picturePowCount = source.readInt();
            winnerPhoto.photoThumb = source.readString();
            winnerPhoto.photoPath = source.readString();
            winnerPhoto.orderNumber = source.readInt();
			return winnerPhoto;
		}

		@Override
		public WinnerPhoto[] newArray(int size) {
			return new WinnerPhoto[size];
		}
	};

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(userNick);
        dest.writeInt(picturePowCount);
        dest.writeString(photoThumb);
        dest.writeString(photoPath);
        dest.writeInt(orderNumber);
    }

    public Bitmap getBitmap()
    {
        // Malformed Base64 throws IllegalArgumentException, and decoded bytes that are not an
        // image make BitmapFactory return null instead of a Bitmap.
        byte[] encodeByte = Base64.decode(photoThumb, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
    }

}
