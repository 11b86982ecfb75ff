/*
 * Shows either the followers or the following list of one user, with two text buttons that switch
 * between the lists. All profile loading goes through the shared DownloadPowRankProfiles instance:
 * onCreate registers this screen's listener before the first load, the listener fills the ListView
 * through PowRankAdapter, and onDestroy removes it again. When the viewed user is the signed-in
 * user, the id string comes straight from FriendHandler's stored lists; otherwise
 * loadFriendsOrFollowers fetches that string first, and its callback starts the profile load.
 * mIsDownloading decides whether a list switch or a back press cancels a load that is still
 * running.
 */
package com.ixtalio.dayo;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtalio.adapters.PowRankAdapter;
import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.engine.DownloadPowRankProfiles;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.Profiles;

import java.util.List;

public class FollowersActivity extends BaseActivity{

    private String TAG = "FollowersActivity";

    private TextView mFollowersButton, mFollowingButton, mTitle;

    private ProgressBar mSpinner;
    private PowRankAdapter mFollowersAdapter;
    private ListView mFollowersListView;

    private DownloadPowRankProfiles.PowRankProfilesListener mPowRankProfileSyncListener;

    /**
     * True while a profile load started by this screen may still be running. It is set on the
     * initial load and on each list switch, cleared when profiles arrive, and checked before
     * cancelling on a list switch or back press.
     */
    private boolean mIsDownloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_followers);

        mIsDownloading = false;

        mSpinner = (ProgressBar) findViewById(R.id.followersSpinner);
        // Tints the indeterminate spinner drawable with an opaque ARGB colour.
        mSpinner.getIndeterminateDrawable().setColorFilter(0xFF039372, PorterDuff.Mode.SRC_ATOP);

        // The launching intent must carry extras with "userIdToCheck" and "followers"; getExtras
        // returns null when there are none, and this line would then throw.
        Bundle extras = getIntent().getExtras();
        final String userIdToCheck = extras.getString("userIdToCheck");

        final String meuserid = Settings.getInstance(this).getUserId();

        mFollowersButton = (TextView) findViewById(R.id.followers_button);
        mFollowersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFollowersButton.setBackgroundColor(getResources().getColor(R.color.profiledarkgreen));
                mFollowersButton.setTextColor(getResources().getColor(R.color.white));
                mFollowingButton.setBackgroundColor(getResources().getColor(R.color.white));
                mFollowingButton.setTextColor(getResources().getColor(R.color.profiledarkgreen));
                mTitle.setText(getResources().getString(R.string.profile_activity_followers));

                // A load for the list shown before may still be running, so it is cancelled before
                // the new list's load begins.
                if(mIsDownloading) {
                    DownloadPowRankProfiles.getInstance(getApplicationContext()).cancelDownload();
                }
                mIsDownloading = true;

                // Comparing against the signed-in user decides the source: the signed-in user's
                // own lists are already held by FriendHandler, while any other user's list must be
                // downloaded first.
                if(meuserid.equals(userIdToCheck)) {
                    String followers = FriendHandler.getInstance(getApplicationContext()).getFollowers();
                    DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(DownloadPowRankProfiles.DownloadProfileState.LOAD_FRIENDS, followers);
                }
                else {
                    loadFriendsOrFollowers(true, userIdToCheck);
                }
            }
        });

        mFollowingButton = (TextView) findViewById(R.id.following_button);
        mFollowingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFollowingButton.setBackgroundColor(getResources().getColor(R.color.profiledarkgreen));
                mFollowingButton.setTextColor(getResources().getColor(R.color.white));
                mFollowersButton.setBackgroundColor(getResources().getColor(R.color.white));
                mFollowersButton.setTextColor(getResources().getColor(R.color.profiledarkgreen));
                mTitle.setText(getResources().getString(R.string.profile_activity_following));

                if(mIsDownloading) {
                    DownloadPowRankProfiles.getInstance(getApplicationContext()).cancelDownload();
                }
                mIsDownloading = true;

                // This mirrors the followers branch above, but reads the "friends" list, which
                // this screen shows as "following".
                if(meuserid.equals(userIdToCheck)) {
                    String friends = FriendHandler.getInstance(getApplicationContext()).getFriends();
                    DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(DownloadPowRankProfiles.DownloadProfileState.LOAD_FRIENDS, friends);
                }
                else {
                    loadFriendsOrFollowers(false, userIdToCheck);
                }
                }
        });

        // The listener must be registered before the initial load further down starts, or that
        // load's start and result callbacks would not reach this screen.
        createPowProfileSyncListener();

        mFollowersListView = (ListView) findViewById(R.id.followerslist);
        mFollowersListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                final Profiles profile = (Profiles) parent.getItemAtPosition(position) ;

                // This screen only records the tapped profile's id in Settings and closes;
                // whichever screen reads that setting decides what to show next.
                Settings.getInstance(getApplicationContext()).setUserIdToCheck(profile.getUserId());

                finish();
            }
        });

        mTitle = (TextView) findViewById(R.id.followers_topic);
        // getBoolean returns false for a missing key, so an intent without "followers" opens on
        // the following list.
        Boolean followers = getIntent().getExtras().getBoolean("followers");
        if(followers) {
            mFollowersButton.setBackgroundColor(getResources().getColor(R.color.profiledarkgreen));
            mFollowersButton.setTextColor(getResources().getColor(R.color.white));
            mFollowingButton.setBackgroundColor(getResources().getColor(R.color.white));
            mFollowingButton.setTextColor(getResources().getColor(R.color.profiledarkgreen));
            mTitle.setText(getResources().getString(R.string.profile_activity_followers));
            mIsDownloading = true;
            if(meuserid.equals(userIdToCheck)) {
                String followersList = FriendHandler.getInstance(getApplicationContext()).getFollowers();
                // Only this initial load passes userIdToCheck as a third argument; the button
                // handlers call the two-argument form.
                DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(DownloadPowRankProfiles.DownloadProfileState.LOAD_FRIENDS, followersList, userIdToCheck);
            }
            else {
                loadFriendsOrFollowers(true, userIdToCheck);
            }
        }
        else {
            mFollowingButton.setBackgroundColor(getResources().getColor(R.color.profiledarkgreen));
            mFollowingButton.setTextColor(getResources().getColor(R.color.white));
            mFollowersButton.setBackgroundColor(getResources().getColor(R.color.white));
            mFollowersButton.setTextColor(getResources().getColor(R.color.profiledarkgreen));
            mTitle.setText(getResources().getString(R.string.profile_activity_following));
            mIsDownloading = true;
            if(meuserid.equals(userIdToCheck)) {
                String followingList = FriendHandler.getInstance(getApplicationContext()).getFriends();
                DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(DownloadPowRankProfiles.DownloadProfileState.LOAD_FRIENDS, followingList, userIdToCheck);
            }
            else {
                loadFriendsOrFollowers(false, userIdToCheck);
            }
        }

    }

    /**
     * Called from the listener's start callback, so the spinner shows for each profile load,
     * including ones started from a list switch.
     */
    public void activateSpinner(){
        mSpinner.setVisibility(View.VISIBLE);
    }

    public void deActivateSpinner(){
        mSpinner.setVisibility(View.GONE);
    }

    private void createPowProfileSyncListener() {
        mPowRankProfileSyncListener = new DownloadPowRankProfiles.PowRankProfilesListener() {
            @Override
            public void powRankProfileSyncStarted() {
                activateSpinner();
            }

            @Override
            public void powRankProfilesLoaded(List<Profiles> profiles) {
                // Clearing the flag here means a later switch or back press no longer calls
                // cancelDownload for this finished load.
                mIsDownloading = false;
                deActivateSpinner();
                // When the result is empty, the existing adapter is left in place, so the list
                // keeps whatever it showed before.
                if (!profiles.isEmpty()) {

                    mFollowersAdapter = new PowRankAdapter(getApplicationContext(),profiles);
                    mFollowersListView.setAdapter(mFollowersAdapter);

                }
            }
        };
        DownloadPowRankProfiles.getInstance(getApplicationContext()).setPowRankProfilesListener(mPowRankProfileSyncListener);
    }

    /**
     * The boolean picks which FriendHandler call runs. Either success callback hands the returned
     * id string to the same LOAD_FRIENDS profile load that the signed-in user's own lists use.
     */
    private void loadFriendsOrFollowers(boolean loadFollowers, String userId){

        final FriendHandler.DownloadFriendsListener listener = new FriendHandler.DownloadFriendsListener() {
            @Override
            public void onSuccessFollowers(String strFollowers) {

                DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(DownloadPowRankProfiles.DownloadProfileState.LOAD_FRIENDS, strFollowers);
            }

            @Override
            public void onSuccessFriends(String strFollowing) {

                DownloadPowRankProfiles.getInstance(getApplicationContext()).loadProfiles(DownloadPowRankProfiles.DownloadProfileState.LOAD_FRIENDS, strFollowing);

            }

            @Override
            public void onFailure() {
                // On failure the spinner is hidden and a toast is shown, but mIsDownloading stays
                // true, so a later switch or back press still calls cancelDownload.
                deActivateSpinner();
                Toast.makeText(getApplicationContext(), R.string.usr_friendlist_download_failed, Toast.LENGTH_SHORT).show();
            }
        };
        if(loadFollowers){
            // FriendHandler gets the activity itself as its context, while the other calls here
            // pass the application context.
            FriendHandler.getInstance(FollowersActivity.this).loadUsersFollowersList(listener, userId);
        }
        else{
            FriendHandler.getInstance(FollowersActivity.this).loadUsersFriendList(listener, userId);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The download singleton outlives this activity; removing the listener stops it from
        // calling back into a destroyed screen and its views.
        DownloadPowRankProfiles.getInstance(getApplicationContext()).removePowRankProfilesListener(mPowRankProfileSyncListener);
    }

    @Override
    public void onBackPressed(){
        // super.onBackPressed finishes the activity first, and the flag check then stops any
        // profile load still running so its result is not delivered afterwards.
        super.onBackPressed();
        if(mIsDownloading) {
            DownloadPowRankProfiles.getInstance(getApplicationContext()).cancelDownload();
        }
    }
}
