/*
 * Runs off the main thread and adds one Feedback row to the UploadData queue. The row's Data is
 * the device JSON built from the stored FCM token, source PUSH and the given schedule id and
 * status code; nothing is sent from here.
 */
package com.rallenex.news.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.rallenex.news.dataBase.SqlHelper;

/**
 * Queues the feedback on a pushed story in UploadData, beside the device data that onPageFinished
 * queues there.
 */
public class FeedbackAsyncTask extends AsyncTask<String, Void, Void> {
    private final Context mContext;
    private final String scheduleId;
    private final String statusCode;

    public FeedbackAsyncTask(Context context, String scheduleId, String statusCode) {
        this.mContext = context;
        this.scheduleId = scheduleId;
        this.statusCode = statusCode;
    }

    @Override
    protected Void doInBackground(String... params) {
        SqlHelper sqlHelper = new SqlHelper(mContext);
        try {
            String token = Utils.getFCMTokenFromDB(mContext);
            ContentValues values = new ContentValues();
            values.put("SrvName", "Feedback");
            values.put("ServerEndPointUrl", "https://api.deviceinfo.example/api/apk/DeviceInfo");
            values.put("ServerMethod", "POST");
            // getFcmString returns null when the JSON cannot be built, and the row is then queued
            // with null Data.
            values.put("Data", new NetworkAndDeviceInfo(mContext).getFcmString(mContext, token, "PUSH", statusCode, scheduleId, 0, ""));
            values.put("Deletable", 0);
            sqlHelper.getWritableDatabase().insert("UploadData", null, values);
        } catch (Exception e) {
            // Any failure, a database error included, is only logged; nothing is retried.
            LogMgr.E("FeedbackAsyncTask-->doInBackground:" + e.getMessage());
        } finally {
            sqlHelper.close();
        }
        return null;
    }
}
