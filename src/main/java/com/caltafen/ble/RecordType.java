package com.caltafen.ble;

/**
 * Kinds of records (lines) the device sends.
 */
public enum RecordType {
    ELD_CACHED_RECORD,
    ELD_FUEL_RECORD,
    ELD_DATA_RECORD,
    ELD_BUFFER_RECORD,
    ELD_UNKNOWN_RECORD
}
