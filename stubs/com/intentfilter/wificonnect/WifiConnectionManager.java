// Stand-in for com.intentfilter:android-wificonnect, which no reachable registry serves.
package com.intentfilter.wificonnect;

import android.content.Context;
import android.net.*;
import android.net.wifi.*;

public class WifiConnectionManager {
    private static boolean bindingEnabled;
    private final Context context;
    private final ConnectivityManager connectivityManager;

    public interface ConnectionStateChangedListener {
        void onConnectionEstablished();
        void onConnectionError(String reason);
    }

    public WifiConnectionManager(Context context) {
        this.context = context;
        connectivityManager = context.getSystemService(ConnectivityManager.class);
    }

    public static void setBindingEnabled(boolean enabled) {
        bindingEnabled = enabled;
    }

    public boolean isConnectedToSSID(String ssid) {
        return ("\"" + ssid + "\"").equals(context.getSystemService(WifiManager.class).getConnectionInfo().getSSID());
    }

    public void connectToAvailableSSID(String ssid, ConnectionStateChangedListener listener) {
        NetworkRequest request = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(new WifiNetworkSpecifier.Builder().setSsid(ssid).build()).build();
        connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                if (bindingEnabled) {
                    connectivityManager.bindProcessToNetwork(network);
                }
                listener.onConnectionEstablished();
            }

            @Override
            public void onUnavailable() {
                listener.onConnectionError("Could not connect to " + ssid);
            }
        });
    }

    public void checkBoundNetworkConnectivity() {
        Network network = connectivityManager.getBoundNetworkForProcess();
        if (network != null) {
            connectivityManager.reportNetworkConnectivity(network, true);
        }
    }
}
