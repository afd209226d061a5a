package com.zenvirio.trucktax.eld.api;

import android.util.Log;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.util.DeviceInfo;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"Convert2Lambda", "ConstantConditions"})
public class DashboardApi implements Response.ErrorListener, Response.Listener {

    private DashboardActivity activity;
    private AppController controller;

    private final String logTag = "DashboardApi";

    // The activity's application must be the AppController, otherwise this cast throws.
    public DashboardApi(DashboardActivity activity) {
        this.activity = activity;
        this.controller = (AppController) activity.getApplication();
    }

    /**
     * This is the API method for checking the present app version
     */
    public void checkAppVersion() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - getAppVersion");

        String url = EnvironmentConfig.baseUrl+"v5/getLatestPlayStoreInfo";
        // Method 0 is GET
        JsonObjectRequest request =
                new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(EldHelper.logTag, "Response: " + response.toString());

                        Log.d(EldHelper.logTag,
                                "getLatestPlayStoreInfo-->Minimized Response: " + response.toString());
                        // Keys arrive minified, so all checks below run on the decoded copy, not
                        // on the raw response.
                        JSONObject decodedResponse = JsonKeyCodes.decodeKeys(response);
                        Log.d(EldHelper.logTag,
                                "getLatestPlayStoreInfo-->Reversed Response: " + decodedResponse.toString());
                        // versionNumber is only checked for presence; the comparison uses code
                        // alone.
                        if (decodedResponse.has("code") && decodedResponse.has("versionNumber")) {
                            try {
                                int currentCode = decodedResponse.getInt("code");
                                int installedCode = DeviceInfo.getAppVersionCode();
                                Log.d(EldHelper.logTag, "currentCode: " + currentCode + "; installedCode: " + installedCode);
                                // The update dialog appears only when the server code is strictly
                                // greater and the dialog helper permits a dialog now; equal codes
                                // show nothing.
                                if (currentCode > installedCode && activity.getDialogHelper().showAppUpdateDialog(activity))
                                    activity.getDialogHelper().showCurrentDialog();
                            } catch (JSONException e) {
                                ErrorLogger.logError(e);
                            }
                        } else {
                            Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }, this);
        // Network failures for this request go to this object's error handler, which was passed as
        // the listener.
        controller.enqueueDefaultRequest(request, "getAppVersion");

        Log.i(EldHelper.logTag, "Exiting " + logTag + " - getAppVersion");
    }

    /**
     * This is a response error handling method that makes toast messages depending upon the network errors
     *
     * @param volleyError The VolleyError from the response
     */

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        ErrorLogger.logVolleyError(volleyError);
        String arg = null;

        if (volleyError != null)
            arg = volleyError.toString();

        // Connection refusal is tested before an unknown host; any other error, or a null one, is
        // only logged.
        if (arg != null && arg.contains("java.net.ConnectException"))
            Toast.makeText(activity, activity.getString(R.string.net_not_avail), Toast.LENGTH_LONG).show();
        else if (arg != null && arg.contains("UnknownHostException"))
            Toast.makeText(activity, activity.getString(R.string.ser_not_reach), Toast.LENGTH_LONG).show();
        else
            Log.d(EldHelper.logTag, "Dashboard API on error response!!!");
    }

    /**
     * This is a response handling method that logs the received response
     *
     * @param o The response object
     */

    @Override
    public void onResponse(Object o) {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onResponse");

        try {
            // A response that is not a JSONObject throws a ClassCastException here, which is
            // logged and otherwise ignored.
            JSONObject response = (JSONObject) o;
            Log.d(EldHelper.logTag, response!=null?response.toString():"null");
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onResponse");
    }

    /**
     * Loads the fleet list and hands it to the dialog helper while the reconnect timer is running
     *
     * @param request The value passed to the fleet list query
     */

    public void syncLogs(String request) {

        DvirDbHelper dvirDataSource = new DvirDbHelper(controller);  //Initializing the local database handler

        // Nothing happens unless a VIN correction is requested (vinRequested) when the call starts.
        if (controller.getReconnectTimer().vinRequested) {
            ArrayList<JSONObject> fleetList = dvirDataSource.getFleetList(request);
            if (fleetList != null) {
                // Checked again after the query, so a request dropped during the query shows no
                // list.
                if (controller.getReconnectTimer().vinRequested)
                    activity.getDialogHelper().setVinList(fleetList);
            } else {
                // A null fleet list drops the VIN request.
                controller.getReconnectTimer().vinRequested = false;
            }
        }
    }
}
