/*
 * Profile reply read by Gson; most counts and points arrive as strings while powRank and
 * followInfo are ints, so callers must parse the strings themselves.
 */
package com.ixtalio.model.PostDTO;

import com.google.gson.annotations.Expose;

public class ProfileResponseDTO {
    @Expose
    public String userNick;
    @Expose
    public String userPicture;
    @Expose
    public String profilePicture;
    @Expose
    public String followersCount;
    @Expose
    public String followingCount;
    @Expose
    public String memberSince;
    @Expose
    public int powRank;
    @Expose
    public String powPoints;
    @Expose
    public int followInfo;
    @Expose
    public String picturesCount;
}
