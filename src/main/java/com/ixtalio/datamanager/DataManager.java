/*
 * Keeps the app's in-memory lists of competitions, competition photos, history photos and winners,
 * and fills them through asynchronous requests, each reporting back through a NetworkCallBack.
 * Most loaders add each new page to the list already held, so the competition and history photo
 * lists must be reset with their clear methods before loading from the start. History photos are
 * also written to the local database and read back from it. Vote counts are fetched with the hash
 * token kept by LoginRegisterManager. One shared instance, made on the first call to get(), holds
 * all of this state.
 */
package com.ixtalio.datamanager;

import android.content.Context;
import android.util.Log;

import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.Competition;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.PostDTO.CompPhotoRequestDTO;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO;
import com.ixtalio.model.PostDTO.CompetitionResponseDTO;
import com.ixtalio.model.PostDTO.HistoryRequestDTO;
import com.ixtalio.model.PostDTO.HistoryResponseDTO;
import com.ixtalio.model.PostDTO.ProfileResponseDTO;
import com.ixtalio.model.PostDTO.UpdatePictureCountDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoRequestDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoResponseDTO;
import com.ixtalio.model.WinnerPhoto;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.client.NetworkClient;
import com.ixtalio.networking.retrofit_support.ClientManager;
import com.ixtalio.networking.retrofit_support.RequestResult;
import com.ixtalio.networking.retrofit_support.RetrofitError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.Response;

public class DataManager {

    private static final String TAG = "DataManager";

    /**
     * Every request here is handed to this ClientManager together with a RequestResult that
     * receives its success, failure or cancel outcome.
     */
    private ClientManager manager = new ClientManager();
    private static DataManager sharedInstance = null;
    /**
     * Replaced as a whole by getCompetitionList and null until its first successful load.
     */
    public List<Competition> mCompetitionList;
    /**
     * Collects pages from getCompetitionPhotos and is null until the first load or
     * clearCompetitionPhotos; pictureVoted, getFriendPhotos and getPictureUserIds all read it.
     */
    public List<CompPhotoResponseDTO.CompetitionPhotoModel> mCompetitionPhotos;
    public List<HistoryPhotoModel> mHistoryPhotos = new ArrayList<>();
    public List<WinnersPhotoResponseDTO> mWinnerPhotos = new ArrayList<>();
    /**
     * True while a winners request is in flight, and getWinnersPhotos ignores calls made during
     * that time; success, failure and cancel each set it back to false.
     */
    private Boolean loadingWinners = false;

    private DataManager() {

    }

    /**
     * Creates the shared instance on first use and returns that same instance afterwards.
     */
    public static DataManager get() {
        if (sharedInstance == null) {
            sharedInstance = new DataManager();

        }
        return sharedInstance;
    }

    /**
     * Assigns a new empty list instead of emptying the old one, so a list already handed to a
     * callback keeps its contents; the next getCompetitionPhotos then sends an empty id string.
     */
    public void clearCompetitionPhotos() {
        mCompetitionPhotos = new ArrayList<>();
    }

    /**
     * Because the list is replaced with an empty one, the next getMyHistoryPhotoWithPosition
     * reloads from the database and the next getHistoryPhotos takes its database branch.
     */
    public void clearHistoryPhotos() {
        Log.i(TAG, "clearHistoryPhotos");
        mHistoryPhotos = new ArrayList<>();
    }

    /**
     * Reads every stored photo from the database only when the cached list is null or empty, then
     * indexes into it; a position outside the list makes List.get throw IndexOutOfBoundsException.
     */
    public HistoryPhotoModel getMyHistoryPhotoWithPosition(Context context, int position) {
        if (mHistoryPhotos == null || mHistoryPhotos.size() == 0) {
            mHistoryPhotos = new DatabaseHelper(context).getAllMyPhotos();
        }
        return mHistoryPhotos.get(position);
    }

    /**
     * The position counts the winners of every competition in order, as the winners grid does.
     */
    public WinnerPhoto getWinnerPhotoForIndex(int position) {
        // Subtracts each competition's winner count until the position falls inside one. With 3
        // winners and then 2, position 4 becomes 1 after the first competition and returns the
        // second competition's winner at index 1; a position past the total throws.
        for (WinnersPhotoResponseDTO competition : mWinnerPhotos) {
            if (position < competition.winners.size()) {
                return competition.winners.get(position);
            }
            position -= competition.winners.size();
        }
        throw new IndexOutOfBoundsException("no winner photo at " + position);
    }

    public void getWinnersPhotos(final WinnersPhotoRequestDTO requestDTO, final NetworkCallBack<List<WinnersPhotoResponseDTO>> callBack) {
        if (!loadingWinners) {
            loadingWinners = true;
            // An empty start id asks for the first page; otherwise paging continues from the
            // competitionId of the last competition already held.
            String competitionsStartingFromId = "";
            if (mWinnerPhotos != null && !mWinnerPhotos.isEmpty()) {
                WinnersPhotoResponseDTO lastSetOfWinners = mWinnerPhotos.get(mWinnerPhotos.size() - 1);
                competitionsStartingFromId = lastSetOfWinners.competitionId;
            }
            this.manager.handle(NetworkClient.get().getWinnerPhotos(requestDTO.meuserid, requestDTO.hash, competitionsStartingFromId), new RequestResult<List<WinnersPhotoResponseDTO>>() {
                @Override
                public void success(List<WinnersPhotoResponseDTO> result, Response<?> response) {
                    // The flag is cleared before anything else, so the next getWinnersPhotos call
                    // can request the following page.
                    loadingWinners = false;
                    //remove comps with 0 photos
                    List<WinnersPhotoResponseDTO> winners = removeCompetitionsWithNoPhotos(result);
                    // The first page replaces the held list and later pages are appended to it;
                    // the callback only ever receives the competitions that just arrived.
                    if (mWinnerPhotos != null && !mWinnerPhotos.isEmpty()) {
                        mWinnerPhotos.addAll(winners);
                    } else {
                        mWinnerPhotos = winners;
                    }
                    callBack.onSuccess(winners, response);
                }

                @Override
                public void failure(RetrofitError error) {
                    loadingWinners = false;
                    callBack.onFailure(error, false);
                }

                @Override
                public void cancel() {
                    // A cancelled request only releases the guard, and the callback is never told.
                    loadingWinners = false;
                }
            });
        }
    }

    /**
     * Updates the cached photo after a vote without refetching. Only the first photo with this id
     * is changed: liked goes up by one and its text pow count by one, so "7" becomes "8". A count
     * that does not parse as an integer is left unchanged.
     */
    public void pictureVoted(int pictureId) {
        if (mCompetitionPhotos != null) {
            for(Iterator<CompPhotoResponseDTO.CompetitionPhotoModel> itr = mCompetitionPhotos.iterator(); itr.hasNext();) {
                CompPhotoResponseDTO.CompetitionPhotoModel photo = itr.next();
                if (photo.pictureId == pictureId) {
                    photo.liked++;
                    try{
                        int pows = Integer.parseInt(photo.picturePowCount);
                        pows++;
                        photo.picturePowCount = String.valueOf(pows);
                    }catch (Exception e){}
                    break;
                }
            }
        }
    }

    public void getCompetitionPhotos(final CompPhotoRequestDTO requestDTO, final NetworkCallBack<List<CompPhotoResponseDTO.CompetitionPhotoModel>> callBack) {
        // The comma-separated ids of the photos already held are sent along with the request.
        this.manager.handle(NetworkClient.get().getCompetitionPhotos(requestDTO.meuserid, requestDTO.hash, requestDTO.competId, getPictureUserIds()), new RequestResult<CompPhotoResponseDTO>() {
            @Override
            public void success(CompPhotoResponseDTO result, Response<?> response) {
                if (mCompetitionPhotos == null) {
                    mCompetitionPhotos = new ArrayList<>();
                }
                // New pictures are appended, and the callback receives the whole accumulated list,
                // not just this page.
                mCompetitionPhotos.addAll(result.data.pictures);
                callBack.onSuccess(mCompetitionPhotos, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    public void getHistoryPhotos(final Context context, final HistoryRequestDTO requestDTO, final NetworkCallBack<List<HistoryPhotoModel>> callBack) {
        Log.i(TAG, "getHistoryPhotos");
        this.manager.handle(NetworkClient.get().getHistoryPhotos(requestDTO.userid, requestDTO.meuserid, requestDTO.hash, requestDTO.giveMeMore), new RequestResult<HistoryResponseDTO>() {
            @Override
            public void success(HistoryResponseDTO result, Response<?> response) {
                Log.i(TAG, "getHistoryPhotos:success");
                // The response is saved to the database first, so an empty cache is rebuilt by
                // reading the database back rather than from this response.
                new DatabaseHelper(context).addNewPhotosToMyPhotos(result);
                if (mHistoryPhotos == null || mHistoryPhotos.size() == 0) {
                   Log.i(TAG, "mHistoryPhotos = null");
                   List<HistoryPhotoModel> history = new DatabaseHelper(context).getAllMyPhotos();
                   if (history != null) {
                        mHistoryPhotos = history;
                   }
                }
                else {
                    // With a non-empty cache, only this response's pictures are appended.
                    mHistoryPhotos.addAll(result.data.pictures);
                }                  
                HistoryPhotoComparator comparator = new HistoryPhotoComparator();                
                // Sorted after every load, so the list always runs from highest pictureId to
                // lowest, whatever order the pages arrived in.
                Collections.sort(mHistoryPhotos, comparator);
                callBack.onSuccess(mHistoryPhotos, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    public void updatePowCount(final Context context, Integer pictureId, final NetworkCallBack<Integer> callBack) {
        // The stored user id fills both user parameters, and Integer.valueOf throws
        // NumberFormatException if it is not numeric.
        Integer uid = Integer.valueOf(Settings.getInstance(context).getUserId());
        this.manager.handle(NetworkClient.get().getVoteCount(pictureId, uid, uid, LoginRegisterManager.get().mHashToken),
                new RequestResult<List<UpdatePictureCountDTO>>() {

            @Override
            public void success(List<UpdatePictureCountDTO> result, Response<?> response) {
                // Only the powpoints of the first returned entry are reported.
                callBack.onSuccess(result.get(0).powpoints, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Orders by pictureId parsed as an integer, in descending order: for "12" and "30", compare
     * returns 30 - 12 = 18, so "30" sorts first. A pictureId that is not an integer makes the sort
     * throw NumberFormatException.
     */
    private class HistoryPhotoComparator implements Comparator<HistoryPhotoModel> {

        @Override
        public int compare(HistoryPhotoModel a, HistoryPhotoModel b) {
            int aId = Integer.parseInt(a.pictureId);
            int bId = Integer.parseInt(b.pictureId);
            return bId - aId;
        }
    }

    /**
     * Fills the same history cache as getHistoryPhotos but does not touch the database or sort,
     * and passes the raw response to the callback.
     */
    public void getHistoryPhotosForId(final HistoryRequestDTO requestDTO, final NetworkCallBack<HistoryResponseDTO> callBack) {
        this.manager.handle(NetworkClient.get().getHistoryPhotos(requestDTO.userid, requestDTO.meuserid, requestDTO.hash, requestDTO.giveMeMore), new RequestResult<HistoryResponseDTO>() {
            @Override
            public void success(HistoryResponseDTO result, Response<?> response) {
                if (mHistoryPhotos.size() == 0) {
                    // An empty cache is replaced by the response's own list object, and later
                    // pages are appended to that list.
                    mHistoryPhotos = result.data.pictures;
                } else {
                    mHistoryPhotos.addAll(result.data.pictures);
                }
                callBack.onSuccess(result, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Turns the JSON array's text into id strings by removing the brackets and splitting on
     * commas, so [3,7] gives "3" and "7". Any piece that does not parse as an integer is logged
     * and skipped.
     */
    public List<CompPhotoResponseDTO.CompetitionPhotoModel> getFriendPhotos(JSONArray friends) {
        List<CompPhotoResponseDTO.CompetitionPhotoModel> friendArray = new ArrayList<>();
        int id;
        if (friends.length() == 0) {
            Log.i(TAG, "empty friends array");
        } else {
            String[] friendIds = friends.toString()
                    .replace("[", "")
                    .replace("]", "")
                    .split(",");
            for (String userId : friendIds) {
                try {
                    id  = Integer.valueOf(userId);
                } catch (Exception e) {
                    Log.e(TAG, "failed to convert userid: \""+userId+"\"");
                    continue;
                }
                // Collects every held competition photo whose userId matches; an id listed twice
                // adds its photos twice.
                for (CompPhotoResponseDTO.CompetitionPhotoModel photo : mCompetitionPhotos) {
                    if (photo.userId == id) {
                        friendArray.add(photo);
                    }
                }
            }
        }
        return friendArray;
    }

    public void getProfileInfo(final String who, final String whom, final String hash, final String meuserid, final NetworkCallBack<ProfileResponseDTO> callBack) {
        this.manager.handle(NetworkClient.get().getProfileInfo(who, whom, hash, meuserid), new RequestResult<ProfileResponseDTO>() {
            @Override
            public void success(ProfileResponseDTO result, Response<?> response) {
                callBack.onSuccess(result, response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    public void getCompetitionList(String meuserid, String hash, final NetworkCallBack<List<Competition>> callBack) {
        this.manager.handle(NetworkClient.get().getCompetitions(meuserid, hash, "true"), new RequestResult<CompetitionResponseDTO>() {
            @Override
            public void success(CompetitionResponseDTO result, Response<?> response) {
                        if (result.competitionList != null) {
                            // The old list is emptied before being replaced, so a caller still
                            // holding it, such as one given it by an earlier callback, now sees it
                            // empty.
                            if (mCompetitionList != null) {
                                mCompetitionList.clear();
                            }
                            mCompetitionList = result.competitionList;
                            callBack.onSuccess(mCompetitionList, response);
                        }
                        else {
                            // A response without a list reports an empty list and leaves the held
                            // list unchanged.
                            callBack.onSuccess(new ArrayList<Competition>(), response);          
                        }
                    }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * On success the callback gets an empty string; the response body is not read.
     */
    public void startFollowingUser(final String who, String whom, final String hash, String meuserId, NetworkCallBack<String> callBack) {
        this.manager.handle(NetworkClient.get().startFollowing(who, whom, hash, meuserId), new RequestResult<JSONObject>() {
            @Override
            public void success(JSONObject result, Response<?> response) {
                callBack.onSuccess("", response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Works like startFollowingUser, sending the stop request instead.
     */
    public void stopFollowingUser(final String who, String whom, final String hash, String meuserId, NetworkCallBack<String> callBack) {
        this.manager.handle(NetworkClient.get().stopFollowing(who, whom, hash, meuserId), new RequestResult<JSONObject>() {
            @Override
            public void success(JSONObject result, Response<?> response) {
                callBack.onSuccess("", response);
            }

            @Override
            public void failure(RetrofitError error) {
                callBack.onFailure(error, false);
            }

            @Override
            public void cancel() {

            }
        });
    }

    /**
     * Filters in place: the given list itself loses every competition with no winners and is then
     * returned.
     */
    private List<WinnersPhotoResponseDTO> removeCompetitionsWithNoPhotos(List<WinnersPhotoResponseDTO> winnersDTO) {
        List<WinnersPhotoResponseDTO> competitionsToRemove = new ArrayList<>();
        for (WinnersPhotoResponseDTO winners : winnersDTO) {
            if (winners.winners.size() == 0) {
                competitionsToRemove.add(winners);
            }
        }
        winnersDTO.removeAll(competitionsToRemove);
        return winnersDTO;
    }

    /**
     * Builds a string of the held photos' pictureId values, each followed by a comma, so two
     * photos give "4,9,". The result is empty when nothing is held.
     */
    private String getPictureUserIds() {
        String picIds = "";
        if (mCompetitionPhotos == null) {
            picIds = "";
        } else {
            for (CompPhotoResponseDTO.CompetitionPhotoModel photo : mCompetitionPhotos) {
                picIds += photo.pictureId + ",";
            }
        }
        return picIds;
    }
}
