package com.caltafen.ble;

import java.util.ArrayList;

/**
 * Receives the results of a scan started by EldDeviceManager.init. In list mode the devices found
 * are handed over (null when none was found); otherwise the chosen device is reported as text.
 */
public interface DeviceListener {

    /**
     * @param devices devices found, strongest signal first, or null when the scan found none
     */
    void onDevicesFound(ArrayList<DiscoveredDevice> devices);

    /**
     * @param message "name address" of the device found, or null when the scan failed or found none
     */
    default void onMessage(String message) {
    }
}
