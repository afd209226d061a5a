package com.caltafen.ble;

/**
 * One record (line) received from the device.
 */
public class Record {

    private final String data;
    private final String remark;

    Record(String data, String remark) {
        this.data = data;
        this.remark = remark;
    }

    /**
     * @return the line as received, including its CRLF
     */
    public String getData() {
        return data;
    }

    /**
     * @return for a data record the firmware version (the digits of its last field)
     */
    public String getRemark() {
        return remark;
    }
}
