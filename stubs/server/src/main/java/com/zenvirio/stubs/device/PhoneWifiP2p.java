package com.zenvirio.stubs.device;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the phone's Wi-Fi Direct service (a Robolectric shadow of WifiP2pManager, named in
 * robolectric.properties): createGroup makes the phone the owner of a group ("DIRECT-xy-Phone" with
 * a passphrase) that requestGroupInfo then returns; a device that joins with that name and
 * passphrase becomes a client of the group, gets an address in it, is written to the phone's ARP
 * table (a file the "eld.arpTable" setting points the app at, in place of /proc/net/arp) and the
 * app hears WIFI_P2P_PEERS_CHANGED_ACTION. stopPeerDiscovery (which Robolectric doesn't shadow) succeeds.
 */
@Implements(WifiP2pManager.class)
public class PhoneWifiP2p extends ShadowWifiP2pManager {
    private static final List<WifiP2pGroup> groups = new ArrayList<>();
    private static final Random random = new Random();

    @Implementation
    @Override
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName("DIRECT-" + (char) ('a' + random.nextInt(26)) + (char) ('A' + random.nextInt(26)) + "-Phone");
        group.setPassphrase(Long.toString(10000000L + random.nextInt(90000000), 36));
        group.setIsGroupOwner(true);
        group.setInterface("p2p-wlan0-0");
        synchronized (groups) {
            groups.add(group);
        }
        setGroupInfo(channel, group);
        super.createGroup(channel, listener);
    }

    /** The phone owns a group and runs no peer search: there is nothing to stop. */
    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }

    /** A device joins the group with this name and passphrase; false when the phone has no such group. */
    static boolean join(String networkName, String passphrase, String deviceAddress, String ip) {
        WifiP2pGroup group = null;
        synchronized (groups) {
            for (WifiP2pGroup g : groups) {
                if (g.getNetworkName().equals(networkName) && g.getPassphrase().equals(passphrase)) {
                    group = g;
                }
            }
        }
        if (group == null) {
            return false;
        }
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceAddress = deviceAddress;
        device.status = WifiP2pDevice.CONNECTED;
        group.addClient(device);
        try {
            File arp = File.createTempFile("arp", ".txt");
            arp.deleteOnExit();
            Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                    + ip + "    0x1         0x2         " + deviceAddress + "     *        " + group.getInterface() + "\n")
                    .getBytes(StandardCharsets.US_ASCII));
            System.setProperty("eld.arpTable", arp.getPath());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() ->
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)));
        return true;
    }
}
