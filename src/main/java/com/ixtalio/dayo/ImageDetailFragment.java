/*
 * Shows one competition picture with its author, pow count and vote button, from data handed in by
 * bindViewModel, which must run before onCreateView because the view setup reads mImageData at
 * once. onCreateView wires the views, loads the full image over the thumbnail and registers a vote
 * listener on the shared CompetitionPicSync. A vote click changes the button and the data model at
 * once; the listener then raises the count on success or restores the button on failure. Report
 * and delete menu items go to the ImageActionListener and show a spinner that imageActionCallback
 * hides.
 */
package com.ixtalio.dayo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtalio.datamanager.DataManager;
import com.ixtalio.dayo.TabbarViews.ProfileFragmentActivity;
import com.ixtalio.engine.CompetitionPicSync;
import com.ixtalio.engine.GoogleAnalyticsTracker;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.ImageData;
import com.ixtalio.utils.CircleTransform;
import com.ixtalio.utils.LogUtils;
import com.ixtalio.utils.UrlHelper;
import com.squareup.picasso.Picasso;

public class ImageDetailFragment extends Fragment {

    private static final String TAG = "ImageDetailFragment";

    public enum ImageAction { OFFENSIVE, COPYRIGHT, DELETE };

    /**
     * Receives the chosen menu action with the picture's id; the spinner shown by
     * onOptionsItemSelected stays up until imageActionCallback is called on this fragment.
     */
    public interface ImageActionListener {
        void handleAction(ImageDetailFragment fragment, ImageAction itemId, int pictureId);
    }

    private TextView mPowCountTextView;
    /**
     * Thumbnail used as the Picasso placeholder while the full image loads.
     */
    private Bitmap   mImage;
    private ImageView mPowImage;
    private ImageView mVoteButton;
    private ImageView mUserImageButton;
    private ImageView mImageView;
    private boolean mCanVote;
    /**
     * The vote handlers change mVoted and mPicturePowCount on this object in place, so whoever
     * else holds it sees the vote.
     */
    private ImageData mImageData;
    private ImageActionListener mImageActionListener;
    private TextView mUserNickTextView;
    private ProgressBar mSpinner;
    private TextView mTitle;
    /**
     * The sync holds one listener at a time, so this one is set at creation and again before each
     * vote, and cleared in onDestroyView.
     */
    private CompetitionPicSync.VoteListener mVoteListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.image_detail_fragment, container, false);

        mPowImage = (ImageView) view.findViewById(R.id.pow_image);
        mPowCountTextView = (TextView) view.findViewById(R.id.pow_count_label);
        mSpinner = (ProgressBar) view.findViewById(R.id.imgMarkSpinner);
        mSpinner.getIndeterminateDrawable().setColorFilter(0xFF039372, android.graphics.PorterDuff.Mode.SRC_ATOP);
        mImageView = (ImageView) view.findViewById(R.id.image_view);
        mUserImageButton = (ImageView) view.findViewById(R.id.userpicture_button);
        mUserNickTextView = (TextView) view.findViewById(R.id.username_text);
        mVoteButton = (ImageView) view.findViewById(R.id.vote_button);

        // Toolbar. Only the page that the pager shows holds the action bar; setMenuVisibility puts
        // it up again when a swipe makes this page the shown one.
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.image_details_app_bar);
        toolbar.showOverflowMenu();

        if (isMenuVisible()) {
            holdActionBar(toolbar);
        }
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        mTitle = (TextView) toolbar.findViewById(R.id.app_bar_title);

        mUserImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.e(TAG, "Profile button clicked!");

                Intent intent = new Intent(getActivity().getBaseContext(), ProfileFragmentActivity.class);
                // The profile screen's user is passed through Settings, not as an intent extra.
                Settings.getInstance(getActivity().getApplicationContext()).setUserIdToCheck(String.valueOf(mImageData.mUserId));
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });


         /*Voting*/
        mVoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "vote bnt clicked: voted = " + String.valueOf(mImageData.mVoted));

                // Only an unvoted picture reacts; while mVoted is 1 a click does nothing, which
                // also blocks repeat votes while a request is in flight.
                if (mImageData.mVoted == 0) {
                    //UI
                    mVoteButton.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.btn_vote_down)).getBitmap());
                    //Database
                    CompetitionPicSync sync = CompetitionPicSync.getInstance(getActivity().getApplicationContext());
                    // Another page may have set its own listener on the shared sync last, so this
                    // page claims it again so that the answer to this vote reaches it.
                    sync.setVoteLister(mVoteListener);
                    sync.voteForImage(mImageData.mPictureId, mImageData.mUserId);
                    DataManager.get().pictureVoted(mImageData.mPictureId);
                    //Data model
                    mImageData.mVoted = 1;

                    animatePow();
                    GoogleAnalyticsTracker.getInstance(getActivity().getApplicationContext()).sendGAEvent("ImageDetailView", "VotePicture", "POW", String.valueOf(mImageData.mPictureId));
                }
            }
        });

        mVoteButton.setVisibility(mCanVote ? View.VISIBLE : View.GONE);

        //Configuring UI
        mTitle.setText(mImageData.mCompetitionName.toUpperCase());
        mUserNickTextView.setText(mImageData.mUserNick);
        // A picture voted earlier opens with the pressed button image.
        if(mImageData.mVoted != 0)
            mVoteButton.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.btn_vote_down)).getBitmap());
        mPowCountTextView.setText(String.valueOf(mImageData.mPicturePowCount));
        mTitle.setText(mImageData.mCompetitionName.toUpperCase());
        // The bound thumbnail shows until the full photo arrives.
        Picasso.with(getActivity().getApplicationContext()).load(mImageData.mPhotoPath).placeholder(new BitmapDrawable(getResources(), mImage)).into(mImageView);
        // The avatar URL is the user id followed by ".jpeg"; user_0 shows until it loads or if it
        // fails.
        Picasso.with(getActivity().getApplicationContext()).load(UrlHelper.USER_IMAGE_URL + mImageData.mUserId + ".jpeg").placeholder(getResources().getDrawable(R.drawable.user_0)).transform(new CircleTransform()).into(mUserImageButton);

        createVoteListener();

        return view;
    }

    /**
     * Builds the listener that turns the server's answer into model and UI changes and registers
     * it on the shared sync.
     */
    private void createVoteListener() {
        mVoteListener = new CompetitionPicSync.VoteListener() {
            @Override
            public void syncComplete() {
                // The count grows only on a confirmed vote, so 7 pows shows 8 after success and
                // stays 7 after failure.
                mImageData.mPicturePowCount++;
                mImageData.mVoted = 1;
                mPowCountTextView.setText(String.valueOf(mImageData.mPicturePowCount));
            }

            @Override
            public void syncFailed() {
                mImageData.mVoted = 0;
                // A vote can fail after the page has gone, when getResources would throw.
                if (isAdded())
                    mVoteButton.setImageBitmap(((BitmapDrawable)getResources().getDrawable(R.drawable.btn_vote)).getBitmap());
            }
        };

        CompetitionPicSync.getInstance(getActivity().getApplicationContext()).setVoteLister(mVoteListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The shared sync lets go of this page; a vote sets its listener again when it is sent.
        CompetitionPicSync.getInstance(getActivity().getApplicationContext()).setVoteLister(null);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if (menuVisible && getView() != null) {
            holdActionBar((Toolbar) getView().findViewById(R.id.image_details_app_bar));
        }
    }

    /**
     * The host activity must be an ActionBarActivity; the built-in title is hidden because mTitle
     * shows the competition name instead.
     */
    private void holdActionBar(Toolbar toolbar) {
        ActionBarActivity activity = (ActionBarActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * The delete item stays only when the picture's user id equals the logged-in user's id;
     * Integer.valueOf throws NumberFormatException if the stored id is not numeric.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_image_detail, menu);

        int userid = Integer.valueOf(Settings.getInstance(getActivity().getApplicationContext()).getUserId());
        if (mImageData.mUserId != userid) {
            MenuItem item = menu.findItem(R.id.menu_delete_picture);
            item.setVisible(false);
        }
    }

    /**
     * Each of the three actions passes the picture id to the listener; after any item the spinner
     * shows and true marks the event handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_offensive_picture:
                mImageActionListener.handleAction(this, ImageAction.OFFENSIVE, mImageData.mPictureId);
                break;
            case R.id.menu_copyright_issue:
                mImageActionListener.handleAction(this, ImageAction.COPYRIGHT, mImageData.mPictureId);
                break;
            case R.id.menu_delete_picture:
                mImageActionListener.handleAction(this, ImageAction.DELETE, mImageData.mPictureId);
                break;
            default:
                break;
        }

        mSpinner.setVisibility(View.VISIBLE);
        return true;
    }

    /**
     * Hides the spinner only when it is showing.
     */
    public void imageActionCallback() {
        if (mSpinner.getVisibility() == View.VISIBLE) {
            mSpinner.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stores the given references as they are; the view reads them when created, so changes made
     * later to data appear only through the vote handlers.
     */
    public void bindViewModel(Bitmap thumbnailBitmap, ImageData data, ImageActionListener listener, boolean canVote) {
        mImageActionListener = listener;
        mImageData = data;
        mCanVote = canVote;
        mImage = thumbnailBitmap;
    }

    /**
     * Shows the pow image, then fades it from full to no opacity over 1000 ms after a 200 ms
     * delay, speeding up toward the end, and hides it when done.
     */
    private void animatePow() {

        Log.i(TAG, "animatePow");
        mPowImage.setVisibility(View.VISIBLE);
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0f);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        fadeOut.setStartOffset(200);
        fadeOut.setDuration(1000);

        mPowImage.startAnimation(fadeOut);
        fadeOut.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                mPowImage.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
    }
}
