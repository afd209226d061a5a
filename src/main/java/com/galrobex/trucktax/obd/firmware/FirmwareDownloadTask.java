/*
 * Downloads the firmware files named by a FirmwareActions object into the app cache as an
 * AsyncTask. onPreExecute takes a partial wake lock, and doInBackground runs downloadFiles over
 * each name in turn. onProgressUpdate turns chunk progress into status text, and onPostExecute
 * releases the lock, may advance the firmware step and posts the firmware check runnable on the
 * controller's handler. Each file is read from AppConfig.downloadApiUrl plus firmwareDir, a
 * version folder and the name, and written under cache/firmware/<apiVersion>/. A failed file is
 * deleted, records step 5 and ends the loop; cancellation instead releases the lock in
 * onCancelled.
 */
package com.galrobex.trucktax.obd.firmware;

import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;

import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.errors.ErrorLogger;
import com.galrobex.trucktax.obd.wifi.WifiActions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;

class FirmwareDownloadTask extends AsyncTask<String, Integer, String> {
    private FirmwareActions firmwareInfo;

    /**
     * Path segment placed between the download base URL and the version folder; it is
     * package-visible and not final.
     */
    static String firmwareDir = "firmwareBackup/";
    /**
     * Acquired in onPreExecute and released in onPostExecute or onCancelled, so it is null until
     * the task starts executing.
     */
    private PowerManager.WakeLock wakeLock;
    private ObdController controller;

    FirmwareDownloadTask(ObdController controller, FirmwareActions firmwareInfo) {
        // logAdapter is dereferenced here with no null check, so the controller's log list must
        // exist before this task is built.
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": DownloadTask constructor.");
        this.controller = controller;
        this.firmwareInfo = firmwareInfo;
    }

    /**
     * File names and sizes come from firmwareInfo and are read by the same index, so fileSizes
     * needs an entry for every name.
     */
    protected String downloadFiles(String... sUrls) {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Download Do in background");
        controller.setStatus("Downloading started");
        String[] files = firmwareInfo.getFileNames();
        int[] fileSizes = firmwareInfo.getFileSizes();
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Download File len: " + files.length);
        // Streams and connection are shared across files and closed in each file's finally block
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        for (int fileIndex = 0; fileIndex < files.length; fileIndex++) {
            if (files[fileIndex] == null || files[fileIndex].length() <= 0) {
                // Skip empty file names.
                continue;
            }

            // Declared outside the try so the catch can delete a partly written file; it stays
            // empty if the failure happens before the path is built.
            String fileLoc = "";
            try {
                controller.setStatus("Download url read complete for file" + (fileIndex + 1));

                String cachePath = controller.getActivity().getApplicationContext().getCacheDir().getAbsolutePath();
                fileLoc = cachePath + "/firmware/" + firmwareInfo.getApiVersion() + "/" + files[fileIndex];

                File cDir = new File(cachePath);
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": DCache Directory: " +
                        cDir.getAbsolutePath());
                // Folders are made one level at a time with mkdir, so firmware must exist before
                // its version folder. If the cache directory itself is missing, nothing is created
                // and the FileOutputStream below throws into the catch.
                if (cDir.exists()) {
                    File fDir = new File(cachePath + "/firmware");
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": DFirmware Folder: " +
                            fDir.getAbsolutePath());
                    if (!fDir.exists()) {
                        controller.setStatus("Creating firmware folder in cache directory");
                        boolean success = fDir.mkdir();
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Folder create: " + success);
                    }
                    File vDir = new File(cachePath + "/firmware/" + firmwareInfo.getApiVersion());
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": DVersion Folder: " +
                            vDir.getAbsolutePath());
                    if (!vDir.exists()) {
                        controller.setStatus("Creating version folder in firmware directory");
                        boolean success = vDir.mkdir();
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Folder create: " + success);
                    }
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Api Version:" + firmwareInfo.getApiVersion() + ":");
                    File fileOut = new File(cachePath + "/firmware/" + firmwareInfo.getApiVersion() + "/" + files[fileIndex]);
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": fileOut file: " +
                            fileOut.getAbsolutePath());
                    if (!fileOut.exists()) {
                        controller.setStatus("Creating firmware file in version folder");
                        boolean success = fileOut.createNewFile();
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File create: " + success);
                    }
                }
                // Opening the stream without append truncates any earlier copy, so a rerun
                // overwrites the file.
                output = new FileOutputStream(cachePath + "/firmware/" + firmwareInfo.getApiVersion() + "/" + files[fileIndex]);
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File Location " +
                        cachePath + "-- for file --" + files[fileIndex]);

                String downloadUrl = AppConfig.downloadApiUrl +
                        firmwareDir + "v" + firmwareInfo.getApiVersion() + "/" + files[fileIndex];
                URL url = new URL(downloadUrl);
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Download url: " + downloadUrl);

                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": URL connection attempted status:`" +
                        connection.getResponseCode() + "`");

                // Any status other than 200 becomes an IOException, so the catch deletes the local
                // file and stops the remaining downloads.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": URL connection failed with message:" +
                            connection.getResponseMessage());
                    throw new IOException("Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage());
                }

                input = connection.getInputStream();
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File Input stream fetched");

                // The buffer is sized to the expected file length, so one read may return the
                // whole file or any smaller chunk.
                byte data[] = new byte[fileSizes[fileIndex]];
                long total = 0;
                int count;
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File write start");
                controller.setStatus("Downloading firmware");
                controller.setStatus("Downloading 0%");
                while ((count = input.read(data)) != -1) {
                    // stop when the task has been cancelled
                    if (isCancelled()) {
                        // Returning here still runs the finally block, which closes the streams
                        // and disconnects; AsyncTask then calls onCancelled instead of
                        // onPostExecute.
                        input.close();
                        return null;
                    }
                    // Example: with an expected size of 2000 bytes and 500 read so far, the
                    // published value is 25. A body longer than expected can push it past 100,
                    // which reportProgress then drops.
                    total += count;

                    // publishing the progress....
                    publishProgress((int) (total * 100 / fileSizes[fileIndex]));

                    output.write(data, 0, count);
                    Thread.sleep(10);

                }
                controller.setStatus("Write complete for file " + files[fileIndex]);
                Thread.sleep(1000);
            } catch (Exception e) {
                // Every Exception lands here, including InterruptedException from the sleeps and
                // failures creating folders or opening the file.
                ErrorLogger.logError(e);
                controller.setStatus("Error Downloading: " + e.toString());
                File fileOut = new File(fileLoc);
                if (fileOut.exists()) {
                    controller.setStatus("Deleting file " + files[fileIndex]);
                    boolean success = fileOut.delete();
                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File Delete status: " + success);
                }
                // ends the loop after this file
                fileIndex = files.length -1;
                // Step 5 is recorded here; onDownloadDone moves to step 2 only while getStep()
                // still returns 1.
                firmwareInfo.completeStep(5L);
            } finally {
                // Close failures are ignored so the connection is still disconnected and the
                // per-file status is still reported.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();

                controller.setStatus("Download process complete for file " + files[fileIndex] + ".");
            }
        }
        // This is reached after a failure too, so the message does not mean every file arrived.
        controller.setStatus("Download process complete for all files");
        return null;
    }

    /**
     * Runs on the main thread after downloadFiles returns; result is always null and is not read.
     */
    protected void onDownloadDone(String result) {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Download on post execute");
        wakeLock.release();
        WifiActions.setStatus("download complete");
        if (this.firmwareInfo.getStep() == 1L) {
            this.firmwareInfo.completeStep(2L);
        }
        // The check runnable is posted on every normal completion, whether the files arrived or a
        // failure recorded step 5.
        this.controller.handler.post(firmwareInfo.checkRunnable);
    }

    @Override
    protected void onPreExecute() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Download on pre execute");
        super.onPreExecute();
        WifiActions.setStatus("downloading");
        // keep the CPU awake during the download
        PowerManager pm = (PowerManager) this.controller.getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                getClass().getName());
        wakeLock.acquire();
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": System auto lock prevented until download complete");
    }

    /**
     * Runs on the main thread. Values above 100 are skipped, so the status keeps the last
     * percentage that was at most 100.
     */
    protected void reportProgress(Integer... progress) {
        super.onProgressUpdate(progress);

        if (progress[0] <= 100)
            controller.setStatus("Downloading " + progress[0] + "%");

    }

    /**
     * downloadFiles runs on the worker thread, so its UI work goes through controller.setStatus
     * and publishProgress.
     */
    @Override
    protected String doInBackground(String... sUrls) {
        return downloadFiles(sUrls);
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadDone(result);
    }

    @Override
    protected void onCancelled(String result) {
        // The null and held checks avoid releasing a lock that was never acquired or has already
        // been released.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        reportProgress(values);
    }
}
