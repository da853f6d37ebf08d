/*
 * Writes each stats event as one info line under the "StatsLogger" tag, joining screen, action,
 * label and value with " / ".
 */
package com.wellavio.flashlight.util;

import android.util.Log;

/**
 * Records stats events. With no analytics service here, they go to the Android log.
 */
public class StatsLogger {
    public static final String TAG = "StatsLogger";

    public static void log(String screen, String action, String label, int value) {
        Log.i(TAG, screen + " / " + action + " / " + label + " / " + value);
    }
}
