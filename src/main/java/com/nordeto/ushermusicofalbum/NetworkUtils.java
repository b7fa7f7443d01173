/*
 * Checks connectivity through the application's ConnectivityManager.
 */
package com.nordeto.ushermusicofalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtils {

    private NetworkUtils() {
    }

    /** Whether the device has a connection. */
    static boolean isAvailable() {
        ConnectivityManager manager =
                (ConnectivityManager) AudioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when no network is active, which counts as unavailable; a network that exists but
        // is not connected also gives false.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
