/*
 * Shows the list of competitions and sends a taken photo to a competition. onCreateView builds the
 * list from the competitions DataManager already holds, and onResume replaces them with a fresh
 * server list. A tap on a row, or on the row's shoot button, opens the camera if the user has not
 * attended that competition and its gallery otherwise. When the arguments carry "compId", the
 * pending photo is sent, and on success the gallery of the matching competition opens. The spinner
 * shows during network calls, and callbacks that may arrive after the fragment is detached check
 * isAdded before they touch resources or start activities.
 */
package com.ixtalio.dayo.TabbarViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtalio.adapters.CompetitionAdapter;
import com.ixtalio.datamanager.DataManager;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.datamanager.SendPhotoManager;
import com.ixtalio.dayo.MoreInfoActivity;
import com.ixtalio.dayo.PhotoHandlerActivity;
import com.ixtalio.dayo.R;
import com.ixtalio.engine.FriendHandler;
import com.ixtalio.engine.GetVersionCode;
import com.ixtalio.engine.GoogleAnalyticsTracker;
import com.ixtalio.engine.Settings;
import com.ixtalio.model.Competition;
import com.ixtalio.networking.callback.NetworkCallBack;
import com.ixtalio.networking.retrofit_support.RetrofitError;

import java.util.List;

import retrofit.Response;

public class CompetitionsView extends Fragment {

    private String TAG = "CompetitionsView";

    private ListView mCompetitionListView;
    private CompetitionAdapter mCompetitionAdapter;
    private CompetitionAdapter.CompetitionListener mListener;
    private Context mContext;

    private ProgressBar mSpinner;

    private TextView mJoinButton;
    private EditText mCampaignText;

    /**
     * Set by row taps and by openCameraActivity; mSelectedCompetition is also reset and searched
     * again when a photo send succeeds.
     */
    private String mSelectedCompetitionId;
    private Competition mSelectedCompetition;

    public CompetitionsView() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View competitionView = inflater.inflate(R.layout.competitions_view, container, false);

        mCompetitionListView = (ListView) competitionView.findViewById(R.id.complist);
        // Every later intent and dialog uses this context, so those methods work only after
        // onCreateView has run.
        mContext = container.getContext();
        // Starts with whatever list DataManager already holds, so rows can show before the request
        // made in onResume returns.
        mCompetitionAdapter = new CompetitionAdapter(mContext, DataManager.get().mCompetitionList);
        mCompetitionListView.setAdapter(mCompetitionAdapter);

        // Must run before the next line, since mListener is still null until
        // createMoreInfoListener assigns it.
        createMoreInfoListener();
        mCompetitionAdapter.setMoreInfoListener(mListener);

        mSpinner = (ProgressBar)competitionView.findViewById(R.id.competitionSpinner);
        mSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.historyDark), PorterDuff.Mode.SRC_ATOP);

        mCompetitionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // The item comes from the adapter's current list, which loadCompetitions may have
                // replaced after the view was built.
                mSelectedCompetition = (Competition) parent.getItemAtPosition(position);
                mSelectedCompetitionId = String.valueOf(mSelectedCompetition.competitionId);

                if (mSelectedCompetition.alreadyAttended==0) {
                    // the user have not signed for this competition yet - open camera activity
                    openCameraActivity(mSelectedCompetition.competitionName, mSelectedCompetition.competitionId);
                }
                else {
                    // user already attended to this competition - show gallery activity
                    openCompetitionGallery(mSelectedCompetition);
                }
            }
        });

        //===================================================
        // if a competition id was passed in, send the photo for it
        //===================================================
        final Bundle bundle = getArguments();
        // The arguments bundle is read on every onCreateView, so "compId" is removed as the send
        // starts. Otherwise a view recreated before the send ends would send the same photo again.
        if (bundle!=null)
        {
            final String competId = bundle.getString("compId");
            if (competId!=null)
            {
                bundle.remove("compId");
                Context context = container.getContext();
                // Stays visible until the send's onSuccess or onFailure hides it.
                activateSpinner();
                // The user id comes from Settings; the string that onSuccess receives is the
                // competition id that the list is searched for.
                SendPhotoManager.get(container.getContext()).sendPhoto(Settings.getInstance(context).getUserId(), "0", "0", competId, new NetworkCallBack<String>() {
                    @Override
                    public void onSuccess(String competId, Response response) {

                        // The event is sent before the list search, so it is recorded even when no
                        // gallery opens.
                        GoogleAnalyticsTracker.getInstance(mContext).sendGAEvent("CompetitionView", "PhotoSent", "Sending", "Successfull");
                        List<Competition> list = DataManager.get().mCompetitionList;
                        mSelectedCompetition = null;
                        for (int i = 0; list != null && i < list.size(); i++) {
                            Competition comp = list.get(i);

                            // The string form of each numeric id is compared with the string the
                            // send call returned. The last match wins; with no match, or no list
                            // loaded yet, mSelectedCompetition stays null and no gallery opens.
                            if (String.valueOf(comp.competitionId).compareTo(competId) == 0) {
                                mSelectedCompetition =  comp;
                            }
                        }
                        // Opens nothing if the fragment is no longer attached by the time the send
                        // succeeds, or if the competition is not in the list.
                        openCompetitionGallery(mSelectedCompetition);
                        deActivateSpinner();
                    }

                    @Override
                    public void onFailure(RetrofitError error, boolean shownFailure) {
                        // Hidden before the isAdded check, so the spinner goes away even when no
                        // dialog can be shown.
                        deActivateSpinner();
                        // Left unattached, getResources would throw, so no dialog is shown then.
                        if (!isAdded())
                            return;
                        openErrorDialog(getResources().getString(R.string.photo_sending_failed_title), getResources().getString(R.string.photo_sending_failed_message));
                    }
                });
            }
        }

        mCampaignText = (EditText)competitionView.findViewById(R.id.campaing_text);
        mJoinButton = (TextView)competitionView.findViewById(R.id.join_campaing_button);
        mJoinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty text does nothing; any entered text is cleared and answered with the
                // no-active-campaign dialog.
                if (mCampaignText.getText().length()>0)
                {
                    mCampaignText.setText("");
                    String title = getResources().getString(R.string.competitionview_no_active_campaign_topic);
                    String message = getResources().getString(R.string.competitionview_no_active_campaign_message);
                    openErrorDialog(title,message);
                }
            }
        });

        // Starts the followers load each time the view is created, independent of the competition
        // requests.
        FriendHandler.getInstance(mContext).loadFollowersList();

        //================================================
        // check for new version in the background
        //================================================
        new GetVersionCode(getContext(), new GetVersionCode.UpdateApplicationInterface() {
            @Override
            public void onShouldUpdateCallBack() {
                // The version check runs in the background and can finish after the fragment
                // leaves its activity.
                if (!isAdded())
                    return;
                openUpdateAppDialog(getResources().getString(R.string.new_version_dialog_title), getResources().getString(R.string.new_version_dialog_message));
            }

            @Override
            public void onVersionUptoDateCallBack() {
            }

        }).execute();

        return competitionView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from the camera, gallery or more-info screen shows
        // the server's current list.
        loadCompetitions();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is made with the view, so its countdown ticks end with it.
        mCompetitionAdapter.stopUpdateTimer();
    }

    public void onDestroy() {
        super.onDestroy();

    }

    private void loadCompetitions()
    {
        activateSpinner();

        // Sends the stored user id with the login hash token, and hides the spinner on every
        // callback path shown below.
        DataManager.get().getCompetitionList(Settings.getInstance(mContext).getUserId(), LoginRegisterManager.get().mHashToken, new NetworkCallBack<List<Competition>>() {
            @Override
            public void onSuccess(List<Competition> response, Response responseHTTP) {
                super.onSuccess(response, responseHTTP);

                deActivateSpinner();

                // The adapter's list is swapped for the response as a whole, not merged, so rows
                // missing from the response disappear.
                mCompetitionAdapter.mCompetitions = response;
                mCompetitionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(RetrofitError retrofitError, boolean retry) {
                super.onFailure(retrofitError, retry);

                // Left unattached, getResources would throw, so no dialog is shown then.
                if (!isAdded())
                    return;
                openErrorDialog(getResources().getString(R.string.competitionview_failed_to_load_competitions_title), getResources().getString(R.string.competitionview_failed_to_load_competitions_message));
                deActivateSpinner();
            }

            @Override
            public boolean handleError(RetrofitError errorData) {

                // Besides the base handling, this path also hides the spinner, so the spinner does
                // not stay up after an error.
                super.handleError(errorData);
                deActivateSpinner();
                return true;
            }
        });
    }

    /**
     * Plain message dialog whose OK button only dismisses it; used for load, send and campaign
     * messages.
     */
    private void openErrorDialog(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.ic_launcher);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Offers the store page for this package; OK opens it and Cancel only dismisses.
     */
    private void openUpdateAppDialog(String title, String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setIcon(R.drawable.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String appPackageName = getContext().getPackageName();

                // The market: scheme is tried first; without an app that handles it, startActivity
                // throws ActivityNotFoundException and the web address of the same page is opened
                // instead.
                try {
                    startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("market://details?id="
                                            + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                }
            }
        });

        builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });


        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * The camera screen gets the id as a string extra under "competitionId", while the gallery
     * gets the numeric id under the same key.
     */
    public void openCameraActivity(String competitionName, int competitionId) {

        //================================================
        // Photo is taken from inside a competition
        //================================================
        Intent i = new Intent(mContext, PhotoHandlerActivity.class);
        mSelectedCompetitionId = String.valueOf(competitionId);
        i.putExtra("competitionName", competitionName);
        i.putExtra("competitionId", mSelectedCompetitionId);
        // Request code 1 marks results from PhotoHandlerActivity.
        startActivityForResult(i, 1);   // request code for PhotoHandlerActivity
    }

    private void openCompetitionGallery(Competition comp)
    {
        Activity activity = getActivity();

        // Network callbacks can arrive after the fragment is detached, and starting an activity
        // then would throw. In that case, or without a competition, the gallery is skipped.
        if (comp == null || activity == null || isAdded() == false) {
            return;
        }

        // Opens without a transition animation and passes the numeric id and the name.
        Intent i = new Intent(mContext, CompetitionGalleryActivity.class);

        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("competitionId", comp.competitionId);
        i.putExtra("competitionName", comp.competitionName);
        startActivity(i);
    }

    private void createMoreInfoListener()
    {
        // The adapter calls these for the buttons inside a row; more info copies the competition's
        // fields one by one into MoreInfoActivity's extras.
        mListener = new CompetitionAdapter.CompetitionListener() {

            @Override
            public void moreInfoClicked(Competition comp) {
                Intent i = new Intent(mContext, MoreInfoActivity.class);

                i.putExtra(MoreInfoActivity.EXTRA_COMP_HOST, comp.host);
                i.putExtra(MoreInfoActivity.EXTRA_COMP_NAME, comp.competitionName);
                i.putExtra(MoreInfoActivity.EXTRA_COMP_TIME, comp.timeLeft);
                i.putExtra(MoreInfoActivity.EXTRA_COMP_PRIZE, comp.prizeName);
                i.putExtra(MoreInfoActivity.EXTRA_COMP_MORE_INFO, comp.moreInfo);
                i.putExtra(MoreInfoActivity.EXTRA_COMP_LINK, comp.link);
                i.putExtra(MoreInfoActivity.EXTRA_COMP_PRIZEIMAGE, comp.prizeImagePath);

                startActivity(i);
            }

            @Override
            public void shootClicked(Competition comp) {

                // Same choice as a row tap: not attended opens the camera, attended opens the
                // gallery.
                if (comp.alreadyAttended == 0) {
                    // open the camera
                    openCameraActivity(comp.competitionName, comp.competitionId);
                }
                else
                {
                    // view the gallery
                    openCompetitionGallery(comp);
                }
            }

            @Override
            public void peekClicked(Competition comp) {

                // Peek opens the gallery whether or not the user attended.
                openCompetitionGallery(comp);
            }
        };
    }

    /**
     * Only toggles visibility; unlike HistoryView, it keeps no pending flag, so requests here can
     * overlap.
     */
    public void activateSpinner()
    {
        mSpinner.setVisibility(View.VISIBLE);
    }

    public void deActivateSpinner()
    {
        mSpinner.setVisibility(View.GONE);
    }
}
