/*
 * Pushes locally stored debug records to the server one at a time and can send the on-screen log
 * lines as a separate debug record. sendDebugLog reads the next pending record, remembers its
 * debugId in pendingDebugId and posts it with this object as both listeners. On success,
 * onResponse marks that record synced and asks the controller for the next push, so records chain
 * one after another until none remain. Both paths update the shared AppController.statusText and
 * EldHelper.connectFlag values. The chaining relies on only one record being in flight, because a
 * later sendDebugLog call overwrites pendingDebugId.
 */
package com.zenvirio.trucktax.eld.api;

import android.os.Build;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.DebugDbHelper;
import com.zenvirio.trucktax.eld.events.DutyStatusEvent;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugApi  implements Response.ErrorListener, Response.Listener {

    private static String logTag = "DebugApi";
    private AppController controller;
    // debugId of the record in flight (GpsTrackingApi writes EldHelper.locationTime for its own rows)
    private long pendingDebugId;

    public DebugApi(AppController controller) {

        Log.i(EldHelper.logTag, "Entering " + logTag + " - DebugApi");
        this.controller = controller;
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - DebugApi");
    }

    /**
     * Lets the anonymous listener in sendDebugText build its log text through an accessor.
     */
    static String getLogTag() {
        return logTag;
    }

    /**
     * Runs only from a successful onResponse, so it marks the record whose id was stored by the
     * most recent sendDebugLog.
     */
    private void removeExistingDebugData() {
        Log.i(EldHelper.logTag+" Sync", "Entering " + logTag + " - removeExisting");
        DebugDbHelper debugDbHelper = new DebugDbHelper(controller);
        // Marks synced the record whose debugId sendDebugLog stored in pendingDebugId.
        debugDbHelper.markDebugDataSynced(pendingDebugId);
        Log.i(EldHelper.logTag+" Sync", "Exiting " + logTag + " - removeExisting");
    }

    /**
     * This is a method for sending application-phone-firmware related debug data to the server
     */

    public void sendDebugLog() {
        Log.i(EldHelper.logTag+" Sync", "Entering " + logTag + " - sendLog");
        try {
            DebugDbHelper debug = new DebugDbHelper(controller);
            JSONObject jobject = debug.getPendingDebugData();
            // Set before the null check, so the time of each attempt is recorded even when no
            // record is pending.
            EldHelper.connectTime = System.currentTimeMillis();
            // A null record means nothing is pending; connectFlag becomes "empty" and no request
            // is queued, which also ends the onResponse chain.
            if (jobject != null) {
                String url = EnvironmentConfig.baseUrl + "v5/saveDebugData";
                // getLong throws if the record has no debugId; the outer catch then logs it and
                // nothing is sent.
                pendingDebugId = jobject.getLong("debugId");

                // Keys are minified before sending; method 1 is POST
                JSONObject minifiedRequest = JsonKeyCodes.encodeKeys(jobject);
                JsonObjectRequest jsonOblog = new JsonObjectRequest(Request.Method.POST,
                        url, minifiedRequest, this, this) {

                    // Built on each send, so a changed uuid or authToken preference applies to the
                    // next request; a missing preference sends an empty header value, and the
                    // token itself is masked in the log.
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("User-MAC", controller.getPreferences().getString("uuid", ""));
                        headers.put("Auth_Token", controller.getPreferences().getString("authToken",""));
                        Log.d("User-MAC->18: ", controller.getPreferences().getString("uuid", "")+"; "+"Auth_Token: ***");
                        return headers;
                    }
                };
                controller.enqueueDefaultRequest(jsonOblog, "syncDebug");
            } else {
                EldHelper.connectFlag = "empty";
            }
        } catch (Exception e) {
            // Any failure before enqueueing leaves pendingDebugId and the stored record unchanged.
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag+" Sync", "Exiting " + logTag + " - sendLog");
    }

    /**
     * Sends the adapter's lines to the server as a separate debug record on demand;
     * the stored debug data is left untouched
     *
     * @param logsAdapter The adapter whose items are sent as debug text
     */

    public void sendDebugText(final ArrayAdapter<String> logsAdapter) {

        Log.i(EldHelper.logTag+" Sync", "Entering " + logTag + " - sendSeparateDebug");
        JSONObject debugText = new JSONObject();
        String url = EnvironmentConfig.baseUrl + "v5/saveDebugData";
        // A missing companyId or userId in the app config makes getLong throw, so the catch below
        // logs it and no request is made.
        try {
            StringBuilder logsStringBuilder = new StringBuilder();
            // Every adapter item ends with a newline, so two lines become "a\nb\n"; an empty
            // adapter sends an empty debugText.
            for (int i = 0; i < logsAdapter.getCount(); i++) {
                logsStringBuilder.append(logsAdapter.getItem(i));
                logsStringBuilder.append("\n");
            }
            debugText.put("appVersion", "1.9.31"); //App version
            debugText.put("companyId", controller.getAppConfig().getLong("companyId")); //compId
            debugText.put("dateTime", System.currentTimeMillis()); //Current time stamp
            debugText.put("debugText", logsStringBuilder.toString()); //Debug stringed data
            debugText.put("firmwareVersion", controller.getPreferences().getLong("firmwareVersion", 0L)); //Firmware version
            debugText.put("latitude", FusedLocationTracker.getLatitude()); //Latitude
            debugText.put("longitude", FusedLocationTracker.getLongitude()); //Longitude
            debugText.put("userId", controller.getAppConfig().getLong("userId")); //uId
            debugText.put("vin", DutyStatusEvent.unusedText);  //vin
            debugText.put("mobileMake", Build.MANUFACTURER);
            debugText.put("mobileModel", android.os.Build.MODEL+ " ("+Build.PRODUCT+")");
            debugText.put("oSVersion", Build.VERSION.SDK_INT);
            Log.d(EldHelper.logTag, "v5/saveDebugData11-->Old Request: " + debugText.toString());
            JSONObject minifiedDebugText = JsonKeyCodes.encodeKeys(debugText);
            Log.d(EldHelper.logTag, "v5/saveDebugData11-->Minimized Request: " + minifiedDebugText.toString());
            // Method 1 is POST
            JsonObjectRequest jsonOblog = new JsonObjectRequest(Request.Method.POST,
                    url, minifiedDebugText,  new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // Only this success listener runs for this request, so the stored debug data
                    // and pendingDebugId are not touched.
                    Toast toast = Toast.makeText(controller.getActivity(),"Sent Successfully!",Toast.LENGTH_LONG);
                    toast.show();
                    Log.i(EldHelper.logTag+" Sync", "Entering " + getLogTag() + " - onResponse");
                    Log.i(EldHelper.logTag+" Sync", "Exiting " + getLogTag() + " - onResponse");
                }
            }, this) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-MAC", controller.getPreferences().getString("uuid", ""));
                    headers.put("Auth_Token", controller.getPreferences().getString("authToken",""));
                    Log.d("User-MAC->18-1: ", controller.getPreferences().getString("uuid", "")+"; "+"Auth_Token: ***");
                    return headers;
                }
            };
            controller.enqueueDefaultRequest(jsonOblog, "sendSeparateDebug");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag+" Sync", "Exiting " + logTag + " - sendSeparateDebug");
    }

    /**
     * This is a response error handling method that logs the error and marks unreachable hosts with status 400
     *
     * @param volleyError The VolleyError from the response
     */

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        Log.i(EldHelper.logTag+" Sync", "Entering " + logTag + " - onErrorResponse");
        Log.d(EldHelper.logTag+" Sync", "Error Push: " + volleyError.getLocalizedMessage());
        VolleyLog.e("Response Error", "VolleyError", volleyError.getCause());
        // Only unreachable-host and refused-connection messages set "400"; other errors leave the
        // previous statusText.
        if (volleyError.getMessage() != null && (volleyError.getMessage().contains("UnknownHostException") || volleyError.getMessage().contains("ConnectException"))) {
            AppController.statusText = "400";
        }

        ErrorLogger.logError(volleyError);
        // Set on every error so the caller waiting on connectFlag sees the attempt finished, even
        // though the record stays pending.
        EldHelper.connectFlag = "true";
        Log.i(EldHelper.logTag+" Sync", "Exiting " + logTag + " - onErrorResponse");
    }

    /**
     * This is an response handling method suited for a successful sync request
     *
     * @param response The response object
     */
    @Override
    public void onResponse(Object response) {
        Log.i(EldHelper.logTag+" Sync", "Entering " + logTag + " - onResponse");
        AppController.statusText = "200";
        try {
            // The decoded result is discarded; the parse only guards the next steps, since a body
            // that is not JSON throws and skips marking the record and chaining.
            JsonKeyCodes.decodeKeys(new JSONObject(String.valueOf(response)));
            removeExistingDebugData();
            EldHelper.connectFlag = "true";
            // Chains the next pending record only after the current one is marked, so the same
            // record is not read and sent twice.
            if (controller.hasNextDebugData())
                controller.pushDebugData();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag+" Sync", "Exiting " + logTag + " - onResponse");
    }
}
