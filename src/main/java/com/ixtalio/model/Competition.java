/*
 * Holds one competition entry as Gson reads it from a server response; lists of these appear in
 * the login and competition-list replies, with the player's own standing nested in
 * playerStatistics.
 */
package com.ixtalio.model;

import com.google.gson.annotations.Expose;

public class Competition {

    @Expose
    public String link;
    @Expose
    public String host;
    @Expose
    public String competitionName;
    @Expose
    public int competitionId;
    @Expose
    public int participants;
    @Expose
    public int timeLeft;
    @Expose
    public String prizeName;
    @Expose
    public String prizeImagePath;
    @Expose
    public int alreadyAttended;
    @Expose
    public PlayerStatistic playerStatistics;
    @Expose
    public String moreInfo;
    @Expose
    public String competitionLogoPath;
}
