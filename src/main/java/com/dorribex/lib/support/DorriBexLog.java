package com.dorribex.lib.support;

import android.util.Log;

/**
 * DorriBex SDK Logging
 *
 */
public class DorriBexLog {

    // tag for DorriBex logging
    private static final String TAG = "DorriBex";

    /**
     *  Send info messages
     *
     * @param message message to log
     */
    public static void info(String message) {
        // All messages share one tag, so they can be filtered together in logcat.
        Log.i(TAG, message);
    }

    /**
     *  Log error message
     *
     * @param errorMessage message to log
     */
    public static void logError(String errorMessage) {
        Log.e(TAG, errorMessage);
    }

    public static void logErrorWithDetail(String errorMessage, String detail) {
        // Joined as "message: detail". A null detail prints as "null".
        Log.e(TAG, errorMessage + ": " + detail);
    }
}
