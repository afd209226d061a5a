/*
 * Receives the result of one Wi-Fi Direct call, chosen by the action string given at construction,
 * and reports it on the controller status. After a successful group creation it requests group
 * info after one second; after a failed creation it waits three seconds. A successful removal
 * restarts the ELD process only when restartAfterRemove is set on this instance. Other actions
 * mostly just report their outcome.
 */
package com.galrobex.trucktax.obd.wifi;

import android.net.wifi.p2p.WifiP2pManager;

import com.galrobex.trucktax.obd.ObdController;

import java.sql.Timestamp;

class WifiActionListener implements WifiP2pManager.ActionListener {
    private final String tag = "MyActionListener";
    private String groupAction = "";
    private ObdController controller;
    private WifiDirectActions wifiGroup;
    /**
     * Package-private and false by default. It is read only on a successful "remove"; when true,
     * initializeEldProcess runs again.
     */
    boolean restartAfterRemove;


    WifiActionListener(ObdController controller, WifiDirectActions wifiGroup, String action) {
        String msg = tag + " type:" + action;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + " - " + msg);
        this.controller = controller;
        this.wifiGroup = wifiGroup;
        groupAction = action;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + " - " + msg);
    }

    @Override
    public void onSuccess() {
        String msg = "onSuccess " + groupAction;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + " - " + msg);
        // Actions not matched here only produce the log lines and no status.
        switch (groupAction) {
            case "create":
                controller.setStatus("Group creation success");
                controller.setStatus("Requesting group info after successful group creation");
                controller.executeWithDelay("requestingGroupInfo", requestGroupInfoTask, 1000);
                break;
            case "close":
                controller.setStatus("Group closed successfully");
                break;
            case "remove":
                controller.setStatus("Group removed successfully");
                if (restartAfterRemove) {
                    controller.setStatus("Restarting sequence after remove group success");
                    controller.getObdConnection().initializeEldProcess();
                }
                break;
            case "stopPeerDiscovery":
                controller.setStatus("Peer discovery successfully stopped");
                break;
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + " - " + msg);
    }

    @Override
    public void onFailure(int i) {
        String msg = "onFailure " + groupAction + " " + i;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + " - " + msg);
        // Every failure, "close" included, gets this status with the framework's reason code. Only
        // the cases below do more.
        controller.setStatus("Group " + groupAction + " failed. Reason: " + i);
        switch (groupAction) {
            case "create":
                controller.setStatus("Requesting group info on group creation failure");
                controller.executeWithDelay("requstingGroupInfo", requestGroupInfoTask, 3000);
                break;
            case "remove":
                controller.setStatus("Requesting group info after group removal failed");
                // Unlike a creation failure, a removal failure queries group info at once, with no
                // delay.
                wifiGroup.requestGroupInfo();
                break;
            case "stopPeerDiscovery":
                controller.setStatus("Peer discovery failed to stop");
                break;
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + " - " + msg);
    }

    /**
     * The lambda reads wifiGroup when it runs, so this one Runnable serves both the success delay
     * and the failure delay.
     */
    private Runnable requestGroupInfoTask = () -> wifiGroup.requestGroupInfo();

}
