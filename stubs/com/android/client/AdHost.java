package com.android.client;

/**
 * Stand-in for the ad SDK's AdHost: the host that an ad is shown on.
 */
public interface AdHost {
    void show(String type, String url);
}
