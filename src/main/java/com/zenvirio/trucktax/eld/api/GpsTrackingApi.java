/*
 * Uploads stored GPS track points one at a time and records each upload result. sendGpsLog takes
 * the next pending row from GpsTrackingHelper, moves engineStatus to status, encodes the keys and
 * POSTs it. The same object receives the response: it marks the row identified by the returned
 * gps_track_id as complete or error and then asks the AppController to push the next point.
 * EldHelper.resumeFlag and AppController.statusText report progress to the rest of the app.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;

import com.android.volley.VolleyLog;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.GpsTrackingHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GpsTrackingApi implements Response.ErrorListener, Response.Listener {
    private AppController appController;
    private static String apiName = "GPSTrackingApi";
    private GpsTrackingHelper gpsDatabase;

    public GpsTrackingApi(AppController appController) {
        Log.i(EldHelper.logTag, "Entering " + apiName + " - GPSTrackingApi");
        this.appController = appController;
        gpsDatabase = new GpsTrackingHelper(appController);
        Log.i(EldHelper.logTag, "Exiting " + apiName + " - GPSTrackingApi");
    }

    /**
     * Builds and queues one upload; any exception, including a missing gps_track_id or
     * engineStatus, is logged and nothing is sent.
     */
    public void sendGpsLog(){
        try {
            JSONObject newRequest = gpsDatabase.getNextPending();
            // pauseTime is stamped on every call, even when nothing is pending.
            EldHelper.pauseTime = System.currentTimeMillis();

            if (newRequest != null) {
              String  url = EnvironmentConfig.baseUrl + "v5/saveVehicleLatLongDetails";

                // locationTime records the id of the point being uploaded.
                EldHelper.locationTime = newRequest.getLong("gps_track_id");
                Log.d(EldHelper.logTag, "v5/saveVehicleLatLongDetails GPS -->Old Request: " + newRequest.toString());
                // The server expects the engine status under the "status" key
                newRequest.put("status", newRequest.get("engineStatus"));
                newRequest.remove("engineStatus");
                JSONObject pushRequest = JsonKeyCodes.encodeKeys(newRequest);
                // This object handles both the response and the error for the request.
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, pushRequest, this, this) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                        params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                        Log.d("User-MAC->19: ", appController.getPreferences().getString("uuid", ""));
                        return params;
                    }
                };

                appController.enqueueDefaultRequest(request, "syncGps");
            } else {
                // "empty" signals that no pending point was found and no request was made.
                EldHelper.resumeFlag = "empty";
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - " + "onErrorResponse GPS ");
        Log.d(EldHelper.logTag + " Sync", " GPS Error Push: " + error.getLocalizedMessage());
        VolleyLog.e("Response Error", "VolleyError", error.getCause());
        if (error.getMessage() != null) {
            // statusText becomes "400" only for host-lookup and connection failures; other errors
            // leave it unchanged.
            if (error.getMessage().contains("UnknownHostException") || error.getMessage().contains("ConnectException")) {
                AppController.statusText = "400";
            }
        }
        ErrorLogger.logError(error);
        // The error handler does not start another upload; only a handled response chains to the
        // next point.
        EldHelper.resumeFlag = "true";
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - " + "onErrorResponse GPS ");
    }

    @Override
    public void onResponse(Object response) {
        // Set before parsing, so it reads "200" even if the body cannot be read.
        AppController.statusText = "200";

        try {
            JSONObject getResponse = JsonKeyCodes.decodeKeys(new JSONObject(String.valueOf(response)));;
            Log.d(EldHelper.logTag, "v5/saveVehicleLatLongDetails GPS -->Reversed Response: " + getResponse.toString());
            long updateResult;
            // The row is chosen by the gps_track_id echoed in the response. For example, status
            // "success", gps_track_id 42 and id 9001 give ("complete", 42, 9001); any other status
            // gives ("error", 42, 0). If status or gps_track_id is missing, getString or getLong
            // throws and the catch skips both the flag and the next upload.
            updateResult = gpsDatabase.updateSyncStatus(
                    getResponse.getString("status").equals("success")?
                            "complete":"error",
                    getResponse.getLong("gps_track_id"),
                    getResponse.getString("status").equals("success")?
                            getResponse.getLong("id"):0);

             EldHelper.resumeFlag = "true";

             // Chains to the next pending point, so uploads continue one after another until none
             // remain.
             appController.pushGpsLogIfAvailable();

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }
}
