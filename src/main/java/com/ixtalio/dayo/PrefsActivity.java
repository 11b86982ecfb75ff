package com.ixtalio.dayo;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen; its entries and their targets are in res/xml/preferences.xml.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
