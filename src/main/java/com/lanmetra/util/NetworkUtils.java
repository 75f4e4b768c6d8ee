/*
 * Reads the active connection from the platform ConnectivityManager through the app context. Both
 * queries give the no-connection answer when the manager or the active network is missing or not
 * connected.
 */
package com.lanmetra.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanmetra.thechurchapp.TheChurchApp;

/**
 * The device's current connection.
 */
public class NetworkUtils {
    public enum NetworkType {
        Any, None, Wifi, Mobile
    }

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) TheChurchApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static NetworkType getNetworkType() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected()) {
            return NetworkType.None;
        }
        // Any connected type other than Wi-Fi is reported as Mobile; Any is never returned here.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.Wifi : NetworkType.Mobile;
    }
}
