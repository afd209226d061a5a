package com.galrobex.trucktax.obd.wifi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.constants.StringUtils;

import java.sql.Timestamp;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static android.content.Context.CONNECTIVITY_SERVICE;
import static android.content.Context.WIFI_SERVICE;
import static android.net.NetworkCapabilities.TRANSPORT_WIFI;

public class WifiActions {
    /**
     * Static, so every instance shares one receiver. requestNewScanList creates it lazily, and it
     * goes back to null after a successful unregister or in resetInstance.
     */
    public static BroadcastReceiver scanReceiver = null;
    /**
     * Static guard that stops registerScanReceiver from registering the receiver twice. It is
     * cleared whenever the receiver is unregistered.
     */
    public static boolean scanRegistered = false;
    /**
     * Cleared by resetInstance; nothing else in this class sets it.
     */
    public static boolean active = false;
    /**
     * Set to true once a callback from openWifiNetwork binds the process to a matching network.
     * Nothing in this class resets it.
     */
    public static boolean networkBound = false;
    /**
     * Counts the permission requests made from requestNewScanList. The dialog is requested there,
     * and in loadExistingScanList, only while the count is still 0, and loadExistingScanList never
     * increments it.
     */
    public int permissionRequests;
    /**
     * Name of a non-ELD network that connectTask disabled to move the phone onto the ELD.
     * resetInstance clears it.
     */
    public String disabledSsid;
    /**
     * Polls every second for a new scan list. scheduleNewScanCheck replaces it on each call.
     */
    public Timer scanTimer = null;
    public TimerTask scanTask = null;
    // ELD connection
    public Runnable stepAfterConnectionTask = new Runnable() {
        @Override
        public void run() {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-stepAfterConnection");

            String expectedDeviceBehaviour = host.getPreferences().getString("eldConnection", null);

            host.setStatus("Step After Connection");
            // Keeps ssid in step with the network actually joined. For "direct" devices that is
            // the NetworkInfo extra info, or "" when the phone is not connected.
            ssid = getExistingSsid();

            if(expectedDeviceBehaviour == null) {
                host.setStatus("Device behaviour not decided");
                new ObdAnalysisTask(host).execute();
            } else {
                host.setStatus("Check firmware process before Stream");
                // Only state 9 lets the stream or peer request go ahead, and state 2 starts a
                // firmware update. Any other state reposts checkRunnable, which leaves this
                // step to be entered again later.
                if (host.getFirmwareUpdater().getStep() == 9l) {
                    host.setStatus("Firmware process completed");

                    // callbacks must have been set through setCallbacks, or this dereference fails
                    // for a "direct" device. The initialized flag keeps start from running a
                    // second time.
                    if(expectedDeviceBehaviour.equals("direct") && !callbacks.initialized)
                        callbacks.start();

                    host.setStatus("Device will always stream through " + expectedDeviceBehaviour);
                    if (expectedDeviceBehaviour.equals("wifi")) {
                        // Stream obd data
                        host.startObdStream(AppConfig.getDeviceHost());
                    } else {
                        host.setStatus("Requesting peer info after connection.");
                        // Any value other than "wifi", "direct" included, goes through the peer
                        // info request instead of streaming here.
                        callbacks.requestPeerInfo();
                    }
                } else if(host.getFirmwareUpdater().getStep() == 2l) {
                    host.setStatus("Need firmware update");
                    host.getFirmwareUpdater().startFlash();
                } else  {
                    host.handler.post(host.getFirmwareUpdater().checkRunnable);
                }
            }

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-stepAfterConnection");
        }
    };
    /**
     * The selected ELD network name, read and written by most tasks. It is null before selection
     * and after resetInstance, and "" after a narrowDownToEld that found no match.
     */
    private String ssid = null;
    /**
     * Called once the ELD address is known. It disables the saved ELD network, then a timer tries
     * every 2 seconds to remove it until findNetworkId no longer finds it, so the ELD config does
     * not stay saved on the phone. Direct devices then start streaming.
     */
    public Runnable onIpFetched = new Runnable() {
        @Override
        public void run() {
            host.setStatus("ELD IP fetched");

            disableWifi();

            /**
             *  After connecting wifi, forget network
             */
            if(forgetTimer != null)
                forgetTimer.cancel();
            if(forgetTask != null)
                forgetTask.cancel();
            forgetTask = new TimerTask() {

                    @Override
                    public void run() {
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Initializing Forget network");
                        // forgetExistingNetwork returns the network id still configured after
                        // removal, so -1 means the saved entry is gone or was never there.
                        int status = forgetExistingNetwork();

                        // if forget task success, close thread
                        // else, recur
                        if (status == -1) {
                            // task success
                            // Terminate thread
                            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Forget network successful");

                            // The task runs on the timer's own thread. Cancelling that timer from
                            // inside its task is allowed and prevents further runs. Nulling the
                            // fields lets the next onIpFetched start fresh.
                            forgetTimer.purge();
                            forgetTimer.cancel();
                            forgetTask.cancel();

                            forgetTimer = null;
                            forgetTask = null;
                        }
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": End of forget network thread");
                    }
                };
            // A new Timer is needed each time, because a cancelled java.util.Timer cannot schedule
            // again.
            forgetTimer = new Timer();

            // scheduling at regular wait times
            forgetTimer.schedule(forgetTask, 0, 2000);

            String expectedDeviceBehaviour = host.getPreferences().getString("eldConnection", null);

            // Only "direct" devices start streaming here, and only when no stream is already
            // running. The address comes from the setup task's result.
            if (expectedDeviceBehaviour != null && expectedDeviceBehaviour.equals("direct") && !host.isStreaming()) {
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Initializing Stream process");
                host.startObdStream(host.getSetupTask().getResult());
            }
        }
    };
    private final String tag = "WifiActions";
    /**
     * The latest scan list, read from WifiManager's cached results or delivered through the
     * receiver. It is null until first loaded and after resetInstance.
     */
    private List<ScanResult> scanResults;
    /**
     * Number of scan broadcasts received since the last initializeEldProcess or reset.
     * narrowDownToEld uses 0 versus more than 0 to choose between asking for another scan and
     * giving up.
     */
    private int scanAttempts = 0;
    /**
     * True from requestNewScanList until the receiver gets a non-empty list. The polling scanTask
     * waits for it to clear.
     */
    private boolean scanPending = false;
    private TimerTask unregisterTask = null;
    /**
     * Static progress marker shared by all instances and read through getStatus. Values such as
     * "ssidInRange" and "ssidNotInRange" record how the search ended.
     */
    private static String status = "";
    private ObdController host;
    private WifiDirectActions callbacks;
    /**
     * Set by checkSsidTask. When true, getScanListTask skips the search and goes straight to
     * stepAfterConnectionTask.
     */
    private boolean ssidConnected = false;
    private Timer enableTimer = null;
    private TimerTask enableWifiTask = null;
    private boolean wifiEnabled;
    /**
     * Counter shown in the wifi status line by checkWifiStatusTask. It cycles through 1 to 10.
     */
    private int wifiStatusChecks = 1;
    /**
     * Set the first time the enable-wifi timer starts and cleared only by resetInstance, so
     * initializeEldProcess starts that timer at most once between resets.
     */
    private boolean enableTaskStarted = false;
    private Runnable checkSsidTask = new Runnable() {
        @Override
        public void run() {
            host.setStatus("Checking existing SSID");
            String existingSsid = getExistingSsid();
            // A prefix match is enough: any network whose name contains AppConfig.ssidPrefix
            // counts as connected, not only the one picked by narrowDownToEld.
            ssidConnected = existingSsid.contains(AppConfig.ssidPrefix);
            host.setStatus("Existing SSID status:" + ssidConnected);
        }
    };
    private Runnable emptyTask = new Runnable() {
        @Override
        public void run() {
        }
    };
    /**
     * Saves a WPA/WPA2 pre-shared-key config for ssid unless a saved network with the same name,
     * quotes ignored, already exists. That check keeps repeated connect attempts from adding
     * duplicate entries.
     */
    private Runnable addNetworkTask  = new Runnable() {

        @Override
        public void run() {

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-addNetwork");

            int existingId = findNetworkId(ssid); // Getting network id of existing eld

            if(existingId == -1) {
                WifiConfiguration wifiConfig = new WifiConfiguration();

                // ssid is wrapped in double quotes on every API level.
                wifiConfig.SSID = "\"" + ssid + "\"";
                wifiConfig.preSharedKey = "\"ELD_WIFI_PASSWORD\"";

                // Allowing both WPA and RSN, and both TKIP and CCMP ciphers, lets the one saved
                // entry match the access point whether it runs WPA or WPA2.
                wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": --->connectSWifi:" + ssid);
                host.setStatus("Config Added");

                WifiManager wifiManager  = (WifiManager)host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);
                if(wifiManager != null) {
                    // The id returned by addNetwork is ignored. The id is looked up again by name
                    // below, the same way tryConnectTask finds it.
                    wifiManager.addNetwork(wifiConfig);
                    // Persists the new entry among the system's saved networks.
                    wifiManager.saveConfiguration();
                }

                host.setStatus("Network added");

                // Logged only to show whether the add succeeded; -1 here means the entry is still
                // not found.
                int currentId = findNetworkId(ssid); // Getting network id of existing eld
                host.setStatus("Added Network Id: " + currentId);
            }

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-addNetwork");

        }
    };

    /**
     * Only stores the controller. No wifi work starts until initializeEldProcess is called.
     */
    public WifiActions(ObdController host) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-WifiActions");

        this.host = host;

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-WifiActions");
    }


    public static String getStatus() {
        return status;
    }

    /**
     * Logs and stores only when the value changes, so repeating the same status adds no log line.
     */
    public static void setStatus(String status) {
        if(!WifiActions.status.equals(status)) {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Status updated to '" + status +  "'");
            WifiActions.status = status;
        }
    }

    /**
     * Builds a fresh TimerTask for each schedule, since java.util.Timer refuses a task that was
     * already scheduled or cancelled. The task only runs checkWifiStatusTask on the timer's
     * thread.
     */
    private void createEnableWifiTask() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering createEnableWiFiTask");
        enableWifiTask = new TimerTask() {
            @Override
            public void run() {
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": " + "Entering enableWifiTask");
                checkWifiStatusTask.run();
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": " + "Entering enableWifiTask");
            }
        };
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering createEnableWiFiTask");
    }

    /**
     * Stops the enable-wifi polling. The timer reference is dropped but enableWifiTask is kept, so
     * getScanListTask can still post it. Calling run directly on a cancelled TimerTask still
     * executes its body.
     */
    private void stopEnableTask() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering stopEnableTask");
        if(enableTimer != null) {
            enableTimer.purge();
            enableTimer.cancel();
            enableTimer = null;
        }

        if(enableWifiTask != null)
            enableWifiTask.cancel();

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting stopEnableTask");
    }

    /**
     * Reads the results WifiManager already holds, without waiting for a new scan. Without
     * permissions it requests them only when permissionRequests is 0 and leaves scanResults as it
     * was.
     */
    private void loadExistingScanList() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-getExistingScanList");
        if(hasWifiPermissions()) {
            host.setStatus("Wifi permissions granted");
            WifiManager wm = (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);
            scanResults = wm.getScanResults();
            host.setStatus("Existing scan list with "+ scanResults.size() + " networks.");
        } else {
            if(permissionRequests == 0)
                requestPermissions();
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-getExistingScanList");

    }

    /**
     * True only when ACCESS_WIFI_STATE, ACCESS_COARSE_LOCATION and CHANGE_WIFI_STATE are all
     * granted. ACCESS_FINE_LOCATION, which requestPermissions also asks for, is not part of this
     * check.
     */
    private boolean hasWifiPermissions() {
        host.setStatus("Checking permission");

        final int access_wifi_state = ContextCompat.checkSelfPermission(host.getActivity(), Manifest.permission.ACCESS_WIFI_STATE);

        final int access_coarse_location = ContextCompat.checkSelfPermission(host.getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

        final int change_wifi_state = ContextCompat.checkSelfPermission(host.getActivity(), Manifest.permission.CHANGE_WIFI_STATE);

        boolean permissionsGranted =
                (access_wifi_state == PackageManager.PERMISSION_GRANTED) &&
                        (access_coarse_location == PackageManager.PERMISSION_GRANTED) &&
                        (change_wifi_state == PackageManager.PERMISSION_GRANTED);


        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Permissions status: " + ((permissionsGranted) ? "Granted" : "Required"));

        return permissionsGranted;
    }

    /**
     * Asks for all four permissions at once under request code 1. The answer arrives later in the
     * activity, so callers don't wait for it and carry on with whatever they were doing.
     */
    private void requestPermissions() {

        host.setStatus("Requesting permission");
        setStatus("requestPermission");

        ActivityCompat.requestPermissions(host.getActivity(),
                new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.CHANGE_WIFI_STATE }, 1);
    }

    /**
     * The receiver runs for each scan broadcast. It reloads the list from WifiManager and counts
     * the attempt. Once the list is non-empty, it clears scanPending so scanTask can go on and
     * starts the unregister timer.
     */
    private void createScanReceiver() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-createWifiScanListBR");

        host.setStatus("Creating broadcast receiver");
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // The count shown belongs to the previous list, because scanResults is reloaded
                // only after this line.
                host.setStatus("Received new Scan list with " + ((scanResults != null) ? scanResults.size() : "no") + " networks");
                WifiManager wm = (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);

                scanResults = wm.getScanResults();

                // Counted even for an empty list. narrowDownToEld then reports no ELD in range
                // instead of asking for yet another scan.
                scanAttempts++;

                if((scanResults != null) && (scanResults.size() > 0)) {
                    scanPending = false;
                    startUnregisterTask();
                }
            }
        };

        host.setStatus("Created broadcast receiver");
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-createWifiScanListBR");
    }

    /**
     * Starts a scan and registers the receiver for SCAN_RESULTS so it gets the new list. Nothing
     * happens when the receiver is already registered or its result code is not RESULT_CANCELED.
     * createScanReceiver must have run first, which requestNewScanList ensures.
     */
    private void registerScanReceiver() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-registerScanList");

        host.setStatus("Registering wifi scan");
        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("android.net.wifi.action.REQUEST_SCAN_ALWAYS_AVAILABLE");
        intentFilter.addAction("android.net.wifi.SCAN_RESULTS");

        int resultCode = scanReceiver.getResultCode();

        if (resultCode == Activity.RESULT_CANCELED && !scanRegistered) {
            WifiManager wm = (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);
            // startScan only requests a scan. The results come later through the SCAN_RESULTS
            // broadcast handled by scanReceiver.
            wm.startScan();
            host.getActivity().registerReceiver(scanReceiver, intentFilter);
            scanRegistered = true;
            host.setStatus("Registered wifi scan");
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-registerScanList");
    }

    /**
     * Replaces any earlier scan polling with a new task and timer ticking every 1000 ms from now.
     * Both are rebuilt because a cancelled Timer or TimerTask cannot be reused.
     */
    private void scheduleNewScanCheck() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-checkForNewScanList");

        if (scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
        createNewScanListTask();

        if(scanTimer != null) {
            scanTimer.purge();
            scanTimer.cancel();
        }
        scanTimer = new Timer();
        // scheduling at regular wait times
        scanTimer.schedule(scanTask, 0, 1000);

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-checkForNewScanList");
    }

    /**
     * Each tick checks whether the receiver has delivered a non-empty list. When it has, the task
     * stops its own timer and hands over to narrowDownTask after 200 ms. Until then it keeps
     * ticking with no limit on attempts.
     */
    private void createNewScanListTask() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-createTimerTaskNewScanList");

        scanTask = new TimerTask() {
            @Override
            public void run() {
                host.setStatus("Waiting for new scan list");
                if(!scanPending && ((scanResults != null) && (scanResults.size() > 0))) {
                    scanTask.cancel();
                    scanTimer.purge();
                    scanTimer.cancel();
                    host.setStatus("Got new scan list: " + ((scanResults != null) ? scanResults.size() : "-"));
                    host.executeWithDelay("narrowDownToELD", narrowDownTask, 200);
                }
            }
        };

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-createTimerTaskNewScanList");
    }

    /**
     * Only schedules addNetworkTask 1000 ms from now. connectToEldTask schedules tryConnectTask at
     * 1500 ms, so the config is normally saved about 500 ms before the connect step looks it up.
     * If it is not, tryConnectTask finds id -1 and goes back through connectToEldTask.
     */
    private void configureSsid() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-configureSsid");
        host.setStatus("Configuring SSID: " + ssid);

        // Add initial task to connect wifi
        host.executeWithDelay("addNetwork", addNetworkTask, 1000);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-configureSsid");

    }

    /**
     * Starts a new timer that tries every 5 seconds, beginning now, to unregister the static
     * receiver. On success it clears the receiver and its flag and stops itself. A failure is
     * logged and retried on the next tick. The field keeps only the most recently created task.
     */
    private void startUnregisterTask() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-startUnRegisterBroadcast");

        final Timer timer = new Timer();
        unregisterTask = new TimerTask() {
            @Override
            public void run() {

                if (scanReceiver != null && scanReceiver.getResultCode() >= 0) {
                    Log.d("ELD- OBD", "Un registering receiver");
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Un-registering receiver");
                    try {
                        host.getActivity().unregisterReceiver(scanReceiver);
                        Log.d("ELD- OBD", "Un register receiver executed");
                        // A null receiver makes the next requestNewScanList build a fresh one.
                        scanReceiver = null;
                        scanRegistered = false;

                        timer.purge();
                        timer.cancel();
                        unregisterTask.cancel();
                        unregisterTask = null;
                    } catch (Exception ex) {
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Error in un-registering receiver");

                    }
                }
            }
        };

        // Try un-registering the scan broadcast every 5 seconds
        timer.schedule(unregisterTask, 0, 5000);

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-startUnRegisterBroadcast");
    }

    /**
     * Proceeds only for a non-blank ssid containing the ELD prefix. Otherwise it returns without
     * scheduling anything, and the flow stops here.
     */
    private Runnable connectToEldTask = new Runnable() {

        @Override
        public void run() {

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-connectToELD");

            if (ssid != null && ssid.trim().length() > 0 && ssid.contains(AppConfig.ssidPrefix)) {
                host.setStatus("Got nearest ELD: " + ssid);
                configureSsid();
                host.executeWithDelay("tryConnectToSsid", tryConnectTask, 1500);
            }

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-connectToELD");
        }
    };

    /**
     * Searches the current scanResults with connect set to true, so a match goes on to
     * connectToEldTask.
     */
    private Runnable narrowDownTask = new Runnable() {
        @Override
        public void run() {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-narrowDownToELD");
            narrowDownToEld(scanResults, true);

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-narrowDownToELD");
        }
    };

    private Runnable requestScanTask = new Runnable() {
        @Override
        public void run() {
            requestNewScanList();
        }
    };

    /**
     * Picks the strongest network whose SSID contains AppConfig.ssidPrefix, stores its unquoted
     * name in preferences and returns it, or "" when nothing matches. It then asks for one more
     * scan when there is no match and no scan broadcast has arrived yet. With no match after a
     * broadcast it gives up through host.proceedToNext. With a match and connect true it schedules
     * connectToEldTask. scanResults must not be null.
     */
    public String narrowDownToEld(List<ScanResult> scanResults, boolean connect) {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-zeroDownToEld");

        ssid = "";
        host.setStatus("Reaching nearest ELD");
        // Starts far below real dBm signal levels, so the first matching network wins the first
        // comparison. For example, with levels -70 then -55, -1000 < -70 picks the first, -70 <
        // -55 replaces it with the second, and a later -80 is ignored.
        int maxPowerLevel = -1000;
        for (ScanResult result : scanResults) {

            host.setStatus("SSID: " + result.SSID + ":" + "Len: " + ((result.SSID != null) ? result.SSID.length() : "0"));

            // Results with level 0 are skipped. Ties keep the earlier network because the
            // comparison is strict.
            if (result.SSID.contains(AppConfig.ssidPrefix) && result.level != 0 && maxPowerLevel < result.level) {
                maxPowerLevel = result.level;
                ssid = result.SSID;
                // Written on each improvement, so after the loop the preference holds the final
                // winner.
                host.getPreferences().setString("ssid", StringUtils.stripQuotes(ssid));
            }
        }

        host.setStatus("Nearest SSID: " + ssid + ":");

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Scan List try: " + scanAttempts);
        /**
         * Did not encounter ELD in the first scan list
         * Request a new scan list
         */

        if ((ssid.equals("")) && scanAttempts == 0) {
            setStatus("getNewScanList");
            // Happens at most once per reset. The receiver raises scanAttempts above 0 before the
            // new list reaches this method, so a second miss takes the branch below.
            host.executeWithDelay("requestNewScanList", requestScanTask, 500);
        }

        /**
         * No eld in range
         */
        else if ((ssid.equals("")) && scanAttempts > 0) {
            host.setStatus("No ELD in range");
            setStatus("ssidNotInRange");
            // The ELD search ends here, and control returns to the controller's next step.
            host.proceedToNext();
        }

        else if (ssid.length() > 0) {
            // With connect false, as forgetExistingNetwork uses it, a match only sets and returns
            // the name. The no-match branches above still act whatever connect is.
            setStatus("ssidInRange");

            if(connect) {
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Connect to ELD");
                host.executeWithDelay("connectToELD", connectToEldTask, 500);
            }
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-zeroDownToEld");
        return ssid;
    }

    /**
     * Must be called before resetInstance or stepAfterConnectionTask for a "direct" device, since
     * both dereference callbacks.
     */
    public void setCallbacks(WifiDirectActions callbacks) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-onStart");

        this.callbacks = callbacks;

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-onStart");
    }

    /**
     * Binds this process to the first network, and each later one, that matches the request: wifi
     * without internet when wifi is true, cellular with internet otherwise.
     */
    public void openWifiNetwork(boolean wifi)
    {
        String methodName = (new StringBuilder())
                .append("openWifi ")
                .append(wifi)
                .toString();
        ObdController.logAdapter.add((new StringBuilder())
                .append((new Timestamp(System.currentTimeMillis())).toString())
                .append(": Entering WifiActions-")
                .append(methodName).toString());
        final ConnectivityManager cm = (ConnectivityManager) host.getActivity().getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        // NetworkRequest exists only from Lollipop, so on older releases the method only logs.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            NetworkRequest.Builder request = new NetworkRequest.Builder();

            if(wifi) {
                // NetworkRequest.Builder includes the internet capability by default. Removing it
                // lets a wifi network without internet access still match.
                request.addTransportType(TRANSPORT_WIFI);
                request.removeTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                request.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            } else {
                request.removeTransportType(TRANSPORT_WIFI);
                request.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
                request.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }

            if(cm != null)
                cm.registerNetworkCallback(request.build(), new ConnectivityManager.NetworkCallback() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onAvailable(Network network) {
                        // setProcessDefaultNetwork serves API 21 and 22, and bindProcessToNetwork
                        // replaces it from API 23. Either one routes this process's new sockets
                        // over the given network.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        {
                            ConnectivityManager.setProcessDefaultNetwork(network);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            cm.bindProcessToNetwork(network);
                        }
                        networkBound = true;
                    }
                });
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-"+methodName);
    }

    /**
     * Both names go through StringUtils.stripQuotes, so a saved "\"NAME\"" matches NAME. Returns
     * the first matching saved network's id, or -1 when none matches or the list is null.
     */
    public int findNetworkId(String ssid) {
        WifiManager wifiManager = (WifiManager)host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);
        List<WifiConfiguration> wifiConfigurationList = wifiManager.getConfiguredNetworks();

        if (wifiConfigurationList != null)
            for (WifiConfiguration config : wifiConfigurationList) {
                if (StringUtils.stripQuotes(config.SSID).equals(StringUtils.stripQuotes(ssid)))
                    return config.networkId;
            }
        return -1;
    }

    /**
     * Timers and tasks are only dropped here, not cancelled; removeRunnables is what stops them.
     * callbacks.onRestart is called unconditionally, so setCallbacks must have run first.
     */
    public void resetInstance() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions- resetInstance");
        scanResults = null;

        disabledSsid = null;

        status = "";
        scanAttempts = 0;

        // Unregisters only when flagged as registered. An exception is logged and swallowed so the
        // rest of the reset still runs.
        if (scanReceiver != null && scanRegistered) {
            try {
                host.getActivity().unregisterReceiver(scanReceiver);
            } catch (Exception ex) {
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Error in un-registering receiver");
            }
        }
        scanReceiver = null;
        scanRegistered = false;
        scanPending = false;

        scanTimer = null;
        scanTask = null;
        unregisterTask = null;

        ssid = null;

        active= false;

        wifiEnabled = false;

        enableTimer = null;
        enableWifiTask = null;

        wifiStatusChecks = 1;
        enableTaskStarted = false;

        connectTimer = null;
        connectTimerRunning = false;
        connectTask = null;
        retryCount = 0;

        forgetTimer = null;
        forgetTask = null;

        callbacks.onRestart();

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions- resetInstance");
    }

    /**
     * Entry point of the ELD search. It checks permissions, switches wifi on, then either polls
     * until the radio is enabled or goes straight to checkWifiStatusTask.
     */
    public void initializeEldProcess() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-initializeEldProcess");

        // Assigned directly, not through setStatus, so the change adds no log line.
        status = "wifiActionInitialized";
        scanAttempts = 0;

        if(hasWifiPermissions()) {
            WifiManager wm = (WifiManager)host.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            host.setStatus("Enabling wifi");
            // setWifiEnabled only requests the change. The state read next may still be ENABLING,
            // which is why the polling timer below can be needed.
            if(wm != null)
                wm.setWifiEnabled(true);

            if(wm != null)
                wifiEnabled = wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

            host.setStatus("Wifi status: "  + wifiEnabled);

            // Stops an enable timer left from an earlier call before deciding whether to start
            // one.
            if(enableTimer != null) {
                stopEnableTask();
            }

            if(!wifiEnabled  && !enableTaskStarted) {
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-initializeEldProcess");
                enableTaskStarted = true;
                enableTimer = new Timer();
                createEnableWifiTask();

                // Runs checkWifiStatusTask every 2000 ms, starting now, until that task sees the
                // radio enabled and calls stopEnableTask.
                enableTimer.schedule(enableWifiTask, 0, 2000);

            } else if(wifiEnabled) {
                // Wifi is already on, so one check runs on the host and moves straight on to the
                // SSID check and the scan list.
                host.executeWithDelay("checkExistingSsid", checkWifiStatusTask, 100);
            }

        } else {
            // Without permissions nothing else is scheduled from here; the search only continues
            // when initializeEldProcess is called again.
            requestPermissions();
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-initializeEldProcess");
    }

    /**
     * Returns the SSID from WifiManager's connection info, or "" when no connection info or SSID
     * is reported.
     */
    public String getExistingSsid() {
        String ssid = "";
        host.setStatus("Getting Existing SSID");
        WifiManager wifiMgr = (WifiManager) host.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiMgr.getConnectionInfo() != null && wifiMgr.getConnectionInfo().getSSID() != null) {

            ssid = wifiMgr.getConnectionInfo().getSSID();

            String eldConnection = host.getPreferences().getString("eldConnection", null);
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": ELD Connection Type: " + eldConnection);

            // "direct" devices take the SSID from the wifi network info
            if (eldConnection != null && eldConnection.equals("direct")) {

                // For "direct" the name comes from the wifi NetworkInfo extra info while its state
                // is CONNECTED, and is "" otherwise, so an old name is not returned while
                // disconnected.
                ConnectivityManager cm = (ConnectivityManager)host.getActivity().getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo wifiConnection = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Connected wifi: " + wifiConnection.toString());
                host.setStatus("Connection Status: " + wifiConnection.getState().toString());

                if(wifiConnection.getState().toString().equals("CONNECTED")) {
                    ssid = wifiConnection.getExtraInfo();
                } else {
                    ssid = "";
                }
            }

        }

        host.setStatus("Existing SSID: " + ssid);
        return ssid;
    }

    /**
     * Makes sure a receiver exists, registers it and starts a scan when permissions allow, then
     * marks a scan as pending and starts scanTask polling. scanTask hands the new list to
     * narrowDownTask once the receiver delivers one.
     */
    public void requestNewScanList() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-requestNewScanList");
        host.setStatus("Requesting new Scan List");

        if (scanReceiver == null) {
            createScanReceiver();
        }

        host.setStatus("Checking necessary permissions");

        if (hasWifiPermissions()) {
            host.setStatus("Wifi Permissions granted");
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": --->Creating new wifi broadcast receiver");
            registerScanReceiver();
        } else {
            if (permissionRequests == 0)
                requestPermissions();

            // Incremented even on the first request, so later calls skip the dialog.
            permissionRequests += 1;
        }

        // Set even when the receiver could not be registered. scanTask then keeps waiting until a
        // broadcast clears it.
        scanPending = true;
        // Checking for new scan list continuously
        scheduleNewScanCheck();

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-requestNewScanList");
    }

    /**
     * Disables the saved ELD network entry by id rather than switching the radio off. Nothing
     * happens when ssid does not contain the ELD prefix.
     */
    public void disableWifi() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-disableWifi");

        // When no ELD has been selected yet, the currently connected network's name is used.
        if(ssid == null)
            ssid = getExistingSsid();

        if (ssid != null && ssid.contains(AppConfig.ssidPrefix)) {
            int id = findNetworkId(ssid);
            host.setStatus("Disabling network " + ssid + ":" + id);
            WifiManager wm = (WifiManager) host.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wm.disableNetwork(id);
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-disableWifi");
    }

    public WifiManager getWifiManager() {
        return (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);
    }

    /**
     * Reports the radio state and, once it is ENABLED, stops the enable timer and starts the SSID
     * check and the scan list step. It runs either on enableTimer's thread or posted once through
     * the host.
     */
    private Runnable checkWifiStatusTask = new Runnable() {
        @Override
        public void run() {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering checkWifiStatus");
            WifiManager wifiManager = (WifiManager) host.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            String wifiState = null;

            if(wifiManager != null)
                switch (wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_DISABLED:
                    wifiState = "Disabled";
                    break;

                case WifiManager.WIFI_STATE_ENABLED:
                    wifiState = "Enabled";
                    // Only ever set to true here; the move on to the next steps depends on the
                    // state check further down, not on this field.
                    wifiEnabled = true;
                    break;

                case WifiManager.WIFI_STATE_ENABLING:
                    wifiState = "Enabling";
                    break;

                case WifiManager.WIFI_STATE_DISABLING:
                    wifiState = "Disabling";
                    break;

                case WifiManager.WIFI_STATE_UNKNOWN:
                    wifiState = "Unknown";
                    break;

                default:
                    wifiState = "null";

            }

            host.setStatus("Wifi status: " + wifiState + "\t" + wifiStatusChecks);
            // Keeps the displayed count in 1 to 10. A run that shows 10 resets it to 0, and the
            // increment below makes the next run show 1.
            if(wifiStatusChecks % 10 == 0)
                wifiStatusChecks = 0;

            if(wifiManager != null && wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                host.setStatus("Wifi Enabled");

                // Once enabled, polling stops, checkSsidTask runs after 100 ms and getScanListTask
                // after 2000 ms. That spacing normally sets ssidConnected before the scan list
                // step reads it.
                stopEnableTask();
                host.executeWithDelay("checkExistingSsid", checkSsidTask, 100);
                host.executeWithDelay("getScanList", getScanListTask, 2000);
            }
            wifiStatusChecks++;
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting checkWifiStatus");
        }
    };

    /**
     * Shared by tryConnectTask and connectTask; connectTimerRunning marks that a connectTask is
     * currently scheduled on it.
     */
    private Timer connectTimer = null;
    private boolean connectTimerRunning = false;
    private TimerTask connectTask = null;
    /**
     * Counts connectTask ticks across timers. It is reset to 0 only on a reconnect restart and by
     * resetInstance.
     */
    private int retryCount = 0;
    /**
     * Makes sure a scan list is available and picks the next step from it. A non-empty list leads
     * to narrowDownTask, or to stepAfterConnectionTask when an ELD is already connected. An empty
     * or missing list falls back to the broadcast-driven requestNewScanList.
     */
    private Runnable getScanListTask = new Runnable() {
        @Override
        public void run() {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-getScanList");

            WifiManager wm = (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);

            // for ELD connection
            host.setStatus("Requesting Network List");
            // With no list yet, a scan is started and the cached results are read at once, so the
            // list used is whatever WifiManager already held.
            if (scanResults == null) {
                host.setStatus("Current list is null");
                if(wm != null)
                    wm.startScan();
                loadExistingScanList();
            }

            if((scanResults != null) && (scanResults.size() != 0)) {
                host.setStatus("Scan list not empty");

                if(!ssidConnected) {
                    WifiManager wifiManager = (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);

                    if(wifiManager != null)
                        if(wifiManager.isWifiEnabled())
                            host.executeWithDelay("narrowDownToELD", narrowDownTask, 200);
                        else
                            host.executeWithDelay("enableWifiTask", enableWifiTask, 200);
                } else {
                    host.executeWithDelay("stepAfterConnection", stepAfterConnectionTask, 0);
                }

            } else {
                host.setStatus("Scan is empty");
                requestNewScanList();
            }

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-getScanList");

        }
    };

    /**
     * Enables the saved ELD network and starts connectTask polling every second to see whether the
     * phone has joined it.
     */
    Runnable tryConnectTask = new Runnable() {
        @Override
        public void run() {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-tryConnectToSsid");

            host.setStatus("Connection to network initiated");
            int id = findNetworkId(ssid);

            // While a stream is running the network is not re-enabled, but the connect polling
            // below still starts when the network is saved.
            if (!ObdStream.isRunning()) {

                if(id == -1) {
                    host.setStatus("Network not added");
                    // The config is not saved yet, so this goes back through connectToEldTask,
                    // which schedules addNetworkTask and this task again.
                    host.executeWithDelay("connectToELD", connectToEldTask, 500);
                } else {
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": New network  : value = " + id);

                    WifiManager wifiManager  = (WifiManager)host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);

                    if(wifiManager != null) {
                        // The true argument asks the system to connect to this network and
                        // disables the other saved networks.
                        wifiManager.enableNetwork(id, true);
                    }

                    host.setStatus("Network: " + ssid + " Enabled.");
                }
            }

            if (id != -1) {

                host.setStatus("Enabled network: " + ssid);

                // Purges a timer that is still running, or builds a new one when connectTask has
                // stopped its timer, because a cancelled Timer cannot schedule again.
                if (connectTimer != null && connectTimerRunning) {
                    connectTimer.purge();
                } else {
                    connectTimer = new Timer();
                    if(connectTask != null)
                        connectTask.cancel();
                }

                /**
                 * Avoid Creating multiple instances of connectToHost task
                 * Run which ever is set into time schedule task
                 */

                if (!connectTimerRunning) {
                    connectTimerRunning = true;
                    createConnectTask();
                    connectTimer.schedule(connectTask, 0, 1000);
                }

            }

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-tryConnectToSsid");
        }
    };

    /**
     * Each tick compares the network the phone is on with the ELD. On the ELD and CONNECTED, it
     * moves to stepAfterConnectionTask and stops. On no network or the ELD not yet connected, it
     * retries. On another network, it disables that one and reconnects. Retries and reconnects
     * only act on some ticks, chosen by retryCount, and wait on the others.
     */
    private void createConnectTask() {
        connectTask = new TimerTask() {
            @Override
            public void run() {


                host.setStatus("Trying connection to SSID");

                host.setStatus("Connecting to network");
                String existingSsid = getExistingSsid();
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Existing ssid:" + existingSsid + ":");

                NetworkInfo wifiNetwork;

                boolean stopThread = true;
                boolean retry, reconnect;

                retry = reconnect = false;

                String currentStatus = "";
                boolean isAvailable = false;

                // Existing ssid is fetched
                if (existingSsid != null && existingSsid.trim().contains(AppConfig.ssidPrefix)) {

                    // Any network containing the ELD prefix takes this branch, not only the one
                    // stored in ssid.
                    host.setStatus("Existing ssid is the selected ssid");
                    ConnectivityManager cm = (ConnectivityManager)host.getActivity().getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                    currentStatus = wifiNetwork.getState().toString();
                    isAvailable = wifiNetwork.isAvailable();

                    if (!wifiNetwork.getState().toString().equals("CONNECTED")) {

                        host.setStatus("SSID not connected");

                        // This test only changes what gets logged; retry is set either way.
                        if (host.getPreferences().getString("eldConnection","").equals("direct") || !wifiNetwork.isAvailable() || !wifiNetwork.getState().toString().equals("DISCONNECTED")) {
                            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": no ssid connected");
                        }
                        else
                            host.setStatus("ssid is available but disconnected");

                        retry = true;
                    } else if (wifiNetwork.getExtraInfo().contains(ssid)) {
                        host.setStatus("SSID connected");
                    }

                } else if(existingSsid != null && existingSsid.trim().length() == 0) {
                    // An empty name covers both no connection and a "direct" device that is not
                    // yet CONNECTED.
                    host.setStatus("Currently no ssid connected");
                    retry = true;
                } else {
                    host.setStatus("Existing ssid is not the selected ssid");
                    WifiManager wm = (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);
                    // The other network is disabled so the phone can move onto the ELD, and its
                    // name is kept in disabledSsid.
                    wm.disableNetwork(findNetworkId(existingSsid));
                    disabledSsid = existingSsid;
                    reconnect = true;
                }

                host.setStatus("ELD Connection status: " + ((retry) ? "Connecting" : "Connected") + " : " + reconnect);

                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Retry: " +retry
                        + "\tReconnect: " +reconnect
                        + "\nExisting: "+existingSsid +"\tStatus: "+currentStatus
                        + "\tRetry attempt: "+retryCount
                );

                Log.d("ELD- OBD",": Retry: " +retry
                        + "\tReconnect: " +reconnect
                        + "\nExisting: "+existingSsid +"\tStatus: "+currentStatus
                        + "\tRetry attempt: "+retryCount
                );


                if (retry || reconnect) {

                    String executeTask;
                    Runnable task;

                    // Restart from connectToELD every tenth attempt when another ssid was connected
                    if(reconnect && retryCount % 10 == 0) {
                        // retryCount is 0 on the first tick, so a wrong network seen then goes
                        // straight back to connectToEldTask. The reset here and the increment at
                        // the end leave it at 1.
                        host.executeWithDelay("connectToELD", connectToEldTask, 500);
                        retryCount = 0;
                    }

                    // Every fifth attempt, retry the connection or continue if the ELD is available
                    else if(retry && retryCount % 5 == 0) {

                        // Only on multiples of 10, with the ELD network seen and available, does
                        // the task skip the reconnect and continue. For example, retryCount 0 or
                        // 10 with the ELD available goes to stepAfterConnectionTask, while 5 or 15
                        // schedules tryConnectTask again.
                        if(retryCount % 10 == 0 && existingSsid.contains(AppConfig.ssidPrefix) && isAvailable){
                            executeTask = "stepAfterConnection";
                            task = stepAfterConnectionTask;
                        } else {
                            executeTask = "tryConnectToSsid";
                            task = tryConnectTask;
                        }
                        host.executeWithDelay(executeTask, task, 500);
                    } else {

                        // On other counts the timer keeps ticking each second without scheduling
                        // anything. For example, a retry at counts 1 to 4 only waits; at 5
                        // tryConnectTask is scheduled and this timer stops.
                        stopThread = false;
                    }

                } else {
                    host.executeWithDelay("stepAfterConnection", stepAfterConnectionTask, 500);
                    stopThread = true;
                }

                // Every branch that scheduled a next step ends this timer. tryConnectTask then
                // builds a new one if polling is needed again.
                if (stopThread) {
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Stopping eld connection thread");
                    connectTimerRunning = false;
                    connectTask.cancel();
                    connectTimer.purge();
                    connectTimer.cancel();
                }
                // Incremented on every tick, including the one that stops the timer, so the count
                // carries into the next timer that tryConnectTask starts.
                retryCount++;
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": End of thread Trying connection to SSID");

            }
        };
    }

    private Timer forgetTimer = null;
    private TimerTask forgetTask = null;
    /**
     * Removes the saved ELD network and returns the id still found for ssid afterwards, so -1
     * reports success. It runs on forgetTimer's thread and is called again every 2 seconds until
     * it returns -1.
     */
    int forgetExistingNetwork() {
        int status;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-forgetExisting");
        host.setStatus("Forgetting ELD process started");

        WifiManager wifiManager = (WifiManager) host.getActivity().getApplicationContext().getSystemService(WIFI_SERVICE);
        if (ssid == null || ssid.trim().length() == 0) {
            host.setStatus("Fetching ELD name");
            // connect is false, so this only fills ssid from the current scan results. With no
            // match it may still request a new scan or call host.proceedToNext.
            narrowDownToEld(wifiManager.getScanResults(), false);
        }

        // narrowDownToEld leaves ssid at "" at worst, so this check never sees null.
        if (ssid.contains(AppConfig.ssidPrefix)) {
            host.setStatus("Forgetting ELD: " + ssid);
            int netId = findNetworkId(ssid);
            wifiManager.disableNetwork(netId);
            wifiManager.removeNetwork(netId);
            wifiManager.saveConfiguration();
        }

        // Looked up again after removal, so a network that is still saved returns its id and the
        // forget timer tries again.
        status = findNetworkId(ssid);
        host.setStatus("Forget Status: " + status);


        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-forgetExisting");

        return status;
    }


    /**
     * Cancels the scan, enable-wifi and connect timers and their tasks, and clears their fields.
     * The forget timer is left running, and the unregister task is cancelled without its timer.
     * Host-posted Runnables are not touched here.
     */
    public void removeRunnables() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering WifiActions-removeRunnable");

        if(scanTimer != null) {
            scanTimer.purge();
            scanTimer.cancel();
            scanTimer = null;
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": timerNewScanList removed");


        if(scanTask != null) {
            scanTask.cancel();
            scanTask = null;
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": timerTaskNewScanList removed");

        if(unregisterTask != null) {
            unregisterTask.cancel();
            unregisterTask = null;
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": taskUnregister removed");

        if(enableTimer != null) {
            enableTimer.purge();
            enableTimer.cancel();
            enableTimer = null;
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": enableWifiTimer removed");

        if(enableWifiTask != null) {
            enableWifiTask.cancel();
            enableWifiTask = null;
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": enableWifiTask removed");

        if(connectTimer != null) {
            connectTimer.purge();
            connectTimer.cancel();
            connectTimer = null;
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": timer removed");

        if(connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": conToSsid removed");


        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting WifiActions-removeRunnable");

    }

}
