package com.caltafen.ble;

/**
 * Called for every record the device sends whose type was enabled on connect.
 */
public interface RecordCallback {

    void onRecord(Record record, RecordType type);
}
