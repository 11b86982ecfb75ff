/*
 * A player's current position and points in one competition, read by Gson.
 */
package com.ixtalio.model;

import com.google.gson.annotations.Expose;

public class PlayerStatistic
{
    @Expose
    public int currentPosition;
    @Expose
    public int picturePowCount;
}
