/*
 * Runs a Wi-Fi based OBD/ELD connection procedure for a host activity. onStart builds the shared
 * WifiActions connection and the firmware, scan, group-info and broadcast helpers, then wires
 * their callbacks. onResume resets them and, after 500 ms on the main looper, starts a firmware
 * check, an ELD connection, or an immediate finish. Each setStatus call adds a timestamped line to
 * the static logAdapter, updates the status TextView on the UI thread and stamps lastLogTime; a
 * one-second check timer compares that stamp with AppConfig.logTime to decide whether to finish,
 * retry or keep waiting. proceedToNext ends the procedure, and onStart must run before onResume
 * because the adapter, connection and receivers come from it.
 */
package com.galrobex.trucktax.obd;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenvirio.trucktax.ids.ResourceIds;
import com.galrobex.trucktax.obd.activity.ConfigScreen;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.constants.SharedPrefs;
import com.galrobex.trucktax.obd.firmware.FirmwareActions;
import com.galrobex.trucktax.obd.errors.ErrorLogger;
import com.galrobex.trucktax.obd.wifi.WifiActions;
import com.galrobex.trucktax.obd.wifi.WifiDirectActions;
import com.galrobex.trucktax.obd.wifi.WifiDirectBroadcastReceiver;
import com.galrobex.trucktax.obd.wifi.WifiGroupInfoListener;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/******************
 * This is the OBD controller which deals with all the requests and initiates according to the flow
 ****************/
public class ObdController implements ActivityCompat.OnRequestPermissionsResultCallback, Serializable {
    private final String tag = "ObdController";
    /**
     * Static, so every instance writes to the adapter made by the latest defineViews; many methods
     * add to it without a null check, so it must exist before they run.
     */
    public static ArrayAdapter<String> logAdapter;
    private android.support.v7.app.AppCompatActivity activity;
    /**
     * Static and replaced on each onStart, so stop() can reach the current connection without an
     * instance.
     */
    private static WifiActions connection;

    private FirmwareActions firmwareUpdater;
    private WifiGroupInfoListener setupManager;
    private WifiDirectActions scanReceiver;
    private WifiDirectBroadcastReceiver wifiDirectManager;
    private SharedPrefs preferences;

    /**
     * The one-second check task and its timer; startCheckTask and cancelTimers always replace or
     * clear them together.
     */
    private TimerTask checkTask;
    private Timer checkTimer;

    /**
     * Main-looper handler, so delayed starts and view updates posted from other threads run on the
     * UI thread.
     */
    public Handler handler;

    private ObdSetupTask setupTask;
    private ObdStream obdStream;
    private TextView statusView;

    /**
     * Set to true by proceedToNext once the procedure has ended.
     */
    boolean finished = false;
    /**
     * Once set, every later check tick calls proceedToNext; a new controller clears it.
     */
    private static boolean stopped;

    /**
     * Milliseconds of the last setStatus that counted as progress; while it is 0 the timeout
     * branch of the check task cannot fire.
     */
    private long lastLogTime = 0;
    /**
     * Latest status text, read by the check task to choose between waiting, retrying and
     * finishing.
     */
    private String lastStatus = null;
    private String[] pendingArgs = null;

    /**
     * Setup arguments kept so setupRunnable can run later and retry with the same values.
     */
    private String setupAddress;
    private String setupKey;
    /**
     * Stream IP kept for streamRunnable and for restarting the stream after an execute failure.
     */
    private String streamIp;
    /**
     * The launching intent's "intentString" extra, logged once when onResume finds the log empty.
     */
    private String intentValue;

    /**
     * Only stores the activity, optional preferences and the handler and clears the static stop
     * flag; helpers and views are built later in onStart.
     */
    public ObdController(android.support.v7.app.AppCompatActivity context, String preferenceName) {

        Log.i("ELD- OBD", "Entering ObdController-ObdController");

        // Declares the version of the SDK
        String version = "1.7 at " + AppConfig.buildTimestamp;
        Log.d("ELD- OBD", "ObdController version: " + version);

        // Gets the string passed with the launching intent
        intentValue = context.getIntent().getStringExtra("intentString");

        resetArgs();

        stopped = false;

        activity = context;

        // With a null or blank name preferences stays null, and proceedToNext then skips it.
        if (preferenceName != null && preferenceName.trim().length() > 0) {
            // Initializes the Shared Preference instance
            Log.i("ELD- OBD", "Initializing shared preference");
            preferences = new SharedPrefs(context, preferenceName);
        }

        handler = new Handler(Looper.getMainLooper());

        Log.i("ELD- OBD", "Exiting ObdController-ObdController");
    }

    // Stops the connection procedure
    public static void stop() {
        // Only raises the flag; the check task sees it on its next tick, within about a second,
        // and calls proceedToNext.
        stopped = true;

        if (connection != null) {
            // Drops the pending runnables of the connection built by the latest onStart.
            connection.removeRunnables();
        }
    }

    // Defines the view
    private void defineViews() {

        Log.i("ELD- OBD", "Entering ObdController-defineViews");

        // Initializes the spinner that displays all the ELDLog
        logAdapter = new ArrayAdapter<String>(activity, ResourceIds.LayoutIds.spinner_log_text, new ArrayList<String>());
        // The splash text view becomes the status view that setStatus writes to.
        setStatusView(activity.findViewById(ResourceIds.ViewIds.splash_text));

        Log.i("ELD- OBD", "Exiting ObdController-defineViews");
    }

    // When the application finishes, it does some cleanup methods
    // Unregisters listener
    private void destroy() {
        // Called from proceedToNext after the timers are already cancelled; unregister errors are
        // only logged so the cleanup carries on.
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering ObdController-onDestroy");

        cancelTimers();

        // The scan receiver is unregistered only when it exists and its result code is above -1;
        // scanRegistered is cleared even when unregistering throws.
        if (WifiActions.scanReceiver != null && WifiActions.scanReceiver.getResultCode() > -1) {
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Un-registering wifi scan list");
            try {
                activity.unregisterReceiver(WifiActions.scanReceiver);
            } catch (Exception e) {
                logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Error in un-registering receiver");
            }
            WifiActions.scanRegistered = false;
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Un-register wifi scan list successful");
        }

        // Only IllegalArgumentException is caught here, so any other exception from
        // unregisterReceiver reaches the caller of proceedToNext.
        if (getWifiDirectReceiver() != null && getWifiDirectReceiver().getResultCode() > -1) {
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Un-registering wifi direct receiver");
            try {
                activity.unregisterReceiver(getWifiDirectReceiver());
            } catch (IllegalArgumentException e) {
                logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Error in un-registering receiver");
            }
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Un-register wifi direct receiver successful");
        }

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting ObdController-onDestroy");

    }

    // Build timer which checks if an answer has been received from the information requested
    private void startCheckTask() {

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": startCheckLog");

        // Cancelling the old task and timer before scheduling keeps a repeated call from leaving
        // two checks ticking.
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": task reset");

        checkTask = new TimerTask() {

            @Override
            public void run() {

                // Runs on the Timer's own thread, not the UI thread, which is why UI work below
                // goes through the handler.
                long time = System.currentTimeMillis();

                if (AppConfig.testMode) {
                    logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Log time: " + lastLogTime + " diff: " + (time - lastLogTime) + " max: " + AppConfig.logTime);
                }

                // Timeout when the last progress stamp is older than AppConfig.logTime ms: with
                // logTime 30000 and a stamp at t=10000, the first tick after t=40000 takes this
                // branch.
                if (lastLogTime > 0 && (time - lastLogTime) > AppConfig.logTime) {
                    // On a ConfigScreen the activity is finished without calling proceedToNext.
                    if (activity instanceof ConfigScreen) {
                        activity.finish();
                    } else {
                        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Not instance of Config Screen");

                        boolean shouldClose = true;

                        // The last status picks the outcome: "Waiting for response" keeps waiting;
                        // a pending scan list sets ssidNotInRange and still closes; "eld not
                        // connected" or "peer is empty" (any case) restarts the ELD process after
                        // 100 ms; any text containing "firmware" keeps waiting; anything else
                        // closes.
                        if (lastStatus != null && lastStatus.trim().equals("Waiting for response")) {
                            shouldClose = false;
                        } else if (lastStatus != null && (lastStatus.contains("Waiting for new scan list"))) {
                            WifiActions.setStatus("ssidNotInRange");
                        } else if (lastStatus != null && (lastStatus.toLowerCase().contains("eld not connected") || lastStatus.toLowerCase().contains("peer is empty"))) {
                            // Posted to the main handler so initializeEldProcess runs on the UI
                            // thread rather than the timer thread.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    getObdConnection().initializeEldProcess();
                                }
                            }, 100);
                            shouldClose = false;
                        } else if (lastStatus != null && lastStatus.contains("firmware")) {
                            shouldClose = false;
                            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Currently in firmware process.");
                        }

                        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Close activity status " + WifiActions.getStatus() + " and condition " + shouldClose);


                        if (shouldClose) {
                            proceedToNext();
                        }
                    }

                } else if (stopped || WifiActions.getStatus().equals("requestPermission") || WifiActions.getStatus().equals("ssidNotInRange") || isStreaming()) {
                    proceedToNext();
                }


            }
        };

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": task created");

        if (checkTimer != null) {
            checkTimer.purge();
            checkTimer.cancel();
        }

        checkTimer = new Timer();
        // First tick runs at once, then every 1000 ms.
        checkTimer.schedule(checkTask, 0, 1000);

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": task scheduled");
    }

    // Cancels timers
    private void cancelTimers() {
        // Nulling both lets a later cancelTimers or startCheckTask skip objects that are already
        // cancelled.
        if (checkTask != null) {
            checkTask.cancel();
            checkTask = null;
        }

        if (checkTimer != null) {
            checkTimer.purge();
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    // Resumes the app
    public void onResume(int version) {

        // Only the first resume after the adapter is created, while it is still empty, gets the
        // header lines with version, model, OS and the intent extra.
        if (logAdapter != null && logAdapter.isEmpty()) {
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Lib Version: 1.7\nModel: " + AppConfig.deviceInfo + "\nOS Version:" + AppConfig.androidInfo);
            logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": " + intentValue);
        }

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering ObdController-onResume");

        // Both objects come from onStart, so onStart must have run before this.
        connection.resetInstance();
        wifiDirectManager.reset();

        // Clears the setup task's info-mode and running flags; isSetupConnected reads info mode
        // through isInfoMode.
        if (setupTask != null) {
            setupTask.setInfoMode(false);
            setupTask.setRunning(false);
        }


        // Setting connectionInitiated before the check starts keeps its immediate first tick from
        // seeing an old requestPermission or ssidNotInRange status and closing at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Starting check log");
                WifiActions.setStatus("connectionInitiated");

                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                }

                startCheckTask();

                logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Initializing procedure.");

                // connectToELD with flag false runs the firmware check first; connectToELD with
                // flag true goes straight to the ELD connection; without connectToELD the
                // procedure ends at once.
                if (AppConfig.connectToELD && !AppConfig.flag) {
                    logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Initializing firmware check.");
                    getFirmwareUpdater().startFirmwareCheck();
                } else if (AppConfig.connectToELD) {
                    logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Skip firmware. Initializing Eld connection.");
                    getObdConnection().initializeEldProcess();
                } else {
                    logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Skipped All. Closing connection procedure");
                    proceedToNext();
                }
            }
        }, 500);

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting ObdController-onResume");

    }

    // Defines the status view
    public void setStatusView(View spinner) {
        statusView = (TextView) spinner;
    }

    // Sets the setup task
    void setSetupTask(ObdSetupTask task) {
        setupTask = task;
    }

    // Sets the obd stream task
    void setStreamTask(ObdStream task) {
        obdStream = task;
    }

    // Starts the OBDStream
    public void startObdStream(String ip) {
        String method = "startObdStream with ip: " + ip;
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering ObdController-" + method);
        // While an ObdStream already exists, a call only updates streamIp and logs; nothing new is
        // started.
        streamIp = ip;
        setStatus("Start Obd Stream");
        if (obdStream == null) {
            obdStream = new ObdStream(this, connection);
            // A setup task that is still running is cancelled before the stream is posted.
            if (setupTask != null && !setupTask.isCancelled()) {
                setStatus("Setup process still running");
                setupTask.handleCancelled("Peer info received. Cancelling setup process.");
            }
            setStatus("Starting Obd Stream");
            executeWithDelay("executeObdStream", streamRunnable, 1000);
        }
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting ObdController-" + method);
    }

    // Starts the task with the delay needed for it
    public void executeWithDelay(String tag, final Runnable task, long delay) {

        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Executing with delay: " + delay + " for " + tag);

        // While a stream is running the task is dropped rather than queued; a delay of 0 posts it
        // without a delay.
        if (!ObdStream.isRunning()) {
            if (delay == 0) {
                handler.post(task);
            } else {
                handler.postDelayed(task, delay);
            }
        }
    }


    public void startObdSetup(String info, String flag) {
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering ObdController-startObdSetup");
        setupAddress = info;
        setupKey = flag;
        // An existing setup task is reused; a new one is built with the setupManager made in
        // onStart.
        if (setupTask == null) {
            setupTask = new ObdSetupTask(this, setupManager);
        }
        executeWithDelay("executeObdSetup", setupRunnable, 100);
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting ObdController-startObdSetup");
    }

    private Runnable setupRunnable = new Runnable() {
        @Override
        public void run() {
            setStatus("Starting obd setup");
            // The static running flag lets only one setup execute at a time.
            if (!ObdSetupTask.isRunning()) {
                try {
                    setupTask.execute(new String[]{setupAddress, setupKey});
                } catch (IllegalStateException e) {
                    // When execute rejects the task with a "Cannot execute task: " message, the
                    // old task is reset and dropped, and startObdSetup builds a new one and posts
                    // it again after 100 ms; any other IllegalStateException is ignored.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Cannot execute task: ")) {
                        setupTask.resetInstance();
                        setupTask = null;
                        startObdSetup(setupAddress, setupKey);
                    }
                }
            }
        }
    };


    private Runnable streamRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ObdStream.isRunning()) {
                setStatus("IP to be streaming: " + streamIp);
                try {
                    obdStream.execute(new String[]{streamIp});
                    setStatus("Obd stream executed");
                } catch (IllegalStateException e) {
                    setStatus("Obd stream Error in execution:" + e.toString());
                    // Same recovery for the stream: with obdStream null, startObdStream builds a
                    // new ObdStream and posts it after 1000 ms.
                    if (e.getLocalizedMessage() != null && e.getLocalizedMessage().contains("Cannot execute task: ")) {
                        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Calling  reset on error in executing obd stream");
                        obdStream.resetInstance();
                        obdStream = null;
                        setStatus("Restarting Obd Stream process");
                        startObdStream(streamIp);
                    }
                }
            }
        }
    };

    // OnStart
    public void onStart() {

        Log.i("ELD- OBD", "Entering ObdController-onStart");

        // Views first, so logAdapter exists before any helper starts logging through setStatus.
        defineViews();

        // Initializes the instance of the obdconnection
        connection = new WifiActions(this);

        // Initializes the instance of the firmware updater
        this.firmwareUpdater = new FirmwareActions(this, connection);

        // Starts WifiDirectActions class for wifi connections and scanning
        scanReceiver = new WifiDirectActions(this, connection);

        // Create a new WifiGroupInfoListener
        setupManager = new WifiGroupInfoListener(this, connection, scanReceiver);

        // Starts the Wifi direct receiver
        wifiDirectManager = new WifiDirectBroadcastReceiver(this, scanReceiver, setupManager);

        // Finally sets the listeners after initializing them
        connection.setCallbacks(scanReceiver);
        scanReceiver.setGroupInfoListener(setupManager);

        Log.i("ELD- OBD", "Exiting ObdController-onStart");

    }


    // Logs the status to the UI
    public void setStatus(String status) {

        // Only statuses set while no stream runs, and other than "Waiting for new scan list",
        // refresh lastLogTime; repeated scan-list waits after a stamp at t=10000 still time out as
        // if measured from 10000.
        if (!ObdStream.isRunning()) {
            if (!status.equals("Waiting for new scan list")) {
                Log.d("ELD- OBD", "log with text " + status);
                lastLogTime = System.currentTimeMillis();

            }
        }

        // lastStatus is updated on every call, even when lastLogTime is not.
        lastStatus = status;

        // Adds the status to the log list
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": : " + lastStatus);

        // The view update is posted to the UI thread and reads lastStatus when it runs, so a newer
        // status can replace an older one before it is shown.
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    logAdapter.notifyDataSetChanged();

                    if (statusView != null) {
                        statusView.setText(lastStatus);
                    }
                }
            });
        }
    }

    // When the application destroys
    public void onClear() {
        // Stops the check timer and unregisters the Wi-Fi Direct receiver; an unregister error is
        // only logged.
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering ObdController-onClear");
        cancelTimers();
        if (activity != null) {
            try {
                activity.unregisterReceiver(wifiDirectManager);
            } catch (Exception e) {
                ErrorLogger.logError(e);
            }
        }
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting ObdController-onClear");
    }

    // When firmware update has finished
    public void firmwareUpdateComplete() {
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Firmware update complete");
        firmwareUpdater.firmwareProcessComplete();
    }

    // Resets the arguments of the app
    public void resetArgs() {
        pendingArgs = null;
    }

    public SharedPrefs getPreferences() {
        return preferences;
    }

    // Gets the instance of the FirmwareActions class
    public FirmwareActions getFirmwareUpdater() {
        return firmwareUpdater;
    }

    // Returns the instance of the WifiDirectBroadcastReceiver
    public WifiDirectBroadcastReceiver getWifiDirectReceiver() {
        return wifiDirectManager;
    }

    // Check if ObdStream is running
    public boolean isStreaming() {
        // Needs both an ObdStream held by this controller and the static running flag of
        // ObdStream.
        return obdStream != null && ObdStream.isRunning();
    }

    public WifiDirectActions getScanReceiver() {
        return scanReceiver;
    }

    // returns the instance of the WifiActions
    public WifiActions getObdConnection() {
        return connection;
    }

    public android.support.v7.app.AppCompatActivity getActivity() {
        return activity;
    }

    public ObdStream getObdStream() {
        return obdStream;
    }

    // returns the instance of the ObdSetupTask
    public ObdSetupTask getSetupTask() {
        return setupTask;
    }

    // Check if obd setup task is running
    public boolean isSetupRunning() {
        // Needs both a setup task held here and the static running flag of ObdSetupTask.
        return setupTask != null && ObdSetupTask.isRunning();
    }

    // Handles the results of the requested permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering ObdController - onRequestPermissionsResult");
        // Request codes 0, 1 and 2 are handled alike; any other code is only logged.
        switch (requestCode) {
            case 0:
            case 1:
            case 2:
            {
                // If request is cancelled, the result arrays are empty
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setStatus("Permission granted");
                } else {
                    setStatus("Permission denied");
                    // A denial resets the connection's permissionRequests counter to 0; in both
                    // cases the ELD process is started again.
                    getObdConnection().permissionRequests = 0;
                }
                getObdConnection().initializeEldProcess();
                break;
            }
        }
        logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting ObdController - onRequestPermissionsResult");
    }

    /**
     * Reached from the check timer thread and from the no-ELD path of onResume; it ends the
     * procedure.
     */
    public void proceedToNext() {
        finished = true;

        cancelTimers();

        if (getPreferences() != null) {
            // Stores true under "proceedToNext" when preferences were created in the constructor.
            getPreferences().setBoolean("proceedToNext", true);
        }

        destroy();

        // A network disabled earlier is enabled again with attemptConnect true, unless its SSID
        // contains AppConfig.ssidPrefix.
        if (getObdConnection().disabledSsid != null && !getObdConnection().disabledSsid.contains(AppConfig.ssidPrefix)) {
            Log.d("ELD- OBD", "Enabling network: " + getObdConnection().disabledSsid);
            WifiManager wifiMgr = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                wifiMgr.enableNetwork(getObdConnection().findNetworkId(getObdConnection().disabledSsid), true);
            }
        }

        // The connection's own scan task and timer are stopped too, so no further scans are
        // scheduled.
        if (getObdConnection().scanTask != null) {
            getObdConnection().scanTask.cancel();
        }
        if (getObdConnection().scanTimer != null) {
            getObdConnection().scanTimer.purge();
            getObdConnection().scanTimer.cancel();
        }
    }

    public boolean isSetupConnected() {
        // True only while a setup task exists and reports info mode.
        return setupTask != null && setupTask.isInfoMode();
    }
}
