/*
 * Thin wrappers over android.util.Log that put every library message under one tag, with critical
 * faults logged at error level.
 */
package com.velneza.sdk.common;

import android.util.Log;

/**
 * The library's log, all under one tag; {@link #c} is for critical faults.
 */
public class AgLog {

    private static final String TAG = "VelneZa";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void w(String message) {
        Log.w(TAG, message);
    }

    public static void c(String message) {
        Log.e(TAG, message);
    }
}
