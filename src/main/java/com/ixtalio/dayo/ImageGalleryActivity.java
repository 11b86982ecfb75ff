/*
 * Shows a grid of one user's past pictures, fetched page by page through DataManager. The shown
 * user comes from Settings' user-to-check id, the title from the "username" extra.
 * getHistoryPhotos sends the ids already loaded as a paging cursor and appends each answer to
 * mPhotos, the list the adapter also holds; EndlessScrollListener asks for the next page as the
 * grid nears its end. A tap opens ImageDetailActivity for a result, and a removed picture resets
 * all paging state and reloads from the first page.
 */
package com.ixtalio.dayo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtalio.adapters.ImageAdapter;
import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.PostDTO.HistoryRequestDTO;
import com.ixtalio.model.PostDTO.HistoryResponseDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;

import java.util.ArrayList;
import java.util.List;

import retrofit.Response;

public class ImageGalleryActivity extends BaseActivity {

    /**
     * Matches the detail screen's result to the request that opened it.
     */
    private static final int IMG_DETAILS_REQ_CODE = 1234;

    private String TAG = "ImageGalleryActivity";

    private TextView mTopic;
    private ProgressBar mSpinner;
    private GridView mImageGalleryGrid;
    public ImageAdapter mImageAdapter;
    /**
     * Comma-separated ids of every picture loaded so far, each followed by a comma; empty asks for
     * the first page. After pictures 12 and 15 it reads "12,15,".
     */
    private String mImageIdString = "";
    /**
     * The same list object the adapter holds, so adding to it and notifying refreshes the grid.
     */
    private List<HistoryPhotoModel> mPhotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_gallery);

        // Clears the history cache so no pictures from an earlier gallery linger.
        DataManager.get().clearHistoryPhotos();

        mTopic = (TextView) findViewById(R.id.imagegallery_topic);
        mTopic.setText(getIntent().getExtras().getString("username"));

        mSpinner = (ProgressBar) findViewById(R.id.imagegallery_spinner);
        mSpinner.getIndeterminateDrawable().setColorFilter(0xFF039372, android.graphics.PorterDuff.Mode.SRC_ATOP);

        mImageGalleryGrid = (GridView) findViewById(R.id.imagegallery_gridview);

        mPhotos = new ArrayList<>();
        mImageAdapter = new ImageAdapter(this, mPhotos);
        mImageGalleryGrid.setAdapter(mImageAdapter);

        createImageGalleryGridClickListener();
        getHistoryPhotos();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataManager.get().clearHistoryPhotos();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == IMG_DETAILS_REQ_CODE && resultCode == RESULT_OK && data != null) {
            boolean pictureRemoved = data.getBooleanExtra(ImageDetailActivity.PICTURE_REMOVED, false);
            if (pictureRemoved){
                // Resets the paging cursor, the list, the scroll listener's counts and the cache,
                // so the reload starts from the first page and pages on from there. The grid
                // learns of the empty list first, as a new listener is told the count at once.
                mImageIdString = "";
                mPhotos.clear();
                mImageAdapter.notifyDataSetChanged();
                mImageGalleryGrid.setOnScrollListener(new EndlessScrollListener());
                DataManager.get().clearHistoryPhotos();
                activateSpinner();
                getHistoryPhotos();
            }
        }
    }

    public void activateSpinner() {
        mSpinner.setVisibility(View.VISIBLE);
    }

    public void deActivateSpinner() { mSpinner.setVisibility(View.GONE); }

    /**
     * The request carries the user to show, the viewer's own id, the login hash and the cursor;
     * the spinner stays up until either callback runs.
     */
    private void getHistoryPhotos() {
        Log.i(TAG, "getHistoryPhotos giveMeMore = " + mImageIdString);

        HistoryRequestDTO requestDTO = new HistoryRequestDTO();
        requestDTO.userid = Settings.getInstance(getApplicationContext()).getUserIdToCheck();
        requestDTO.meuserid = Settings.getInstance(getApplicationContext()).getUserId();
        requestDTO.hash = LoginRegisterManager.get().mHashToken;
        requestDTO.giveMeMore = mImageIdString;

        activateSpinner();
        DataManager.get().getHistoryPhotosForId(requestDTO, new NetworkCallBack<HistoryResponseDTO>() {
            @Override
            public void onSuccess(HistoryResponseDTO historyResponseDTO, Response response) {
                Log.i(TAG, "onSuccess photos: " + historyResponseDTO.data.pictures.size());
                deActivateSpinner();
                // The cursor grows before the list, so the next request already leaves out these
                // pictures.
                updateImageIdString(historyResponseDTO.data.pictures);
                mPhotos.addAll(historyResponseDTO.data.pictures);
                mImageAdapter.mPhotos = mPhotos;
                mImageAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(RetrofitError error, boolean errorHandled) {
                // On failure the cursor and list stay as they were.
                deActivateSpinner();
            }
        });
    }

    /**
     * The position goes out as both "id" and "position"; voting is turned off and "history" names
     * the source. The tapped model itself gets the nick from the title and the user id from
     * Settings, and Integer.valueOf throws if that id is not numeric.
     */
    private void createImageGalleryGridClickListener() {
        mImageGalleryGrid.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(ImageGalleryActivity.this, ImageDetailActivity.class);

                intent.putExtra("id", i);
                intent.putExtra("voteButton", false);
                intent.putExtra("position", i);
                intent.putExtra("type", "history");
                HistoryPhotoModel m = (HistoryPhotoModel) mImageAdapter.getItem(i);
                m.userNick = mTopic.getText().toString();
                m.userId = Integer.valueOf(Settings.getInstance(getApplicationContext()).getUserIdToCheck());

                ImageGalleryActivity.this.startActivityForResult(intent, IMG_DETAILS_REQ_CODE);
            }
        });

        mImageGalleryGrid.setOnScrollListener(new EndlessScrollListener());
    }

    /**
     * Appends each id plus a comma: "" with pictures 3 and 9 becomes "3,9,".
     */
    private void updateImageIdString(List<HistoryPhotoModel> photos) {
        for(HistoryPhotoModel p : photos) {
            mImageIdString += p.pictureId + ",";
        }
    }

    /**
     * loading starts true and clears once the item count exceeds the last count seen, meaning a
     * page has arrived. It is set again when a request goes out, so only one page is asked for at
     * a time.
     */
    public class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int visibleThreshold = 5;
        private int currentPage = 0;
        private int previousTotal = 0;
        private boolean loading = true;

        public EndlessScrollListener() {
        }

        public EndlessScrollListener(int visibleThreshold) {
            this.visibleThreshold = visibleThreshold;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                    currentPage++;
                }
            }
            // Asks for more only after the first page has filled the list and when the last rows
            // are within visibleThreshold of the end: with 30 items, 12 visible and the first at
            // 14, 30 − 12 = 18 ≤ 19 loads. A page that adds no pictures leaves loading true, so no
            // further page is asked for.
            if (mPhotos.size() > 0 && !loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                getHistoryPhotos();
                loading = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    }
}
