/*
 * Shows a ranked list of profiles that a shared DownloadPowRankProfiles instance fills in pages,
 * with an All tab, a Friends tab and a text search. onCreate registers one listener on that
 * instance before the first load. Every request records its kind in mDownloadProfileState. When
 * results come back through the listener, addProfiles reads that same field to decide whether to
 * append, prepend or trim the list, and which ids to keep for the next page. mIsDownloading stops
 * onScroll from asking for another page while one is pending, and tapping a row stores its user id
 * in Settings and closes the activity.
 */
package com.ixtalio.dayo;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtalio.adapters.PowRankAdapter;
import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.engine.DownloadPowRankProfiles;
import com.ixtalio.engine.DownloadPowRankProfiles.DownloadProfileState;
import com.ixtalio.engine.DownloadPowRankProfiles.PowRankProfilesListener;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.Profiles;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class POWRankActivity extends BaseActivity {
    private String TAG = "POWRankActivity";

    private TextView mAllButton;
    private TextView mFriendsButton;
    private ListView mPowRankListView;
    private LinearLayout mSearchLayout;
    private EditText mPowSearch;
    private ProgressBar mSpinner;

    private PowRankAdapter mPowRankAdapter;
    private DownloadProfileState mDownloadProfileState;

    /**
     * Upper bound on rows kept while paging: once the list grows past this many, addProfiles trims
     * the far end so the list does not keep growing as the user scrolls.
     */
    private static final int MIN_PROFILES = 500;
    /**
     * Search text shorter than this is ignored and no request is made; "a" is dropped, "ab"
     * searches.
     */
    private static final int MIN_SEARCH_TXT_LEN = 2;
    /**
     * Set when an initial or scroll request starts and cleared when the listener reports a load;
     * onScroll issues no new page while it is true.
     */
    private boolean mIsDownloading;
    /**
     * Paging cursors: the user id and rank position of the first loaded profile, and the user id
     * of the last one, sent as the starting point of scroll-up and scroll-down requests; every
     * mode switch resets them to null and -1.
     */
    private String mTopId = null;
    private int mTopPosition = -1;
    private String mBottomId = null;
    /**
     * Rows visible at the last scroll event, used by addProfiles to keep the view in place after a
     * page is appended.
     */
    private int mVisibleItemCount = -1;
    /**
     * Previous first visible row, compared in onScroll to tell scroll direction; starting at -1
     * makes the first scroll event at row 0 count as downward.
     */
    private int mFirstVisibleItem = -1;

    private List<Profiles> mProfileList;
    private PowRankProfilesListener mPowRankProfileSyncListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_powrank);

        // The first load uses INITIAL, so its result is searched for the current user's row.
        mDownloadProfileState = DownloadProfileState.INITIAL;
        mProfileList = new ArrayList<Profiles>();

        // Setup Spinner
        mSpinner = (ProgressBar) findViewById(R.id.powSpinner);
        mSpinner.getIndeterminateDrawable().setColorFilter(0xFF039372, android.graphics.PorterDuff.Mode.SRC_ATOP);

        // Search
        mSearchLayout = (LinearLayout) findViewById(R.id.searchLayout);
        mPowSearch = (EditText) findViewById(R.id.powsearch);
        mPowSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A hardware Enter key arrives with a non-null event, once as it goes down and once
                // as it comes up; only the first searches. The soft keyboard's Done arrives through
                // actionId. Returning false lets default editor handling continue.
                if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // Search profiles
                    String txt = mPowSearch.getText().toString();
                    Log.i(TAG, "Search profile: " + txt);

                    if (txt.length() >= MIN_SEARCH_TXT_LEN) {
                        // An active download is cancelled before the state changes, because
                        // addProfiles interprets whatever result arrives by the current state; the
                        // list and cursors are then cleared so the search result starts a fresh
                        // list.
                        if (mIsDownloading)
                            DownloadPowRankProfiles.getInstance(getApplicationContext()).cancelDownload();
                        mProfileList.clear();
                        mTopId = null;
                        mTopPosition = -1;
                        mBottomId = null;
                        mVisibleItemCount = -1;

                        // SEARCH also makes onScroll skip paging and leaves the cursors untouched
                        // in addProfiles.
                        mDownloadProfileState = DownloadProfileState.SEARCH;
                        DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(mDownloadProfileState, txt);
                    }
                }
                return false;
            }
        });

        // Button: All
        mAllButton = (TextView) findViewById(R.id.powrank_all_button);
        mAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swap highlight colours so the All tab looks selected and Friends does not.
                mAllButton.setBackgroundColor(getResources().getColor(R.color.profiledarkgreen));
                mAllButton.setTextColor(getResources().getColor(R.color.white));
                mFriendsButton.setBackgroundColor(getResources().getColor(R.color.white));
                mFriendsButton.setTextColor(getResources().getColor(R.color.profiledarkgreen));

                if (mIsDownloading)
                    DownloadPowRankProfiles.getInstance(getApplicationContext()).cancelDownload();
                mProfileList.clear();
                mTopId = null;
                mTopPosition = -1;
                mBottomId = null;
                mVisibleItemCount = -1;

                // Going back to INITIAL re-enables scroll paging and scrolls to the current user's
                // row again.
                mDownloadProfileState = DownloadProfileState.INITIAL;
                DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(mDownloadProfileState, null);
            }
        });

        // Button: Friends
        mFriendsButton = (TextView) findViewById(R.id.powrank_friends_button);
        mFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide search
                mSearchLayout.setVisibility(View.GONE);
                mFriendsButton.setBackgroundColor(getResources().getColor(R.color.profiledarkgreen));
                mFriendsButton.setTextColor(getResources().getColor(R.color.white));
                mAllButton.setBackgroundColor(getResources().getColor(R.color.white));
                mAllButton.setTextColor(getResources().getColor(R.color.profiledarkgreen));

                // Get friends
                String friendsString = Settings.getInstance(getApplicationContext()).getUserId() + ",";
                friendsString += FriendHandler.getInstance(getApplicationContext()).getFriends();

                // Download new
                if (mIsDownloading)
                    DownloadPowRankProfiles.getInstance(getApplicationContext()).cancelDownload();
                mProfileList.clear();
                mTopId = null;
                mTopPosition = -1;
                mBottomId = null;
                mVisibleItemCount = -1;
                
                mDownloadProfileState = DownloadProfileState.LOAD_FRIENDS;
                DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(mDownloadProfileState, friendsString);
            }
        });

        // Listeners
        createPowProfileSyncListener();

        // PowRank ListView
        mPowRankListView = (ListView) findViewById(R.id.powlist);
        mPowRankListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get profile data
                Profiles profile = (Profiles) parent.getItemAtPosition(position);

                // Set UserIdToCheck
                Settings.getInstance(getApplicationContext()).setUserIdToCheck(profile.getUserId());

                // Return
                POWRankActivity.this.finish();
            }
        });

        // Load profiles
        DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(mDownloadProfileState, null);
        mIsDownloading = true;

        // Listener
        mPowRankListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // No paging for friends or search results
                if (mDownloadProfileState == DownloadProfileState.LOAD_FRIENDS || mDownloadProfileState == DownloadProfileState.SEARCH)
                    return;
                // Show / Hide search
                if (firstVisibleItem > mFirstVisibleItem) {
                    // down
                    mSearchLayout.setVisibility(View.VISIBLE);
                } else if (firstVisibleItem < mFirstVisibleItem) {
                    // up
                    mSearchLayout.setVisibility(View.GONE);
                }
                mFirstVisibleItem = firstVisibleItem;

                mVisibleItemCount = visibleItemCount;
                // Load more profiles when an end of the list is reached
                if (!mIsDownloading && !mProfileList.isEmpty()) {
                    // Top reached: the page above mTopId is requested only while the stored top
                    // position is above 1; a position of 1, or the reset value -1, stops it.
                    if ((firstVisibleItem == 0) && (mTopPosition > 1)) {
                        // Load UP
                        POWRankActivity.this.mDownloadProfileState = DownloadProfileState.SCROLL_UP;
                        DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(mDownloadProfileState, mTopId);
                        mIsDownloading = true;
                    } else if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                        // Load DOWN
                        POWRankActivity.this.mDownloadProfileState = DownloadProfileState.SCROLL_DOWN;
                        DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(mDownloadProfileState, mBottomId);
                        mIsDownloading = true;
                    }

                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the listener registered in createPowProfileSyncListener, which refers to this
        // activity's views and fields.
        DownloadPowRankProfiles.getInstance(getApplicationContext()).removePowRankProfilesListener(mPowRankProfileSyncListener);
    }

    public void activateSpinner() {
        mSpinner.setVisibility(ProgressBar.VISIBLE);
    }

    public void deActivateSpinner() {
        mSpinner.setVisibility(ProgressBar.GONE);
    }

    private void createPowProfileSyncListener() {
        mPowRankProfileSyncListener = new PowRankProfilesListener() {

            @Override
            public void powRankProfileSyncStarted() {
                POWRankActivity.this.activateSpinner();
            }

            @Override
            public void powRankProfilesLoaded(List<Profiles> allProfiles) {
                POWRankActivity.this.deActivateSpinner();
                // Clearing the flag re-enables scroll paging; an empty result changes nothing
                // else, so the list and cursors stay as they were.
                mIsDownloading = false;

                if (!allProfiles.isEmpty())
                    addProfiles(allProfiles);
            }
        };

        DownloadPowRankProfiles.getInstance(getApplicationContext()).setPowRankProfilesListener(mPowRankProfileSyncListener);
    }

    /**
     * Merges a page into mProfileList according to mDownloadProfileState, rebuilds the adapter,
     * jumps to a row chosen per state, then updates the paging cursors.
     */
    private void addProfiles(List<Profiles> profiles) {
        int setToItem = 0;

        // INITIAL scrolls to the current user's row; if that user is absent, setToItem stays 0 and
        // the list opens at the top.
        if (mDownloadProfileState == DownloadProfileState.INITIAL) {
            final String meuserid = Settings.getInstance(getApplicationContext()).getUserId();
            final Iterator<Profiles> itr = profiles.iterator();
            int idx = 0;
            while (itr.hasNext()) {
                final Profiles p = itr.next();
                if (p.getUserId().equals(meuserid)) {
                    setToItem = idx;
                    break;
                }
                ++idx;
            }


        } else if (mDownloadProfileState == DownloadProfileState.SCROLL_DOWN) {
            // Clear top of list
            if (mProfileList.size() > MIN_PROFILES) {
                // Drop the oldest rows so exactly 500 remain before appending: 620 rows give
                // lastItem 120, row 120 becomes the new top, and its id and position become the
                // scroll-up cursor.
                int lastItem = mProfileList.size() - MIN_PROFILES;
                // increase topPos
                Profiles top = mProfileList.get(lastItem);
                mTopId = top.getUserId();
                mTopPosition = Integer.valueOf(top.getPosition());

                mProfileList.subList(0, lastItem).clear();
            }
            // Keeps the view near where it was when the bottom was reached: with 500 rows and 10
            // visible, row 492 becomes the first visible, two below the previous 490.
            setToItem = mProfileList.size() - mVisibleItemCount + 2;
        } else if (mDownloadProfileState == DownloadProfileState.SCROLL_UP) {
            // Clear down of list
            if (mProfileList.size() > MIN_PROFILES) {
                // Drop the newest rows before prepending so 501 remain; 620 rows keep indices
                // 0–500, and row 500's id becomes the scroll-down cursor.
                Profiles last = mProfileList.get(MIN_PROFILES);
                mBottomId = last.getUserId();

                mProfileList.subList(MIN_PROFILES + 1, mProfileList.size()).clear();
            }
            // The new page goes in front, so its last row sits just above the previous top; 50 new
            // rows select row 49, keeping the view in place.
            setToItem = profiles.size() - 1;
        }

        // Add profiles
        if (mDownloadProfileState == DownloadProfileState.SCROLL_UP)
            mProfileList.addAll(0, profiles);
        else
            mProfileList.addAll(profiles);

        // Update adapter
        mPowRankAdapter = new PowRankAdapter(getApplicationContext(), mProfileList);
        mPowRankListView.setAdapter(mPowRankAdapter);
        mPowRankListView.setSelection(setToItem);

        // Remember first and last id for paging
        if (profiles.size() > 0) {
            Profiles top = profiles.get(0);
            Profiles bottom = profiles.get(profiles.size() - 1);
            // INITIAL sets both cursors and each scroll direction updates only the end it
            // extended; SEARCH and LOAD_FRIENDS leave them as they were reset.
            switch (mDownloadProfileState) {
                case INITIAL:
                    mTopId = top.getUserId();
                    mTopPosition = Integer.valueOf(top.getPosition());
                    mBottomId = bottom.getUserId();
                    break;
                case SCROLL_UP:
                    mTopId = top.getUserId();
                    mTopPosition = Integer.valueOf(top.getPosition());
                    break;
                case SCROLL_DOWN:
                    mBottomId = bottom.getUserId();
                    break;
                default:
                    break;
            }
        }

    }

}
