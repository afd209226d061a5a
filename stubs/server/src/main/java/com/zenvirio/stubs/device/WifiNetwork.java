package com.zenvirio.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Part of the Wi-Fi OBD unit stand-in: the unit's access point as the phone sees it, through
 * Robolectric's Wi-Fi and connectivity shadows: Wi-Fi on, the unit's SSID in the scan results, and
 * the phone joined to it (connection info and the Wi-Fi network connected, named by the SSID), and
 * each network request the app registers told that this network is available.
 */
class WifiNetwork {
    static void show(Context context, String ssid) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = "02:1e:c0:4a:7b:21";
        result.capabilities = "[WPA2-PSK-CCMP][ESS]";
        result.level = -48;
        result.frequency = 2437;
        List<ScanResult> results = new ArrayList<>();
        results.add(result);
        shadowOf(wifi).setScanResults(results);

        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(result.BSSID);
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(network).setExtraInfo("\"" + ssid + "\"");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(network);
        // the phone's connectivity service: each network request the app registers hears that the unit's network is available
        Network unitNetwork = ShadowNetwork.newInstance(101);
        Set<ConnectivityManager.NetworkCallback> told = Collections.newSetFromMap(new IdentityHashMap<ConnectivityManager.NetworkCallback, Boolean>());
        Thread service = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
                        if (told.add(callback)) {
                            callback.onAvailable(unitNetwork);
                        }
                    }
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException busy) {
                    // the set changed while it was read: read it again
                }
            }
        }, "phone-connectivity");
        service.setDaemon(true);
        service.start();
    }
}
