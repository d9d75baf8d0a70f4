/*
 * Reads two facts from Android system services: whether the active network is connected, and the
 * device IMEI.
 */
package com.syrifen.qrlib.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CommonUtil {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, as when a test sets it to null, counts as not connected.
        return info != null && info.isConnected();
    }

    /**
     * Returns null where the IMEI can't be read: no permission or no telephony.
     */
    public static String readImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception, including the SecurityException of a missing READ_PHONE_STATE grant,
            // is logged and ends in null.
            return manager.getImei();
        } catch (Exception e) {
            Log.w("CommonUtil", "readImei err", e);
        }
        return null;
    }
}
