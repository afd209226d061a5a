package com.zenvirio.trucktax.eld.util;

import android.os.Build;

import com.zenvirio.trucktax.eld.AppController;

// Provides methods to return system and hardware information
public class DeviceInfo {
    // Returns the android phone manufacturer string
    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    // Returns the firmware version stored for the connected hardware ELD device, if available
    public static String getFirmwareVersion(AppController controller) {
        return "" + (controller.getPreferences().getLong("firmwareVersion", 0));
    }

    // Returns the android phone model string
    public static String getModel() {
        return Build.MODEL;
    }

    // Returns the application version
    public static String getAppVersion() {
        return "1.9.31";
    }

    // Returns protocol version supported
    public static String getProtocolVersion() {
        return "1.7";
    }
    public static String getApiVersion() {
        return "1.0.0";
    }
    public static String getSchemaVersion() {
        return "1.0";
    }
    public static int getAppVersionCode() {
        return 101;
    }
}
