/*
 * Ad that logs its url, then shows itself through the base class, typed "Video".
 */
package com.video.core;

public class VideoAd extends BaseAd {

    @Override
    public void show(com.android.client.AdHost activity) {
        // Logged before super.show, so the url is recorded even if showing fails.
        com.android.util.Logger.log("show video at : " + this.url);
        super.show(activity);
    }

    @Override
    protected String getType() {
        return "Video";
    }

}
