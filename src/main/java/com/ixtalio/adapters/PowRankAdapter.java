/*
 * Binds ranked Profiles to powrankcell rows showing position, nick, points, a rounded picture and
 * a follow toggle. Follow state is read on each bind from FriendHandler's comma-separated friends
 * string. It is kept on followLayout's tag under the pow_follow_clicked key as TAG_FOLLOWING,
 * TAG_NOTFOLLOWING, or null for the signed-in user's own row. A tap flips tag and icon at once,
 * then asks DataManager to start or stop following. DownloadPowRankUserImageTask fetches a picture
 * from a URL and stores the rounded result on its profile, where later binds pick it up.
 */
package com.ixtalio.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.R;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.Profiles;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;
import com.ixtalio.utils.DayOUtils;
import com.ixtalio.utils.LogUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import retrofit.Response;

public class PowRankAdapter extends BaseAdapter
{

    /**
     * Tag values for the follow toggle, compared by string equality in the click handler.
     */
    public static final String TAG_FOLLOWING = "FOLLOWING";
    public static final String TAG_NOTFOLLOWING = "NOTFOLLOWING";
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    public List<Profiles> mProfiles;
    public HashMap<String, DownloadPowRankUserImageTask> mImageDLTasks;
    /**
     * Static, so shared by every PowRankAdapter instance; the last setPowRankListener call wins.
     */
    public static PowRankListener mPowRankListener;

    public void setPowRankListener(PowRankListener powRankListener)
    {
        mPowRankListener = powRankListener;
    }

    public PowRankAdapter(Context context, List<Profiles> profiles)
    {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mProfiles = profiles;
        mImageDLTasks = new HashMap<String, DownloadPowRankUserImageTask>();
    }

    @Override
    public int getCount()
    {
        return mProfiles != null ? mProfiles.size() : 0;
    }

    @Override
    public Object getItem(int position)
    {
        return mProfiles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        // Get view for row item
        if (convertView == null)
        {
            convertView = mLayoutInflater.inflate(R.layout.powrankcell, parent, false);
            holder = new ViewHolder();
            holder.powPositionText = (TextView) convertView.findViewById(R.id.pow_position);
            holder.userImage =
                    (ImageView) convertView.findViewById(R.id.pow_userimage);
            holder.userName =
                    (TextView) convertView.findViewById(R.id.pow_nick);
            holder.powRankText = (TextView) convertView.findViewById(R.id.pow_rank_text);
            holder.followImage = (ImageView) convertView.findViewById(R.id.pow_followimage);
            holder.followLayout = (LinearLayout) convertView.findViewById(R.id.pow_follow_clicked);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Final so the click listener built below captures this row's profile.
        final Profiles profile =
                mProfiles.get(position);

        // compareTo returning 0 means the ids are equal strings, marking the signed-in user's own
        // row; both ids have to be non-null. INVISIBLE hides the icon but keeps its space in the
        // layout.
        if (profile.getUserId().compareTo(Settings.getInstance(mContext).getUserId()) == 0)
        {
            holder.followImage.setVisibility(View.INVISIBLE);
            // No follow state, so a tap on the own row's follow area does nothing.
            holder.followLayout.setTag(R.id.pow_follow_clicked, null);
        }
        else
        {
            holder.followImage.setVisibility(View.VISIBLE);
            // Read on each bind, not cached in the adapter. Entries match whole: with friends
            // "12,34", user "34" counts as followed but user "3" does not; a null string counts as
            // not following.
            String friends = FriendHandler.getInstance(mContext).getFriends();
            // Follow state is membership of this user id in the comma-separated friends string.
            if (friends != null && Arrays.asList(friends.split(",")).contains(profile.getUserId()))
            {
                holder.followImage.setImageResource(R.drawable.btn_following);
                holder.followLayout.setTag(R.id.pow_follow_clicked, TAG_FOLLOWING);
            }
            else
            {
                holder.followImage.setImageResource(R.drawable.btn_follow);
                holder.followLayout.setTag(R.id.pow_follow_clicked, TAG_NOTFOLLOWING);

            }
        }
        // Position 5 shows as "5.".
        holder.powPositionText.setText(profile.getPosition() + ".");
        holder.userName.setText(profile.getNick());
        holder.powRankText.setText(profile.getPowPoints());
        Bitmap profile_thumbnail = profile.getProfilePicture();

        // With no stored picture, the bundled user_0 drawable is shown instead.
        if (profile_thumbnail == null)
        {
            profile_thumbnail = ((BitmapDrawable) mContext.getResources()
                    .getDrawable(R.drawable.user_0)).getBitmap();
        }
        // Rounded again on every bind to the ImageView's layout width; only the download task
        // stores a rounded bitmap back on the profile.
        Bitmap round = DayOUtils.getRoundedCornerBitmap(profile_thumbnail, holder.userImage.getLayoutParams().width);

        holder.userImage.setImageBitmap(round);

        // The listener is replaced on every bind, so it always captures this row's profile.
        holder.followLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the tag and icon before the server replies. On success the friend list is
                // reloaded, so later binds read the updated state; on failure the rows are bound
                // again from the unchanged friend list.
                if (holder.followLayout.getTag(R.id.pow_follow_clicked) == null)
                {
                    return;
                }
                // The tag, not the friends string, decides the direction, so repeated taps
                // alternate even before the server replies.
                if (holder.followLayout.getTag(R.id.pow_follow_clicked).toString().compareTo(TAG_FOLLOWING) == 0)
                {
                    holder.followLayout.setTag(R.id.pow_follow_clicked, TAG_NOTFOLLOWING);
                    holder.followImage.setImageResource(R.drawable.btn_follow);
                    // Stopping and starting take the same arguments, the signed-in user's id, the
                    // row's user id and LoginRegisterManager's mHashToken, and differ only in the
                    // call made.
                    DataManager.get().stopFollowingUser(Settings.getInstance(mContext).getUserId(), profile.getUserId(), LoginRegisterManager.get().mHashToken, Settings.getInstance(mContext).getUserId(), new NetworkCallBack<String>()
                    {
                        @Override
                        public void onSuccess(String s, Response response)
                        {
                            super.onSuccess(s, response);
                            FriendHandler.getInstance(mContext).loadFriendList();
                        }

                        @Override
                        public void onFailure(RetrofitError error, boolean networkConnectionFailed)
                        {
                            super.onFailure(error, networkConnectionFailed);
                            notifyDataSetChanged();
                        }
                    });
                }
                else
                {
                    holder.followLayout.setTag(R.id.pow_follow_clicked, TAG_FOLLOWING);
                    holder.followImage.setImageResource(R.drawable.btn_following);
                    DataManager.get().startFollowingUser(Settings.getInstance(mContext).getUserId(), profile.getUserId(), LoginRegisterManager.get().mHashToken, Settings.getInstance(mContext).getUserId(), new NetworkCallBack<String>()
                    {
                        @Override
                        public void onSuccess(String s, Response response)
                        {
                            super.onSuccess(s, response);
                            FriendHandler.getInstance(mContext).loadFriendList();
                        }

                        @Override
                        public void onFailure(RetrofitError error, boolean networkConnectionFailed)
                        {
                            super.onFailure(error, networkConnectionFailed);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        });

        return convertView;
    }

    /**
     * ASYNC TO DOWNLOAD THE USER VIEW IMAGE
     */
    private class DownloadPowRankUserImageTask extends AsyncTask<String, Void, Bitmap>
    {
        /**
         * The view and profile this download was started for; the result goes to both.
         */
        ImageView bmImage;
        Profiles mProfile;

        public DownloadPowRankUserImageTask(ImageView bmImage,
                                            Profiles profile)
        {
            this.bmImage = bmImage;
            mProfile = profile;
        }

        @Override
        protected Bitmap doInBackground(String... urls)
        {
            // Only the first URL is used.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // try-with-resources closes the stream; decodeStream gives null for data it cannot
            // decode.
            try (InputStream in = new URL(urldisplay).openStream())
            {
                bitmap = BitmapFactory.decodeStream(in);
            }
            catch (Exception e)
            {
                // Any failure, from a malformed URL to a read error, is logged and leaves bitmap
                // null.
                LogUtils.e("Error", e.getMessage());
                e.printStackTrace();
            }
            finally
            {
                // Hands back the decoded bitmap, or null on any failure.
                return bitmap;
            }

        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            // A null result leaves the view and the profile's picture unchanged.
            if (result != null)
            {
                Bitmap round = DayOUtils.getRoundedCornerBitmap(result, bmImage.getLayoutParams().width);
                bmImage.setImageBitmap(round);

                // Cached on the profile, so later getView binds use it instead of the user_0
                // fallback.
                mProfile.setProfilePicture(round);
            }
        }
    }

    /**
     * getView stores one of these on each inflated view's tag and reads it back for recycled
     * views.
     */
    static class ViewHolder
    {
        public ImageView followImage;
        public LinearLayout followLayout;
        public TextView powPositionText;
        public TextView powRankText;
        public ImageView userImage;
        public TextView userName;
    }

    /**
     * Callback for a ranked profile, held in the static mPowRankListener.
     */
    public interface PowRankListener
    {
        void powRankClicked(Profiles profile);
    }
}
