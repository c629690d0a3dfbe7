// Stand-in for SafeDK's Logger (part of the ad service): writes the message to the log.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
