/*
 * Uploads a firmware binary to a device's HTTP server on a background thread and moves the
 * firmware process in FirmwareActions forward by step numbers. flashFirmware first GETs the page
 * at host[0] and builds a file name from it. It then looks for that file in the cache directory
 * under the API version and, if found, posts it as a multipart form to host[0] + "/upload.php".
 * The server's reply decides the next step. When the "eldConnection" preference is "wifi", the
 * wifi port is opened first and closed afterwards. The wifiOpened flag is shared by flashFirmware,
 * onPostExecute and onCancelled, and it is cleared only after a close succeeds.
 */
package com.galrobex.trucktax.obd.firmware;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.errors.ErrorLogger;
import com.galrobex.trucktax.obd.wifi.WifiActions;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;

import org.json.JSONObject;

/**
 * Progress is reported through obdManager.setStatus and ObdController.logAdapter rather than
 * through AsyncTask's progress methods.
 */
class FlashFirmwareTask extends AsyncTask<String, Void, Void> {
    private final String tag = "FlashFirmwareTask";
    /**
     * The ObdController passed to the constructor; it supplies preferences, the connection, the
     * cache directory and the handler.
     */
    private ObdController obdManager;
    /**
     * The FirmwareActions passed to the constructor; it holds the current step and the runnable
     * posted when the task ends.
     */
    private FirmwareActions activity;
    /**
     * Counts failed attempts on this instance; the catch block resets it to 0 at 3 and forces step
     * 5.
     */
    private int failureCount;
    /**
     * True between a successful wifi open and a successful close, so each later close path runs
     * only while the port is still open.
     */
    private boolean wifiOpened = false;

    FlashFirmwareTask(ObdController activity, FirmwareActions fragment) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                + ": " + tag);

        this.activity = fragment;
        this.obdManager = activity;
    }

    /**
     * Blocks the calling thread until the connection's callback sets WifiActions.networkBound,
     * checking once a second. The flag is cleared first so that a value left over from an earlier
     * callback can't end the wait at once.
     */
    private void toggleWifi(boolean open) throws InterruptedException {
        WifiActions.networkBound = false;
        obdManager.getObdConnection().openWifiNetwork(open);
        while (!WifiActions.networkBound) {
            Thread.sleep(1000);
            obdManager.setStatus("Flash Waiting for Wifi Port success call back for " + ((open) ? "opening" : "closing"));
        }

        obdManager.setStatus("Flash Wifi Port success call back received for " + ((open) ? "opening" : "closing"));
    }

    /**
     * Only host[0] is used. It must be the device's base URL, because "/upload.php" is appended to
     * it directly.
     */
    private void flashFirmware(String... host) {
        WifiActions.setStatus("flashingFirmware");
        obdManager.setStatus("Updating Firmware");
        URL url;
        InputStream is = null;
        BufferedReader br = null;
        HttpURLConnection conn = null;
        DataOutputStream request = null;
        FileInputStream inputStream = null;
        String screenStr;
        try {
            url = new URL(host[0]);
            obdManager.setStatus("Getting Firmware upload URL");
            // The port is opened only when this preference is exactly "wifi"; a missing preference
            // skips it.
            String connectionType = obdManager.getPreferences().getString("eldConnection", null);

            if (connectionType != null)
                if (connectionType.equals("wifi")) {
                    try {
                        toggleWifi(true);
                        // This is set only if toggleWifi returned normally. If the wait is
                        // interrupted, the flag stays false and no close is attempted later.
                        wifiOpened = true;
                    } catch (InterruptedException e) {
                        ErrorLogger.logError(e);
                    }
                }

            conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("GET");
            is = conn.getInputStream();

            obdManager.setStatus("--->Got Firmware Screen ");
            br = new BufferedReader(new InputStreamReader(is));

            StringBuilder page = new StringBuilder();
            String line;

            // readLine drops line breaks, so the page is held as one continuous string.
            while ((line = br.readLine()) != null) {
                page.append(line);
            }

            is.close();
            screenStr = page.toString();
            obdManager.setStatus("Firmware Screen Read Complete");

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                    + ": " + screenStr);
            obdManager.setStatus("Choosing firmware file");
            // Takes the first character after the first "User" in the page. For a page containing
            // "User1", the name is "user1.2048.new.3.bin". If "User" is absent, index 1 does not
            // exist and the exception ends in the catch block as a failure.
            String fileName = "user" + screenStr.split("User")[1].charAt(0) + ".2048.new.3.bin";

            // With API version 0, the stored "apiFirmwareVersion" JSON is only reported in the
            // status; an empty JSON object is the default. The path below still uses 0.
            if (activity.getApiVersion() == 0) {
                JSONObject apiVersion = new JSONObject(obdManager.getPreferences()
                        .getString("apiFirmwareVersion", new JSONObject().toString()));
                obdManager.setStatus("Flash api: " + apiVersion.toString());
            }

            // The resulting path is <cacheDir>/firmware/<apiVersion>/<fileName>, for example
            // <cacheDir>/firmware/0/user1.2048.new.3.bin.
            String dir = obdManager.getActivity().getCacheDir().getAbsolutePath() +
                    "/firmware/" +
                    activity.getApiVersion() +
                    "/" +
                    fileName;

            obdManager.setStatus(dir);
            obdManager.setStatus("File identified");
            obdManager.setStatus("Fetching firmware file from cache directory");
            File firmwareFile = new File(dir);
            obdManager.setStatus("File Found status: " + firmwareFile.exists());
            // If the file is absent, nothing is uploaded and no exception is raised. The step is
            // left unchanged for the finally block to judge.
            if (firmwareFile.exists()) {

                obdManager.setStatus("Firmware found");
                // The boundary ends in the current time in milliseconds, so each request gets its
                // own separator.
                String boundary = "---------------------------" +
                        Calendar.getInstance().getTimeInMillis();

                url = new URL(host[0] + "/upload.php");
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("User-Agent", "Android");
                // This sets a process-wide JVM property, so it also applies to later
                // HttpURLConnections in the app.
                System.setProperty("http.keepAlive", "false");

                conn.setRequestProperty(
                        "Content-Type",
                        "multipart/form-data; boundary=" + boundary);

                obdManager.setStatus("Headers set");
                obdManager.setStatus("Forming request data");
                request = new DataOutputStream(conn.getOutputStream());

                // The first part is the "key" form field. Every part starts with "--" + boundary,
                // and headers end with a blank line.
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"key\"" + "\r\n");
                request.writeBytes("\r\n");
                request.writeBytes("123456"); // key
                request.writeBytes("\r\n");

                // The second part is the "fw" file field, named after the chosen firmware file and
                // sent as raw octets.
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"fw\"; filename=\""
                        + fileName + "\"" + "\r\n");
                request.writeBytes("Content-Type: application/octet-stream" + "\r\n");

                request.writeBytes("\r\n");

                obdManager.setStatus("Request data formed");

                obdManager.setStatus("Writing firmware in request");

                inputStream = new FileInputStream(dir);

                int bytesRead;
                // The buffer holds the whole file at once, so the loop below normally writes it in
                // one pass and ends when read returns -1. An empty file gives a zero-length
                // buffer, a read of 0 and an empty part.
                int size = (int) firmwareFile.length();
                byte[] data = new byte[size];
                bytesRead = inputStream.read(data, 0, data.length);

                String filedata = "Request data: Content-Disposition: form-data; name=\"key\""
                        + "\r\n" + "\r\n"+"123456"+"\r\n"+"--"+boundary+"\r\n"+
                        "Content-Disposition: form-data; name=\"fw\"; filename=\""
                        + fileName +  "\"" + "\r\n"+"Content-Type: application/octet-stream" +
                        "\r\n" + "\r\n";

                Log.d("ELD- OBD", "Request data start");
                Log.d("ELD- OBD", filedata);

                obdManager.setStatus("File write in request started");

                StringBuilder dataString = new StringBuilder();
                // read file and write it into form...
                while (bytesRead > 0) {
                    request.write(data, 0, bytesRead);
                    bytesRead = inputStream.read(data, 0, data.length);
                }

                // Logs every byte of the buffer as signed decimal values separated by commas.
                for (int i = 0; i < size; i++) {
                    dataString.append(",").append(data[i]);
                }
                Log.d("ELD- OBD", "Request Data file: " + dataString.toString());


                obdManager.setStatus("File write complete");
                // send multipart form data necesssary after file
                // data...
                request.writeBytes("\r\n");
                // A trailing "--" after the boundary marks the end of the multipart body.
                request.writeBytes("--" + boundary + "--" + "\r\n");
                Log.d("ELD- OBD", "Request Data: \r\n" + "--" + boundary + "--" + "\r\n");
                // close streams
                request.flush();
                Log.d("ELD- OBD", "Request data flush");

                request.close();
                Log.d("ELD- OBD", "Request data close");
                obdManager.setStatus("Request sent");
                obdManager.setStatus("Waiting for response");

                // Blocks until the server replies. For error codes, getInputStream below throws,
                // and control goes to the catch block.
                int responseCode = conn.getResponseCode();
                obdManager.setStatus("Response Code:" + String.valueOf(responseCode));

                is = conn.getInputStream();
                br = new BufferedReader(new InputStreamReader(is));
                page = new StringBuilder();
                while ((line = br.readLine()) != null) {
                    page.append(line);
                }

                String serverResponse = page.toString();

                obdManager.setStatus("Response:" + serverResponse);

                // Keeps the text after the first "body" and strips one leading and two trailing
                // characters. For example, "<html><body>Flash OK</body></html>" gives ">Flash
                // OK</", then "Flash OK".
                String msg = serverResponse.split("body")[1];
                msg = msg.substring(1, msg.length() - 2);
                if (conn.getResponseCode() == 200) {
                    obdManager.setStatus("Message: " + msg);

                    obdManager.setStatus("---> Message: " + msg+":"+activity.getStep());
                    // The reply counts only while the process is at step 4. A message containing
                    // "Flash" marks step 6; any other text marks step 5.
                    if (activity.getStep() == 4) {
                        if (msg.contains("Flash"))
                            activity.completeStep(6);
                        else
                            activity.completeStep(5);
                    }
                }

            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
            obdManager.setStatus("---> catch: " + e.toString());

            // On a failure after three counted ones, the counter resets and the process is forced
            // to step 5. Otherwise the failure is only counted.
            if (failureCount == 3) {
                failureCount = 0;
                activity.completeStep(5);
            } else {
                obdManager.setStatus("Error in flashing." + e.toString());
                failureCount++;
            }
        } finally {
            obdManager.setStatus("---> Flash Process End");
            // Each stream is closed in its own try group, so an IOException from one group does
            // not stop the other group or the disconnect.
            try {
                if (is != null)
                    is.close();
                if (br != null)
                    br.close();
            } catch (IOException e) {
            }
            try {
                if (inputStream != null)
                    inputStream.close();
                if (request != null)
                    request.close();
            } catch (IOException e) {
            }
            if (conn != null)
                conn.disconnect();

            // Step 6 means the server confirmed the flash, so the process moves on to step 8. Any
            // other step leaves it for a later launch.
            if (activity.getStep() == 6) {
                obdManager.setStatus("Flashed successfully");
                activity.completeStep(8);
            } else {
                obdManager.setStatus("Flash process error. Will retry in the next launch");
            }
            // The wifi port is closed here, inside the background thread, once the upload attempt
            // ends. A successful close clears wifiOpened, so onPostExecute and onCancelled skip
            // their close.
            if (wifiOpened) {
                String connectionType = obdManager.getPreferences().getString("eldConnection", null);
                if (connectionType != null)
                    if (connectionType.equals("wifi")) {
                        try {
                            toggleWifi(false);
                            wifiOpened = false;
                        } catch (InterruptedException e) {
                            ErrorLogger.logError(e);
                        }
                    }
            }
        }
    }

    @Override
    protected Void doInBackground(String... host) {
        // All work runs on the AsyncTask worker thread. The result is always null.
        flashFirmware(host);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the main thread after doInBackground returns, unless the task was cancelled.
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                + ": Entering FlashFirmwareTask-onPostExecute");
        super.onPostExecute(result);

        // This close runs only if the close in flashFirmware was interrupted and left the flag
        // set. toggleWifi then blocks this thread until the callback arrives.
        if (wifiOpened) {
            String connectionType = obdManager.getPreferences().getString("eldConnection", null);
            if (connectionType != null)
                if (connectionType.equals("wifi")) {
                    try {
                        toggleWifi(false);
                        wifiOpened = false;
                    } catch (InterruptedException e) {
                        ErrorLogger.logError(e);
                    }
                }
        }
        // Sets the shared status to "firmwareFlashComplete" and then posts the FirmwareActions
        // check runnable to the controller's handler. The runnable therefore runs on that
        // handler's thread after this method returns.
        final Handler handler = obdManager.handler;
        WifiActions.setStatus("firmwareFlashComplete");
        final Runnable r = activity.checkRunnable;

        handler.post(r);
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                + ": Exiting FlashFirmwareTask-onPostExecute");
    }

    @Override
    protected void onPreExecute() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                + ": Entering FlashFirmwareTask-onPreExecute");
        super.onPreExecute();
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                + ": Exiting FlashFirmwareTask-onPreExecute");
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute when the task was cancelled. It closes the
        // wifi port if it is still marked open.
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                + ": Entering FlashFirmwareTask-onCancelled");
        super.onCancelled();

        if (wifiOpened) {
            String connectionType = obdManager.getPreferences().getString("eldConnection", null);
            if (connectionType != null)
                if (connectionType.equals("wifi")) {
                    try {
                        toggleWifi(false);
                        wifiOpened = false;
                    } catch (InterruptedException e) {
                        ErrorLogger.logError(e);
                    }
                }
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
                + ": Exiting FlashFirmwareTask-onCancelled");
    }
}
