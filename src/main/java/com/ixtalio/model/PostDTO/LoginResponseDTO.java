/*
 * Login reply carrying the day number, the user's nick, id and picture, a status code, the hash
 * and the competitions list.
 */
package com.ixtalio.model.PostDTO;

import com.ixtalio.model.Competition;
import com.google.gson.annotations.Expose;

import java.util.List;

public class LoginResponseDTO {
    @Expose
    public int dayNumber;
    @Expose
    public String userNick;
    @Expose
    public int userID;
    @Expose
    public int loginstatus;
    @Expose
    public String userPicture;
    @Expose
    public List<Competition> competitionList;
    @Expose
    public String hash;
}
