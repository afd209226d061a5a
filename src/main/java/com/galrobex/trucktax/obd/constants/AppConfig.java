package com.galrobex.trucktax.obd.constants;

import android.os.Build;
import android.util.Log;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import com.galrobex.trucktax.obd.errors.ErrorLogger;

public class AppConfig {

    private static String apiSuffix = "";
    private static boolean showStream = true;
    private static boolean showLocationToast = false;

    public static boolean testMode = true;
    public static String domain = "service.example";
    public static CharSequence ssidPrefix = "IOSiX ELD";
    public static boolean connectToELD = true;
    public static boolean showStreamInLog = true;
    public static String downloadApiUrl = defaultDownloadApiUrl();
    public static boolean flag = false;
    public static long logTime = 20000;
    public static long minFirmwareVersion = 74;

    public static final String buildTimestamp = (new StringBuilder())
            .append(Calendar.getInstance().get(Calendar.YEAR)).append("-")
            .append((Calendar.getInstance().get(Calendar.MONTH) + 1)).append("-")
            .append(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)).append(" ")
            .append(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)).append(":")
            .append(Calendar.getInstance().get(Calendar.MINUTE)).toString();
    private static String apiPath = "http://" + domain + apiSuffix + "/app/";

    public static final String deviceInfo = ("Model (Make) " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT
            + ") Manufacturer: " + android.os.Build.MANUFACTURER);

    public static final String androidInfo = ("Android Version " + android.os.Build.VERSION.RELEASE
            + " (" + android.os.Build.VERSION.SDK_INT + ")");

    // Settings for runs and tests: the System properties "eld.deviceHost", "eld.telnetPort",
    // "eld.webPort" and "eld.updateHost" point the ELD device and the firmware update server at
    // another machine (e.g. 127.0.0.1). Without them the device's own address and ports are used.
    public static String getDeviceHost() {
        return System.getProperty("eld.deviceHost", "192.168.4.1");
    }

    public static int getTelnetPort() {
        return Integer.getInteger("eld.telnetPort", 23);
    }

    // "eld.p2pHost" is where the unit's Wi-Fi Direct address (192.168.49.x in the phone's group) is
    // reached, and "eld.arpTable" the file read for that address; by default the address itself and
    // the phone's /proc/net/arp.
    public static String getStreamHost(String ip) {
        return ip.startsWith("192.168.49.") ? System.getProperty("eld.p2pHost", ip) : ip;
    }

    public static String getArpTable() {
        return System.getProperty("eld.arpTable", "/proc/net/arp");
    }

    // Base URL of the device's web page, "http://192.168.4.1" by default
    public static String getDeviceWebUrl() {
        int port = Integer.getInteger("eld.webPort", 80);
        return "http://" + getDeviceHost() + (port == 80 ? "" : ":" + port);
    }

    // Scheme and host (and port) of the firmware update server, "https://updates.example" by default.
    // When set, the Wi-Fi firmware files (downloadApiUrl) are fetched from the same host.
    public static String getUpdateHost() {
        String host = System.getProperty("eld.updateHost", "https://updates.example");
        return host.contains("://") ? host : "http://" + host;
    }

    // The Wi-Fi firmware files' folder when the config names none: on the update host when it is set.
    private static String defaultDownloadApiUrl() {
        return System.getProperty("eld.updateHost") != null ? getUpdateHost() + "/appDownload/" : "http://service.example/appDownload/";
    }


    public AppConfig(JSONObject jsonObject) {
        try {
            testMode = jsonObject.has("testMode") && jsonObject.getBoolean("testMode");
            domain = jsonObject.has("DOMAIN") ?  jsonObject.getString("DOMAIN") : "service.example";
            apiPath = jsonObject.has("API_PATH") ?  jsonObject.getString("API_PATH") : "http://" + domain + apiSuffix + "/app/";
            ssidPrefix = jsonObject.has("ssidPrefix") ?  jsonObject.getString("ssidPrefix") : "IOSiX ELD";
            connectToELD = jsonObject.has("connectToELD") && jsonObject.getBoolean("connectToELD");
            showStream = jsonObject.has("showStream") && jsonObject.getBoolean("showStream");
            downloadApiUrl = jsonObject.has("downloadAPI") ? jsonObject.getString("downloadAPI") :
                    defaultDownloadApiUrl();
            showStreamInLog = jsonObject.has("showStreamInLog") && jsonObject.getBoolean("showStreamInLog");
            showLocationToast = jsonObject.has("showLocationToast") && jsonObject.getBoolean("showLocationToast");
            logTime = jsonObject.has("logTime") ? jsonObject.getLong("logTime") : 20000;
            minFirmwareVersion = jsonObject.has("MIN_FIRMWARE_VERSION") ? jsonObject.getLong("MIN_FIRMWARE_VERSION") : 74;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        if (testMode)
            Log.d("ELD- OBD", testMode + "\n" +
                    "LOG_TAG:ELD- OBD\n" +
                    "API_PATH:" + apiPath + "\n" +
                    "ssidPrefix:" + ssidPrefix + "\n" +
                    "connectToELD:" + connectToELD + "\n" +
                    "showStream:" + showStream + "\n" +
                    "downloadAPI:" + downloadApiUrl + "\n" +
                    "showStreamInLog:" + showStreamInLog + "\n" +
                    "showLocationToast:" + showLocationToast);
    }
}
