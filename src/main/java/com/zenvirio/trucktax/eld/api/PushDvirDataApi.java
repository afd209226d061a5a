/*
 * Pushes pending DVIR forms to the server one at a time and records the id the server saved each
 * form under. syncDvir takes the next pending form from DvirDbHelper, keeps its dvirId, companyId
 * and userId in fields, encodes the keys with JsonKeyCodes and queues a POST through
 * AppController. Volley then calls onResponse or onErrorResponse on this same object. onResponse
 * decodes the reply, marks the stored form with the returned dvirSavedId through updateExisting,
 * and asks AppController to push the next form if there is one, so uploads run as a chain.
 * EldHelper.dataFlag and AppController.statusText carry the outcome to other code.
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
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDvirDataApi implements ErrorListener, Listener {
    private static String apiTag = "PushDvirDataApi";
    private AppController appController;
    private DvirDbHelper dvirStore;
    private JsonObjectRequest request;
    private String url;
    /**
     * These are the ids of the form in flight: syncDvir sets them and updateExisting reads them
     * when the reply arrives, and a later syncDvir call overwrites them.
     */
    private String dvirId = null;
    private String companyId = null;
    private String userId = null;

    public PushDvirDataApi(AppController appController) {
        this.appController = appController;
        dvirStore = new DvirDbHelper(appController);

    }

    /***
     * updates the stored dvir report that was pushed with the id the server saved it under
     *
     * @param status the dvir id saved by the server
     * @return returns true or false based upon the success or failed operation
     */
    private boolean updateExisting(String status) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - updateExisting");
        boolean updated = false;
        // All three ids must be known; if any is null the row is not touched and false is
        // returned.
        if (dvirId != null && companyId != null && userId != null) {
            updated = dvirStore.updateDvirForm(dvirId, companyId, userId, status);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - updateExisting");
        return updated;
    }


    /***
     * This function pushes the next stored dvir report to the server
     */
    public void syncDvir() {
        Log.i(EldHelper.logTag, "Entering " + apiTag + " - syncDvir");
        // A null result means no form is pending, which sends control to the else branch.
        JSONObject requestParams = dvirStore.getPendingDvirForm();
        // Set on every call, whether or not a form is pending.
        EldHelper.dataTime = System.currentTimeMillis();

        if (requestParams != null) {
            // A JSONException here is only logged; the request is still sent, and a missing id
            // keeps whatever an earlier call left in it, or null.
            try {
                if (requestParams.has("dvirId")) {
                    dvirId = requestParams.getString("dvirId");
                }
                if (requestParams.has("companyId")) {
                    companyId = requestParams.getString("companyId");
                }
                if (requestParams.has("userId")) {
                    userId = requestParams.getString("userId");
                }
            } catch (JSONException jsonException) {
                ErrorLogger.logError(jsonException);
            }

            url = EnvironmentConfig.baseUrl + "v5/saveUserDVIRForm";
            Log.d(EldHelper.logTag, "saveUserDVIRForm-->Old Request: " + requestParams.toString());
            // Keys are shortened before sending; the reply is decoded with the same codec in
            // onResponse.
            requestParams = JsonKeyCodes.encodeKeys(requestParams);
            Log.d(EldHelper.logTag, "saveUserDVIRForm-->Minimized Request: " + requestParams.toString());
            request = new JsonObjectRequest(Request.Method.POST, url, requestParams, this, this) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    headers.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                    Log.d("User-MAC->9: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: <hidden>");
                    return headers;
                }
            };
            appController.enqueueDefaultRequest(request, "syncDvir");
        } else {
            // Marks that no DVIR form was pending.
            EldHelper.dataFlag = "empty";
        }
        Log.i(EldHelper.logTag, "Exiting " + apiTag + " - syncDvir");
    }


    /***
     * if error occurs in api call for syncing dvir report then it goes in this method
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - onErrorResponse");
        Log.d(EldHelper.logTag + " Sync", "Error Push: " + error.getLocalizedMessage());
        VolleyLog.e("Response Error", "VolleyError", error.getCause());

        // statusText drops to 400 only when the message names a host-lookup or connection failure;
        // other errors leave it as it was, and dataFlag is set to true in either case.
        if (error.getMessage() != null
                && (error.getMessage().contains("UnknownHostException") || error
                .getMessage().contains("ConnectException"))) {
            AppController.statusText = "400";
        }
        ErrorLogger.logError(error);
        EldHelper.dataFlag = "true";
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onErrorResponse");
    }

    /***
     * if no error occurs in api call for syncing dvir report then it goes in this method
     */
    @Override
    public void onResponse(Object response) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - onResponse");
        AppController.statusText = "200";
        String minimizedResponse = String.valueOf(response);
        try {
            JSONObject result = new JSONObject(minimizedResponse);
            Log.d(EldHelper.logTag, "saveUserDVIRForm-->Minimized Response: " + result.toString());
            result = JsonKeyCodes.decodeKeys(result);
            Log.d(EldHelper.logTag, "saveUserDVIRForm-->Reversed Response: " + result.toString());
            Log.d(EldHelper.logTag + " Sync", "Response: " + result.toString());

            // parseInt throws on a non-numeric id, and the catch then skips the flag and the next
            // push; an id of "0" skips only the local update, so the form stays unmarked but the
            // chain still moves on.
            if (result.has("dvirSavedId") && Integer.parseInt(result.getString("dvirSavedId")) > 0) {
                boolean updated = updateExisting(result.getString("dvirSavedId"));
                Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updated);
            }

            EldHelper.dataFlag = "true";
            Log.d(EldHelper.logTag + " Sync", "Push Result: " + EldHelper.dataFlag);
            Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onResponse");
            // Starting the next push from the success callback is what drains the pending forms;
            // after an error no next push is started from this class.
            if (appController.hasNextDvirData()) {
                appController.pushDvirData();
            }
        } catch (Exception e1) {
            ErrorLogger.logError(e1);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onResponse");
    }
}
