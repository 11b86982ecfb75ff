package com.ixtalio.utils;

/**
 * Endpoint URLs are built by appending paths to BASE_URL.
 */
public class UrlHelper {

    public static final String PRODUCTION_SERVER_NET = "https://www.photo-service.example/";
    public static final String PRODUCTION_SERVER_ORG = "https://www.photo-service-alt.example/";

    private static final String TEST_SERVER = "http://203.0.113.10/";

    /**
     * Not final, but the constants below are computed once when the class loads, so assigning
     * BASE_URL later does not change them. The dayo.server setting (a system property) points it
     * at another server, such as the stand-in backend on this machine.
     */
    public static String BASE_URL = System.getProperty("dayo.server", PRODUCTION_SERVER_NET);

    //Endpoints hier angeben!
    public static final String USER_IMAGE_URL = BASE_URL + "/users/user_";
    public static final String URL_SEND_SUGGESTION = BASE_URL + "/suggest.php";
    public static final String URL_LOGIN = BASE_URL + "/newday.php";
    /**
     * This is the same script as URL_LOGIN with a query flag added.
     */
    public static final String URL_LOAD_COMPETITION_PICTURES = URL_LOGIN + "?fetchNewPhotos";
    public static final String URL_VOTE_PICTURE = BASE_URL + "/vote.php";
    public static final String URL_PROFILE_INFO = BASE_URL + "/profileinfo.php";
    public static final String URL_FORGOT_PW = BASE_URL + "/pwdchanger.php";
    public static final String URL_FOLLOW = BASE_URL + "/follow.php";
    /**
     * This and URL_GET_FOLLOWERS end in "userid=", so callers append the id.
     */
    public static final String URL_LOAD_FRIEND_LIST = URL_FOLLOW + "?action=imfollowing&userid=";
    public static final String URL_GET_FOLLOWERS = URL_FOLLOW + "?action=isfollowingme&userid=";
    public static final String URL_START_FOLLOW = URL_FOLLOW + "?action=follow";
    public static final String URL_STOP_FOLLOW = URL_FOLLOW + "?action=unfollow";
    public static final String URL_LOAD_HISTORY = BASE_URL + "/history.php";
    public static final String URL_REGISTER = BASE_URL + "/newuser.php";
    public static final String URL_LIST_USERS = BASE_URL + "/listusers.php?listUsers";
    public static final String URL_SEND_PROFILE_PIC = BASE_URL + "/newprofile.php";
    public static final String URL_LOAD_WINNERS = BASE_URL + "/winners.php?fetchWinners=true";
    public static final String URL_MARK_PICTURE = BASE_URL + "/mark.php";
    public static final String URL_REMOVE_PICTURE = BASE_URL + "/removeimage.php";
}
