/*
 * Stores ints and strings in the app-private NewsPref preferences file for any Context.
 */
package com.rallenex.news.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPref {
    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences("NewsPref", Context.MODE_PRIVATE);
    }

    public static int getIntegerInPref(Context context, String key, int defaultValue) {
        return getPref(context).getInt(key, defaultValue);
    }

    public static void saveIntegerInPref(Context context, String key, int value) {
        // apply updates memory at once and writes to disk later, so a read right after it already
        // sees the new value.
        getPref(context).edit().putInt(key, value).apply();
    }

    public static void saveStringInPref(Context context, String key, String value) {
        getPref(context).edit().putString(key, value).apply();
    }
}
