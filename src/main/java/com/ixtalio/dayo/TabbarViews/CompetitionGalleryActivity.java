/*
 * Shows a grid of photos for one competition, with a Recent mode listing every loaded photo and a
 * Friends mode listing only followed users' photos. Photos are fetched through DataManager, whose
 * shared competition photo store backs both modes; the Friends list is filtered from that store,
 * not fetched separately. An endless scroll listener requests more photos near the bottom of the
 * grid, but only in Recent mode. Tapping a photo opens ImageDetailActivity, and if that screen
 * reports the picture removed, the store is cleared and photos are fetched again.
 */
package com.ixtalio.dayo.TabbarViews;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtalio.adapters.CompetitionImageAdapter;
import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.ImageDetailActivity;
import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.dayo.R;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.GoogleAnalyticsTracker;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.PostDTO.CompPhotoRequestDTO;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;

import java.util.List;

import retrofit.Response;

public class CompetitionGalleryActivity extends BaseActivity {

    /**
     * Request code that ties ImageDetailActivity's result back to onActivityResult; other request
     * codes are ignored there.
     */
    private static final int IMG_DETAILS_REQ_CODE = 0x1001;

    public CompetitionImageAdapter mImageAdapter;

    private GridView mCompetitionImageGrid;
    private ProgressBar mSpinner;

    private Integer mCompetitionId;
    private TextView mCompetitionTopic;
    private TextView mRecentButton;
    private TextView mFriendsButton;

    /**
     * Selects which list the grid shows, whether the bottom banner is visible, whether scrolling
     * fetches more, and which "type" extra a tapped photo sends.
     */
    public boolean mShowOnlyFriendPhotos = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_competition_gallery);

        mSpinner = (ProgressBar) findViewById(R.id.spinner);
        mSpinner.getIndeterminateDrawable().setColorFilter( getResources().getColor(R.color.competitionDark), PorterDuff.Mode.SRC_ATOP );

        // The starting intent must carry extras, since getExtras() is dereferenced directly; a
        // missing competitionId reads as 0.
        mCompetitionId = getIntent().getExtras().getInt("competitionId");

        // Starts the first fetch; its success handler creates the grid's adapter when none exists
        // yet.
        getCompetitionPhotos();

        String competitionName = getIntent().getExtras().getString("competitionName");
        mCompetitionTopic = (TextView) findViewById(R.id.competition_topic);
        mCompetitionTopic.setText(competitionName);
        // Sends the competition name as the action and its id, as a string, as the label.
        GoogleAnalyticsTracker.getInstance(getApplicationContext()).sendGAEvent("CompetitionGallery", competitionName, String.valueOf(mCompetitionId), null);

        mRecentButton = (TextView) findViewById(R.id.recent_button);
        mRecentButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Recent mode rebuilds the adapter from the whole cached list with the banner
                // hidden; no network request is made.
                mShowOnlyFriendPhotos = false;

                mRecentButton.setBackgroundColor(getResources().getColor(R.color.competitionDark));
                mRecentButton.setTextColor(getResources().getColor(R.color.white));
                mFriendsButton.setBackgroundColor(getResources().getColor(R.color.white));
                mFriendsButton.setTextColor(getResources().getColor(R.color.competitionDark));

                /* Immediately switch to all competition photos without the bottom banner. */
                mImageAdapter = new CompetitionImageAdapter(getApplicationContext(), DataManager.get().mCompetitionPhotos);
                mImageAdapter.setBottomBannerVisibility(false);
                mCompetitionImageGrid.setAdapter(mImageAdapter);
            }
        });

        mFriendsButton = (TextView) findViewById(R.id.friends_button);
        mFriendsButton.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onClick(View v) {
                // Friends mode filters the already loaded competition photos by the current friend
                // array and shows the banner; photos not loaded yet cannot appear.
                mShowOnlyFriendPhotos = true;

                mFriendsButton.setBackgroundColor(getResources().getColor(R.color.competitionDark));
                mFriendsButton.setTextColor(getResources().getColor(R.color.white));
                mRecentButton.setBackgroundColor(getResources().getColor(R.color.white));
                mRecentButton.setTextColor(getResources().getColor(R.color.competitionDark));

                /* Immediately switch to the friends' photos taken from the loaded competition photos. */
                mImageAdapter = new CompetitionImageAdapter(getApplicationContext(), DataManager.get().getFriendPhotos(FriendHandler.getInstance(getApplicationContext()).mFriendsArray));
                mImageAdapter.setBottomBannerVisibility(true);
                mCompetitionImageGrid.setAdapter(mImageAdapter);
            }
        });

        mCompetitionImageGrid = (GridView) findViewById(R.id.competitiongrid_view);
        // If photos have not arrived yet, mImageAdapter is still null here; the first successful
        // fetch installs the real adapter.
        mCompetitionImageGrid.setAdapter(mImageAdapter);
        createCompetitionImageGridClickListener();

        /** Setting current selected button text color & background colour */
        if (mShowOnlyFriendPhotos) {
            mFriendsButton.setBackgroundColor(getResources().getColor(R.color.competitionDark) );
            mFriendsButton.setTextColor(getResources().getColor(R.color.white) );
            mRecentButton.setBackgroundColor(getResources().getColor(R.color.white) );
            mRecentButton.setTextColor(getResources().getColor(R.color.competitionDark) );
        } else {
            mRecentButton.setBackgroundColor(getResources().getColor(R.color.competitionDark) );
            mRecentButton.setTextColor(getResources().getColor(R.color.white) );
            mFriendsButton.setBackgroundColor(getResources().getColor(R.color.white) );
            mFriendsButton.setTextColor(getResources().getColor(R.color.competitionDark) );
        }

        mCompetitionImageGrid.setOnScrollListener(new EndlessScrollListener());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clears the shared cache so the next gallery opened does not show this competition's
        // photos.
        DataManager.get().clearCompetitionPhotos();
    }

    @Override
    protected void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMG_DETAILS_REQ_CODE) {
            if (resultCode == RESULT_OK && data != null) {
                final boolean pictureRemoved = data.getBooleanExtra(ImageDetailActivity.PICTURE_REMOVED, false);

                // A removed picture leaves the cached list out of date, so it is emptied and
                // refetched with the spinner showing.
                if (pictureRemoved == true) {
                    DataManager.get().clearCompetitionPhotos();
                    // Show spinner & retrieve competition photo objects again
                    activateSpinner();
                    getCompetitionPhotos();
                }
            }
        }
    }

    /**
     * Triggers a fetch when the user scrolls within visibleThreshold items of the end, at most
     * once for each growth in item count.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;
        /**
         * Starts true so nothing triggers until the first batch makes totalItemCount exceed
         * previousTotal.
         */
        private boolean loading = true;

        public EndlessScrollListener() {
        }
        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            if (loading) {
                // A larger total means the last fetch delivered, so loading is cleared and the new
                // total becomes the baseline.
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            /* Check for Friend Photos & then update scroll  */
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // Don't fetch more Friend photos
                if (mShowOnlyFriendPhotos == false) {
                    getCompetitionPhotos();
                    activateSpinner();
                }

                // Also set in Friends mode, where no fetch happens, so further triggers wait until
                // the item count grows past previousTotal.
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }

    private void createCompetitionImageGridClickListener() {
        mCompetitionImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent i = new Intent(getApplicationContext(), ImageDetailActivity.class);
                // passing array index
                i.putExtra("id", position);
                i.putExtra("tabId", 0);
                i.putExtra("voteButton", true); /* Show vote button on Comp Photos */
                i.putExtra("position", position);
                if (mShowOnlyFriendPhotos) {
                    i.putExtra("type", "competitionFriendsOnly"); /* Show/Hide vote & report buttons */
                } else {
                    i.putExtra("type", "competition"); /* Show vote & report buttons */
                }
                // Started for a result so a deletion made on the detail screen can refresh this
                // grid.
                startActivityForResult(i, IMG_DETAILS_REQ_CODE);
            }
        });
    }

    public void activateSpinner() {
        mSpinner.setVisibility(View.VISIBLE);
    }
    public void deActivateSpinner() {
        mSpinner.setVisibility(View.GONE);
    }

    private void getCompetitionPhotos() {
        CompPhotoRequestDTO compPhotoRequestData = new CompPhotoRequestDTO();

        compPhotoRequestData.meuserid = Settings.getInstance(this).getUserId();
        compPhotoRequestData.hash = LoginRegisterManager.get().mHashToken;
        compPhotoRequestData.competId = mCompetitionId;
        // Every call, including scroll-triggered ones, sends the same fields; only mCompetitionId
        // varies between competitions.
        compPhotoRequestData.fetchNewPhotos = "true"; // Always fetch the latest data
        compPhotoRequestData.giveMeMore = "";

        DataManager.get().getCompetitionPhotos(compPhotoRequestData, new NetworkCallBack<List<CompPhotoResponseDTO.CompetitionPhotoModel>> () {

            @Override
            public void onSuccess(List<CompPhotoResponseDTO.CompetitionPhotoModel> photos, Response response) {
                // The first result creates the adapter. Later results swap the list in place
                // instead of setting a new adapter, which would reset the grid to the top; in
                // Friends mode the swapped-in list holds only the followed users' photos.
                if (mImageAdapter == null) {
                    mImageAdapter = new CompetitionImageAdapter(getApplicationContext(), photos);
                    mImageAdapter.setBottomBannerVisibility(mShowOnlyFriendPhotos);
                    mCompetitionImageGrid.setAdapter(mImageAdapter);
                } else {
                    // In Friends mode the returned list is not shown directly; the friend subset
                    // is recomputed from DataManager's store, which the fetch is expected to have
                    // updated.
                    mImageAdapter.mPhotos = mShowOnlyFriendPhotos ? DataManager.get().getFriendPhotos(FriendHandler.getInstance(getApplicationContext()).mFriendsArray) : photos;
                    mImageAdapter.setBottomBannerVisibility(mShowOnlyFriendPhotos);
                    mImageAdapter.notifyDataSetChanged();
                }
                // Hidden after every success, whichever branch ran, so the spinner shown by scroll
                // or refresh does not stay visible.
                deActivateSpinner();
            };

            @Override
            public void onFailure(RetrofitError retrofitError, boolean handled) {
                // On failure only the spinner is hidden; the grid keeps its current list, and the
                // scroll listener stays in loading state until the item count grows.
                deActivateSpinner();
            }
        });
    }
}
