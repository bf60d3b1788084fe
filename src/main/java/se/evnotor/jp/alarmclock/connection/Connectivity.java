package se.evnotor.jp.alarmclock.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks.
 */
public class Connectivity {

    private static final String TAG = Connectivity.class.getName();

    /**
     * Whether the active network is connected. Needs ACCESS_NETWORK_STATE.
     * @param context Context
     * @return true if there is a connected active network
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }
}
