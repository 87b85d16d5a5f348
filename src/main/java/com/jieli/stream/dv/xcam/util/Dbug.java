/*
 * Thin wrappers that pass the tag and message straight to android.util.Log at info, warning and
 * error level, adding nothing.
 */
package com.jieli.stream.dv.xcam.util;

import android.util.Log;

/**
 * The app's log lines.
 */
public class Dbug {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
