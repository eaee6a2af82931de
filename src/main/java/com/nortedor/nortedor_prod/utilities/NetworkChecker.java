/*
 * Reports whether the active network is connected and is Wi-Fi or mobile. Each call also
 * overwrites the wifiConnected and mobileConnected fields with what it found.
 */
package com.nortedor.nortedor_prod.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

    private boolean wifiConnected;

    private boolean mobileConnected;

    private Context context;

    public NetworkChecker(Context mContext) {
        context = mContext;
        wifiConnected = false;
        mobileConnected = false;
    }

    public boolean isNetworkAvailable() {

        ConnectivityManager connManager = null;
        NetworkInfo activeInfo = null;

        // If the connectivity service is missing, activeInfo stays null and the result is false.
        if (context.getSystemService(Context.CONNECTIVITY_SERVICE) != null) {
            connManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);

            activeInfo = connManager.getActiveNetworkInfo();
        }

        if (activeInfo != null && activeInfo.isConnected()) {
            wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
            mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
        } else {
            wifiConnected = false;
            mobileConnected = false;
        }

        // A connected network of any other type, such as Ethernet, makes both flags false and the
        // result false.
        return wifiConnected || mobileConnected;

    }

}
