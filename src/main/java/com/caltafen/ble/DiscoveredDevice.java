package com.caltafen.ble;

import android.bluetooth.BluetoothDevice;

/**
 * A device found by the scan. Devices compare by signal strength, so sorting in reverse order puts
 * the strongest first.
 */
public class DiscoveredDevice implements Comparable<DiscoveredDevice> {

    private final String name;
    private final int rssi;
    private final BluetoothDevice device;

    public DiscoveredDevice(String name, int rssi, BluetoothDevice device) {
        this.name = name;
        this.rssi = rssi;
        this.device = device;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int compareTo(DiscoveredDevice other) {
        return Integer.compare(rssi, other.rssi);
    }
}
