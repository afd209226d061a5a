/*
 * Pushes one pending load sheet from the local database to the server and, once the server accepts
 * it, swaps the sheet's temporary local id for the id the server assigned. syncLoadSheet reads the
 * pending record and keeps its tempLoadId, companyId and userId in fields. It then posts the
 * record with its keys encoded, naming this object as both listener and error listener. onResponse
 * decodes the reply and passes the server id to updateExisting, which uses those fields. It then
 * sets the shared alertFlag and asks AppController to push the next sheet, if there is one, so
 * sheets go out one at a time. onErrorResponse only records the failure and ends that chain.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.LoadSheetActivity;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.zenvirio.trucktax.eld.util.EldHelper.alertFlag;
import static com.zenvirio.trucktax.eld.util.EldHelper.alertTime;
import static com.zenvirio.trucktax.eld.util.EldHelper.dataFlag;
import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;

public class PushLoadSheetApi implements Response.ErrorListener, Response.Listener {
    private static String apiName = "PushLoadSheetDataApi";
    private AppController appController;
    private LoadSheetDbHelper loadSheetBuilder;
    /**
     * Set by syncLoadSheet and read back in onResponse and updateExisting. Each call overwrites
     * them, so they describe only the most recent push.
     */
    private String tempLoadId, companyId, userId, url;
    private JsonObjectRequest request;

    public PushLoadSheetApi(final AppController appController) {
        this.appController = appController;
    }

    /**
     * Writes the server's loadId over the temporary one in the database. Returns false, and
     * touches nothing, if any of the three remembered values was missing from the pending record.
     */
    private boolean updateExisting(String loadId) {
        Log.i(logTag + " Sync", "Entering " + apiName + " - updateExisting");
        boolean result = false;

        if ((tempLoadId != null) && (companyId != null) && (userId != null))
            result = loadSheetBuilder.updateLoadSheet(tempLoadId, companyId, userId, loadId);

        Log.i(logTag + " Sync", "Exiting " + apiName + " - updateExisting");
        return result;
    }

    public void syncLoadSheet() {
        Log.i(logTag, "Entering " + apiName + " - syncLoadSheet");

        // A new helper is made on each sync, and updateExisting reuses this instance, so
        // syncLoadSheet must run before any response is handled.
        loadSheetBuilder = new LoadSheetDbHelper(appController);

        JSONObject jsonObject = loadSheetBuilder.getPendingLoadSheet();
        // The shared alert timestamp is refreshed on every call, even when nothing is pending.
        alertTime = System.currentTimeMillis();

        if (jsonObject != null) {
            try {
                if (jsonObject.has("tempLoadId")) {
                    tempLoadId = jsonObject.getString("tempLoadId");
                    // Only the local bookkeeping id is removed from the payload; companyId and
                    // userId are still sent.
                    jsonObject.remove("tempLoadId");
                }

                if (jsonObject.has("companyId"))
                    companyId = jsonObject.getString("companyId");

                if (jsonObject.has("userId"))
                    userId = jsonObject.getString("userId");

            } catch (JSONException e) {
                // A bad field is only logged; the request is still built and sent, and a field not
                // reached keeps its value from an earlier call.
                ErrorLogger.logError(e);
            }

            url = EnvironmentConfig.baseUrl + "v5/saveTripInfo";
            Log.d(logTag, "saveTripInfo-->Old Request: " + jsonObject.toString());

            // Encode Json before send to server
            jsonObject = JsonKeyCodes.encodeKeys(jsonObject);
            Log.d(logTag, "saveTripInfo-->Minimized Request: " + jsonObject.toString());

            // Passing this object for both listeners sends the outcome to onResponse or
            // onErrorResponse below.
            request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, this, this) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    headers.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                    Log.d("User-MAC->12: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: ***");
                    return headers;
                }
            };

            appController.enqueueDefaultRequest(request, "syncLoadSheet");
        } else {
            // Nothing is pending, so no request is made and the flag reads "empty" rather than
            // "true".
            alertFlag = "empty";
        }

        Log.i(logTag, "Exiting " + apiName + " - syncLoadSheet");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(logTag + " Sync", "Entering " + apiName + " - onErrorResponse");
        Log.d(logTag + " Sync", "Error Push: " + error.getLocalizedMessage());
        VolleyLog.e("Response Error", "VolleyError", error.getCause());

        // statusText becomes "400" only when the message names a host-lookup or connect failure;
        // any other error leaves it unchanged.
        if ((error.getMessage() != null) && (error.getMessage().contains("UnknownHostException") || error.getMessage().contains("ConnectException"))) {
            AppController.statusText = "400";
        }

        ErrorLogger.logError(error);
        alertFlag = "true";
        Log.i(logTag + " Sync", "Exiting " + apiName + " - onErrorResponse");
    }

    @Override
    public void onResponse(Object response) {
        Log.i(logTag + " Sync", "Entering " + apiName + " - onResponse");
        // Set as soon as any reply arrives, before saveStatus is checked.
        AppController.statusText = "200";

        try {
            JSONObject jsonObject = new JSONObject(String.valueOf(response));
            Log.d(logTag, "saveTripInfo-->Minimized Response: " + jsonObject.toString());

            // Decode json to get actual response
            jsonObject = JsonKeyCodes.decodeKeys(jsonObject);
            Log.d(logTag, "saveTripInfo-->Reversed Response: " + jsonObject.toString());

            Log.d(logTag + " Sync", "Response: " + jsonObject.toString());
            boolean res = false;

            if (jsonObject.has("saveStatus") && jsonObject.getString("saveStatus").equals("success")) {
                // A loadSeqId of "0" means no server id, so the local row keeps its temporary id;
                // a missing saveStatus or loadSeqId is skipped the same way.
                if (jsonObject.has("loadSeqId") && !jsonObject.getString("loadSeqId").equals("0")) {
                    res = updateExisting(jsonObject.getString("loadSeqId"));
                    Log.d(logTag + " Sync", "Sync Result: " + res);
                    // An open load list still holds the local id: its row takes the server's, as a reopened list would.
                    if (res && appController.getActivity() instanceof LoadSheetActivity) {
                        for (JSONObject row : ((LoadSheetActivity) appController.getActivity()).getLoadListAdapter().items) {
                            if (tempLoadId.equals(row.optString("loadId"))) {
                                row.put("loadId", jsonObject.getString("loadSeqId"));
                            }
                        }
                    }
                }
            }

            alertFlag = "true";
            Log.d(logTag + " Sync", "Push Result: " + alertFlag);
            Log.i(logTag + " Sync", "Exiting " + apiName + " - onResponse");

            // The next sheet is pushed only from here, so a network error or a JSONException above
            // stops the chain.
            if (appController.hasNextLoadSheet()) {
                appController.pushLoadSheetList();
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        Log.i(logTag + " Sync", "Exiting " + apiName + " - onResponse");
    }
}
