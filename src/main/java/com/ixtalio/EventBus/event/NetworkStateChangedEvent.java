/*
 * Bus event wrapping a NetworkInfo that may be null; a null info reads as not connected.
 */
package com.ixtalio.EventBus.event;

import android.net.NetworkInfo;

public class NetworkStateChangedEvent
{

    private NetworkInfo mInfo;

    public NetworkStateChangedEvent(NetworkInfo info)
    {
        mInfo = info;
    }

    /**
     * Indicates whether is connected or not
     */
    public boolean isConnected()
    {
        return mInfo != null && mInfo.isConnected();
    }

}
