package com.ixtalio.dayo.LoginRegister;

import android.support.v7.app.ActionBarActivity;

import com.ixtalio.EventBus.DOEventBus;
import com.ixtalio.EventBus.event.NetworkNotFoundEvent;

/**
 * Base of the app's screens: subscribed to DOEventBus while it is in the foreground.
 */
public class BaseActivity extends ActionBarActivity {

    private boolean mActive = false;

    @Override
    protected void onResume() {
        super.onResume();
        DOEventBus.get().register(this);
        mActive = true;
    }

    @Override
    protected void onPause() {
        mActive = false;
        DOEventBus.get().unregister(this);
        super.onPause();
    }

    /**
     * True between onResume and onPause.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Does nothing here; screens that react to a lost network override it.
     */
    public void onEventMainThread(NetworkNotFoundEvent e) {
    }
}
