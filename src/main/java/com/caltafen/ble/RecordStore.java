/*
 * Keeps the latest record of each of the four known types in one process-wide instance that
 * RecordParser writes through package-only setters and callers read. Each slot starts as an empty
 * Record, so a getter returns empty data and remark until a line of that type arrives.
 */
package com.caltafen.ble;

/**
 * Holds the latest record of each type parsed by RecordParser.
 */
public class RecordStore {

    private static RecordStore instance;

    private Record cachedRecord = new Record("", "");
    private Record fuelRecord = new Record("", "");
    private Record dataRecord = new Record("", "");
    private Record bufferRecord = new Record("", "");

    private RecordStore() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized RecordStore getInstance() {
        if (instance == null) {
            instance = new RecordStore();
        }
        return instance;
    }

    public Record getCachedRecord() {
        return cachedRecord;
    }

    public Record getFuelRecord() {
        return fuelRecord;
    }

    public Record getDataRecord() {
        return dataRecord;
    }

    public Record getBufferRecord() {
        return bufferRecord;
    }

    void setCachedRecord(Record record) {
        cachedRecord = record;
    }

    void setFuelRecord(Record record) {
        fuelRecord = record;
    }

    void setDataRecord(Record record) {
        dataRecord = record;
    }

    void setBufferRecord(Record record) {
        bufferRecord = record;
    }
}
