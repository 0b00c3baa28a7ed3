/*
 * Static helpers that report whether the device has a connected active network, and whether that
 * network is Wi-Fi or mobile, each reading the ConnectivityManager's active network info.
 */
package net.dranevex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helpers for checking the active network connection.
 */
public class NetworkUtils {
    public static NetworkInfo getActiveNetworkInfo(final Context context) {
        final ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Can be null when no network is active; the checks below treat null as not connected.
        return connectivity.getActiveNetworkInfo();
    }

    public static boolean isConnected(final Context context) {
        final NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context.getApplicationContext());

        return (info != null && info.isConnected());
    }

    public static boolean isWifiConnected(final Context context) {
        final NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context.getApplicationContext());

        // Only the active network is checked, so a connected Wi-Fi link that is not active reads
        // as false.
        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isMobileConnected(final Context context) {
        final NetworkInfo info = NetworkUtils.getActiveNetworkInfo(context.getApplicationContext());

        return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }
}
