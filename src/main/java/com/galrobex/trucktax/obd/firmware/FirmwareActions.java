/*
 * Runs a firmware update for the device reached through WifiActions as a numbered step machine.
 * The current step is held in a static field and mirrored to the preference
 * "updateFirmwareProcess", so a run resumes where it stopped after a restart. startFirmwareCheck
 * posts checkRunnable on the service handler. Each run of checkProcess acts on the current step;
 * when that work finishes on the spot, it records the next step through completeStep and posts
 * itself again after 500 ms. The download step compares the stored API file list with a
 * per-version cache folder, and the compare step chooses between flashing and finishing.
 */
package com.galrobex.trucktax.obd.firmware;

import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.ObdFirmwareTask;
import com.galrobex.trucktax.obd.constants.AppConfig;
import com.galrobex.trucktax.obd.errors.ErrorLogger;
import com.galrobex.trucktax.obd.wifi.WifiActions;

import java.io.File;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareActions {

    private final String tag = "FirmwareActions";
    private ObdController service;
    private WifiActions eld;
    private ObdFirmwareTask flashTask;
    /**
     * Whether a check should run at all. It is restored from "checkFirmwareUpdate" with a default
     * of true and set false only by step 8, after which startFirmwareCheck finishes at once.
     */
    public boolean firmwareUpdate;
    /**
     * Latest firmware version as kept in preferences; it also names the cache subfolder for
     * downloaded files. A value of 0 makes compareFirmwareVersion reload it from preferences.
     */
    private long apiVersion;
    /**
     * fileNames and fileSizes are parallel arrays of the files still missing from the cache, set
     * together by downloadFirmware. Both stay null until a download starts.
     */
    private String[] fileNames = null;
    private int[] fileSizes;
    /**
     * Static, so every FirmwareActions instance reads and writes the same step.
     */
    private static long step;
    private boolean updateRunning;


    public FirmwareActions(ObdController service, WifiActions eld) {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - FirmwareActions");

        this.service = service;
        this.eld = eld;

        // Restores step, update flag and API version from preferences before any check can be
        // posted.
        initFirmware();

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - FirmwareActions");

    }

    private void setFirmwareUpdate(boolean firmwareUpdate) {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - setFirmwareUpdate");

        this.firmwareUpdate = firmwareUpdate;
        service.getPreferences().setBoolean("checkFirmwareUpdate", firmwareUpdate);

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - setFirmwareUpdate");

    }

    /**
     * @param fileNamesList - Set FileNames to list
     */
    private void setFileNames(String[] fileNamesList) {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - setFileNamesList");

        fileNames = fileNamesList;

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - setFileNamesList");

    }

    /**
     * @param fileSizesList - Set FileSizes to list
     */
    private void setFileSizes(String[] fileSizesList) {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - setFileSizeList");

        fileSizes = new int[fileSizesList.length];

        for (int i = 0; i < fileSizesList.length; i++) {
            String size = fileSizesList[i];
            // Entries come from the comma-joined list built in downloadFirmware, so index i
            // matches fileNames[i]. A non-numeric entry throws NumberFormatException, which the
            // JSONException handler in downloadFirmware does not catch.
            fileSizes[i] = Integer.parseInt(size);
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - setFileSizeList");

    }

    /**
     * Initialize basic firmware variables
     */
    private void initFirmware() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - initFirmware");

        // Re-applies the persisted step, which is 0 on a first run. Like every completeStep call,
        // this also rewrites the preference and sleeps for one second.
        completeStep(service.getPreferences().getLong("updateFirmwareProcess", 0L));
        setFirmwareUpdate(service.getPreferences().getBoolean("checkFirmwareUpdate", true));
        setApiVersion(service.getPreferences().getLong("apiVersion", 0L));

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - initFirmware:" + step);

    }

    /**
     * Compare the stored ELD firmware version with the latest API firmware version.
     *
     * @return - -1: ELD firmware older, 0: same, 1: newer
     */
    private int compareFirmwareVersion() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - onCreate");

        long firmwareVersion = service.getPreferences().getLong("firmwareVersion", 0L);

        // A value of 0 means the API version is not known yet, so it is read again in case it was
        // stored after construction.
        if (apiVersion == 0) {
            setApiVersion(service.getPreferences().getLong("apiVersion", 0L));
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - onCreate");

        // With a stored firmware version of 5 and an API version of 7 this returns -1, and case 3
        // moves to flashing. With both at their default of 0 it returns 0, and the run ends at
        // step 9.
        if (firmwareVersion < apiVersion) {
            return -1;
        } else if (firmwareVersion == apiVersion) {
            return 0;
        } else {
            return 1;
        }
    }

    private boolean isFirmwareUpdate() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Requested FirmwareActions - isFirmwareUpdate:" + updateRunning);

        return firmwareUpdate;
    }

    /**
     * Work out which firmware files are missing from the cache and start downloading them.
     */
    private void downloadFirmware() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - downloadFirmware");

        try {

            service.setStatus("Start download check");
            // When nothing is stored, the default empty object has neither "fileSizes" nor
            // "update", so it falls to the last branch and resets to step 0.
            JSONObject response = new JSONObject(service.getPreferences().getString("apiFirmwareVersion", new JSONObject().toString()));

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Response: " + response.toString());

            if (response.has("fileSizes")) {

                // Both arrays are stored as JSON-encoded strings, so they are parsed a second
                // time. A missing "fileNames" key or an unparsable string throws JSONException,
                // which ends the run below.
                JSONArray fileSizeArray = new JSONArray(response.getString("fileSizes"));
                JSONArray fileNameArray = new JSONArray(response.getString("fileNames"));

                String storagePath = service.getActivity().getCacheDir().getAbsolutePath();

                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Cache Directory: " + storagePath);

                if (new File(storagePath).exists()) {

                    String filePath = storagePath + "/firmware";

                    File base = new File(filePath);

                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Firmware folder path: " + base.getAbsolutePath());

                    if (!base.exists()) {
                        boolean isCreated = base.mkdir();

                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Firmware folder exist status: " + isCreated);
                    }

                    // Files are cached per API version, for example <cache>/firmware/7/<name> for
                    // version 7. A file left from another version therefore never counts as
                    // present.
                    filePath = storagePath + "/firmware/" + getApiVersion();

                    base = new File(filePath);

                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Version folder: " + base.getAbsolutePath());

                    if (!base.exists()) {
                        boolean isCreated = base.mkdir();
                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Version folder exist status: " + isCreated);
                    }

                    String size = "";
                    String name = "";

                    // The sizes array drives the loop and names are read at the same index, so a
                    // names array shorter than the sizes throws JSONException.
                    for (int i = 0; i < fileSizeArray.length(); i++) {

                        File file = new File(storagePath + "/firmware/" + getApiVersion() + "/" + fileNameArray.getString(i));

                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File path: " + file.getAbsolutePath());

                        if (!file.exists()) {
                            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File doesn't exist.");
                            // Only missing files are queued, each name and size followed by a
                            // comma.
                            name += fileNameArray.getString(i) + ",";
                            size += fileSizeArray.getString(i) + ",";

                        } else {
                            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": File exist.");
                        }
                    }

                    // Removes the trailing comma: missing files a.bin and b.bin with sizes 10 and
                    // 20 give "a.bin,b.bin" and "10,20".
                    if (name.length() > 0 && name.charAt(name.length() - 1) == ',') {
                        name = name.substring(0, name.length() - 1);
                    }

                    if (size.length() > 0 && size.charAt(size.length() - 1) == ',') {
                        size = size.substring(0, size.length() - 1);
                    }

                    ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Files to be downloaded: Names:" + name + "\tSizes:" + size);

                    if (name.length() > 0) {
                        // Splitting both strings on commas rebuilds the parallel arrays read by
                        // getFileNames and getFileSizes.
                        setFileNames(name.split(","));
                        setFileSizes(size.split(","));
                        service.setStatus("Start downloading files");

                        FirmwareDownloadTask firmwareDownloadTask = new FirmwareDownloadTask(service, this);

                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Download task cancel status:" + firmwareDownloadTask.isCancelled());

                        FirmwareDownloadTask.firmwareDir = "firmwareBackup/";
                        firmwareDownloadTask.execute();
                    } else {

                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Files Already Downloaded");

                        service.setStatus("Files already downloaded");

                        // With every file already cached, the run skips downloading. It advances
                        // from step 1 to 2, then reposts the check so checkProcess continues from
                        // the current step.
                        if (getStep() == 1) {
                            completeStep(2);
                        }

                        service.handler.postDelayed(checkRunnable, 500);
                    }

                }
            } else if (response.has("update") && response.getString("update").equals("false")) {

                completeStep(8);
                service.handler.postDelayed(checkRunnable, 500);

            } else {
                // Resets to step 0 without reposting, so the run halts here and the next
                // startFirmwareCheck starts again from the fetch step.
                completeStep(0);
            }

        } catch (JSONException e) {
            // Any JSON failure ends the whole run rather than retrying.
            ErrorLogger.logError(e);
            service.firmwareUpdateComplete();
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - downloadFirmware");
    }

    private void getLatestFirmwareInfo() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - getLatestFirmwareInfo");
        // No request is made here. The step only advances to 1, and downloadFirmware then reads
        // the details from the "apiFirmwareVersion" preference.
        completeStep(1);
        service.handler.postDelayed(checkRunnable, 500);

    }

    private void resetFlashTask() {

        service.setStatus("Resetting obd firmware");

        // The previous task is told to resetInstance before a fresh ObdFirmwareTask replaces it,
        // so each flash uses a new task.
        if (flashTask != null) {
            flashTask.resetInstance();
        }

        flashTask = new ObdFirmwareTask(service, eld, this);

    }

    /**
     * Initialize the Firmware check process
     */
    public void startFirmwareCheck() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - startFirmwareCheck");

        // A run is posted only while the flag is set; otherwise the service is told at once that
        // the update is complete.
        if (isFirmwareUpdate()) {

            service.handler.postDelayed(checkRunnable, 500);

        } else {

            service.firmwareUpdateComplete();
        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - startFirmwareCheck");
    }

    /**
     * Complete a particular firmware process step
     *
     * @param value - marking step to be completed
     */
    public void completeStep(long value) {
        // The step is stored before the status update and sleep, so a later read sees the new
        // value even if the sleep is interrupted.
        step = value;
        service.getPreferences().putLong("updateFirmwareProcess", step);
        service.setStatus("Firmware step " + step + " complete");

        // Each step change blocks the calling thread for one second, including calls made from
        // checkProcess.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * @param flashTask - set ObdFirmwareTask to controller
     */
    public void setFlashTask(ObdFirmwareTask flashTask) {
        this.flashTask = flashTask;
    }


    /**
     * The single entry point for every step transition. It is posted on service.handler with a 500
     * ms delay and reposted by each step that continues on its own.
     */
    public Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {

            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Firmware check process thread start");
            checkProcess();

        }
    };

    void checkProcess() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - checkProcess");
        service.setStatus("Checking process " + step);
        // This class itself never sets steps 3, 5, 6 or 7. They arrive through the public
        // completeStep or are restored from preferences by initFirmware.
        switch ((int) step) {

            case 0:
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 0");
                service.setStatus("Fetching Firmware details from server");
                getLatestFirmwareInfo();
                break;

            case 1:
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 1");
                service.setStatus("Downloading Firmware files");
                downloadFirmware();
                break;

            case 2:
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 2");

                // Step 2 changes no step and does not repost the check. It only starts the device
                // connection 500 ms later.
                service.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Staring ELD connection for firmware process.");

                        eld.initializeEldProcess();

                    }
                }, 500);
                break;

            case 3: // Compare Firmware
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 3");
                service.setStatus("Comparing ELD firmware with latest ");
                int firmwareCompare = compareFirmwareVersion();

                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Firmware compare: " + firmwareCompare);

                // compareFirmwareVersion returns only -1, 0 or 1, so every result sets a step
                // before the repost.
                switch (firmwareCompare) {
                    case -1: // Older
                        completeStep(4);
                        break;
                    case 0: // Same
                    case 1: // Newer
                        completeStep(9);
                        break;
                }
                service.handler.postDelayed(checkRunnable, 500);
                break;

            case 4: // Flash Firmware

                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 4");

                service.setStatus("Flashing latest firmware");

                String ssid = eld.getExistingSsid();

                // Flashing goes ahead only when the current Wi-Fi SSID contains
                // AppConfig.ssidPrefix. A null or other SSID ends the run and leaves the step at
                // 4, so the next launch tries the flash again.
                if (ssid != null && ssid.contains(AppConfig.ssidPrefix)) {

                    // The task is given the device web URL from AppConfig and a reference back to
                    // this object.
                    new FlashFirmwareTask(service, this).execute(AppConfig.getDeviceWebUrl());

                } else {

                    service.setStatus("ELD Not connected");
                    service.firmwareUpdateComplete();
                }

                break;

            case 6:
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 6");
                service.setStatus("Flash successful");
                // A successful flash moves on to step 8, which does the shared clean-up.
                completeStep(8);
                service.handler.postDelayed(checkRunnable, 500);
                break;

            case 8:

                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 8");
                service.setStatus("Flash process completed");
                // Clearing the flag stops later startFirmwareCheck calls from running a check at
                // all.
                setFirmwareUpdate(false);
                eld.disableWifi();
                // Step 9 is recorded before finishing, so a repost or restart lands in the
                // terminal case.
                completeStep(9);
                service.firmwareUpdateComplete();
                break;

            case 9:
                // Terminal step: it only reports completion and never reposts.
                service.firmwareUpdateComplete();
                break;

            default:
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case default");
                // Any step value not listed, such as a negative one, restarts from step 0 and
                // reposts.
                completeStep(0);
                service.handler.postDelayed(checkRunnable, 500);

                break;

            case 5:
            case 7:
                ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering Case 5/7");
                service.setStatus("Firmware process unsuccessful. Will try again in next launch");
                // Failure steps are parked at 9 rather than reset, so this launch stops retrying.
                completeStep(9);
                service.firmwareUpdateComplete();
                break;

        }

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - checkProcess");

    }

    void setApiVersion(long apiVersion) {
        this.apiVersion = apiVersion;
        // Both the field and the preference are updated, so a new instance restores the same
        // version in initFirmware.
        service.getPreferences().putLong("apiVersion", apiVersion);
    }

    public void firmwareProcessComplete() {
        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - firmwareProcessComplete");

        service.setStatus("Firmware check complete");

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Start ELD connection Sequence. Calling initializeEld.");
        // Starts the device connection sequence, the same call step 2 makes.
        eld.initializeEldProcess();

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - firmwareProcessComplete");
    }

    public long getStep() {
        // Returns the shared static step, not a per-instance value.
        return step;
    }

    /**
     * @return - List of file names to download
     */
    String[] getFileNames() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - getFileNamesList");

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - getFileNamesList");

        // Null until downloadFirmware has queued at least one missing file.
        return fileNames;
    }

    /**
     * @return - List of file sizes to download
     */
    int[] getFileSizes() {

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Entering FirmwareActions - getFileSizeList");

        ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Exiting FirmwareActions - getFileSizeList");

        // Same order as getFileNames; null until a download has been queued.
        return fileSizes;
    }

    long getApiVersion() {

        // Used to build the per-version cache folder in downloadFirmware.
        return apiVersion;
    }

    public void startFlash() {
        service.setStatus("Staring obd firmware");

        resetFlashTask();

        // The new task is executed with the current API version as its argument.
        flashTask.execute(apiVersion);
    }
}
