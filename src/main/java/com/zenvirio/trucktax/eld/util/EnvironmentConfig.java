/*
 * Holds server addresses and feature switches as mutable statics. The defaults build baseUrl and
 * secureBaseUrl from scheme, host, separator and prefix parts, and the static block then lets the
 * "eld.baseUrl" system property replace baseUrl. applyBuildFlavor rewrites the parts and switches
 * for the flavor, rebuilds both URLs and applies the property again, so the property has the last
 * word. BleConnectionManager reads and changes the package-private switches checkFirmwareVersion
 * and enableBleScan.
 */
package com.zenvirio.trucktax.eld.util;

import android.util.Log;

// Bundles environment-specific configuration options and feature locks used at runtime
public class EnvironmentConfig {
    private static String scheme = "http://";
    public static String serverHost = "test.alpha-host.example";
    private static String pathSeparator = "/";
    private static String pathPrefix = "app/";

    private static String secureScheme = "https://";
    private static String secureHost = "www.alpha-host.example/";
    private static String secureFolder = "portal/";
    private static String secureAppPath = "app/";

    public static int maxRecordCount = 14;
    public static long lastSyncTime;
    public static boolean showDiagnostics;
    public static boolean dataCollectionEnabled;
    public static boolean enableSyncOnStart = true;
    public static boolean enableAutoUpload = true;
    /**
     * BleConnectionManager turns this off after finding newer server firmware, and the check stays
     * off until applyBuildFlavor sets it true again.
     */
    static boolean checkFirmwareVersion = true;
    public static boolean firmwareUpdateRequired;
    public static boolean enableTrackingPrompt = true;
    public static boolean enableOfflineMode;
    static boolean enableVinCheck;
    public static boolean enablePhotoCapture;
    static boolean enableBleScan;
    static boolean enableSignatureCapture = true;
    public static boolean enableVoiceInspection;
    public static boolean enableEldLogging = true;
    public static boolean showLegacyMenu = true;
    public static boolean enableLogoutWarning = true;
    public static boolean enableReports;
    public static boolean enableFuelTax = true;
    public static boolean enableAutoLogout = true;
    public static boolean enableSplash;
    public static boolean enableInspectionMenu = true;
    public static boolean enableHomeTab = true;
    public static boolean enableDebugLog;

    /**
     * Field initializers and static blocks run in source order. These two lines therefore use the
     * defaults above, and the static block can still override baseUrl afterwards; declaring the
     * block earlier would let this line undo the override.
     */
    public static String baseUrl = scheme + serverHost + pathSeparator + pathPrefix;
    /**
     * No property override applies here; only baseUrl and serverHost follow "eld.baseUrl".
     */
    public static String secureBaseUrl = secureScheme + secureHost + secureFolder + secureAppPath;

    static {
        applyBaseUrlSetting();
    }

    // Setting for runs and tests: System property "eld.baseUrl" points the backend (and serverHost) at another server
    private static void applyBaseUrlSetting() {
        // A value without a trailing slash gets one, and serverHost becomes the URL's host part.
        // An unset or empty property changes nothing. A malformed value makes URI.create throw
        // IllegalArgumentException, and a value with no host part leaves serverHost null.
        String url = System.getProperty("eld.baseUrl");
        if (url != null && !url.isEmpty()) {
            baseUrl = url.endsWith("/") ? url : url + "/";
            serverHost = java.net.URI.create(baseUrl).getHost();
        }
    }

    /**
     * The switch key is the constant "eldgamma", so only that case runs; it also renames the log
     * tag used by every log call. Its secure parts are all empty, so secureBaseUrl becomes the
     * empty string, and baseUrl becomes the http scheme, the gamma host and "/app/".
     */
    static void applyBuildFlavor() {
        Log.d(EldHelper.logTag, "Build Type: eldgamma");
        switch ("eldgamma") {
            case "eld":
            case "aobrdeld":
                EldHelper.logTag = "-ELD-";

                scheme = "https://";
                serverHost = "www.alpha-host.example";
                // In this branch the separator is ":" and the prefix starts with "/", so the URL
                // reads scheme, host, ":" and then "/app/".
                pathSeparator = ":";
                pathPrefix = "/app/";

                enableFuelTax = true;

                secureScheme = "https://";
                secureHost = "alpha-host.example";
                secureFolder = "/portal";
                secureAppPath = "/app/";
                applyStandardLocks();
                break;
            case "beta":
                EldHelper.logTag = "-Beta-";

                scheme = "http://";
                serverHost = "app.beta-host.example";
                pathSeparator = "";
                pathPrefix = "/app/";
                enableFuelTax = false;
                secureScheme = "";
                secureHost = "";
                secureFolder = "";
                secureAppPath = "";
                applyStandardLocks();
                break;
            case "aobrdelog":
            case "elog":
                EldHelper.logTag = "-E:Log-";

                scheme = "https://";
                serverHost = "www.delta-host.example";
                pathSeparator = "";
                pathPrefix = "/app/";
                enableFuelTax = true;

                secureScheme = "https://";
                secureHost = "www.epsilon-host.example";
                secureFolder = "";
                secureAppPath = "/app/";
                applyStandardLocks();
                break;
            case "eldgamma":
                EldHelper.logTag = "-RBELD-";

                scheme = "http://";
                serverHost = "www.gamma-host.example";
                pathSeparator = "";
                pathPrefix = "/app/";
                enableFuelTax = false;
                secureScheme = "";
                secureHost = "";
                secureFolder = "";
                secureAppPath = "";

                // Locked Features
                showDiagnostics = false;
                dataCollectionEnabled = false;
                enableSyncOnStart = true;
                enableAutoUpload = true;
                enableSignatureCapture = true;
                enableTrackingPrompt = true;
                enableVinCheck = false;
                enablePhotoCapture = false;
                enableOfflineMode = false;
                enableInspectionMenu = true;
                checkFirmwareVersion = true;
                enableBleScan = false;
                enableEldLogging = true;
                showLegacyMenu = true;
                enableLogoutWarning = false;
                enableReports = false;
                enableAutoLogout = true;
                enableSplash = false;
                enableHomeTab = true;
                break;
            default:
        }
        // Rebuilt after the switch so the flavor's parts take effect. The property is applied
        // last, so it still overrides the flavor's baseUrl.
        baseUrl = scheme + serverHost + pathSeparator + pathPrefix;
        secureBaseUrl = secureScheme + secureHost + secureFolder + secureAppPath;
        applyBaseUrlSetting();
    }

    // Locked features shared by the standard flavors
    private static void applyStandardLocks() {
        // Leaves enableFuelTax, enableVoiceInspection and enableDebugLog untouched; each flavor
        // branch sets enableFuelTax itself.
        showDiagnostics = false;
        dataCollectionEnabled = false;
        enableSyncOnStart = true;
        enableAutoUpload = true;
        enableSignatureCapture = true;
        enableTrackingPrompt = true;
        enableVinCheck = false;
        enablePhotoCapture = false;
        enableOfflineMode = false;
        enableInspectionMenu = true;
        checkFirmwareVersion = true;
        enableBleScan = false;
        enableEldLogging = false;
        showLegacyMenu = true;
        enableLogoutWarning = false;
        enableReports = false;
        enableAutoLogout = true;
        enableSplash = false;
        enableHomeTab = false;
    }
}
