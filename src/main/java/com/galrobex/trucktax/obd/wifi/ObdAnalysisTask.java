/*
 * Runs once in the background to find out how the phone reaches the ELD adapter. If the phone is
 * on a network whose SSID has the ELD prefix, it tries a telnet connection and turns the outcome
 * into a code from 0 to 3. While it connects, a ten-second countdown posted to the controller's
 * handler writes progress to the status line. onPostExecute tears down the telnet client. On code
 * 0 or 1 it stores an "eldConnection" preference, unless one already exists, and posts the next
 * connection step. On code 2 or 3 it posts a new connection attempt instead.
 */
package com.galrobex.trucktax.obd.wifi;

import android.os.AsyncTask;
import android.os.CountDownTimer;

import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.errors.ErrorLogger;

import org.apache.commons.net.telnet.TelnetClient;

import java.sql.Timestamp;

class ObdAnalysisTask extends AsyncTask<Void, Void, Integer> {
    private final String tag = "ObdAnalysis";
    private ObdController controller;
    private TelnetClient telnet;
    private boolean analyzing = false;
    /**
     * Written on the background thread and read by the countdown on the handler's thread.
     * resetInstance does not clear it, so onPostExecute still sees whether the connection
     * succeeded.
     */
    private boolean telnetConnected = false;

    ObdAnalysisTask(ObdController controller) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-" + "ObdAnalysis");
        this.controller = controller;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-" + "ObdAnalysis");
    }

    private void resetInstance() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-" + "resetInstance");
        resetTelnet();
        this.cancel(true);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": OBD cancelled:" + isCancelled());
        analyzing = false;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-" + "resetInstance");
    }

    private void resetTelnet() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-" + "resetTelnet");
        try {
            if (telnet != null) {
                // The client is set to null after disconnecting, so a second reset finds nothing
                // to close.
                telnet.disconnect();
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Telnet disconnected");
                telnet = null;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-" + "resetTelnet");
    }

    private boolean isSsidConnected() {
        String ssid = controller.getObdConnection().getExistingSsid();
        // A null or blank SSID counts as not connected, as does any SSID that lacks
        // AppConfig.ssidPrefix.
        boolean connected = ssid != null && ssid.trim().length() > 0 && ssid.contains(AppConfig.ssidPrefix);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": SSID connected: " + connected);
        return connected;
    }

    // Returns 0 when connected, 1 on timeout, 2 if the ELD SSID was lost, otherwise 3
    private int connectToTelnet() {
        int result;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-" + "connectToTelnet");
        // Port 23 (AppConfig.getTelnetPort()) is the standard telnet port.
        telnet = new TelnetClient("192.168.4.1");
        try {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Attempting telnet connection with timeout 10 seconds");
            // The timer is created through the controller's handler because CountDownTimer
            // delivers its ticks on the looper of the thread that creates it, and this method runs
            // on the background thread.
            controller.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Ten seconds in one-second ticks. The dots count whole elapsed seconds, so
                    // with 7000 ms left the text gets 3 dots.
                    new CountDownTimer(10000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            String loadingText = "Telnet connection status (" + (telnetConnected ? "Connected" : "Connecting") + ")";
                            long millis = 10000 - millisUntilFinished;
                            for (int i = 0; i < millis / 1000; i++) {
                                loadingText += ".";
                            }
                            controller.setStatus(loadingText);
                            if (telnetConnected) {
                                // Cancelling on success stops further ticks and skips onFinish, so
                                // the status keeps the "Connected" text from this tick.
                                cancel();
                            }
                        }

                        public void onFinish() {
                            controller.setStatus("Telnet connection " + (telnetConnected ? "success" : "failed"));
                        }
                    }.start();
                }
            });
            // The connect call blocks this background thread for up to ten seconds, matching the
            // countdown shown to the user.
            telnet.setConnectTimeout(10000);
            telnet.connect(AppConfig.getDeviceHost(), AppConfig.getTelnetPort());
            // Set only after connect returns without throwing.
            telnetConnected = true;
            result = 0;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exception while opening telnet connection");
            String ssid = controller.getObdConnection().getExistingSsid();
            // && binds tighter than ||, so this reads as: no message, or a message that names
            // neither timeout text. A null message therefore goes to the SSID check instead of
            // counting as a timeout.
            if (e.getLocalizedMessage() == null || !e.getLocalizedMessage().contains("ETIMEDOUT")
                    && !e.getLocalizedMessage().contains("connect timed out")) {
                // Example: a non-timeout error while the SSID still carries the prefix gives 3. If
                // the SSID is null or has lost the prefix, the result is 2.
                result = ssid == null || !ssid.contains(AppConfig.ssidPrefix) ? 2 : 3;
            } else {
                result = 1;
            }
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-" + "connectToTelnet");
        return result;
    }

    protected Integer doInBackground(Void... voids) {
        // Stays 0 when the phone is not on the ELD network. onPostExecute then takes the same
        // branch as a successful connection, but with telnetConnected false.
        int isTelnetConnected = 0;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-" + "doInBackground");
        analyzing = true;
        try {
            if (isSsidConnected()) {
                // Cleared before each attempt so the countdown starts in the "Connecting" state.
                telnetConnected = false;
                isTelnetConnected = connectToTelnet();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        analyzing = false;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-" + "doInBackground");
        return isTelnetConnected;
    }

    @Override
    protected void onPreExecute() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-" + "onPreExecute");
        super.onPreExecute();
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-" + "onPreExecute");
    }

    @Override
    protected void onPostExecute(Integer result) {
        String msg = "onPostExecute " + result;
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering " + tag + "-" + msg);
        super.onPostExecute(result);
        resetInstance();
        // Codes 0 and 1 go on to stepAfterConnectionTask. Codes 2 and 3 schedule tryConnectTask
        // after 100 ms.
        if (result < 2) {
            String connectionType = controller.getPreferences().getString("eldConnection", null);
            // An existing preference is never overwritten, so the type is decided only on the
            // first analysis that stores one.
            if (connectionType == null) {
                if (telnetConnected) {
                    controller.setStatus("Analyzed as WiFi Direct.");
                    controller.getPreferences().setString("eldConnection", "direct");
                } else if (AppConfig.deviceInfo.toLowerCase().contains("samsung")
                        || AppConfig.deviceInfo.toLowerCase().contains("lg")) {
                    controller.setStatus("Analyze Error. Setting as WiFi Direct.");
                    controller.getPreferences().setString("eldConnection", "direct");
                } else if (AppConfig.deviceInfo.toLowerCase().contains("moto")) {
                    controller.setStatus("Analyze Error. Setting as WiFi.");
                    controller.getPreferences().setString("eldConnection", "wifi");
                } else if (result == 1) {
                    controller.setStatus("Analyzed as WiFi.");
                    controller.getPreferences().setString("eldConnection", "wifi");
                }
            } else {
                controller.setStatus("Already analyzed as " + connectionType + ".");
            }
            controller.handler.postDelayed(controller.getObdConnection().stepAfterConnectionTask, 100);
        }else{
            controller.handler.postDelayed(controller.getObdConnection().tryConnectTask, 100);
        }
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting " + tag + "-" + msg);
    }
}
