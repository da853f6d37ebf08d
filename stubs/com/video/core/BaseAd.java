package com.video.core;

import com.android.client.AdHost;

/**
 * Stand-in for the ad SDK's BaseAd: it hands the ad's type and url to the host.
 */
public abstract class BaseAd {
    protected String url;

    public void show(AdHost host) {
        host.show(getType(), url);
    }

    protected abstract String getType();
}
