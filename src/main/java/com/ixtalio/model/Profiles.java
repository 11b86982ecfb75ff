/*
 * Holds one ranking row as strings, plus a profile Bitmap that is attached later, after
 * construction.
 */
package com.ixtalio.model;

import android.graphics.Bitmap;

public class Profiles {
    /**
     * The only private field, with no setter, so the position is fixed once the constructor has
     * set it.
     */
    private String mPosition;
    public String mNick;
    public String mUserId;
    public String mUserImageId;
    public String mPowPoints;
    public Bitmap mProfilePicture;

    public Profiles(String position, String nick, String userId, String userImageId, String powPoints)
    {
        mPosition = position;
        mNick = nick;
        mUserId = userId;
        mUserImageId = userImageId;
        mPowPoints = powPoints;
    }

    public String getPosition()
    {
        return mPosition;
    }

    public String getNick()
    {
        return mNick;
    }

    public String getUserId()
    {
        return mUserId;
    }

    public String getUserImageId()
    {
        return mUserImageId;
    }

    public String getPowPoints()
    {
        return mPowPoints;
    }

    /**
     * The picture is null from construction until this is called, so getProfilePicture may return
     * null before then.
     */
    public void setProfilePicture(Bitmap bm)
    {
        mProfilePicture = bm;
    }

    public Bitmap getProfilePicture()
    {
        return mProfilePicture;
    }
}
