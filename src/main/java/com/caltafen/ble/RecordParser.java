package com.caltafen.ble;

/**
 * Parses the lines the device sends into records and keeps the latest of each type in RecordStore.
 * A line is "Tag: values\r\n"; the tag names the record type ("Data", "Cached", "Fuel", "Buffer").
 * The data line is "Data: f0,...,f19" and its last field is the firmware version.
 */
public class RecordParser {

    private RecordParser() {
    }

    /**
     * @param line one complete line as received, including its CRLF
     * @return the type of the record, ELD_UNKNOWN_RECORD for a line with no known tag
     */
    public static RecordType parseRecord(String line) {
        if (line == null) {
            return RecordType.ELD_UNKNOWN_RECORD;
        }
        int tagEnd = line.indexOf(':');
        if (tagEnd < 0) {
            return RecordType.ELD_UNKNOWN_RECORD;
        }
        String tag = line.substring(0, tagEnd).trim();
        RecordStore store = RecordStore.getInstance();

        if (tag.equalsIgnoreCase("Data")) {
            store.setDataRecord(new Record(line, firmwareDigits(line.substring(tagEnd + 1))));
            return RecordType.ELD_DATA_RECORD;
        } else if (tag.equalsIgnoreCase("Cached")) {
            store.setCachedRecord(new Record(line, ""));
            return RecordType.ELD_CACHED_RECORD;
        } else if (tag.equalsIgnoreCase("Fuel")) {
            store.setFuelRecord(new Record(line, ""));
            return RecordType.ELD_FUEL_RECORD;
        } else if (tag.equalsIgnoreCase("Buffer")) {
            store.setBufferRecord(new Record(line, ""));
            return RecordType.ELD_BUFFER_RECORD;
        }
        return RecordType.ELD_UNKNOWN_RECORD;
    }

    // Leading digits of the last comma-separated field, e.g. " 1,...,74\r\n" gives "74"
    private static String firmwareDigits(String values) {
        String[] fields = values.split(",");
        String last = fields[fields.length - 1].trim();
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < last.length() && Character.isDigit(last.charAt(i)); i++) {
            digits.append(last.charAt(i));
        }
        return digits.toString();
    }
}
