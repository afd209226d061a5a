/*
 * Fetches the rule list for the stored country and posts a driver's chosen rule to the server.
 * fetchRuleList sends a GET with the countryCode preference as the countryId query value and, when
 * the response reports at least one rule, builds and shows a ViolationRuleDialog from that
 * response. updateRuleForDriver posts the selected rule id with the user id, time zone id and
 * current time. Both attach the uuid and authToken preferences as headers and only log failures.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.dialogs.ViolationRuleDialog;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleApi {
    private final String logTag = "AppControllerApi";

    public void fetchRuleList(AppController controller) {

        Log.i(EldHelper.logTag, "Entering " + logTag + " - getRuleList");
        // A missing countryCode preference produces an empty countryId value rather than skipping
        // the call.
        String url = EnvironmentConfig.baseUrl + "v5/getRuleList?countryId=" + controller.getPreferences().getString("countryCode", "");

        // Method 0 is GET
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(EldHelper.logTag, "Response: " + response.toString());
                try {
                    // A missing ruleListSize key or a size of 0 shows nothing; the response is
                    // handed to the dialog as received, without key decoding.
                    if (response.has("ruleListSize") && response.getInt("ruleListSize") > 0) {
                        ViolationRuleDialog dialog = new ViolationRuleDialog();
                        dialog.createRuleDialog(controller, response).show();
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e); //Logging the error
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorLogger.logVolleyError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-MAC", controller.getPreferences().getString("uuid", ""));
                headers.put("Auth_Token", controller.getPreferences().getString("authToken",""));
                Log.d("User-MAC->15: ", controller.getPreferences().getString("uuid", "")+"; "+"Auth_Token: ***");
                return headers;
            }
        };
        controller.enqueueDefaultRequest(request, "getRuleList");
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - getRuleList");
    }


    public void updateRuleForDriver(AppController controller, String ruleId) {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - updateRuleByDriver");

        JSONObject requestObject = new JSONObject();

        // If any put throws, for example when userId is absent from the app config, the error is
        // only logged and the request is still sent with the fields set before it.
        try {
            requestObject.put("timeZoneId", AppConstants.timeZoneId);
            requestObject.put("userId", controller.getAppConfig().getString("userId"));
            requestObject.put("ruleId", ruleId);
            // ruleDate is the device's current epoch milliseconds at the time of the call.
            requestObject.put("ruleDate", System.currentTimeMillis());
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        Log.d(EldHelper.logTag, "Request: " + requestObject.toString());

        String url = EnvironmentConfig.baseUrl + "v5/updateRuleByDriver";

        // Method 1 is POST
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, requestObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The server reply is only logged; no local state records whether the rule change
                // succeeded.
                Log.d(EldHelper.logTag, "Response: " + response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ErrorLogger.logVolleyError(error);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-MAC", controller.getPreferences().getString("uuid", ""));
                headers.put("Auth_Token", controller.getPreferences().getString("authToken",""));
                Log.d("User-MAC->16: ", controller.getPreferences().getString("uuid", "")+"; "+"Auth_Token: ***");
                return headers;
            }
        };
        controller.enqueueDefaultRequest(request, "updateRuleByDriver");
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - updateRuleByDriver");
    }

}
