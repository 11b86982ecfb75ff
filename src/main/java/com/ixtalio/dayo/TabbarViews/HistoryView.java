/*
 * Shows two photo grids, the user's own photos and competition winners, with one visible at a time
 * behind two toggle buttons. Which grid shows is kept in the static mShowWinners, so a newly
 * created view opens on the same tab. Both fetches go through DataManager and share the
 * queryPending flag, which activateSpinner sets and deActivateSpinner clears, so while one request
 * is pending any other fetch call returns at once. Each grid has an EndlessScrollListener that
 * fetches the visible tab near the end of the list. A return from ImageDetailActivity that reports
 * a removed photo clears the own-photos list and fetches again.
 */
package com.ixtalio.dayo.TabbarViews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtalio.adapters.HeaderGridImageAdapter;
import com.ixtalio.adapters.ImageAdapter;
import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.ImageDetailActivity;
import com.ixtalio.dayo.R;
import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.PostDTO.HistoryRequestDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoRequestDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoResponseDTO;
import com.ixtalio.model.WinnerPhoto;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.ArrayList;
import java.util.List;

import retrofit.Response;

public class HistoryView extends Fragment {

    private String TAG = "HistoryActivity";

    private TextView mMyPhotosButton;
    private TextView mWinnersButton;
    private GridView mHistoryGrid;
    private Context mContext;
    private DatabaseHelper mDataBaseHelper;

    public  ImageAdapter mImageAdapter;
    public HeaderGridImageAdapter mWinnersAdapter;
    private ProgressBar mSpinner;
    private StickyGridHeadersGridView mWinnersGrid;
    /**
     * Shared by both fetches: a pending history request also blocks a winners request, and the
     * other way round.
     */
    private boolean queryPending = false;

    /**
     * Both grids start the detail screen with this code, and onActivityResult checks for it.
     */
    private final static int IMG_DETAILS_REQ_CODE = 2134;
    /**
     * Static, so the choice outlives this view and this fragment instance and is read again in
     * onCreateView.
     */
    public static Boolean mShowWinners = false;

    public HistoryView() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         View historyView = inflater.inflate(R.layout.history_view, container, false);

        mContext = container.getContext();
        mDataBaseHelper = new DatabaseHelper(mContext);

        mSpinner = (ProgressBar)historyView.findViewById(R.id.historySpinner);
        mSpinner.getIndeterminateDrawable().setColorFilter(0xFFC07827, PorterDuff.Mode.SRC_ATOP);

        //===========================================
        // Get my photos from server as first step
        //===========================================
        getHistoryPhotos();

        mMyPhotosButton = (TextView)historyView.findViewById(R.id.myphotos_button);
        mMyPhotosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sets the flag before fetching so that later scroll and result handling follow
                // the own-photos tab; the fetch is skipped if a request is still pending.
                mShowWinners = false;
                mMyPhotosButton.setBackgroundColor(getResources().getColor(R.color.historyDark));
                mMyPhotosButton.setTextColor(getResources().getColor(R.color.white));
                mWinnersButton.setBackgroundColor(getResources().getColor(R.color.white));
                mWinnersButton.setTextColor(getResources().getColor(R.color.historyDark));
                getHistoryPhotos();
                mWinnersGrid.setVisibility(View.GONE);
                mHistoryGrid.setVisibility(View.VISIBLE);
            }
        });

        mWinnersButton = (TextView)historyView.findViewById(R.id.winners_button);
        mWinnersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the my-photos button with the roles swapped; the winners grid shows at
                // once with the entries it already has while the fetch runs.
                mShowWinners = true;
                mWinnersButton.setBackgroundColor(getResources().getColor(R.color.historyDark));
                mWinnersButton.setTextColor(getResources().getColor(R.color.white));
                mMyPhotosButton.setBackgroundColor(getResources().getColor(R.color.white));
                mMyPhotosButton.setTextColor(getResources().getColor(R.color.historyDark));
                getWinnerPhotos();
                mWinnersGrid.setVisibility(View.VISIBLE);
                mHistoryGrid.setVisibility(View.GONE);
            }
        });

        //==================================
        // setup adapter for history
        //==================================
        mHistoryGrid = (GridView)historyView.findViewById(R.id.historygrid_view);
        // The grid first shows the photos stored in the local database; a successful
        // getHistoryPhotos replaces them with the server list.
        List<HistoryPhotoModel> photoModelList = mDataBaseHelper.getAllMyPhotos();
        mImageAdapter = new ImageAdapter(mContext, photoModelList);
        mHistoryGrid.setAdapter(mImageAdapter);
        createHistoryGridClickListener();

        // Each grid has a listener of its own, so the paging counters of one grid do not hold back
        // the other.
        EndlessScrollListener listener = new EndlessScrollListener();
        mHistoryGrid.setOnScrollListener(listener);

        //==============================
        // Setup adapter for winners
        //==============================
        mWinnersGrid = (StickyGridHeadersGridView)historyView.findViewById(R.id.winnersgrid_view);
        mWinnersGrid.setOnScrollListener(new EndlessScrollListener());
        // A copy: the adapter appends each new page to its list, and so does DataManager to its own.
        mWinnersAdapter = new HeaderGridImageAdapter(mContext, new ArrayList<>(DataManager.get().mWinnerPhotos));
        mWinnersGrid.setAdapter(mWinnersAdapter);
        createWinnersGridClickListener();

        // Colors and visibility are restored from the static flag here, because the button
        // handlers only run on taps.
        if (mShowWinners==true) {
            mWinnersButton.setBackgroundColor(getResources().getColor(R.color.historyDark));
            mWinnersButton.setTextColor(getResources().getColor(R.color.white));
            mMyPhotosButton.setBackgroundColor(getResources().getColor(R.color.white));
            mMyPhotosButton.setTextColor(getResources().getColor(R.color.historyDark));
            mWinnersGrid.setVisibility(View.VISIBLE);
            mHistoryGrid.setVisibility(View.GONE);
        }
        else {
            mMyPhotosButton.setBackgroundColor(getResources().getColor(R.color.historyDark));
            mMyPhotosButton.setTextColor(getResources().getColor(R.color.white));
            mWinnersButton.setBackgroundColor(getResources().getColor(R.color.white));
            mWinnersButton.setTextColor(getResources().getColor(R.color.historyDark));
            mWinnersGrid.setVisibility(View.GONE);
            mHistoryGrid.setVisibility(View.VISIBLE);
        }


        return  historyView;
    }

    /**
     * Besides showing the spinner, it marks a request as pending, which getHistoryPhotos and
     * getWinnerPhotos both check.
     */
    public void activateSpinner() {
       mSpinner.setVisibility(View.VISIBLE);
       queryPending = true;
    }

    public void deActivateSpinner() {
       mSpinner.setVisibility(View.GONE);
       queryPending = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

         super.onActivityResult(requestCode, resultCode, data);

         Log.i(TAG, "onActivityResult");

            //=====================================================
            //==== If we came here from ImageDetailActivity then
            //==== we need to take care of removal of a photo
            //====================================================
            if ((requestCode == IMG_DETAILS_REQ_CODE) && (resultCode == Activity.RESULT_OK)) {

                if (data != null ) {
                    boolean imageRemoved = data.getBooleanExtra(ImageDetailActivity.PICTURE_REMOVED, false);

                    // Only a result that says a picture was removed triggers a reload; a missing
                    // extra counts as false.
                    if (imageRemoved == true) {
                        // lets simply clear the adapter list ...
                        mImageAdapter.mPhotos.clear();
                        mImageAdapter.notifyDataSetChanged();
                        // Fetches the tab that is showing, though the own-photos list above is
                        // cleared in either case.
                        if (mShowWinners) {
                            getWinnerPhotos();
                        }
                        else {
                            getHistoryPhotos();
                        }
                    }
                }
            }
        }

    private void createHistoryGridClickListener()
    {
        mHistoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent i = new Intent(mContext, ImageDetailActivity.class);
                // "id" and "position" both carry the grid position; the detail screen gets no
                // photo object for history items.
                i.putExtra("id", position);
                i.putExtra("tabId", 1);
                i.putExtra("voteButton", false);
                i.putExtra("position", position);
                i.putExtra("type", "history");
                startActivityForResult(i , IMG_DETAILS_REQ_CODE);
            }
        });
    }

    private void getHistoryPhotos()
    {

       // Returns without a request while any fetch is pending, so taps or scrolls during a request
       // are dropped, not queued.
       if (queryPending==true)
       {
           return;
       }

       HistoryRequestDTO requestDTO = new HistoryRequestDTO();
       requestDTO.userid = Settings.getInstance(mContext).getUserId(); // note, we always query for self user
       requestDTO.meuserid = Settings.getInstance(mContext).getUserId();
       requestDTO.hash = LoginRegisterManager.get().mHashToken;
       // The ids of the photos held in the local database are sent with the request under
       // giveMeMore.
       requestDTO.giveMeMore = mDataBaseHelper.getMyPicIds();

       Log.i(TAG, "giveMeMore = " + requestDTO.giveMeMore);

       activateSpinner();

       DataManager.get().getHistoryPhotos(mContext, requestDTO, new NetworkCallBack<List<HistoryPhotoModel>>() {
           @Override
           public void onSuccess(List<HistoryPhotoModel> response, Response responseHTTP) {
               Log.i(TAG, "onSuccess, num of photos = " + String.valueOf(response.size()));
               deActivateSpinner();
               // The adapter list is replaced by the response, not appended to.
               mImageAdapter.mPhotos = response;
               mImageAdapter.notifyDataSetChanged();
           }

           @Override
           public void onFailure(RetrofitError retrofitError, boolean retry) {
               deActivateSpinner();
           }
       });
    }

    private void getWinnerPhotos()
    {
        if (queryPending==true)
        {
            return;
        }

        WinnersPhotoRequestDTO requestDTO = new WinnersPhotoRequestDTO();
        requestDTO.userid = Settings.getInstance(mContext).getUserId(); // note, we always query for self user
        requestDTO.meuserid = Settings.getInstance(mContext).getUserId();
        requestDTO.hash = LoginRegisterManager.get().mHashToken;
        // force is true only while the winners adapter is empty, for example on the first visit to
        // the tab with nothing loaded yet.
        requestDTO.force = mWinnersAdapter.getCount()==0;

        activateSpinner();

        DataManager.get().getWinnersPhotos(requestDTO, new NetworkCallBack<List<WinnersPhotoResponseDTO>>() {
            @Override
            public void onSuccess(List<WinnersPhotoResponseDTO> response, Response responseHTTP) {
                deActivateSpinner();
                // The response goes to setWinners instead of replacing a list field, unlike the
                // history path.
                mWinnersAdapter.setWinners(response);
                mWinnersAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(RetrofitError retrofitError, boolean retry) {
                deActivateSpinner();
            }
        });
    }

    private void createWinnersGridClickListener()
    {
        mWinnersGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Intent i = new Intent(mContext, ImageDetailActivity.class);
                i.putExtra("id", position);
                i.putExtra("competitionName", mWinnersAdapter.getHeaderForImageInPosition(position));
                i.putExtra("tabId", 1);
                i.putExtra("voteButton", false);
                i.putExtra("position", position);
                i.putExtra("type", "winners");

                //================================================================
                // Save fields for this image in the intent's extended data
                //================================================================
                Bundle b = new Bundle();
                // The item at the tapped position is cast to WinnerPhoto and passed whole as a
                // parcelable, along with the header name of its section.
                WinnerPhoto pmodel = (WinnerPhoto)mWinnersAdapter.getItem(position);
                b.putParcelable("photo", pmodel);
                i.putExtras(b);

                startActivityForResult(i , IMG_DETAILS_REQ_CODE);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        //===============================================
        // Save if we are showing winners or my photos
        //===============================================
        if (mShowWinners) {
            // Stores the current tab under "showingwinners"; the static flag itself also keeps the
            // value.
            outState.putBoolean("showingwinners", true);
        }
        else {
            outState.putBoolean("showingwinners", false);
        }
    }

    /**
     * Fetches more when the user scrolls near the end of the grid. A new fetch is allowed only
     * after the item count has grown past the count seen at the previous fetch. Example with the
     * default threshold 5: the first call sees 20 items, so loading turns false and previousTotal
     * becomes 20; with 8 visible from item 7, 20 - 8 = 12 <= 7 + 5 = 12, so a fetch starts and
     * loading turns true again.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener
    {
        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {}

        public EndlessScrollListener(int visibleThreshold)
        {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
        {
            if (loading)
            {
                // If the fetch adds no items, the count never exceeds previousTotal, loading stays
                // true, and this listener starts no further fetches.
                if (totalItemCount > previousTotal)
                {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }

            // The fetch chosen follows the static tab flag, not the grid that this listener is
            // attached to.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold))
            {
                if (mShowWinners) {
                    getWinnerPhotos();
                }
                else {
                    getHistoryPhotos();
                }
                // Set even when the fetch returned early because another request was pending, so
                // that scroll position triggers nothing more until the count grows.
                loading = true;
            }
        }


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
