/*
 * Sends one malfunction or data diagnostic event to the connection store and then re-reads both
 * counts from the event database. The title's prefix decides which indicator is set. The
 * description field is copied into the payload as it stands at call time.
 */
package com.zenvirio.trucktax.eld.util;

import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.EventDbHandler;

import org.json.JSONObject;

// Records malfunction and data diagnostic events and keeps their counts
public class DiagnosticLogger {
    // Class variables
    public int malfunctionCount = 0;
    public int dataEventCount = 0;
    public boolean malfunctionActive = false;
    public boolean dataEventActive = false;
    public boolean logPending = false;
    public boolean logSent = false;
    public boolean logCleared = false;
    public String description;
    private AppController controller;

    // Store the controller reference
    public DiagnosticLogger(AppController controller) {
        this.controller = controller;
    }

    /**
     * Opens a new EventDbHandler on each call. The argument true counts data diagnostic events and
     * false counts malfunctions.
     */
    public void refreshCounts() {
        EventDbHandler eventDb = new EventDbHandler(controller);
        dataEventCount = eventDb.countMalfunctionDiagnoses(true);
        malfunctionCount = eventDb.countMalfunctionDiagnoses(false);
    }

    // Helper method to log diagnostic events
    public void logDiagnosticEvent(String title, String statusFlag) {
        String method = "diagnoseEvent " + title;
        Log.i(EldHelper.logTag, "Entering DiagnosticEvents - " + method);
        // Prepare request data
        JSONObject request = new JSONObject();
        try {
            request.put("userId", controller.getAppConfig().getString("loginId"));
            request.put("createdBy", controller.getAppConfig().getString("loginId"));
            request.put("modifiedBy", controller.getAppConfig().getString("loginId"));
            request.put("companyId", controller.getAppConfig().getString("companyId"));
            // Replaces the "userId" written above, so the payload carries the config's "userId"
            // rather than its "loginId".
            request.put("userId", controller.getAppConfig().getString("userId"));
            request.put("ssid", controller.getPreferences().getString("ssid", ""));
            request.put("malFunctionDiagnoseStat", statusFlag);
            // A title starting "malfunction" sets only malFuncIndicator, and one starting "data"
            // sets only ddeIndicator. Any other title sets neither.
            request.put("malFuncIndicator", title.startsWith("malfunction"));
            request.put("ddeIndicator", title.startsWith("data"));
            request.put("malFuncDesc", description);
        } catch (Exception ex) {
            // A failed put is logged, and the partly filled request is still built and submitted.
            ErrorLogger.logError(ex);
        }
        controller.getConnectionStore().buildEventPayload(request, title);

        Log.d(EldHelper.logTag, "insert log immediate diagnostic event");
        controller.getConnectionStore().submitEvent();
        // Counts are re-read only after the event has been submitted.
        refreshCounts();
        Log.i(EldHelper.logTag, "Exiting DiagnosticEvents - " + method);
    }
}
