/*
 * Gathers device and network details and packs them into one JSON string, together with values the
 * caller passes such as the FCM token and status code, for the Data of queued upload rows. The
 * system services are fetched once in the constructor and may be null; each read allows for that.
 */
package com.rallenex.news.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

public class NetworkAndDeviceInfo {
    private final TelephonyManager telephonyManager;
    private final ConnectivityManager connectivityManager;

    public NetworkAndDeviceInfo(Context context) {
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The device data sent to the server, as JSON: the values given and the device and its
     * network. Returns null when it cannot be built.
     */
    public String getFcmString(Context context, String fcmToken, String source, String statusCode,
                               String scheduleId, int retryCount, String remarks) {
        try {
            JSONObject json = new JSONObject();
            json.put("PackageName", context.getPackageName());
            json.put("FcmToken", fcmToken);
            json.put("Source", source);
            json.put("StatusCode", statusCode);
            json.put("ScheduleId", scheduleId);
            json.put("RetryCount", retryCount);
            json.put("Remarks", remarks);
            json.put("DeviceId", getDeviceId());
            json.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
            json.put("AndroidVersion", Build.VERSION.RELEASE);
            // Without a telephony service the operator is an empty string, so the rest of the JSON
            // is still built.
            json.put("Operator", telephonyManager == null ? "" : telephonyManager.getNetworkOperatorName());
            NetworkInfo info = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            // With no active network, or no connectivity service, the type is NONE; otherwise it
            // is the name Android gives, for example WIFI or MOBILE.
            json.put("ConnectionType", info == null ? "NONE" : info.getTypeName());
            return json.toString();
        } catch (Exception e) {
            LogMgr.E("NetworkAndDeviceInfo-->getFcmString:" + e.getMessage());
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private String getDeviceId() {
        try {
            // A null telephonyManager throws here into the catch below, so the id comes out as an
            // empty string, never null.
            String id = telephonyManager.getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            // Without READ_PHONE_STATE, or on Android 10 and later, the id is refused.
            return "";
        }
    }
}
