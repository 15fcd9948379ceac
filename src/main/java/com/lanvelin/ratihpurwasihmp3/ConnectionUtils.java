/*
 * Answers whether the device is online, using a context that init stores once.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state. AudioCacheService hands it the application context when it is created.
 */
public final class ConnectionUtils {

    private static Context context;

    static void init(Context context) {
        // The application context lives as long as the process, so keeping it in a static field
        // holds on to no shorter-lived component.
        ConnectionUtils.context = context.getApplicationContext();
    }

    /**
     * True when the device's active network is connected.
     */
    public static boolean isConnected() {
        // init must have run first, since context is null until then.
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
