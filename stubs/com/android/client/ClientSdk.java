package com.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.util.Logger;

/**
 * Stand-in for the ad SDK's ClientSdk: it shows no ads and has no config server. It keeps the
 * resumed screen, so that rateApp can open the store page from it.
 */
public class ClientSdk {
    private static Activity current;

    public static void onCreate(Context context) {
    }

    public static void onResume(Activity activity) {
        current = activity;
    }

    public static void onStart() {
    }

    public static void onStop() {
    }

    public static void onPause() {
    }

    public static void onDestroy() {
    }

    public static void showFullScreen(String tag) {
        Logger.log("showFullScreen " + tag);
    }

    /**
     * The remote config as JSON text: with no config server, an empty object.
     */
    public static String getRemoteConfig() {
        return "{}";
    }

    public static void rateApp() {
        current.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + current.getPackageName())));
    }
}
