/*
 * Fetches a geolocation for logged events, one event per request. syncGetGeoLocation takes the
 * next waiting row from PushLogDbHelper, remembers its eventSeqId, encodes its keys and POSTs it.
 * The same object is both listeners, and onResponse writes the returned geolocation, or "Not
 * Available", into the row with that id. Because eventSeqId is an instance field that every sync
 * call overwrites, a response is stored against whatever id the field holds when it arrives.
 * Results are reported through static state: EldHelper.apiFlag becomes "empty" when nothing is
 * waiting and "true" when a call finishes, and AppController.statusText becomes "200" or "400".
 * After a handled response, the next waiting event is requested through the AppController.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.PushLogDbHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetEventGeoLocationApi implements Response.ErrorListener, Response.Listener {

    private AppController appController;
    private PushLogDbHelper geolocationDatabase;
    private static String apiName = "GetEventGeoLocationApi";
    /**
     * eventSeqId is set when a request is built and read by onResponse to choose which row to
     * update.
     */
    private String eventSeqId, url;
    private JsonObjectRequest request;


    public GetEventGeoLocationApi(AppController appController){
        this.appController = appController;
        this.geolocationDatabase = new PushLogDbHelper(appController);
    }


    /**
     * Returns false without touching the database when either argument is null, for example when
     * eventSeqId could not be read from the payload.
     */
    private boolean updateExisting(String eventSeqId, String stringToAdd) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - " + "updateExisting");

        boolean flag = false;

        if(eventSeqId != null && stringToAdd != null) {
            flag = geolocationDatabase.updateGeoLocation(eventSeqId, stringToAdd);
        }

        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - " + "updateExisting");
        return flag;
    }

    public void syncGetGeoLocation() {
        Log.i(EldHelper.logTag, "Entering " + apiName +" - syncGetGeoLocation");
        // Null means no event is waiting for a geolocation.
        JSONObject sqLitePayload = geolocationDatabase.getGeoLocationEventLog();
        // startTime is stamped on every call, including calls that find nothing to send.
        EldHelper.startTime = System.currentTimeMillis();
        if (sqLitePayload != null) {
            try {
                // If the key is missing, the stack trace is printed, eventSeqId keeps its earlier
                // value, and the request is still sent.
                eventSeqId = sqLitePayload.getString("eventSeqId");
                Log.d(EldHelper.logTag, "EVENT_SEQ_ID: " + eventSeqId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            url = EnvironmentConfig.baseUrl + "v5/getGeolocationByEventSeqId";
            Log.d(EldHelper.logTag, "v5/getGeolocationByEventSeqId-->Old Request: " + sqLitePayload.toString());
            // The whole row is sent as the request body, with only its keys shortened.
            JSONObject jsonRequest = JsonKeyCodes.encodeKeys(sqLitePayload);
            Log.d(EldHelper.logTag, "v5/getGeolocationByEventSeqId-->Minimized Request: " + jsonRequest.toString());
            request = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, this, this) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                    Log.d("User-MAC->29: ", appController.getPreferences().getString("uuid", ""));
                    return params;
                }
            };

            appController.enqueueDefaultRequest(request, "syncGetGeoLocation");
        } else {
            // No request is made; "empty" tells callers there was nothing to send.
            EldHelper.apiFlag = "empty";
        }

        Log.i(EldHelper.logTag, "Exiting " + apiName +" - syncGetGeoLocation");
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - " + "onErrorResponse");
        Log.d(EldHelper.logTag + " Sync", "Error Push: " + error.getLocalizedMessage());
        Log.e("Response Error","VolleyError", error.getCause());
        // statusText becomes "400" only for host-lookup and connection failures; other errors
        // leave it unchanged.
        if (error.getMessage() != null) {
            if(error.getMessage().contains("UnknownHostException") || error.getMessage().contains("ConnectException")) {
                AppController.statusText = "400";
            }
        }
        ErrorLogger.logError(error);
        // Set on every error, so a failed call still counts as finished, but no next event is
        // requested from here.
        EldHelper.apiFlag = "true";
        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - " + "onErrorResponse");
    }

    @Override
    public void onResponse(Object response) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + apiName + " - " + "onResponse");

        // Set before parsing, so it reads "200" even when the body later fails to parse.
        AppController.statusText = "200";
        try {
            // The listener is the raw type, so the response arrives as an Object and is rebuilt
            // from its text.
            JSONObject getResponse = new JSONObject(String.valueOf(response));
            Log.d(EldHelper.logTag, "v5/getGeolocationByEventSeqId-->Minimized Response: " + getResponse.toString());
            JSONObject restore = JsonKeyCodes.decodeKeys(getResponse);
            Log.d(EldHelper.logTag, "v5/getGeolocationByEventSeqId-->Reversed Response: " + restore.toString());
            Log.d(EldHelper.logTag + " Sync", "Response: " + restore.toString());

            boolean updateFlag;

            // First branch: geoLocation is present, status is not "error", and geoLocation is not
            // the string "false"; the value is stored as returned. Second branch: geoLocation is
            // boolean false, stored as "Not Available". If geoLocation is absent, the row is left
            // unchanged. If status is "error" and geoLocation is not boolean-like, getBoolean
            // throws and the catch skips the flag and the next lookup.
            if (restore.has("geoLocation") && restore.has("status") && !restore.getString("status").equals("error") && !restore.getString("geoLocation").equals("false")) {
                updateFlag = updateExisting(eventSeqId, restore.getString("geoLocation"));
                Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updateFlag);
            } else if (restore.has("geoLocation") && !restore.getBoolean("geoLocation")) {
                updateFlag = updateExisting(eventSeqId, "Not Available");
                Log.d(EldHelper.logTag + " Sync", "Sync Result: " + updateFlag);
            }

            // Reached only when nothing above threw; on an exception apiFlag keeps its previous
            // value and the next lookup is not started.
            EldHelper.apiFlag = "true";
            Log.d(EldHelper.logTag + " Sync", "Push Result: " + EldHelper.apiFlag);
            Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - " + "onResponse");
            // Once this geolocation is stored, the next event waiting for one is looked up.
            if(appController.hasNextGeoLocation())
                appController.pushGeoLocationData();

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        Log.i(EldHelper.logTag + " Sync", "Exiting " + apiName + " - " + "onResponse");
    }
}
