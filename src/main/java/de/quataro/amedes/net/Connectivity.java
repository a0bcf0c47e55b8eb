package de.quataro.amedes.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class Connectivity {

    /**
     * Method checks, if there is an active internet connection. Returns true
     * when yes.
     *
     * @param context - current state of the activity
     * @return boolean value: true or false.
     */
    public static boolean checkInternetConnection(Context context) {
        // Calling this needs a Context that can supply system services.
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when no network is active, so the null check must come first.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = false;
        // A network that is still connecting already counts as connected here.
        if (activeNetwork != null
                && activeNetwork.isConnectedOrConnecting()) {
            isConnected = true;
        }

        if (isConnected) {
            Log.d(Connectivity.class.getName(),
                    "Interner connection ok!");
        } else {
            Log.d(Connectivity.class.getName(),
                    "Interner connection not present!");
        }

        return isConnected;
    }
}
