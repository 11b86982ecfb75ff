package com.ixtalio.engine;

import android.content.Context;

import com.ixtalio.datamanager.DataManager;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;

import retrofit.Response;

/**
 * A process-wide singleton that sends votes and tells the vote listener how each one ended.
 */
public class CompetitionPicSync {

    private static CompetitionPicSync _instance;

    public interface VoteListener {
        void syncComplete();

        void syncFailed();
    }

    private Context mContext;
    private VoteListener mVoteListener;

    private CompetitionPicSync(Context context) {
        mContext = context.getApplicationContext();
    }

    public static CompetitionPicSync getInstance(Context context) {
        if (_instance == null) {
            _instance = new CompetitionPicSync(context);
        }
        return _instance;
    }

    public void setVoteLister(VoteListener listener) {
        mVoteListener = listener;
    }

    /**
     * The listener set when the vote is sent is the one told of its result. A successful vote also
     * stores the picture's new count, should it be one of the own photos.
     */
    public void voteForImage(final int pictureId, int userId) {
        final VoteListener listener = mVoteListener;
        DataManager.get().updatePowCount(mContext, pictureId, new NetworkCallBack<Integer>() {
            @Override
            public void onSuccess(Integer powCount, Response response) {
                new DatabaseHelper(mContext).updateVoteCountForPicture(pictureId, powCount);
                if (listener != null) {
                    listener.syncComplete();
                }
            }

            @Override
            public void onFailure(RetrofitError error, boolean errorHandled) {
                if (listener != null) {
                    listener.syncFailed();
                }
            }
        });
    }
}
