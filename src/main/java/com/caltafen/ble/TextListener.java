package com.caltafen.ble;

/**
 * Receives the status texts of a firmware update ("Status: ...").
 */
public interface TextListener {

    void onText(String text);
}
