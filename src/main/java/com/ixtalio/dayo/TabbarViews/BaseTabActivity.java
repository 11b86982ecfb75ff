package com.ixtalio.dayo.TabbarViews;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.appevents.AppEventsLogger;
import com.ixtalio.EventBus.event.NetworkNotFoundEvent;
import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.dayo.LoginRegister.LoginActivity;
import com.ixtalio.dayo.R;
import com.ixtalio.engine.Settings;
import com.ixtalio.utils.DODialogFragment;
import com.ixtalio.utils.Dialogs;
import com.ixtalio.utils.LogUtils;

/**
 * Hosts three tabs that swap fragments in tab_fragment_container. mTabbarState records the active
 * tab and is saved across recreation as the enum name.
 */
public class BaseTabActivity extends BaseActivity {
    private String TAG = "BaseTabActivity";
    public RelativeLayout mBaseRelativeLayout;
    private TabbarState mTabbarState = TabbarState.CompetitionViewActive;

    public ImageView mTabbarImage;
    private Button mTaskButton;
    private Button mHistoryButton;
    private Button mProfileButton;

    /**
     * Static, so every instance in the process shares it, and only one network error dialog is
     * shown at a time. Within this class it is reset only when the dialog's positive button is
     * clicked.
     */
    static boolean isShowingNetworkNotFoundDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs 'install' and 'activate' App Events.
        AppEventsLogger.activateApp(this);
        setContentView(R.layout.activity_base_tab);

        mBaseRelativeLayout = (RelativeLayout) findViewById(R.id.base_layout);
        mTabbarImage = (ImageView) findViewById(R.id.tabbar_image);

        // On recreation the fragment manager restores the previous fragment itself, so only the
        // state and tab image are restored here. Adding a fragment as well would stack a second
        // one in the container.
        if (savedInstanceState != null) {
            // The key and values must match what onSaveInstanceState writes, which is the enum
            // name. Switching on a null String throws NullPointerException, so the key has to be
            // present.
            String state = savedInstanceState.getString("mTabbarState");
            switch (state) {
                case "CompetitionViewActive":
                    mTabbarState = TabbarState.CompetitionViewActive;
                    mTabbarImage.setImageResource(R.drawable.btn_tabs_task);
                    break;
                case "HistoryViewActive":
                    mTabbarState = TabbarState.HistoryViewActive;
                    mTabbarImage.setImageResource(R.drawable.btn_tabs_history);
                    break;
                case "ProfileViewActive":
                    mTabbarState = TabbarState.ProfileViewActive;
                    mTabbarImage.setImageResource(R.drawable.btn_tabs_profile);
                    break;
                // An unrecognised name keeps the default competition state and the layout's own
                // tab image.
                default:
                    break;
            }
            Log.e(TAG, "recreate savedInstanceState mTabbarState = " + state);
        } else {
            // Check that the activity is using the layout version with
            // the fragment_container FrameLayout
            if (mBaseRelativeLayout.findViewById(R.id.tab_fragment_container) != null) {
                // Create a new Fragment to be placed in the activity layout
                CompetitionsView firstFragment = new CompetitionsView();

                // In case this activity was started with special instructions from an
                // Intent, pass the Intent's extras to the fragment as arguments
                firstFragment.setArguments(getIntent().getExtras());

                // Add the fragment to the 'fragment_container' FrameLayout
                getSupportFragmentManager().beginTransaction().add(R.id.tab_fragment_container, firstFragment).commit();
            }
        }

        mTaskButton = (Button) findViewById(R.id.tabbar_taskbutton);
        mTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.e(TAG, "Task button clicked!");

                // Tapping the tab that is already active does nothing, so its fragment is not
                // recreated.
                if (mTabbarState != TabbarState.CompetitionViewActive) {
                    mTabbarState = TabbarState.CompetitionViewActive;
                    mTabbarImage.setImageResource(R.drawable.btn_tabs_task);
                    // Create a new Fragment to be placed in the activity layout
                    CompetitionsView firstFragment = new CompetitionsView();
                    // In case this activity was started with special instructions from an Intent,
                    // pass the Intent's extras to the fragment as arguments
                    firstFragment.setArguments(getIntent().getExtras());
                    // Add the fragment to the 'fragment_container' FrameLayout
                    getSupportFragmentManager().beginTransaction().replace(R.id.tab_fragment_container, firstFragment).commit();
                }
            }
        });

        mHistoryButton = (Button) findViewById(R.id.tabbar_historybutton);
        mHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.e(TAG, "History button clicked!");

                if (mTabbarState != TabbarState.HistoryViewActive) {
                    mTabbarState = TabbarState.HistoryViewActive;
                    mTabbarImage.setImageResource(R.drawable.btn_tabs_history);
                    // Create a new Fragment to be placed in the activity layout
                    HistoryView firstFragment = new HistoryView();
                    // In case this activity was started with special instructions from an Intent,
                    // pass the Intent's extras to the fragment as arguments
                    firstFragment.setArguments(getIntent().getExtras());
                    // Add the fragment to the 'fragment_container' FrameLayout
                    getSupportFragmentManager().beginTransaction().replace(R.id.tab_fragment_container, firstFragment).commit();
                }
            }
        });

        mProfileButton = (Button) findViewById(R.id.tabbar_profilebutton);
        mProfileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTabbarState != TabbarState.ProfileViewActive) {
                    mTabbarState = TabbarState.ProfileViewActive;
                    // Reset on every switch to this tab, before the new ProfileView is created.
                    Settings.getInstance(getApplicationContext()).setUserIdToCheck("-1");
                    mTabbarImage.setImageResource(R.drawable.btn_tabs_profile);
                    LogUtils.e(TAG, "Profile button clicked!");
                    // Create a new Fragment to be placed in the activity layout
                    ProfileView firstFragment = new ProfileView();
                    // In case this activity was started with special instructions from an Intent,
                    // pass the Intent's extras to the fragment as arguments
                    firstFragment.setArguments(getIntent().getExtras());
                    // Add the fragment to the 'fragment_container' FrameLayout
                    getSupportFragmentManager().beginTransaction().replace(R.id.tab_fragment_container, firstFragment).commit();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Runs for every result, whatever the requestCode or resultCode. When data is null, the new
     * fragment gets no arguments. The intent extras are not used here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Recreate the active tab's fragment with the returned extras
        switch (mTabbarState) {
            case ProfileViewActive: {
                ProfileView profileView = new ProfileView();
                if (data != null) {
                    profileView.setArguments(data.getExtras());
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.tab_fragment_container, profileView).commit();
            }
            break;
            case CompetitionViewActive: {
                CompetitionsView competitionsView = new CompetitionsView();
                if (data != null) {
                    competitionsView.setArguments(data.getExtras());
                }
                getSupportFragmentManager().beginTransaction().replace(R.id.tab_fragment_container, competitionsView).commit();
            }
            break;
            // On the history tab the current fragment is kept as it is.
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No items are inflated.
        return true;
    }

    /**
     * The constant names are stored in the saved Bundle and matched as strings in onCreate, so
     * renaming a constant breaks restoring that tab.
     */
    private enum TabbarState {
        CompetitionViewActive,
        HistoryViewActive,
        ProfileViewActive
    }

    @Override
    public void onEventMainThread(NetworkNotFoundEvent e) {
        // The dialog is shown only while active, only when no other one is showing, and never on
        // the profile tab.
        if (isActive() && !isShowingNetworkNotFoundDialog && mTabbarState != TabbarState.ProfileViewActive) {
            isShowingNetworkNotFoundDialog = true;
            Dialogs.showNetworkErrorDialog(getFragmentManager(), getResources(), new DODialogFragment.DialogListener() {
                @Override
                public void onPositiveButtonClicked() {
                    isShowingNetworkNotFoundDialog = false;
                    // CLEAR_TASK takes effect only together with NEW_TASK. Both are needed so the
                    // back stack is dropped and LoginActivity becomes the only activity.
                    Intent i = new Intent(getApplication().getBaseContext(), LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(i);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onSaveInstanceState: mTabbarState= "  + mTabbarState.name());

        // Read back in onCreate under the same key.
        savedInstanceState.putString("mTabbarState", mTabbarState.name());

        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);
    }
}
