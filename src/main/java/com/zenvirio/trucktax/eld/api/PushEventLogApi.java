/*
 * Sends stored ELD event log records to the server one by one and records each reply in a
 * temporary table. sendLog reads the next record from PushLogDbHelper and renames and defaults
 * fields into the request shape. It skips sending when the record matches the last pushed one and
 * less than a minute has passed; otherwise it encodes the keys and queues a POST, whose reply
 * reaches onResponse or onErrorResponse on this object. onResponse decodes the reply, stores it
 * through pushToTemp, resets the lastEvent and lastLogTime preferences and chains to the next
 * record through AppController. EldHelper.timeoutFlag, EldHelper.totalTime and
 * AppController.statusText carry state between calls.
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
import com.zenvirio.trucktax.eld.database.PushLogDbHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PushEventLogApi implements ErrorListener, Listener {
    private AppController appController;
    private final String apiName = "PushEventLogApi";

    public PushEventLogApi(AppController appController) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - " + apiName);
        this.appController = appController;
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - " + apiName);
    }


    /***
     * this helps to insert the pushed log data into the temporary table
     * @param logInfo this is object to push as log record
     * @return returns true when a record was inserted
     */
    private boolean pushToTemp(JSONObject logInfo) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - pushToTemp");

        boolean deleted = false;
        try {
            // A new helper is made for each call; any exception, including one from the insert, is
            // logged and reported as false.
            PushLogDbHelper pushStore = new PushLogDbHelper(appController);
            long primaryKey = pushStore.pushToTemp(logInfo);
            // Only a positive row id counts as stored, so a returned id of 0 or below gives false.
            if (primaryKey > 0) {
                deleted = true;
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - pushToTemp");
        return deleted;
    }


    /***
     * this methods sends the next stored event log to the server
     */
    public void sendLog() {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - sendLog");
        try {
            PushLogDbHelper pushStore = new PushLogDbHelper(appController);
            JSONObject requestParams = pushStore.getEventLog();

            if (requestParams != null) {
                // The local sequence id moves to eventSeqTempId and eventSeqId is sent as "0";
                // e.g. a record with local id 57 goes out with eventSeqTempId 57 and eventSeqId
                // "0".
                requestParams.put("eventSeqTempId", requestParams.get("eventSeqId"));
                requestParams.put("eventSeqId", ("0"));
                // Missing or empty values become "0": a record with no certificationDate, or with
                // "", sends "0", and driverId follows the same rule.
                requestParams.put("certificationDate", requestParams.has("certificationDate") && requestParams.getString("certificationDate").length() > 0 ? requestParams.get("certificationDate") : "0");
                requestParams.put("driverId", requestParams.has("driverId") && requestParams.getString("driverId").length() > 0 ? requestParams.get("driverId") : "0");
                // logDate is the send time, not the time stored with the record.
                requestParams.put("logDate", System.currentTimeMillis());

                // Stored names are renamed to the names the request carries: user to userName, and
                // vehicle miles, speed and hours to engine ones; companyId is removed.
                if (requestParams.has("user")) {
                    requestParams.put("userName", requestParams.get("user"));
                    requestParams.remove("user");
                }
                if (requestParams.has("vehicleMiles")) {
                    requestParams.put("engineMiles", requestParams.get("vehicleMiles"));
                    requestParams.remove("vehicleMiles");
                }
                if (requestParams.has("vehicleSpeed")) {
                    requestParams.put("engineSpeed", requestParams.get("vehicleSpeed"));
                    requestParams.remove("vehicleSpeed");
                }
                if (requestParams.has("vehicleHours")) {
                    requestParams.put("engineHours", requestParams.get("vehicleHours"));
                    requestParams.remove("vehicleHours");
                }
                if (requestParams.has("companyId")) {
                    requestParams.remove("companyId");
                }

                Log.d(EldHelper.logTag, "\nPushEventLogTime: " + EldHelper.totalTime + "\nLogCreated: " + requestParams.getLong("createdAt") + "\nDifference: " + (System.currentTimeMillis() - EldHelper.lastTime));
                // push only when this log differs from the last pushed one or more than a minute passed since lastTime
                if (EldHelper.totalTime != requestParams.getLong("createdAt") || (System.currentTimeMillis() - EldHelper.lastTime) > 60000) {
                    String url = EnvironmentConfig.baseUrl + "v5/saveEventLog";
                    Log.d(EldHelper.logTag, "saveEventLog-->Old Request: " + requestParams.toString());
                    requestParams = JsonKeyCodes.encodeKeys(requestParams);
                    Log.d(EldHelper.logTag, "saveEventLog-->Minimized Request: " + requestParams.toString());
                    JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestParams, this, this) {

                        @Override
                        public Map<String, String> getHeaders() {
                            Map<String, String> headers = new HashMap<String, String>();
                            headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                            headers.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                            Log.d("User-MAC->10: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: <hidden>");
                            return headers;
                        }
                    };
                    appController.enqueueDefaultRequest(request, "syncEvent");
                    // totalTime is read from the encoded request under key "14", and the check
                    // above compares it with the next record's createdAt.
                    EldHelper.totalTime = requestParams.getLong("14");
                }
            } else {
                // Marks that no event log was pending; an exception anywhere in this method is
                // only logged and leaves the flag as it was.
                EldHelper.timeoutFlag = "empty";
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - sendLog");
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        Log.d(EldHelper.logTag + " Sync", "Error Push: " + error.getLocalizedMessage());
        VolleyLog.e("Response Error", "VolleyError", error.getCause());

        if (error.getMessage() != null
                && (error.getMessage().contains("UnknownHostException") || error
                .getMessage().contains("ConnectException"))) {
            // Only host-lookup or connection failures change statusText; every error sets
            // timeoutFlag to true and starts no next push.
            AppController.statusText = "400";
        }
        ErrorLogger.logError(error);
        EldHelper.timeoutFlag = "true";
    }

    @Override
    public void onResponse(Object response) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - onResponse");
        AppController.statusText = "200";
        String minimizedResponse = String.valueOf(response);
        try {
            JSONObject result = new JSONObject(minimizedResponse);
            Log.d(EldHelper.logTag, "saveEventLog-->Minimized Response: " + result.toString());
            result = JsonKeyCodes.decodeKeys(result);
            Log.d(EldHelper.logTag, "saveEventLog-->Reversed Response: " + result.toString());
            Log.d(EldHelper.logTag + " Sync", result.toString());
            boolean cleared = pushToTemp(result);
            // The flag is logged from the pushToTemp result, then set to true below whatever that
            // result was.
            EldHelper.timeoutFlag = cleared ? "true" : "false";
            Log.d(EldHelper.logTag + " Sync", "Push Result: " + EldHelper.timeoutFlag);

            EldHelper.timeoutFlag = "true";

            // These lines run only when the reply parses and decodes, and they reset both
            // preferences to 0.
            appController.getPreferences().putLong("lastEvent", 0L);
            appController.getPreferences().putLong("lastLogTime", 0L);

            // Chaining from the success callback keeps records going up one at a time.
            if (appController.hasNextEventLog()) {
                appController.pushEventLog();
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - onResponse");
    }
}
