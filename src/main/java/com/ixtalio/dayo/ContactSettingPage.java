/*
 * Shows the contact settings screen; tapping its icon opens a fixed web address through an
 * ACTION_VIEW intent, so whatever app handles web links on the device displays it.
 */
package com.ixtalio.dayo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.ixtalio.dayo.LoginRegister.BaseActivity;

public class ContactSettingPage extends BaseActivity {

    ImageView mFacebookIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_setting_page);

        mFacebookIcon = (ImageView) findViewById(R.id.setting_page_facebook_icon);
        mFacebookIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Uri uriUrl = Uri.parse("https://www.facebook.com/ExamplePage/");
                // ACTION_VIEW with an https URI lets the system choose the handling app;
                // startActivity throws ActivityNotFoundException if no installed app can open it.
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });
    }
}
