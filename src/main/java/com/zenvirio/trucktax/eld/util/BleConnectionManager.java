/*
 * Drives the BLE link to an ELD device and turns its record stream into app state. connect checks
 * location permission, then checkBluetoothStatus initializes the device manager with scanListener.
 * scanListener picks the strongest device, saves its name as "ssid" and connects with
 * streamListener and connectionListener. streamListener treats the first record after a start as
 * the stream start, checks firmware and feeds data records into ObdStream; a set scanRequested
 * makes it call disconnect, which clears streamStarted a second later. Status, the stream flag,
 * firmware byte counts and the log adapter are static, so they are shared across instances.
 */
package com.zenvirio.trucktax.eld.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltafen.ble.DeviceListener;
import com.caltafen.ble.DiscoveredDevice;
import com.caltafen.ble.EldDeviceManager;
import com.caltafen.ble.Record;
import com.caltafen.ble.RecordCallback;
import com.caltafen.ble.RecordType;
import com.caltafen.ble.ResultCode;
import com.caltafen.ble.StatusCallback;
import com.caltafen.ble.TextListener;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

// Manages the BLE connection to the ELD device and handles its data stream
public class BleConnectionManager {
    /**
     * Static and replaced by each constructor. setStatus writes to it, so a constructor must have
     * run before any status change.
     */
    public static ArrayAdapter<String> logAdapter;
    /**
     * When true, streamListener calls disconnect after handling the next record; disconnect clears
     * it again.
     */
    public boolean scanRequested = false;
    /**
     * Null unless set from outside; while non-null, every record's trimmed text is appended to it.
     */
    public ArrayList<String> recordBuffer = null;
    /**
     * connectionPending is cleared by the first record that arrives after it is set.
     */
    public boolean btEnableRequested = false, connectionPending;
    public boolean rstInfoRequested = false;

    /**
     * Last status passed to setStatus. It starts empty, so the first real status is always logged.
     */
    private static String currentStatus = "";
    /**
     * True from the first record of a connection until one second after disconnect;
     * isStreamStarted and startFirmwareUpdate read it.
     */
    private static boolean streamStarted;
    /**
     * Total size comes from the "Initiating firmware update" message and the running count from
     * "Bytes Uploaded" messages; together they give the percent shown on the splash text.
     */
    private static long firmwareTotalBytes, firmwareUploadedBytes;
    /**
     * While true, the next record sends one debug command to the device and clears the flag.
     */
    public boolean needsDataRequest = true;
    private EldDeviceManager bleClient;
    private DashboardActivity dashboard;
    private AppController appController;
    private ArrayList<String> dataRecords = new ArrayList<>();
    /**
     * Maps firmware download and flash messages to the statuses downloading, updating and
     * flashing. The number after each known prefix is read with Long.parseLong, so a message with
     * a non-numeric tail throws there.
     */
    private TextListener firmwareListener = new TextListener() {
        @Override
        public void onText(final String text) {
            Log.d(EldHelper.logTag, "Update " + text);
            if (text.startsWith("Status: Downloading firmware update file from server")) {
                setStatus("downloading");
            } else if (text.startsWith("Status: Initiating firmware update")) {
                setStatus("updating");
                // Splitting on the prefix leaves the text after it at index 1; "Status: Initiating
                // firmware update 2048" gives 2048.
                firmwareTotalBytes = Long.parseLong(text.split("Status: Initiating firmware update")[1].trim());
            } else if (text.startsWith("Status: Bytes Uploaded: ")) {
                firmwareUploadedBytes = Long.parseLong(text.split("Status: Bytes Uploaded: ")[1].trim());
            } else if (text.startsWith("Status: Update completed")) {
                setStatus("flashing");
            } else if (text.startsWith("Status: Error")) {
                // If an error occurred flashing the device, notify the user
                dashboard.runOnUiThread(new Runnable() {
                    public void run() {
                        // The error toast hides the splash text. The display block below still
                        // writes the error text, but its "Status: Error" check leaves the view
                        // hidden.
                        Toast.makeText(dashboard, "Error flashing device. Will retry during next connection sequence.", Toast.LENGTH_LONG).show();
                        getSplashText().setVisibility(View.GONE);
                        return;
                    }
                });
            }
            // Update the text display as the firmware upload continues in the background
            if (getSplashText() != null) {
                dashboard.runOnUiThread(new Runnable() {
                    public void run() {
                        String blePrefix = "BLE Flash ";
                        String display;
                        if (text.startsWith("Status: Bytes Uploaded: ")) {
                            // Example: 512 of 2048 bytes uploaded gives 512 * 100 / 2048 = 25%.
                            // The multiply by 100L happens before the division, in long
                            // arithmetic, so small ratios are not rounded down to zero.
                            display = blePrefix + "Status: Bytes Uploaded: " + (int) (firmwareUploadedBytes * 100L / firmwareTotalBytes) + "%";
                        } else {
                            display = blePrefix + text;
                        }
                        getSplashText().setText(display);
                        if (!text.startsWith("Status: Error")) {
                            getSplashText().setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };

    /**
     * Handles every record from the connected device. The first record while streamStarted is
     * false runs the one-time start-up steps. After that, any record may send a pending debug
     * command, and data records are split into fields for ObdStream.
     */
    private RecordCallback streamListener = new RecordCallback() {
        @Override
        public void onRecord(Record bytes, RecordType type) {
            String value = bytes.getData();
            if(recordBuffer != null) {
                recordBuffer.add(value.trim());
            }
            Log.d(EldHelper.logTag, "Type: " + type + "\tStream: " + value);
            if (!streamStarted) {
                // When the connection is initialized, log the stream started status
                setStatus("streamStarted");
                logStatus("Stream Started " + value);
                streamStarted = true;

                // Reports the saved "ssid" name with state 3 through the main handler, or "-" if
                // no name was saved.
                appController.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        appController.updateSsidStatus(3, appController.getPreferences().getString("ssid", "-"));
                    }
                });
                // Compare the device firmware with the latest available version
                if (EnvironmentConfig.checkFirmwareVersion) {
                    String api = bleClient.checkFirmwareVersion();
                    StringBuilder digitChars = new StringBuilder();
                    int index = 0;
                    // Keeps only the leading run of digits: greater than '/' and less than ':'
                    // admits exactly '0' to '9'. For "1042-beta" the loop stops at '-' and ver
                    // becomes 1042. A string that starts with a non-digit yields nothing and skips
                    // the comparison.
                    while (index < api.length() && api.charAt(index) > '/' && api.charAt(index) < ':') {
                        digitChars.append(api.charAt(index));
                        index += 1;
                    }
                    if (digitChars.toString().length() > 0) {
                        long ver = Long.parseLong(digitChars.toString());
                        // The device version must parse as a whole number. It is stored as
                        // "firmwareVersion", which DeviceInfo.getFirmwareVersion reads back.
                        long currentFirmwareVersion = Long.parseLong(bleClient.getFirmwareVersion());
                        appController.getPreferences().putLong("firmwareVersion", currentFirmwareVersion);
                        Log.d(EldHelper.logTag, "Update Status: API: " + digitChars.toString() + "\tStream: " + currentFirmwareVersion);
                        // Only a newer server version turns the check off. Otherwise
                        // checkFirmwareVersion stays true and the comparison repeats on the next
                        // stream start.
                        if (currentFirmwareVersion < ver) {
                            EnvironmentConfig.checkFirmwareVersion = false;
                            EnvironmentConfig.firmwareUpdateRequired = true;
                        }
                    }
                }
                // Together with the check below, this sends the debug command once each time
                // needsDataRequest is true, whether or not enableBleScan is set. Whichever check
                // runs first clears the flag.
                if (needsDataRequest && EnvironmentConfig.enableBleScan) {
                    needsDataRequest = false;
                    bleClient.sendDebugCommand();
                }
            }
            if (needsDataRequest) {
                needsDataRequest = false;
                bleClient.sendDebugCommand();
            }
            if (connectionPending) {
                connectionPending = false;
            }
            if (type == RecordType.ELD_DATA_RECORD) {
                // Strip the "Data: " prefix and split the comma separated values
                dataRecords.clear();
                // Example: "Data: 12,34,56" becomes the fields "12", "34" and "56". The same list
                // object is cleared and refilled on every data record.
                dataRecords.addAll(Arrays.asList(value.replace("Data: ", "").split(",")));
                ObdStream.setData(dataRecords);
                // Location updates run only while the stream has no position. During that time,
                // the fused tracker's position is copied in if it has one.
                if (!ObdStream.hasLocation()) {
                    appController.getObdSession().startLocationUpdates();
                    if (FusedLocationTracker.hasLocation()) {
                        ObdStream.setLatitude(FusedLocationTracker.getLatitude());
                        ObdStream.setLongitude(FusedLocationTracker.getLongitude());
                    }
                } else {
                    appController.getObdSession().stopLocationUpdates();
                }
            }
            // Checked after the record is handled, so a requested rescan still processes the
            // record that just arrived.
            if (scanRequested) {
                disconnect();
            }
        }
    };

    /**
     * Only codes 2 and 0 act: 2 sets status "connected", and 0 reports the disconnected state on
     * the UI thread. Other codes are only logged.
     */
    private StatusCallback connectionListener = new StatusCallback() {
        @Override
        public void onStatus(int type) {
            logStatus("Connection Status updated: " + type);
            switch (type) {
                case 2:
                    setStatus("connected");
                    break;
                case 0:
                    appController.getActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    appController.updateSsidStatus(2, "disconnected");
                                    return;
                                }
                            });
                    break;
            }
        }
    };

    /**
     * Connects to the strongest device found and asks for buffer, cached and data records. A null
     * list sets status "notInRange" instead.
     */
    private DeviceListener scanListener = new DeviceListener() {
        @Override
        public void onDevicesFound(ArrayList devices) {
            logStatus("On Scan Result");
            if (devices != null) {
                logStatus("Device available");
                // Loop through devices and return ssid of device with the highest signal strength
                int highIndex = 0;
                // With one device, index 0 is used directly. Otherwise the largest RSSI wins, and
                // the strict comparison keeps the first on ties: RSSIs -70, -55, -55 select index
                // 1.
                if (devices.size() > 1) {
                    int highSignal = Integer.MIN_VALUE;
                    for (int count = 0; count < devices.size(); count++) {
                        DiscoveredDevice device = (DiscoveredDevice) devices.get(count);
                        if (device.getRssi() > highSignal) {
                            highSignal = device.getRssi();
                            highIndex = count;
                        }
                    }
                }
                String result = ((DiscoveredDevice) devices.get(highIndex)).getName();
                logStatus("ELD found: " + result);
                // This saved name is what streamListener later reports and what DiagnosticLogger
                // puts in its payload.
                appController.getPreferences().putString("ssid", result);
                bleClient.connect(streamListener, EnumSet.of(RecordType.ELD_BUFFER_RECORD, RecordType.ELD_CACHED_RECORD, RecordType.ELD_DATA_RECORD), connectionListener, result);
            } else {
                logStatus("No BLE in range");
                setStatus("notInRange");
            }
        }
    };

    /**
     * Starts a fresh log adapter, gets the device manager for the activity and sets status
     * "initialized". No scan starts until connect is called.
     */
    public BleConnectionManager(AppController controller, DashboardActivity activity) {
        this.appController = controller;
        dashboard = activity;
        logAdapter = new ArrayAdapter<>(dashboard, R.layout.spinner_log_text, new ArrayList<String>());
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE initialize OBD Connection");
        // Initialize BLE connection
        bleClient = EldDeviceManager.getInstance(dashboard, "123456789A");
        setStatus("initialized");
    }

    public static String getCurrentStatus() {
        return currentStatus;
    }

    private void requestLocationPermission(Activity activity) {
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE Requesting permission");
        setStatus("requestPermission");
        ActivityCompat.requestPermissions(activity, new String[]{
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 2);
    }

    /**
     * A repeated status is ignored, so the log gets one line per change rather than one per call.
     */
    public static void setStatus(String status) {
        if (!currentStatus.equals(status)) {
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE Status updated to '" + status + "'");
            currentStatus = status;
        }
    }

    public static boolean isStreamStarted() {
        return streamStarted;
    }

    /**
     * Posts to the UI thread, which adds a timestamped log line and shows the message on the
     * current dashboard's splash text.
     */
    private void logStatus(final String message) {
        dashboard.runOnUiThread(new Runnable() {
            public void run() {
                logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE " + message);
                getSplashText().setText(message);
            }
        });
    }

    /**
     * Asks once per instance, with request code 101. btEnableRequested is never cleared in this
     * class, so later calls do nothing.
     */
    private void requestBluetoothEnable() {
        if (!btEnableRequested) {
            btEnableRequested = true;
            bleClient.requestBluetooth(101);
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location counts as granted.
        return (ContextCompat.checkSelfPermission(dashboard, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(dashboard, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED);

    }

    private TextView getSplashText() {
        // Looked up in the current dashboard on each call, so setDashboard redirects all later
        // splash updates.
        return (TextView) dashboard.findViewById(R.id.splash_text);
    }

    public void setDashboard(DashboardActivity activity) {
        this.dashboard = activity;
    }

    /**
     * Sends the VIN to the device and shows the outcome in a toast. A non-success code, or an
     * exception such as the one raised by vin.length() when vin is null, clears the reconnect
     * timer's vinRequested flag. Nothing happens when bleClient is null.
     */
    public void setVin(String vin) {
        if (bleClient != null) {
            try {
                Log.d(EldHelper.logTag, "Set Vin:-" + vin + "-\tlength:" + vin.length());
                final ResultCode result = bleClient.sendCommand(vin);
                Log.d(EldHelper.logTag, "Set Vin Result: " + result.toString());
                switch (result) {
                    case SUCCESS:
                        appController.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(appController, "Vin Flash success", Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                    default:
                        appController.getReconnectTimer().vinRequested = false;
                        appController.getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                Toast.makeText(appController, "Vin Flash failed. Reason : " + result, Toast.LENGTH_SHORT).show();
                            }
                        });
                        break;
                }
            } catch (Exception ex) {
                ErrorLogger.logError(ex);
                appController.getReconnectTimer().vinRequested = false;
                appController.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(appController, "Vin Flash failed.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    // Control connection sequence based on Bluetooth connectivity
    public void disconnect() {
        dashboard.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Disconnect to restart scanning
                bleClient.disconnect();
                scanRequested = false;
                // Reset status so scan will start
                if (!getCurrentStatus().equals("flashing")) {
                    setStatus("disconnected");
                }
                // streamStarted stays true for one more second, so the first record after that
                // delay runs the start-up steps again.
                appController.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        streamStarted = false;
                    }
                }, 1000);
            }
        });
    }

    /**
     * Shows the splash text, then either requests location permission (request code 2) or, when
     * permission is already granted, moves to "scanStarted" and checks Bluetooth.
     */
    public void connect() {
        getSplashText().setVisibility(View.VISIBLE);
        logStatus("Connection on Start");
        // Request required permission(s) if not granted
        if (!hasLocationPermission()) {
            logStatus("No permission");
            // Request location permission
            requestLocationPermission(dashboard);
        } else {
            logStatus("All permission granted");
            logStatus("Initializing scan for eld");
            setStatus("scanStarted");
            checkBluetoothStatus();
        }
    }

    public void checkBluetoothStatus() {
        getSplashText().setVisibility(View.VISIBLE);
        // init registers scanListener. When Bluetooth is off, the splash text is hidden and
        // enabling is requested once.
        ResultCode result = bleClient.init(scanListener);
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE BT status: " + result.toString());
        if (result == ResultCode.BLUETOOTH_NOT_ENABLED) {
            getSplashText().setVisibility(View.GONE);
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE Requesting BT enable");
            requestBluetoothEnable();
        }
    }

    public void startFirmwareUpdate() {
        // Start the firmware download and flash when the stream is running
        if (isStreamStarted()) {
            bleClient.downloadFirmware(firmwareListener, null);
        } else {
            appController.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(appController, appController.getResources().getString(R.string.connect_to_eld_error, ("eldgamma".startsWith("aobrd") ? "AOBRD" : "ELD")), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
