/*
 * Reacts to each Wi-Fi Direct group info report and decides the next step of the ELD link. If
 * there is no group, or the group name contains "p2p", it creates a group while the phone is on
 * the ELD SSID, and otherwise retries the connection. With any other group it looks up the
 * client's IP in the ARP table. A found IP stops peer discovery, calls disableWifi and
 * forgetExistingNetwork, and starts the OBD stream. No IP sends the group name and passphrase
 * through the setup sequence. The fetchPeerInfo flags limit repeat lookups, and reset restores
 * them.
 */
package com.galrobex.trucktax.obd.wifi;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.errors.ErrorLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Collection;

public class WifiGroupInfoListener implements WifiP2pManager.GroupInfoListener {
    private final String tag = "MyGroupInfoListener";
    /**
     * IP of the last client looked up. Null means none is known, which sends the flow toward setup
     * or a stream reset.
     */
    public String peerAddress;
    /**
     * When false, group reports skip the client lookup and use peerAddress as it stands.
     */
    boolean fetchPeerInfo;
    /**
     * Copied into fetchPeerInfo after a lookup while not streaming. While it is false it allows
     * one lookup and no timed retries.
     */
    boolean fetchPeerInfoMade;
    private WifiDirectActions groupController;
    private ObdController controller;
    private WifiActions peerHelper;

    public WifiGroupInfoListener(ObdController controller, WifiActions peerHelper, WifiDirectActions groupController) {
        peerAddress = null;
        fetchPeerInfo = true;
        fetchPeerInfoMade = false;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + " - " + "MyGroupInfoListener");
        this.controller = controller;
        this.peerHelper = peerHelper;
        this.groupController = groupController;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + " - " + "MyGroupInfoListener");
    }

    // Looks up the IP of a p2p peer by its MAC address in the ARP table
    private String lookupIpAddress(String mac) {
        BufferedReader br = null;
        try {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + " - onGroupInfoAvailable");
            br = new BufferedReader(new FileReader(AppConfig.getArpTable()));
            String line;
            while ((line = br.readLine()) != null) {
                // Lines are split on runs of spaces. Column 0 is taken as the IP, column 3 as the
                // hardware address and column 5 as the interface name, so rows with fewer than six
                // columns are skipped.
                String[] splitted = line.split(" +");
                // Basic sanity check
                if (splitted != null && splitted.length >= 6) {
                    // Only rows on an interface whose name contains "p2p" count, and matches
                    // requires the whole hardware-address column to fit the given MAC.
                    if (splitted[5].contains("p2p") && splitted[3].matches(mac)) {
                        // Returns on the first matching row, so the Exiting log line below is
                        // written only when nothing matched or reading failed.
                        return splitted[0];
                    }
                }
            }
        } catch (Exception e) {
            // Any read or parse error is logged and treated as no match, which returns null.
            ErrorLogger.logError(e);
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                ErrorLogger.logError(e);
            }
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + " - onGroupInfoAvailable");
        return null;
    }

    /**
     * Restores the constructor state so the next group report looks up peers again.
     */
    public void reset() {
        fetchPeerInfo = true;
        peerAddress = null;
        fetchPeerInfoMade = false;
    }

    @Override
    public void onGroupInfoAvailable(WifiP2pGroup group) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + " - onGroupInfoAvailable");
        controller.setStatus("Group info available " + "wifiStatus: " + WifiDirectBroadcastReceiver.wifiP2pEnabled
                + "\t Conn.: " + WifiDirectBroadcastReceiver.connected);
        // A missing group and a group whose name contains "p2p" are handled the same way.
        if (group == null || group.getNetworkName().contains("p2p")) {
            controller.setStatus("Group is " + (group != null ? group.getNetworkName() : " null"));
            // A group is created only while the phone is on the ELD SSID. Otherwise the connection
            // attempt is posted again after 500 ms.
            if (peerHelper.getExistingSsid().contains(AppConfig.ssidPrefix)) {
                controller.setStatus("Creating new group");
                groupController.createGroup();
            } else {
                controller.handler.postDelayed(peerHelper.tryConnectTask, 500);
            }
        } else {
            controller.setStatus("Group is " + group.getNetworkName() + " and passPhrase is ****");
            if (controller.isStreaming()) {
                if (fetchPeerInfo) {
                    Collection<WifiP2pDevice> list = group.getClientList();
                    peerAddress = null;
                    if (list.size() > 0) {
                        // Each client overwrites peerAddress, so with several clients only the
                        // last one's result remains, even if that result is null.
                        for (WifiP2pDevice peer : list) {
                            peerAddress = lookupIpAddress(peer.deviceAddress);
                        }
                    }
                }
                // A streaming session without a resolvable client IP is reset and the status is
                // set to "ssidNotInRange".
                if (peerAddress == null) {
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Calling reset on Device IP null on group info");
                    controller.getObdStream().resetInstance();
                    WifiActions.setStatus("ssidNotInRange");
                }
            } else {
                controller.setStatus("Obd not streaming");
                if (fetchPeerInfo) {
                    controller.setStatus("Getting Peer info and fetch peer info made " + fetchPeerInfoMade);
                    // With fetchPeerInfoMade false, this turns fetching off after this one pass.
                    // With it true, fetching stays on and a retry is scheduled below if no IP is
                    // found.
                    fetchPeerInfo = fetchPeerInfoMade;
                    Collection<WifiP2pDevice> list = group.getClientList();
                    if (list.size() > 0) {
                        controller.setStatus("Peer Added");
                        for (WifiP2pDevice peer : list) {
                            peerAddress = lookupIpAddress(peer.deviceAddress);
                        }
                        controller.setStatus("Peer ip: " + peerAddress);
                    }
                    // Retries through requestPeerInfoTask after one second, but only when
                    // fetchPeerInfoMade is true.
                    if (peerAddress == null && fetchPeerInfoMade) {
                        controller.setStatus("Peer " + (list.size() == 0 ? "list is empty" : "Ip not assigned yet"));
                        controller.executeWithDelay("requestingPeerInfo", requestPeerInfoTask, 1000);
                    }
                }
                // Reached both after a fresh lookup and, when fetching is off, with the address
                // kept from an earlier report.
                if (peerAddress != null) {
                    groupController.stopPeerDiscovery();
                    controller.setStatus("Peer available " + peerAddress);
                    peerHelper.disableWifi();
                    peerHelper.forgetExistingNetwork();
                    if (!controller.isStreaming()) {
                        controller.startObdStream(peerAddress);
                    }
                } else {
                    controller.setStatus("Peer is empty");
                    // Setup runs only while the controller reports no setup connection. Fetching
                    // is turned off so later reports skip peer lookups until reset.
                    if (!controller.isSetupConnected()) {
                        controller.setStatus("Fetch peer info flag made false to send setup.");
                        fetchPeerInfo = false;

                        controller.setStatus("Initiating obd setup sequence");
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Setup started: " + controller.isSetupRunning());
                        if (peerHelper.getExistingSsid().contains(AppConfig.ssidPrefix)) {
                            controller.setStatus("ELD Connected to send setup");
                            if (!controller.isSetupRunning()) {
                                controller.setStatus("Obd setup not streaming");
                                // Hands the group's network name and passphrase to the setup
                                // sequence, which is started only while no setup is running.
                                controller.startObdSetup(group.getNetworkName(), group.getPassphrase());
                            }
                        } else {
                            controller.setStatus("ELD not connected");
                            controller.handler.postDelayed(peerHelper.tryConnectTask, 500);
                        }
                    }
                }
            }
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + " - onGroupInfoAvailable");
    }

    /**
     * Run with a one-second delay through executeWithDelay when a peer IP is still missing. It
     * asks the group controller for peer info.
     */
    private Runnable requestPeerInfoTask = () -> {
        controller.setStatus("Requesting peer info to fetch peer details");
        groupController.requestPeerInfo();
    };
}
