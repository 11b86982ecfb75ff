/*
 * Shows a swipeable, full-screen pager of photos taken from one of four in-memory lists in
 * DataManager, chosen by the "type" extra of the launching Intent, and lets the user report or
 * delete the shown photo. Each page is built on demand by the adapter, which copies one photo's
 * fields into an ImageData and binds it to a new ImageDetailFragment together with a shared action
 * listener. A report or delete action starts a MarkPictureTask that posts a form to the server off
 * the main thread. Its JSON reply is turned into an alert dialog whose OK button either notifies
 * the acting fragment or, after a successful delete, returns a result and closes the activity.
 */
package com.ixtalio.dayo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.engine.DatabaseHelper;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.HistoryPhotoModel;
import com.ixtalio.model.ImageData;
import com.ixtalio.model.PostDTO.CompPhotoResponseDTO;
import com.ixtalio.model.PostDTO.WinnersPhotoResponseDTO;
import com.ixtalio.model.WinnerPhoto;
import com.ixtalio.utils.UrlHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageDetailActivity extends BaseActivity {

	private String TAG = "ImageDetailActivity";

	/**
	 * Extra key set to true in the result Intent returned with RESULT_OK after the server confirms
	 * a photo was deleted.
	 */
	public static final String PICTURE_REMOVED = "PICTURE_REMOVED";
	
	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next images.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;

	private String mCompetitionName;
	private ImageSource mImageSource;
	/**
	 * Last page total reported by getCount, kept so the adapter is refreshed only when the total
	 * actually changes.
	 */
	private int mCount;
	private ImageDetailFragment.ImageActionListener mImageActionListener;
	/**
	 * The fragment that raised the latest action; the dialogs' OK buttons call it back once the
	 * server reply has been shown.
	 */
	private ImageDetailFragment mFragment;
	
	/**
	 * Selects which DataManager list backs the pager; set once in onCreate from the "type" extra.
	 */
	private enum ImageSource {
		Competition,
		Friends,
		History,
		Winners
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_detail);
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		
		// The Intent must carry "position" (the starting page), "type" and optionally
		// "competitionName".
		Bundle bundle = getIntent().getExtras();
		int position = bundle.getInt("position");
		mCompetitionName  = bundle.getString("competitionName");
		String type  = bundle.getString("type");
		// Type strings are matched ignoring case, so "History" and "history" both select the
		// history list.
		if (type.equalsIgnoreCase("competition")) {
			mImageSource = ImageSource.Competition;
		} else if (type.equalsIgnoreCase("competitionFriendsOnly")) {
			mImageSource = ImageSource.Friends;
		} else if (type.equalsIgnoreCase("history")) {
			mImageSource = ImageSource.History;
		} else if (type.equalsIgnoreCase("winners")) {
			mImageSource = ImageSource.Winners;
		}
		
		// Starts at zero so the first getCount call that finds any photos refreshes the adapter.
		mCount = 0;
		
		// One listener is shared by every page; it records which fragment called so the result
		// dialog can reach it later.
		mImageActionListener = new ImageDetailFragment.ImageActionListener() {
			
			@Override
			public void handleAction(ImageDetailFragment callback, ImageDetailFragment.ImageAction action, int pictureId) {
				mFragment = callback;
				
				switch (action) {
				case COPYRIGHT:
					new MarkPictureTask().execute(new String[] {String.valueOf(pictureId), REASON_COPYRIGHT});
					break;
				case OFFENSIVE:
					new MarkPictureTask().execute(new String[] {String.valueOf(pictureId), REASON_OFFENSIVE});
					break;
				case DELETE:
					// Passing only the id, with no reason, makes the task call the remove endpoint
					// instead of the mark endpoint.
					new MarkPictureTask().execute(new String[] {String.valueOf(pictureId)});
					break;
				}
			}
		};
		
		mPager.setAdapter(mPagerAdapter);
		// The adapter must be set before jumping to the page, or the starting position would have
		// nothing to select.
		mPager.setCurrentItem(position);
	}

	/**
	 * The simplest possible pager adapter: for each page, shows the same fragment
	 * but with a different argument.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
			
		}
		
		/**
		 * Builds a fresh fragment for a page by copying the matching photo's fields into an
		 * ImageData; only competition and friends photos can be voted on.
		 */
		@Override
		public Fragment getItem(int position) {
			DataManager dm = DataManager.get();
			ImageData iData = new ImageData();
			Bitmap bitmap = null;
			Boolean canVote = true;

			if ((mImageSource == ImageSource.Competition) || (mImageSource == ImageSource.Friends)) {

				CompPhotoResponseDTO.CompetitionPhotoModel photo = null;
				if (mImageSource == ImageSource.Competition) {
					photo = dm.mCompetitionPhotos.get(position);
				} else {
					// The friends list is rebuilt from the current friend set on every call, so
					// its order and size follow whatever FriendHandler holds at that moment.
					List<CompPhotoResponseDTO.CompetitionPhotoModel> photoList = dm.getFriendPhotos(FriendHandler.getInstance(getApplicationContext()).mFriendsArray);
					photo = photoList.get(position);
				}

				iData.mPictureId = photo.pictureId;
				iData.mPhotoPath = photo.photoPath;
				iData.mPicturePowCount = Integer.valueOf(photo.picturePowCount);
				iData.mUserPicId = photo.userId;
				iData.mUserId = photo.userId;
				iData.mUserNick = photo.userNick;
				iData.mCompetitionName = photo.competitionName;
				iData.mCompetitionId = Integer.valueOf(photo.competitionId);
				iData.mVoted = photo.liked;
				bitmap = photo.getBitmap();
			} else if (mImageSource == ImageSource.History) {
				
				// History ids and counts are parsed from text with Integer.valueOf, so a
				// non-numeric value throws here.
				HistoryPhotoModel photo = dm.getMyHistoryPhotoWithPosition(getApplicationContext(), position);
				iData.mPictureId = Integer.valueOf(photo.pictureId);
				iData.mPhotoPath = photo.photoPath;
				iData.mPicturePowCount = Integer.valueOf(photo.picturePowCount);
				iData.mUserPicId = photo.userId;
				iData.mUserId = photo.userId;
				iData.mUserNick = photo.userNick;
				iData.mCompetitionName = photo.competitionName;
				iData.mCompetitionId = -1;
				iData.mVoted = 0;
				bitmap = photo.getBitmap();
				
				// History and winner pages get -1 or 0 in place of ids the fragment would need to
				// vote, and voting is turned off for them.
				canVote = false;
			} else {
				
				int iPos = 0;
				WinnerPhoto photo = null;
				String compName = null;
				
				// Find the competition group that contains the given flat position
				Iterator<WinnersPhotoResponseDTO> itr = dm.mWinnerPhotos.iterator();
				while (itr.hasNext()) {
					WinnersPhotoResponseDTO item = itr.next();
										
					// For example, with groups of 3 and 2 photos, position 4 skips the first group
					// (3 > 4 is false, so iPos becomes 3) and then picks index 4 - 3 = 1 in the
					// second.
					if ((item.getImageCount() + iPos) > position) {
						int index = position - iPos;
						photo = item.winners.get(index);
						compName = item.competition;
						break;
					}
					iPos += item.getImageCount();
				}
				
				if (photo != null && compName != null) {
					iData.mPictureId = -1;
					iData.mPhotoPath = photo.photoPath;
					iData.mPicturePowCount = Integer.valueOf(photo.picturePowCount);
					iData.mUserPicId = Integer.valueOf(photo.userId);
					iData.mUserId = Integer.valueOf(photo.userId);
					iData.mUserNick = photo.userNick;
					iData.mCompetitionName = compName;
					iData.mCompetitionId = -1;
					iData.mVoted = 0;
					bitmap = photo.getBitmap();
					
					canVote = false;
				} else {
					// Reached when the position is at or past the total of all winner groups.
					return null;
				}
			}
			
			ImageDetailFragment fragment = new ImageDetailFragment();
			fragment.bindViewModel(bitmap, iData, mImageActionListener, canVote);
			return fragment;
		}

		/**
		 * The page total for the current source; for winners it is the sum of every group's image
		 * count, which matches the flat positions getItem walks through.
		 */
		@Override
		public int getCount() {
			int retVal = 0;
			
			DataManager dm = DataManager.get();
			
			switch (mImageSource) {
			case Competition:
				retVal = dm.mCompetitionPhotos.size();
				break;
			case Friends:
				List<?> photos = dm.getFriendPhotos(FriendHandler.getInstance(getApplicationContext()).mFriendsArray);
				retVal = photos.size();
				break;
			case History:
				retVal = dm.mHistoryPhotos.size();
				break;
			case Winners:
				Iterator<WinnersPhotoResponseDTO> itr = dm.mWinnerPhotos.iterator();
				while (itr.hasNext()) {
					WinnersPhotoResponseDTO item = itr.next();
					retVal += item.getImageCount();
				}
				break;
			}
			
			// When the underlying list has grown or shrunk since the last call, the new total is
			// stored and the pager is told to rebuild its pages.
			if (retVal != mCount) {
				mCount = retVal;
				notifyDataSetChanged();
			}
			
			return retVal;
			
		}
	}

	private static String REASON_OFFENSIVE = "0";
	private static String REASON_COPYRIGHT = "1";
	
	/**
	 * Sends one mark or remove request on a background thread; reason and pictureID are set in
	 * doInBackground and read in onPostExecute to decide which dialog to show.
	 */
	private class MarkPictureTask extends AsyncTask<String, Void, JSONObject> {

		String reason;
		String pictureID;
		
		@Override
		protected JSONObject doInBackground(String... params) {
			try {
				String hashstr;
				String meuserid;
				URL url;
				
				// One parameter means remove (reason stays null); two means mark with params[1] as
				// the reason; any other count returns null at once.
				if (params.length == 1) {
					url = new URL(UrlHelper.URL_REMOVE_PICTURE);
					reason = null;
				} else if (params.length == 2) {
					url = new URL(UrlHelper.URL_MARK_PICTURE);
					reason = params[1];
				} else {
					return null;
				}
				hashstr = LoginRegisterManager.get().mHashToken;
				meuserid= Settings.getInstance(getApplicationContext()).getUserId();
				pictureID = params[0];
				
				HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
				httpCon.setRequestMethod("POST");
				// Reads time out after 10 seconds and connecting after 15 seconds; either timeout
				// lands in the catch block and yields null.
				httpCon.setReadTimeout(10000);
				httpCon.setConnectTimeout(15000);
				httpCon.setDoInput(true);
				// The form is written as the request body, which needs output enabled.
				httpCon.setDoOutput(true);

				// Construct the parameters
				List<NameValuePair> params2 = new ArrayList<NameValuePair>();
				params2.add(new BasicNameValuePair("hash", hashstr));
				params2.add(new BasicNameValuePair("meuserid", meuserid));
				params2.add(new BasicNameValuePair("picid", pictureID));
				if (reason != null) {
					params2.add(new BasicNameValuePair("reason", reason));
				}

				// The form is sent URL-encoded as UTF-8 in the POST body, for example
				// hash=...&meuserid=...&picid=42&reason=1.
				OutputStream os = httpCon.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(params2));
				writer.flush();
				writer.close();
				os.close();
 
				// Only HTTP 200 is read; any other status throws, is logged in the catch block and
				// returns null.
				int responseCode = httpCon.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					InputStream is = httpCon.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					String jsonString = "";
					String data = null;
	 
					// The body is joined line by line with newlines kept, then parsed as a single
					// JSON object; invalid JSON also ends in the catch block with null.
					while ((data = reader.readLine()) != null) {
						jsonString += data + "\n";
					}
					reader.close();
					httpCon.disconnect();
					return new JSONObject(jsonString);
				} else {
					httpCon.disconnect();
					throw new Exception("Failed to connect");
				}
			} catch (Exception e) {
				Log.e("login ", "Failed: ", e);
				return null;
			}
		}

		/**
		 * Joins the pairs as name=value with "&" between them, URL-encoding each name and value in
		 * UTF-8; an empty list gives an empty string.
		 */
		private String getQuery(List<NameValuePair> params) throws UnsupportedEncodingException {
			StringBuilder result = new StringBuilder();
			boolean first = true;

			for (NameValuePair pair : params) {
				if (first) {
					first = false;
				}
				else {
					result.append("&");
				}
				result.append(URLEncoder.encode(pair.getName(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
			}
			return result.toString();
		}

		/**
		 * Runs on the main thread and picks the dialog by request kind: a non-null reason means a
		 * mark request, a null reason means a remove request.
		 */
		@Override
		protected void onPostExecute(JSONObject json) {

			if (reason != null) {
				if (json != null) {
					try {
						// The mark counts as new only when "alreadyMarked" is 0; any other number
						// shows the already-marked message, and a missing key shows the general
						// failure.
						boolean success = json.getInt("alreadyMarked") == 0;
						PictureMarked(success, reason);
					} catch (JSONException e) {
						PictureMarkFailure();
					}
				} else {
					PictureMarkFailure();
				}
			} else {
				if (json == null) {
					PictureRemoved(pictureID, false);
				} else {
					try {
						// Removal succeeds only when "success" is exactly "ok"; a null reply or a
						// missing key is shown as a failed removal.
						boolean success = json.getString("success").equals("ok");
						PictureRemoved(pictureID, success);
					} catch (JSONException e) {
						PictureRemoved(pictureID, false);
					}
				}
			}
		}		
	}
	
	/**
	 * Shows the mark result, with the message chosen by reason; OK lets the acting fragment react
	 * through imageActionCallback.
	 */
	private void PictureMarked(boolean success, String reason) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (success) {
			alert.setTitle(R.string.picture_marked_success_title);
			if (reason.equals(REASON_COPYRIGHT)) {
				alert.setMessage(R.string.picture_copyright_msg);
			} else {
				alert.setMessage(R.string.picture_offensive_msg);
			}
		} else {
			alert.setTitle(R.string.picture_marked_faiure_title);
			alert.setMessage(R.string.picture_already_marked_msg);
		}
		
		alert.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mFragment != null) {
					mFragment.imageActionCallback();
				}
			}
		});
		
		alert.show();
	}

	/**
	 * Used when the mark request got no usable reply; it also calls back the acting fragment on
	 * OK.
	 */
	private void PictureMarkFailure() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.picture_mark_faiure_title);
		alert.setMessage(R.string.picture_mark_faiure_msg);
		alert.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mFragment != null) {
					mFragment.imageActionCallback();
				}
			}
		});
		
		alert.show();
	}

	/**
	 * On success, the cached history photos are cleared and the picture is deleted from the local
	 * database before the dialog is shown.
	 */
	private void PictureRemoved(String pictureID, boolean isRemoved) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.picture_remove_title);
		if(isRemoved) {
			DataManager.get().clearHistoryPhotos();
			DatabaseHelper db = new DatabaseHelper(getApplicationContext());
			db.removePicture(pictureID);
			alert.setMessage(R.string.picture_remove_msg_success);
		} else {
			alert.setMessage(R.string.picture_remove_msg_fail);
		}
		
		alert.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only a confirmed removal closes the activity with RESULT_OK and the
				// PICTURE_REMOVED extra; after a failure OK just dismisses the dialog.
				if (isRemoved) {
					Intent output = new Intent();
					output.putExtra(PICTURE_REMOVED, true);
					setResult(RESULT_OK, output);
					finish();	
				}
			}
		});
		
		alert.show();
	}
}
