package com.soldanor.catchexception;

import android.util.Log;

/**
 * Logs caught exceptions and diagnostic messages to logcat.
 */
public class CatchException {
    private static final String TAG = "CatchException";

    public static void logException(Exception e) {
        // Passing the exception as the third argument makes logcat include its stack trace.
        Log.e(TAG, String.valueOf(e), e);
    }

    public static void log(String message) {
        // Messages go out at warning level, below the error level used for exceptions.
        Log.w(TAG, message);
    }
}
