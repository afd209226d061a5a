/*
 * Uploads locally edited duty-event history to the server and applies the server's answer to the
 * local event tables. syncEditedLog reads the next edit from EventDbHandler into the requestBody
 * field, encodes its keys and queues a POST, and the Volley callbacks on this object handle the
 * reply. onResponse decodes the reply and, by its type, maps a temporary sequence id to the server
 * id, completes a split with the returned log items, or records a deletion. A saveStatus of 0
 * hands the original edit back to the store. It then refreshes the self-inspection view when
 * visible and chains to the next edit through AppController, with EldHelper.dutyFlag reporting the
 * state.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.fragment.SelfInspectionFragment;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushEditEventLogHistoryApi implements ErrorListener, Listener {
    private static String apiTag = "PushEditEventLogHistoryApi";
    private EventDbHandler eventHistoryStore;
    /**
     * Holds the encoded body of the edit in flight; onResponse decodes it again when the server
     * reports saveStatus 0.
     */
    private JSONObject requestBody;
    private AppController appController;
    private JsonObjectRequest request;
    private String url;

    public PushEditEventLogHistoryApi(AppController appController) {
        this.appController = appController;
        eventHistoryStore = new EventDbHandler(appController);
    }

    /***
     * this method initiates the api call to push the edited event log history
     */
    public void syncEditedLog() {
        Log.i(EldHelper.logTag, "Entering " + apiTag + " - syncEditedLog");
        requestBody = eventHistoryStore.getEditHistoryLogData();
        // Set on each call, even when nothing is pending.
        EldHelper.dutyStartTime = System.currentTimeMillis();

        if (requestBody != null) {
            url = EnvironmentConfig.baseUrl + "v7/saveEventHistoryLog";
            Log.d(EldHelper.logTag, "v7/saveEventHistoryLog-->Old Request: " + requestBody.toString());
            // From here on requestBody holds the encoded keys, which is why onResponse must decode
            // it before reuse.
            requestBody = JsonKeyCodes.encodeKeys(requestBody);
            Log.d(EldHelper.logTag, "v7/saveEventHistoryLog-->Minimized Request: " + requestBody.toString());
            /**
             * here we create our request with the auth headers
             */
            request = new JsonObjectRequest(Request.Method.POST, url, requestBody, this, this) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    headers.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                    Log.d("User-MAC->32: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: <hidden>");
                    return headers;
                }
            };
            appController.enqueueDefaultRequest(request, "syncEditedLog");
        } else {
            // Marks that no edited log was pending.
            EldHelper.dutyFlag = "empty";
        }
        Log.i(EldHelper.logTag, "Exiting " + apiTag + " - syncEditedLog");
    }


    /***
     * when error occurs this method is called with error object
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - onErrorResponse");
        Log.d(EldHelper.logTag + " Sync", "Error Push: " + error.getLocalizedMessage());
        VolleyLog.e("Response Error", "VolleyError", error.getCause());

        // Only host-lookup and connection failures set statusText to 400; any error still ends
        // with dutyFlag set to true and no next push.
        if (error.getMessage() != null
                && (error.getMessage().contains("UnknownHostException") || error
                .getMessage().contains("ConnectException"))) {
            AppController.statusText = "400";
        }
        ErrorLogger.logError(error);
        EldHelper.dutyFlag = "true";
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onErrorResponse");
    }


    /***
     * in case of success this method updates the local edit history from the response
     * and pushes the next edited log
     */
    @Override
    public void onResponse(Object response) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag
                + " - onResponse");
        AppController.statusText = "200";
        String minimizedResponse = String.valueOf(response);
        try {
            JSONObject result = new JSONObject(minimizedResponse);
            Log.d(EldHelper.logTag, "v7/saveEventHistoryLog-->Minimized Response: " + result.toString());
            result = JsonKeyCodes.decodeKeys(result);
            Log.d(EldHelper.logTag, "v7/saveEventHistoryLog-->Reversed Response: " + result.toString());
            Log.d(EldHelper.logTag + " Sync", "Response: " + result.toString());

            // For dutyStatus all three values must be positive; e.g. eventSeqTempId 12 and
            // eventSeqId 3405 pass "12" and "3405" to updateEventLog.
            if (result.has("saveStatus") && result.getInt("saveStatus") > 0 &&
                    result.has("eventSeqTempId") && result.getLong("eventSeqTempId") > 0 &&
                    result.has("eventSeqId") && result.getLong("eventSeqId") > 0 &&
                    result.has("type") && result.getString("type").equals("dutyStatus")) {
                boolean updated = eventHistoryStore.updateEventLog(result.getString("eventSeqTempId"), result.getString("eventSeqId"));
                Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updated);
            }

            if (result.has("saveStatus") && result.getInt("saveStatus") > 0 &&
                    result.has("type") && result.getString("type").equals("split") &&
                    result.has("eventLog") && result.has("eventSeqId") && result.getLong("eventSeqId") > 0) {
                // eventLog arrives as a string holding a JSON array and is parsed before it is
                // passed, with eventSeqId, to completeEventEdit.
                JSONArray logItems = new JSONArray(result.getString("eventLog"));
                boolean updated = eventHistoryStore.completeEventEdit(result.getString("eventSeqId"), logItems);
                Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updated);
            }

            if (result.has("saveStatus") && result.getInt("saveStatus") > 0 &&
                    result.has("type") && result.getString("type").equals("delete") &&
                    result.has("eventSeqId") && result.getLong("eventSeqId") > 0) {
                // This condition does not check eventSeqTempId; if it is absent, getString throws
                // and the catch skips the flag update and the next push.
                boolean updated = eventHistoryStore.updateDeletedEventLog(result.getString("eventSeqTempId"), result.getString("eventSeqId"));
                Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updated);
            }

            // A saveStatus of 0 matches none of the branches above and instead hands the decoded
            // original edit to processEditRequest.
            if (result.has("saveStatus") && result.getInt("saveStatus") == 0) {
                eventHistoryStore.processEditRequest(JsonKeyCodes.decodeKeys(requestBody));
            }


            // The view is touched only when the dashboard is the current activity and the fragment
            // reports itself visible.
            if (appController.getActivity() instanceof DashboardActivity) {
                if (SelfInspectionFragment.getInstance().userVisible) {
                    SelfInspectionFragment.getInstance().updateRefreshVisibility();
                }
            }

            EldHelper.dutyFlag = "true";
            Log.d(EldHelper.logTag + " Sync", "Push Result: " + EldHelper.dutyFlag);
            Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag
                    + " - onResponse");
            // Each successful reply starts the next push, so edits go up one after another.
            if (appController.hasNextEditedEventLog()) {
                appController.pushEditedEventLog();
            }
        } catch (Exception e1) {
            ErrorLogger.logError(e1);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onResponse");
    }
}
