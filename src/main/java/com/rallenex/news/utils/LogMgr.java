/*
 * Sends info and error messages to the Android log under one shared tag.
 */
package com.rallenex.news.utils;

import android.util.Log;

public class LogMgr {
    private static final String TAG = "RallenexNews";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void E(String msg) {
        Log.e(TAG, msg);
    }
}
