package com.android.util;

import android.util.Log;

/**
 * Stand-in for the ad SDK's Logger: writes to the Android log.
 */
public class Logger {
    public static final String TAG = "AdSdk";

    public static void log(String message) {
        Log.i(TAG, message);
    }
}
