package com.caltafen.ble;

/**
 * Results of the EldDeviceManager calls.
 */
public enum ResultCode {
    SUCCESS,
    BLUETOOTH_NOT_ENABLED,
    INVALID_LENGTH,
    BLE_WRITE_ERROR
}
