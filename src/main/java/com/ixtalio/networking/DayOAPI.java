/*
 * Declares the server calls as Retrofit endpoints. Each method returns a Call that the caller
 * enqueues or executes. Most send form-encoded POST fields; two upload a JPEG in a multipart body.
 * Most replies are parsed into response DTOs, while the follow and upload calls are typed as a raw
 * JSONObject. Several endpoints share /newday.php and differ only in the fields or query string
 * they send. Most calls other than login and registration carry a hash field alongside the user
 * id.
 */
package com.ixtalio.networking;

import com.ixtalio.model.PostDTO.CompPhotoResponseDTO;
import com.ixtalio.model.PostDTO.CompetitionResponseDTO;
import com.ixtalio.model.PostDTO.HistoryResponseDTO;
import com.ixtalio.model.PostDTO.LoginResponseDTO;
import com.ixtalio.model.PostDTO.ProfileResponseDTO;
import com.ixtalio.model.PostDTO.RegisterResponseDTO;
import com.ixtalio.model.PostDTO.SendPhotoInformationResponseDTO;
import com.ixtalio.model.PostDTO.UpdatePictureCountDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoResponseDTO;
import com.squareup.okhttp.RequestBody;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit.Call;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.QueryMap;
import retrofit.http.Url;

public interface DayOAPI {
    /**
     * Shares /newday.php with getCompetitions and sendPhotoInformation; these three calls differ
     * only in the form fields they post.
     */
    @FormUrlEncoded
    @POST("/newday.php")
    Call<LoginResponseDTO> login(@Field("username") String username, @Field("password") String password);

    @FormUrlEncoded
    @POST("/newuser.php")
    Call<RegisterResponseDTO> registerNewUser(@Field("newUser") String isNewUser, @Field("username") String username, @Field("passw") String password, @Field("nick") String nick, @Field("allowEmail") String isEmailAllowed);

    /**
     * The part name closes the quoted name and appends a filename, so the Content-Disposition
     * header reads name="file"; filename="file.jpeg". The QueryMap entries go into the URL query,
     * not the multipart body.
     */
    @Multipart
    @POST("/newprofile.php")
    Call<JSONObject> sendProfilePicture(@QueryMap Map params, @Part("file\"; filename=\"file.jpeg\" ") RequestBody photo);

    @FormUrlEncoded
    @POST("/profileinfo.php")
    Call<ProfileResponseDTO> getProfileInfo(@Field("who") String who, @Field("whom") String whom, @Field("hash") String hash, @Field("meuserid") String userMeId);

    /**
     * Follow and unfollow post identical fields; only the action query parameter in the path tells
     * them apart.
     */
    @FormUrlEncoded
    @POST("/follow.php?action=follow")
    Call<JSONObject> startFollowing(@Field("who") String who, @Field("whom") String whom, @Field("hash") String hash, @Field("meuserid") String userMeId);

    @FormUrlEncoded
    @POST("/follow.php?action=unfollow")
    Call<JSONObject> stopFollowing(@Field("who") String who, @Field("whom") String whom, @Field("hash") String hash, @Field("meuserid") String userMeId);

    /**
     * competId is an int here but a String in getWinnerPhotos and sendPhotoInformation, so callers
     * must pass it in the matching form.
     */
    @FormUrlEncoded
    @POST("/newday.php?fetchNewPhotos")
    Call<CompPhotoResponseDTO> getCompetitionPhotos(@Field("meuserid") String userId, @Field("hash") String hash, @Field("competId") int competitionId, @Field("giveMeMore") String giveMeMore);

    @FormUrlEncoded
    @POST("/winners.php?fetchWinners=true")
    Call<List<WinnersPhotoResponseDTO>> getWinnerPhotos(@Field("meuserid") String userId, @Field("hash") String hash, @Field("competId") String competitionId);

    /**
     * Unlike the other endpoints, the ids here are typed Integer, and the reply is a JSON array
     * parsed into a list.
     */
    @FormUrlEncoded
    @POST("/vote.php")
    Call<List<UpdatePictureCountDTO>> getVoteCount(@Field("powcountlist") Integer pictureId, @Field("userid") Integer userId, @Field("meuserid") Integer userMeId, @Field("hash") String hash);

    @FormUrlEncoded
    @POST("/newday.php")
    Call<CompetitionResponseDTO> getCompetitions(@Field("meuserid") String userId, @Field("hash") String hash, @Field("fetchCompetitions") String fetchCompetitions);

    @FormUrlEncoded
    @POST("/history.php")
    Call<HistoryResponseDTO> getHistoryPhotos(@Field("userId") String userId, @Field("meuserid") String userMeId, @Field("hash") String hash, @Field("giveMeMore") String giveMeMore);

    @Multipart
    @POST
    Call<JSONObject> sendPhotoData(@Url String requestUrl, @QueryMap Map params, @Part("file\"; filename=\"photo.jpeg\" ") RequestBody photo);

    /**
     * Latitude and longitude are sent as strings, so their formatting is up to the caller.
     */
    @FormUrlEncoded
    @POST("/newday.php")
    Call<SendPhotoInformationResponseDTO> sendPhotoInformation(@Field("userid") String userId, @Field("lat") String lat, @Field("lon") String lon, @Field("photoData") String photoData, @Field("hash") String hash, @Field("competId") String competitionId, @Field("meuserid") String userMeId);

}
