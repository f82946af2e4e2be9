/*
 * Reports network reachability to the app side and gives native code the device's local IPv4
 * address. The broadcast receiver that getReachabilityMonitor hands out does nothing until it is
 * registered. Each broadcast it receives re-reads the mobile and Wi-Fi state and sends two
 * RESPONSE_NETWORK_CHANGE messages.
 */
package org.libsdl.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import shared_enums.NetworkManagerEnums;

public class NetworkManager extends CommunicationResponder {

    private final BroadcastReceiver mReachabilityMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkConnectivity(context);
        }
    };

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        return true;
    }

    public BroadcastReceiver getReachabilityMonitor() {
        return mReachabilityMonitor;
    }

    /** This device's IPv4 address on an interface that is up and not loopback, or "" when none. */
    public static String getLocalIp() {
        try {
            // Interfaces and addresses are taken in the order the system lists them, and the first
            // match is returned, so a device on two networks reports only one address.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e("SlateLogAndroid", "getLocalIp: " + e.getMessage());
        }
        return "";
    }

    private void checkNetworkConnectivity(Context context) {
        boolean mobileDataEnabled = false;
        boolean wifiEnabled = false;
        // Each flag stays false when the service, or that network type's info, is null.
        ConnectivityManager connMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMan != null) {
            NetworkInfo networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo != null) {
                mobileDataEnabled = networkInfo.isConnected();
            }
            networkInfo = connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (networkInfo != null) {
                wifiEnabled = networkInfo.isConnected();
            }
        }
        int response = NetworkManagerEnums.RESPONSE_NETWORK_CHANGE.ordinal();
        // The two messages share one response type and differ only in their key: with Wi-Fi up and
        // mobile down both report true, and with only mobile up networkConnected is true and
        // wifiConnected is false.
        sendMessageToApp(response, "{\"networkConnected\": " + (mobileDataEnabled || wifiEnabled) + "}");
        sendMessageToApp(response, "{\"wifiConnected\": " + wifiEnabled + "}");
    }
}
