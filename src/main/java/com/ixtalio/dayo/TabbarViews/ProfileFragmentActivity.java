package com.ixtalio.dayo.TabbarViews;

import android.os.Bundle;

import com.ixtalio.dayo.LoginRegister.BaseActivity;
import com.ixtalio.dayo.R;

/**
 * Shows a ProfileView of the user whose id is stored with Settings.setUserIdToCheck.
 */
public class ProfileFragmentActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_fragment);

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.profile_fragment_container, new ProfileView()).commit();
        }
    }
}
