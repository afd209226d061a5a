/*
 * Reads the firmware version from the OBD device over a telnet link on a background thread and
 * passes it to the firmware flow. The constructor registers the task with its FirmwareActions
 * callback. doInBackground opens the link through connectToTelnet; for a wifi connection, the
 * connect sits between an open request and a close request to the WifiActions listener.
 * doFirmwareProcess then reads lines until a "Data:" line yields the version. On the UI thread,
 * onPostExecute closes the link, cancels the task, saves the version in preferences, marks step 3
 * complete and posts the callback's check runnable to the manager's handler.
 */
package com.galrobex.trucktax.obd;

import android.os.AsyncTask;

import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.errors.ErrorLogger;
import com.galrobex.trucktax.obd.firmware.FirmwareActions;
import com.galrobex.trucktax.obd.wifi.WifiActions;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Timestamp;

import org.apache.commons.net.telnet.TelnetClient;

public class ObdFirmwareTask extends AsyncTask<Long, String, Long> {

    private ObdController manager;
    private boolean running = false;
    private WifiActions peerListener;
    private TelnetClient telnet;
    private FirmwareActions callback;
    private final String tag = "ObdFirmware";

    public ObdFirmwareTask(ObdController manager, WifiActions peerListener, FirmwareActions callback) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"ObdSetup");
        this.manager = manager;
        this.peerListener = peerListener;
        this.callback = callback;
        // Hands this task to the callback at construction, before execute runs.
        callback.setFlashTask(this);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"ObdSetup");
    }

    @Override
    protected void onPreExecute() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"onPreExecute");
        super.onPreExecute();
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"onPreExecute");
    }

    @Override
    protected Long doInBackground(Long... params) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"doInBackground");
        running = true;
        long result;
        try {
            // params[0] is only shown as a status. An empty params array throws here, and the
            // catch turns that into a result of 0.
            manager.setStatus("API version:" + params[0]);
            result = doFirmwareProcess();
        } catch (Exception e) {
            ErrorLogger.logError(e);
            // 0 marks failure. doFirmwareProcess also returns 0 on its own errors, so
            // onPostExecute stores 0 as the firmware version in both cases.
            result = 0;
        }
        running = false;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"doInBackground");
        return result;
    }

    private long doFirmwareProcess() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"doFirmwareProcess");
        InputStreamReader telnetInputStreamReader = null;
        BufferedReader reader = null;
        // Returned as is when the stream ends before any "Data:" line arrives.
        long firmwareVersion = AppConfig.minFirmwareVersion;
        try {
            manager.setStatus("Connecting telnet for firmware process");
            connectToTelnet();
            manager.setStatus("Flash Telnet connected");
            telnetInputStreamReader = new InputStreamReader(telnet.getInputStream());
            // initialize reader
            String line;
            reader = new BufferedReader(telnetInputStreamReader);
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Starting setup stream");
            // Reading stops at the first "Data:" line or at end of stream. Any other line only
            // updates the status.
            while ((line = reader.readLine()) != null) {
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Stream started");
                manager.setStatus("Stream: " + line);
                if (line.startsWith("Data:")) {
                    // the firmware version is the last comma-separated field of the data line
                    firmwareVersion = Long.parseLong(line.split(",")[line.split(",").length - 1]);
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": FirmwareVersion: " + firmwareVersion);
                    manager.getPreferences().putLong("lastStreamTime", 0L);
                    break;
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return 0;
        }
        // Also reached when the stream ends without a Data line. An exception returns 0 above and
        // skips clearing this key.
        manager.getPreferences().putLong("lastStreamTime", 0L);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"doFirmwareProcess");
        return firmwareVersion;
    }

    /**
     * Clears the shared static networkBound flag before asking the listener to open or close the
     * port, so only a later setting of that flag ends the wait. It polls once a second for as long
     * as the flag stays false. An interrupt during the sleep propagates to connectToTelnet.
     */
    private void waitForWifiCallback(boolean open) throws InterruptedException {
        WifiActions.networkBound = false;
        peerListener.openWifiNetwork(open);
        while (!WifiActions.networkBound) {
            Thread.sleep(1000);
            manager.setStatus("Firmware Waiting for Wifi Port success call back for " + (open ? "opening" : "closing"));
        }
        manager.setStatus("Firmware Wifi Port success call back received for " + (open ? "opening" : "closing"));
    }

    private void connectToTelnet() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"connectToTelnet");
        telnet = new TelnetClient("192.168.4.1");
        try {
            Thread.sleep(1000);
            String connectionType = manager.getPreferences().getString("eldConnection", null);
            // Only the stored "wifi" connection type involves the listener. A missing preference
            // skips both waits.
            if (connectionType != null && connectionType.equals("wifi"))
                waitForWifiCallback(true);
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Connecting telnet");
            // Port 23 (AppConfig.getTelnetPort()) is the standard telnet port.
            telnet.connect(AppConfig.getDeviceHost(), AppConfig.getTelnetPort());
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Telnet connected");
            if (connectionType != null && connectionType.equals("wifi"))
                waitForWifiCallback(false);
        } catch (Exception e) {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exception while opening telnet connection");
            ErrorLogger.logError(e);
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"connectToTelnet");
    }

    /**
     * Disconnects and drops the client if there is one. A second call does nothing, and disconnect
     * errors are only logged.
     */
    private void resetTelnet() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"resetTelnet");
        try {
            if (telnet != null) {
                telnet.disconnect();
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Telnet disconnected");
                telnet = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"resetTelnet");
    }

    @Override
    protected void onPostExecute(Long result) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"onPostExecute");
        super.onPostExecute(result);
        resetInstance();
        // result is never null here, because doInBackground always returns a boxed long. A failed
        // read is stored as 0.
        manager.getPreferences().putLong("firmwareVersion", result.longValue());
        // Step 3 is marked complete before the check runnable is queued on the handler.
        callback.completeStep(3L);
        manager.handler.post(callback.checkRunnable);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"onPostExecute");
    }

    /**
     * Closes the link first, then cancels with interruption. If the background work is still
     * running, this interrupts its sleeps and wifi wait.
     */
    public void resetInstance() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"resetInstance");
        resetTelnet();
        cancel(true);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": OBD cancelled:" + isCancelled());
        running = false;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"resetInstance");
    }

}
