/*
 * Shows a user's profile, either your own or another user's, depending on whether the id from
 * Settings.getUserIdToCheck matches Settings.getUserId. onCreateView binds the views and click
 * handlers. If the arguments carry "sendPic", it first uploads a profile picture and then loads
 * the profile. onResume redraws the follow and picture buttons from FriendHandler's
 * comma-separated friend list, then asks DataManager.getProfileInfo for the profile: success fills
 * the texts and decodes a Base64 picture, failure opens a retry dialog. The follow toggle switches
 * the button's look and its tag before the request is sent, and it relies on updateProfileState
 * having set that tag first.
 */
package com.ixtalio.dayo.TabbarViews;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.datamanager.SendPhotoManager;
import com.ixtalio.dayo.FollowersActivity;
import com.ixtalio.dayo.ImageGalleryActivity;
import com.ixtalio.dayo.POWRankActivity;
import com.ixtalio.dayo.PhotoHandlerActivity;
import com.ixtalio.dayo.PrefsActivity;
import com.ixtalio.dayo.R;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.PostDTO.ProfileResponseDTO;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;
import com.ixtalio.utils.DayOUtils;

import java.util.Arrays;

import retrofit.Response;

public class ProfileView extends Fragment {

    /**
     * Log tag for the onCreateView, onResume and loadProfile messages below.
     */
    private String                      TAG = "ProfileActivity";
    public ImageView                    mFollowButton;
    public TextView                     mFollowButtonText;
    public TextView                     mUsernameText;
    public TextView                     mMemberSinceText;
    public TextView                     mFollowersCountText;
    public TextView                     mFollowingCountText;
    public TextView                     mPowRankCountText;
    public TextView                     mPicturesCountText;
    public ImageView                    mProfileImage;
    public RelativeLayout               mFollowClickLayout;
    public RelativeLayout               mFollowersButton;
    public RelativeLayout               mFollowingButton;
    public RelativeLayout               mPowRankButton;
    public RelativeLayout               mProfilePictureButton;
    public RelativeLayout               mPicturesButton;
    private ProgressBar                 mSpinner;

    /**
     * Taken from the parent ViewGroup in onCreateView; every Settings, FriendHandler, intent and
     * dialog call uses it, so none of them can run before onCreateView.
     */
    private Context                     mContext;
    /**
     * Id of the profile on screen. It is read in onCreateView and again in each
     * updateProfileState, and compared with the own user id to choose own-profile mode.
     */
    private String                      mUserIdToCheck;
    private LinearLayout                mSettingsClick;

    /**
     * Values stored on mFollowClickLayout under the key R.id.profile_follow_clicklayout; the
     * follow click handler compares the stored tag with TAG_WEFOLLOWING to choose between stopping
     * and starting to follow.
     */
    public static final String          TAG_WEFOLLOWING = "FOLLOWING";
    public static final String          TAG_WENOTFOLLOWING = "NOTFOLLOWING";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        // attachToRoot is false because the fragment framework adds the returned view to the
        // parent itself.
        View     v =  inflater.inflate(R.layout.profile_view, parent, false);
        mContext        = parent.getContext();

        mSpinner = (ProgressBar) v.findViewById(R.id.profileSpinner);
        // Tints the indeterminate spinner drawable with an opaque colour; SRC_ATOP keeps the
        // drawable's own alpha shape and replaces only its colour.
        mSpinner.getIndeterminateDrawable().setColorFilter(0xFF039372, android.graphics.PorterDuff.Mode.SRC_ATOP);

        mSettingsClick    = (LinearLayout) v.findViewById(R.id.settings_click);
        mSettingsClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent    i = new Intent(mContext, PrefsActivity.class);
                startActivity(i);
            }
        });
        
        mUsernameText       = (TextView)v.findViewById(R.id.profile_username);
        mMemberSinceText    = (TextView)v.findViewById(R.id.profile_membersince);
        mFollowersCountText = (TextView)v.findViewById(R.id.profile_follower_count);
        mFollowingCountText = (TextView)v.findViewById(R.id.profile_following_count);
        mPowRankCountText   = (TextView)v.findViewById(R.id.profile_powrank_count);
        mPicturesCountText  = (TextView)v.findViewById(R.id.profile_picture_count);
        mProfileImage       = (ImageView)v.findViewById(R.id.profile_image);


        // Read here only to choose the picture-button mode when the view is built; onResume reads
        // it again through updateProfileState.
        mUserIdToCheck   = Settings.getInstance(mContext).getUserIdToCheck();

        mProfilePictureButton = (RelativeLayout)v.findViewById(R.id.profilepicturebutton);

        // compareTo returns 0 only for equal strings, so the picture button is shown and clickable
        // only when the viewed id is your own.
        if(mUserIdToCheck.compareTo(Settings.getInstance(mContext).getUserId())==0)
        {
            mProfilePictureButton.setVisibility(View.VISIBLE);
            mProfilePictureButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openDialog();
                }
            });
        }
        else
        {
            mProfilePictureButton.setVisibility(View.GONE);
        }

        mFollowButtonText = (TextView)v.findViewById(R.id.follow_button_text);
        mFollowButton       = (ImageView)v.findViewById(R.id.follow_button_image);
        mFollowClickLayout  = (RelativeLayout)v.findViewById(R.id.profile_follow_clicklayout);
        mFollowClickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set by updateProfileState, which runs in every onResume before the
                // user can tap. The button image, text and tag switch to the new state before the
                // request is sent; a failure sets them again from the unchanged friend list.
                if(mFollowClickLayout.getTag(R.id.profile_follow_clicklayout).toString().compareTo(TAG_WEFOLLOWING)==0)
                {
                    activateSpinner();
                    mFollowClickLayout.setTag(R.id.profile_follow_clicklayout,TAG_WENOTFOLLOWING);
                    mFollowButton.setImageResource(R.drawable.btn_profile_follow);
                    mFollowButtonText.setText(getResources().getString(R.string.profile_start_following));
                    mFollowButtonText.setTextColor(getResources().getColor(R.color.profiledarkgreen));
                    // Arguments are the own id, the viewed id, the login hash token and the own id
                    // again. On success the friend list is reloaded, but the button is not redrawn
                    // here; the optimistic look set above stays until the next updateProfileState.
                    DataManager.get().stopFollowingUser(Settings.getInstance(mContext).getUserId(),
                            mUserIdToCheck,
                            LoginRegisterManager.get().mHashToken,
                            Settings.getInstance(mContext).getUserId(), new NetworkCallBack<String>() {
                        @Override
                        public void onSuccess(String s, Response response) {
                            super.onSuccess(s, response);
                            deActivateSpinner();
                            getFollowersList();

                        }

                        @Override
                        public void onFailure(RetrofitError retrofitError, boolean showErrorMessage) {
                            super.onFailure(retrofitError, showErrorMessage);
                            deActivateSpinner();
                            // Redrawing from the unchanged friend list undoes the optimistic
                            // switch. The check is skipped once the fragment is detached, because
                            // updateProfileState calls getResources.
                            if (isAdded())
                                updateProfileState();
                        }
                    });
                }
                else {
                    // Reached for TAG_WENOTFOLLOWING and for any other tag value, so an unexpected
                    // tag is treated as not following.
                    activateSpinner();
                    mFollowClickLayout.setTag(R.id.profile_follow_clicklayout, TAG_WEFOLLOWING);
                    mFollowButton.setImageResource(R.drawable.btn_profile_following);
                    mFollowButtonText.setTextColor(getResources().getColor(R.color.white));
                    mFollowButtonText.setText(getResources().getString(R.string.profile_following));
                    DataManager.get().startFollowingUser( Settings.getInstance(mContext).getUserId(),
                            mUserIdToCheck,
                            LoginRegisterManager.get().mHashToken,
                            Settings.getInstance(mContext).getUserId(), new NetworkCallBack<String>() {
                        @Override
                        public void onSuccess(String s, Response response) {
                            super.onSuccess(s, response);
                            deActivateSpinner();
                            getFollowersList();
                        }

                        @Override
                        public void onFailure(RetrofitError retrofitError, boolean showErrorMessage) {
                            super.onFailure(retrofitError, showErrorMessage);
                            deActivateSpinner();
                            if (isAdded())
                                updateProfileState();
                        }
                    });
                }

            }
        });

        mPowRankButton       = (RelativeLayout)v.findViewById(R.id.profile_powrank_button);
        mPowRankButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent    i = new Intent(mContext, POWRankActivity.class);
                startActivity(i);
            }
        });

        mPicturesButton      = (RelativeLayout)v.findViewById(R.id.profile_images_button);
        mPicturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent    i = new Intent(mContext, ImageGalleryActivity.class);
                // Passes the nickname currently shown. Before loadProfile succeeds, this is
                // whatever text the layout holds.
                i.putExtra("username", mUsernameText.getText());
                startActivity(i);
            }
        });

        mFollowersButton     = (RelativeLayout)v.findViewById(R.id.profile_followers_button);
        mFollowersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent    i = new Intent(mContext, FollowersActivity.class);
                // The followers and following buttons open the same activity; only the boolean
                // "followers" extra differs (true here, false below), and both pass
                // mUserIdToCheck.
                i.putExtra("followers", true);
                i.putExtra("userIdToCheck", mUserIdToCheck);
                startActivity(i);
            }
        });

        mFollowingButton       = (RelativeLayout)v.findViewById(R.id.profile_following_button);
        mFollowingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent    i = new Intent(mContext, FollowersActivity.class);
                i.putExtra("followers", false );
                i.putExtra("userIdToCheck", mUserIdToCheck);
                startActivity(i);
            }
        });

        // getArguments is null when the fragment was created without arguments; then no upload
        // happens, and onResume loads the profile as usual.
        Bundle bundle = getArguments();
        if (bundle != null) {

            // Check if this fragment was opened
            // to send a new profile picture
            boolean isSendPicModeActive = bundle.getBoolean("sendPic");

            if(isSendPicModeActive)
            {
                // Removed at once, so a view rebuilt later does not upload the picture again.
                bundle.remove("sendPic");
                activateSpinner();
                // Both outcomes reload the profile so the shown picture matches the server.
                // Because onResume also calls loadProfile after this view is built, two profile
                // requests can be in flight at once.
                SendPhotoManager.get(mContext).sendProfilePicture(new NetworkCallBack<String>() {
                    @Override
                    public void onSuccess(String s, Response response) {
                        super.onSuccess(s, response);
                        deActivateSpinner();
                        loadProfile();
                    }

                    @Override
                    public void onFailure(RetrofitError retrofitError, boolean showErrorMessage) {
                        deActivateSpinner();
                        loadProfile();

                    }
                });
            }
        }

        return v;
    }

    /**
     * Only refreshes FriendHandler's list. The follow button reads it at the next
     * updateProfileState, which runs on each onResume or after a failed follow toggle.
     */
    private void getFollowersList() {
        FriendHandler.getInstance(mContext).loadFriendList();
    }


    /**
     * Recomputes own-profile mode, button visibility and the follow tag. It must have run before
     * the follow layout is tapped, since the click handler reads the tag set here.
     */
    private void updateProfileState()
    {
        mUserIdToCheck = Settings.getInstance(mContext).getUserIdToCheck();

        if(mUserIdToCheck.compareTo(Settings.getInstance(mContext).getUserId())==0)
        {
            mFollowButton.setVisibility(View.GONE);
            mFollowClickLayout.setVisibility(View.GONE);
            mFollowButtonText.setVisibility(View.GONE);

            // The picture button is shown and clickable on your own profile only, as in
            // onCreateView.
            mProfilePictureButton.setVisibility(View.VISIBLE);
            mProfilePictureButton.setClickable(true);
        }
        else
        {
            mFollowButton.setVisibility(View.VISIBLE);
            mFollowClickLayout.setVisibility(View.VISIBLE);
            mFollowButtonText.setVisibility(View.VISIBLE);

            mProfilePictureButton.setVisibility(View.GONE);
            mProfilePictureButton.setClickable(false);

            // Example: with friends "12,40,7" and the viewed id "40", the split list contains
            // "40", so the state is following. A viewed id "4" does not match, because whole
            // tokens are compared, and a token " 40" with a space would not match either.
            String friends = FriendHandler.getInstance(mContext).getFriends();
            // The id must be one of the comma-separated ids from getFriends. A null string counts
            // as not following.
            if(friends!=null && Arrays.asList(friends.split(",")).contains(mUserIdToCheck))
            {
                mFollowButton.setImageResource(R.drawable.btn_profile_following);
                mFollowClickLayout.setTag(R.id.profile_follow_clicklayout,TAG_WEFOLLOWING);
                mFollowButtonText.setTextColor(getResources().getColor(R.color.white));
                mFollowButtonText.setText(getResources().getString(R.string.profile_following));
            }
            else
            {
                mFollowButton.setImageResource(R.drawable.btn_profile_follow);
                mFollowClickLayout.setTag(R.id.profile_follow_clicklayout,TAG_WENOTFOLLOWING);
                mFollowButtonText.setTextColor(getResources().getColor(R.color.profiledarkgreen));
                mFollowButtonText.setText(getResources().getString(R.string.profile_start_following));
            }
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");

        super.onResume();
        // Re-enables the POW rank button, which openProfileLoadErrorDialog disables; a dialog
        // dismissed without OK leaves it disabled until this runs.
        mPowRankButton.setEnabled(true);
        updateProfileState();
        loadProfile();
    }




    private void loadProfile() {

        // Arguments are the own id, the viewed id (re-read from Settings rather than taken from
        // mUserIdToCheck), the login hash token and the own id again.
        DataManager.get().getProfileInfo(Settings.getInstance(mContext).getUserId(),
                Settings.getInstance(mContext).getUserIdToCheck(),
                LoginRegisterManager.get().mHashToken,
                Settings.getInstance(mContext).getUserId(),new NetworkCallBack<ProfileResponseDTO>() {
            @Override
            public void onSuccess(ProfileResponseDTO responseDTO, Response response) {
                    Log.e(TAG, "PROFILE VIEW - loadProfile()- SUCCESS");

                    // The response can arrive after the fragment is detached; the text updates
                    // below use getResources, which needs an attached fragment.
                    if (!isAdded())
                        return;

                    mUsernameText.setText(responseDTO.userNick);
                    mMemberSinceText.setText(getResources().getString(R.string.profile_activity_member_since) + " " + responseDTO.memberSince);
                    mFollowersCountText.setText(responseDTO.followersCount);
                    mFollowingCountText.setText(responseDTO.followingCount);
                    mPowRankCountText.setText(responseDTO.powPoints);
                    mPicturesCountText.setText(responseDTO.picturesCount);

                    if(responseDTO.profilePicture!=null) {
                        // The picture is a Base64 string. It is decoded to bytes, then to a
                        // Bitmap, then rounded to the image view's max width before it is shown.
                        byte[] imageAsBytes = Base64.decode(responseDTO.profilePicture.getBytes(), Base64.DEFAULT);
                        Bitmap    roundProfilePic = DayOUtils.getRoundedCornerBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length),mProfileImage.getMaxWidth());
                        mProfileImage.setImageBitmap(roundProfilePic);
                    }
                    else
                    {
                        // Without a picture in the response, the default user drawable replaces
                        // any earlier image, so a stale picture is not kept.
                        mProfileImage.setImageResource(R.drawable.user_0);
                    }
                }

                @Override
                public void onFailure(RetrofitError retrofitError, boolean showErrorMessage) {
                    Log.e(TAG, "PROFILE VIEW - loadProfile()- FAILURE");

                    // As in onSuccess: once detached, getResources would throw.
                    if (!isAdded())
                        return;

                    openProfileLoadErrorDialog();
                }
            }
        );
    }

    /**
     * Shown only from the own-profile picture button. Yes opens the photo activity; the neutral
     * button has an empty handler, so it just closes the dialog.
     */
    private void openDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getResources().getString(R.string.profilepic_dialog_topic));
        builder.setMessage(R.string.profilepic_dialog_message);
        builder.setPositiveButton(R.string.competition_attent_popup_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        openCameraActivity();
                    }
                });

        builder.setNeutralButton(R.string.competition_attent_popup_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.create().show();

    }


    /**
     * Shown when the profile request fails. OK starts a new loadProfile, so a repeated failure
     * opens another dialog, and each one disables the POW rank button again.
     */
    public void openProfileLoadErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(getResources().getString(R.string.profile_dialog_loading_failed_title));
        builder.setMessage(R.string.profile_dialog_loading_failed_try_again);

        // Disabled while the profile is missing. The OK handler and onResume turn it back on;
        // closing the dialog another way, such as with the back key, leaves it off.
        mPowRankButton.setEnabled(false);

        builder.setPositiveButton(R.string.ok_text,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The retry runs first, and the button is re-enabled right away rather
                        // than when the retry succeeds.
                        loadProfile();
                        mPowRankButton.setEnabled(true);
                    }
                });
        builder.create().show();
    }

    public void openCameraActivity() {
        Intent    i = new Intent(mContext, PhotoHandlerActivity.class);
        i.putExtra("profilepicture", true);
        // Started for a result with request code 1; the "profilepicture" extra set to true goes
        // along with the launch.
        startActivityForResult(i, 1);
    }

    /**
     * The spinner is a single visibility flag with no count, so with overlapping requests the
     * first one to finish hides it while others still run.
     */
    public void activateSpinner() {
        mSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Called from every success and failure callback above, including those that do not check
     * isAdded; it touches only the spinner view.
     */
    public void deActivateSpinner() {
        mSpinner.setVisibility(View.GONE);
    }
}
