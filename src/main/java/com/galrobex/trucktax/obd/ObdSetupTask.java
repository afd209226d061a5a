/*
 * Sends Wi-Fi credentials to the OBD device over telnet and recovers the device's address on its
 * new network, all on a background thread. A setup run passes a network name and pass phrase to
 * execute and sends a SETUP command. Once the device reports a new SSID, later passes run in info
 * mode, where each "Data:" line triggers an INFO command until a DEBUG line carries the address.
 * If a pass ends without an address, the task closes the link and waits for the
 * WifiGroupInfoListener to get the peer address; failing that, it runs another pass. The static
 * running flag is set in onPreExecute and shared by all instances.
 */
package com.galrobex.trucktax.obd;

import android.os.AsyncTask;

import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.errors.ErrorLogger;
import com.galrobex.trucktax.obd.wifi.WifiGroupInfoListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.sql.Timestamp;

import org.apache.commons.net.telnet.TelnetClient;

public class ObdSetupTask extends AsyncTask<String, String, String> {

    /**
     * Static, so isRunning reports across instances. It is cleared only by onPostExecute with a
     * matching result or by setRunning.
     */
    static private boolean running = false;
    /**
     * Copy of the onPostExecute result for getResult. The background methods use local variables
     * of the same name.
     */
    private String result;
    /**
     * If true before execute, doInBackground ignores its parameters and the loop sends INFO
     * instead of SETUP. doSetupProcess sets it once the device reports a new SSID.
     */
    private boolean infoMode;
    private String networkName, passPhrase;
    private final String tag = "ObdSetup";
    private ObdController manager;
    private WifiGroupInfoListener peerInfo;
    private TelnetClient telnet;

    ObdSetupTask(ObdController manager, WifiGroupInfoListener peerInfo) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"ObdSetup");
        this.manager = manager;
        this.peerInfo = peerInfo;
        this.manager.setSetupTask(this);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"ObdSetup");
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    protected void onPreExecute() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"onPreExecute");
        super.onPreExecute();
        running = true;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"onPreExecute");
    }

    @Override
    protected String doInBackground(String... params) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"doInBackground");
        String result = null;
        try {
            // Credentials are taken only in setup mode and only from exactly two parameters.
            // Otherwise both fields stay null.
            if (!infoMode && params.length == 2) {
                networkName = params[0];
                passPhrase = params[1];
                infoMode = false;
            }
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": netWorkName:" + networkName + "\tpassPhrase:" + (passPhrase == null ? null : "****"));
            result = doSetupProcess();
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Device ip from setup process:" + result + ":");
        } catch (Exception e) {
            // Errors leave the result null, which onPostExecute treats the same as a missing
            // address.
            ErrorLogger.logError(e);
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"doInBackground");
        return result;
    }

    private String doSetupProcess() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"doSetupProcess");
        InputStreamReader telnetInputStreamReader = null;
        BufferedReader reader = null;
        String result = null;
        try {
            PrintWriter writer;
            String writeCmd;
            manager.setStatus("Connecting telnet for " + (infoMode ? "info" : "setup") + " process");
            connectToTelnet();
            manager.setStatus("Telnet connected " + (infoMode ? "i" : "s"));
            telnetInputStreamReader = new InputStreamReader(telnet.getInputStream());
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Input stream fetched");
            // initialize reader
            String line;
            reader = new BufferedReader(telnetInputStreamReader);
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Buffer reader set");
            manager.setStatus("Starting " + (infoMode ? "info" : "setup") + " stream");
            // count cycles from 1 to 10: at 10 it is set to 0 and then incremented. So in setup
            // mode SETUP goes out on the 1st, 11th, 21st stream line and so on, and in info mode
            // the INFO status shows one to ten dots.
            int count = 1;
            while ((line = reader.readLine()) != null) {
                if (count == 1 && !infoMode) {
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Setup Stream started");
                    writer = new PrintWriter(telnet.getOutputStream(), true);
                    // The command joins the name and pass phrase with commas and ends in CRLF.
                    // println then adds the platform line separator after it.
                    writeCmd = "SETUP," + networkName + "," + passPhrase + "\r\n";
                    writer.println(writeCmd);
                    writer.flush();
                    manager.setStatus("Setup sent SETUP," + networkName + "," + (passPhrase == null ? null : "****"));
                }
                manager.setStatus("Stream: " + line);
                // A "New SSID" line ends this pass with result still null, which leads to the wait
                // below. It also sets info mode, so any following pass sends INFO.
                if (line.contains("New SSID")) {
                    manager.setStatus("Setup response fetched");
                    infoMode = true;
                    break;
                } else if (line.contains("DEBUG")) {
                    if (line.contains("HAS IP") && line.contains("192.168.49.")) {
                        // Takes the text after the first "HAS IP " and trims it. For example,
                        // "DEBUG x HAS IP " followed by an address and a trailing space yields
                        // just the address, and the check below then ends the loop.
                        result = line.split("HAS IP ")[1].trim();
                    }
                } else if (line.contains("Data:") && infoMode) {
                    writer = new PrintWriter(telnet.getOutputStream(), true);
                    writer.println("INFO\r\n");
                    writer.flush();
                    StringBuilder tab = new StringBuilder("INFO command sent");
                    for (int i = 0; i < count; i++)
                        tab.append(".");
                    manager.setStatus(tab.toString());
                }
                if (result != null) {
                    manager.setStatus("Device Ip " + result);
                    break;
                }
                if (count % 10 == 0)
                    count = 0;
                count++;
            }
            // A result that reads as the text "null" counts as missing.
            if (result != null && !result.equals("null")) {
                manager.setStatus("ELD IP fetched  " + result);
            } else {
                manager.setStatus("Setup complete");
                // Closing the link here means a following pass opens a fresh client.
                resetTelnet();
                int count2 = 0;
                try {
                    // Waits up to eight seconds while peerAddress is null. The loop ends when
                    // either no longer holds. An interrupt leaves it early
                    // through the ignored catch.
                    while (count2 < 8 && peerInfo.peerAddress == null) {
                        Thread.sleep(1000);
                        StringBuilder dots = new StringBuilder(new Timestamp(System.currentTimeMillis()) + ": Waiting for peer info.");
                        for (int i = 0; i < count2; i++)
                            dots.append(".");
                        manager.setStatus(dots.toString());
                        count2++;
                    }
                } catch (Exception ignored) {
                }
                manager.setStatus("Reconnecting to get device ip");
                if (peerInfo.peerAddress != null && peerInfo.peerAddress.contains("192.168.49.")) {
                    // the address stays with the listener and is not returned
                    result = null;
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Peer info got from listener.");
                } else {
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Peer info not yet received. Trying info command to fetch peer info.");
                    // Otherwise another full pass runs, in info mode if a new SSID was seen, and
                    // its result becomes this pass's result. Passes repeat until one finds an
                    // address, the listener provides one, an error ends a pass, or the task is
                    // cancelled.
                    result = isCancelled() ? null : doSetupProcess();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        // Runs on every exit of a pass, including after caught errors.
        manager.getPreferences().putLong("lastStreamTime", 0L);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"doSetupProcess");
        return result;
    }

    /**
     * Unlike the firmware task, this waits for no Wi-Fi port callback. A failure whose message
     * contains ETIMEDOUT is also reported in the status, and every failure is logged and not
     * rethrown.
     */
    private void connectToTelnet() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"connectToTelnet");
        telnet = new TelnetClient("192.168.4.1");
        try {
            Thread.sleep(1000);
            telnet.connect(AppConfig.getDeviceHost(), AppConfig.getTelnetPort());
        } catch (Exception e) {
            ErrorLogger.logError(e);
            if (e.getLocalizedMessage().contains("ETIMEDOUT")) {
                manager.setStatus("Telnet connection Timed out");
            }
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exception while opening telnet connection");
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"connectToTelnet");
    }

    /**
     * Disconnects and drops the client if there is one. Repeated calls do nothing, and errors are
     * only logged.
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
    protected void onPostExecute(String result) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"onPostExecute");
        super.onPostExecute(result);
        // Stored for getResult before the instance is reset.
        this.result = result;
        // Closes the link and cancels the task after the background work has already finished.
        resetInstance();
        manager.setStatus("ON Setup Post Execute with result-" + result + "-");
        // Only a result with the prefix clears running. When not streaming, it is also stored in
        // peerInfo and onIpFetched is scheduled after 100 ms.
        if (result != null && result.contains("192.168.49.")) {
            running = false;
            if (!manager.isStreaming()) {
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Obd not streaming. Forgetting network and starting Obd stream");
                peerInfo.peerAddress = result;
                manager.executeWithDelay("forgetExistingNetwork", manager.getObdConnection().onIpFetched, 100L);
            }
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"onPostExecute");
    }

    @Override
    protected void onCancelled(String result) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"onCancelled result: " + result);
        super.onCancelled();
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"onCancelled");
    }

    // Logs why the setup is cancelled, then closes the link and cancels the task
    void handleCancelled(String reason) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": " + reason);
        resetInstance();
    }

    /**
     * Writes the static flag, so it changes what isRunning reports for every instance.
     */
    void setRunning(boolean running) {
        ObdSetupTask.running = running;
    }

    /**
     * Takes effect on the first pass only if called before execute.
     */
    void setInfoMode(boolean infoMode) {
        this.infoMode = infoMode;
    }

    /**
     * Unlike the firmware task's resetInstance, this leaves the running flag unchanged.
     */
    void resetInstance() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-"+"resetInstance");
        resetTelnet();
        cancel(true);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": OBD cancelled:" + isCancelled());
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-"+"resetInstance");
    }

    public boolean isInfoMode() {
        return infoMode;
    }

    public String getResult() {
        return result;
    }
}
