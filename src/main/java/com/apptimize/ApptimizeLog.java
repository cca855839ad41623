/*
 * Static wrappers that pass each message straight to android.util.Log at a fixed level.
 */
package com.apptimize;

import android.util.Log;

public class ApptimizeLog {

    public static void verbose(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logException(String tag, String msg, Throwable throwable) {
        Log.e(tag, msg, throwable);
    }

    /**
     * Unlike logException, this logs the throwable at warning level rather than error.
     */
    public static void logFailure(String tag, String msg, Throwable throwable) {
        Log.w(tag, msg, throwable);
    }
}
