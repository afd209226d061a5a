/*
 * Sends a caller-built set of parameters to the transferFiles endpoint and reports the outcome in
 * the caller's views. The loader layout is shown when the call starts and hidden on the failure
 * paths. The transfer button is made clickable again on every reply or error, and the status text
 * turns green-style success or yellow failure. On success the report fragment's input fields are
 * cleared. The request goes through enqueueRequest rather than the default queue call used
 * elsewhere, and its boolean result is only logged.
 */
package com.zenvirio.trucktax.eld.api;

import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.fragment.ReportFragment;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;

public class TransferFilesApi {
    final String screenName = "AppController";
    private AppController appController;
    private DashboardActivity activity;
    private ReportFragment fragment;

    public TransferFilesApi(DashboardActivity activity, AppController appController, ReportFragment fragment) {
        this.activity = activity;
        this.appController = appController;
        this.fragment = fragment;
    }

    /**
     * params must be non-null, since it is logged before encoding. This method never disables
     * transfer itself; it only re-enables it in the callbacks.
     */
    public void transferFiles(JSONObject params, final RelativeLayout loaderLay, final TextView status, final  Button transfer) {
        loaderLay.setVisibility(View.VISIBLE);
        Log.i(logTag, "Entering " + screenName + " - transferFiles");
        String url = EnvironmentConfig.baseUrl + "v5/transferFiles";

        Log.d(logTag, "v5/transferFiles-->Old Request: " + params.toString());

        // Encode Json before send to server
        JSONObject jsonObject = JsonKeyCodes.encodeKeys(params);
        Log.d(logTag, "v5/transferFiles-->New Request: " + jsonObject.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                transfer.setClickable(true);
                Log.d(logTag, "v5/transferFiles-->Minimized Response: " + response.toString());

                // Decode json to get actual response
                JSONObject object = JsonKeyCodes.decodeFlatKeys(response);
                Log.d(logTag, "v5/transferFiles-->Reversed Response: " + object.toString());

                // getting status and response from server
                try {
                    // if status success then below code will execute
                    if (object.has("status") && object.getString("status").equals("success")) {
                        // On success the fragment's fields are cleared before the message is
                        // shown. Unlike the two failure branches, this one does not change
                        // loaderLay.
                        fragment.clearFields();
                        status.setTextColor(activity.getResources().getColor(R.color.colorSuccessText));
                        status.setText(activity.getResources().getString(R.string.scc_msg));
                        status.setVisibility(View.VISIBLE);
                    } else {
                        // below condition will execute if get error response from server
                        if (object.has("error")) {
                            loaderLay.setVisibility(View.GONE);
                            status.setTextColor(activity.getResources().getColor(R.color.colorYellow));
                            status.setText(activity.getResources().getString(R.string.err_msg));
                        } else {
                            loaderLay.setVisibility(View.GONE);
                            status.setTextColor(activity.getResources().getColor(R.color.colorYellow));
                            status.setText(activity.getResources().getString(R.string.unknown_err));
                        }
                    }
                } catch (JSONException e) {
                    // Only logged, so every view, including the loader and the button's clickable
                    // state set above, stays as it is.
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure gets the same yellow unknown-error text as a reply with
                // neither status nor error.
                transfer.setClickable(true);
                ErrorLogger.logVolleyError(error);
                loaderLay.setVisibility(View.GONE);
                status.setText(activity.getResources().getString(R.string.unknown_err));
                status.setTextColor(activity.getResources().getColor(R.color.colorYellow));
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> headers = new HashMap<>();
                headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                headers.put("Auth_Token", appController.getPreferences().getString("authToken",""));
                Log.d("User-MAC->20: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: ***");
                return headers;
            }
        };
        // The boolean from enqueueRequest is only written to the exit log; nothing else acts on
        // it.
        boolean res = appController.enqueueRequest(request, "transferFiles");
        Log.i(logTag, "Exiting " + screenName + " - transferFiles:" + res);
    }
}
