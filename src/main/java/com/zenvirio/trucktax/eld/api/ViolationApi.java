/*
 * Sends pending violation rows to the server one at a time. sendLog reads one row from
 * ViolationDbHelper, keeps its id in violationLogId and posts it with the device's uuid and auth
 * token as headers. onResponse writes the sync status for that id and, when AppController reports
 * another row, starts the next send, while onErrorResponse only records the failure. Because the
 * id lives in one field, the code relies on only one request being in flight. EldHelper.syncFlag
 * is set to "empty" when there is nothing to send and to "true" once a send attempt has ended.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.ViolationDbHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Pushes the stored violation log one row per call (POST v5/saveViolationLog, plain key names).
 * A reply with saveStatus above 0 marks the row complete, any other reply marks it "error"; a
 * failed request leaves it pending for the next sync round. The next row is pushed from the reply.
 */
public class ViolationApi implements ErrorListener, Listener<JSONObject> {
    private static final String apiTag = "ViolationApi";
    private AppController appController;
    private ViolationDbHelper violationStore;
    // Id of the row the request in flight carries
    private long violationLogId;

    public ViolationApi(AppController appController) {
        this.appController = appController;
        violationStore = new ViolationDbHelper(appController);
    }

    public void sendLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - sendLog");
        JSONObject requestParams = violationStore.getViolationLog();
        if (requestParams != null) {
            try {
                // Read before sending so that onResponse updates this row; a later sendLog before
                // the reply would overwrite it.
                violationLogId = requestParams.getLong("violationLogId");
                // syncStatus is dropped so it is not posted with the row.
                requestParams.remove("syncStatus");
                String url = EnvironmentConfig.baseUrl + "v5/saveViolationLog";
                Log.d(EldHelper.logTag, "v5/saveViolationLog-->Request: " + requestParams.toString());
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestParams, this, this) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<String, String>();
                        // Headers are built for each request from preferences; a missing value is
                        // sent as an empty string.
                        headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                        headers.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                        return headers;
                    }
                };
                appController.enqueueDefaultRequest(request, "syncViolation");
            } catch (JSONException e) {
                ErrorLogger.logError(e);
                // No request was queued, but the flag is still set to "true", as after a reply.
                EldHelper.syncFlag = "true";
            }
        } else {
            // Nothing to push
            EldHelper.syncFlag = "empty";
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - sendLog");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - onErrorResponse");
        if (error.getMessage() != null
                && (error.getMessage().contains("UnknownHostException") || error.getMessage().contains("ConnectException"))) {
            // Only failures to resolve or reach the host set statusText to 400; other errors leave
            // it as it was.
            AppController.statusText = "400";
        }
        ErrorLogger.logVolleyError(error);
        // The row stays pending; the next sync round pushes it again.
        EldHelper.syncFlag = "true";
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onErrorResponse");
    }

    @Override
    public void onResponse(JSONObject response) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - onResponse");
        AppController.statusText = "200";
        Log.d(EldHelper.logTag + " Sync", "v5/saveViolationLog-->Response: " + response);
        // Any positive saveStatus stores 1 (for example, 3 gives 1); a zero, negative or missing
        // value stores 0.
        int status = response.optInt("saveStatus", 0) > 0 ? 1 : 0;
        long updated = violationStore.updateSyncStatus(violationLogId, status);
        Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updated);
        EldHelper.syncFlag = "true";
        // The chain continues only from a reply; after an error the remaining rows wait for the
        // next sync round.
        if (appController.hasNextViolationLog()) {
            appController.pushViolationLog();
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onResponse");
    }
}
