/*
 * Pushes stored fuel purchase records to the server one at a time and marks each accepted record
 * locally. syncFuelPurchase creates the FuelDatabaseHelper, reads the next record, keeps its
 * seqNo, companyId and userId in fields, encodes the keys and queues a POST. Volley calls back
 * onResponse or onErrorResponse on this object. onResponse decodes the reply, passes a positive
 * saveStatus to updateExisting, and asks AppController for the next record, so uploads form a
 * chain. EldHelper.warnFlag and AppController.statusText report the result.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.FuelDatabaseHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushFuelPurchaseDataApi implements ErrorListener, Listener {
    private AppController appController;
    private JsonObjectRequest request;
    /**
     * This helper is created in syncFuelPurchase, not in the constructor, so updateExisting relies
     * on syncFuelPurchase having run first on this instance.
     */
    private FuelDatabaseHelper fuelPurchaseStore;
    private String url;
    private static String apiTag = "PushFuelPurchaseDataApi";
    private String seqNo = null;
    private String companyId = null;
    /**
     * These hold the key values of the record in flight and are read back by updateExisting; a
     * record lacking a key leaves the value from an earlier call.
     */
    private String userId = null;

    public PushFuelPurchaseDataApi(AppController appController) {
        this.appController = appController;
    }


    /***
     * this helps in updating the pushed fuel purchase in database
     *
     * @param status the save status returned by the server
     * @return returns true or false
     */
    private boolean updateExisting(String status) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - updateExisting");

        boolean updated = false;
        // Any null id makes this return false without touching the table.
        if (seqNo != null && companyId != null && userId != null) {
            // The saveStatus string is passed as the status; e.g. a reply with saveStatus 1 passes
            // "1".
            updated = fuelPurchaseStore.updateFuelPurchase(seqNo, companyId, userId, status);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - updateExisting");
        return updated;
    }


    /***
     * this function pushes the next stored fuel purchase to the server
     */
    public void syncFuelPurchase() {
        Log.i(EldHelper.logTag, "Entering " + apiTag + " - syncFuelPurchase");
        // A fresh helper replaces the previous one on each call.
        fuelPurchaseStore = new FuelDatabaseHelper(appController);
        JSONObject requestParams = fuelPurchaseStore.getFuelPurchaseData();
        // Set on each call, whether or not a record is pending.
        EldHelper.stopTime = System.currentTimeMillis();

        if (requestParams != null) {
            // A JSONException while reading the ids is only logged; the request is still queued.
            try {
                if (requestParams.has("seqNo")) {
                    seqNo = requestParams.getString("seqNo");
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

            url = EnvironmentConfig.baseUrl + "v5/saveFuelPurchaseForm";
            Log.d(EldHelper.logTag, "v5/saveFuelPurchaseForm-->Old Request: " + requestParams.toString());
            requestParams = JsonKeyCodes.encodeKeys(requestParams);
            Log.d(EldHelper.logTag, "v5/saveFuelPurchaseForm-->Minimized Request: " + requestParams.toString());
            // Headers are built when Volley sends, from the current uuid and authToken
            // preferences, and are empty strings if unset.
            request = new JsonObjectRequest(Request.Method.POST, url, requestParams, this, this) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<String, String>();
                    headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    headers.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                    Log.d("User-MAC->11: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: <hidden>");
                    return headers;
                }
            };
            appController.enqueueDefaultRequest(request, "syncFuelPurchase");
        } else {
            // Nothing to push marks warnFlag (fuel purchases) as "empty".
            EldHelper.warnFlag = "empty";
        }
        Log.i(EldHelper.logTag, "Exiting " + apiTag + " - syncFuelPurchase");
    }


    /***
     * if the push request fails then this method is invoked with the error
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - onErrorResponse");
        Log.d(EldHelper.logTag + " Sync", "Error Push: " + error.getLocalizedMessage());

        Log.e("Response Error", "VolleyError", error.getCause());

        // statusText becomes 400 only for host-lookup or connection failures; warnFlag is set to
        // true on any error and no next record is pushed from here.
        if (error.getMessage() != null
                && (error.getMessage().contains("UnknownHostException") || error
                .getMessage().contains("ConnectException"))) {
            AppController.statusText = "400";
        }
        ErrorLogger.logError(error);
        EldHelper.warnFlag = "true";
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onErrorResponse");
    }


    /***
     * if the api runs successfully then there is a response for the syncing of fuel purchase this
     * is encapsulated in the reponse object
     */
    @Override
    public void onResponse(Object response) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiTag + " - onResponse");
        AppController.statusText = "200";
        String minimizedResponse = String.valueOf(response);
        try {
            JSONObject result = new JSONObject(minimizedResponse);
            Log.d(EldHelper.logTag, "v5/saveFuelPurchaseForm-->Minimized Response: " + result.toString());
            result = JsonKeyCodes.decodeKeys(result);
            Log.d(EldHelper.logTag, "v5/saveFuelPurchaseForm-->Reversed Response: " + result.toString());
            Log.d(EldHelper.logTag + " Sync", "Response: " + result.toString());

            // getInt throws JSONException for a non-numeric saveStatus, and the catch below then
            // skips the flag and the next push; a saveStatus of 0 or below skips only the local
            // update.
            if (result.has("saveStatus") && result.getInt("saveStatus") > 0) {
                boolean updated = updateExisting(result.getString("saveStatus"));
                Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updated);
            }

            EldHelper.warnFlag = "true";
            Log.d(EldHelper.logTag + " Sync", "Push Result: " + EldHelper.warnFlag);
            Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onResponse");

            // Only a reply that parses reaches this point, so a malformed reply starts no next
            // push.
            if (appController.hasNextFuelPurchase()) {
                appController.pushFuelPurchaseData();
            }
        } catch (JSONException jsonException) {
            ErrorLogger.logError(jsonException);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiTag + " - onResponse");
    }
}
