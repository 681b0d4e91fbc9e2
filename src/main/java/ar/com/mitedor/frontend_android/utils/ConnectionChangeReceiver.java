/*
 * Reads the device's current network state through ConnectivityManager and keeps it on one shared
 * static receiver instance, which other code reaches through getInstance and queries with
 * getActiveNetwork.
 */
package ar.com.mitedor.frontend_android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionChangeReceiver extends BroadcastReceiver
{
    private static ConnectionChangeReceiver instance = null;
    private NetworkInfo mobNetInfo, activeNetInfo;

    @Override
    public void onReceive( Context context, Intent intent )
    {
        // Results are written to the static instance, not to the receiver object the system
        // delivered the broadcast to, so the instance is created first.
        if(instance == null)
            instance = new ConnectionChangeReceiver();

        checkConnection(context);
    }

    public static ConnectionChangeReceiver getInstance() {
        if(instance == null)
            instance = new ConnectionChangeReceiver();

        return instance;
    }

    /**
     * The state is refreshed on every call, so a null return means there is no active network at
     * this moment.
     */
    public NetworkInfo getActiveNetwork(Context context) {
        checkConnection(context);
        return instance.activeNetInfo;
    }

    public void checkConnection( Context context )
    {
        ConnectivityManager connectivityManager = ( ConnectivityManager ) context.getSystemService( Context.CONNECTIVITY_SERVICE );
        instance.activeNetInfo = connectivityManager.getActiveNetworkInfo();
        instance.mobNetInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
    }
}
