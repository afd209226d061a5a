package com.caltafen.ble;

/**
 * Notified of changes of the BLE connection to the device.
 */
public interface StatusCallback {

    /**
     * @param profileState new connection state, a BluetoothProfile.STATE_* value
     */
    void onStatus(int profileState);
}
