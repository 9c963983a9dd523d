/*
 * Reports whether the device has a connected active network; when there is no active network info
 * at all, the result is false.
 */
package com.drasanix.ninnaolumeinda.com.madhawaapps.ninnaolumeinda.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkstateCheck {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
