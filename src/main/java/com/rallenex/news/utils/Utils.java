/*
 * Static helpers: one says whether an active network is connected, the other reads the stored FCM
 * token through a short-lived SqlHelper.
 */
package com.rallenex.news.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rallenex.news.dataBase.SqlHelper;

public class Utils {

    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing connectivity service and no active network both count as offline.
        return info != null && info.isConnected();
    }

    /**
     * The FCM token kept in the FcmToken table, or "" when none is stored.
     */
    public static String getFCMTokenFromDB(Context context) {
        SqlHelper sqlHelper = new SqlHelper(context);
        Cursor cursor = null;
        try {
            cursor = sqlHelper.SqlQueryEx("Select Token from FcmToken");
            // Only the first row is read if several tokens are stored.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } finally {
            if (cursor != null)
                cursor.close();
            sqlHelper.close();
        }
    }
}
