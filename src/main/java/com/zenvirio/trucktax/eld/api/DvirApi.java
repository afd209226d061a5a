/*
 * Downloads the company's fleet list and accessory list from the server and stores them in the
 * local DVIR database, and shows a one-button message dialog for the DVIR screen. Both fetch
 * methods read ids from the app config, send a GET request with User-MAC and Auth_Token headers
 * taken from preferences, and hand it to the AppController queue, so they return before any
 * response arrives. Each response has its shortened keys decoded by JsonKeyCodes before lookup.
 * When the company already has stored rows, the table's active status is updated first, and the
 * new list is written only if that update reports more than zero rows; otherwise the list is
 * inserted. The fields url, request, result, fleetDatabase and fleetList are shared by both
 * methods and overwritten by whichever call or response runs last.
 */
package com.zenvirio.trucktax.eld.api;

import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DvirActivityLocal;
import com.zenvirio.trucktax.eld.adapter.CheckBoxAdapter;
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.payload.codec.JsonKeyCodes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvirApi {
    /**
     * Application object cast from the activity; it supplies app config, preferences, the request
     * queue and the dialog factory used below.
     */
    private AppController appController;
    private DvirActivityLocal activity;
    private static String apiName = "DvirApi";
    private String url;
    private JsonObjectRequest request;
    /**
     * Return value of the most recent database call; every branch below treats a value greater
     * than zero as success.
     */
    private long result;
    private DvirDbHelper fleetDatabase;
    /**
     * Parsed array from the latest response, holding fleet rows or accessory rows depending on
     * which response ran last.
     */
    private JSONArray fleetList;

    /**
     * The activity's Application must be an AppController, or the cast throws ClassCastException
     * when the object is built.
     */
    public DvirApi(DvirActivityLocal activity){
        this.activity = activity;
        appController = (AppController) activity.getApplication();
    }


    /**
     * Sends one GET request for the user's fleet list and, on response, saves or refreshes it
     * under the company id. Nothing is sent when either id is missing or empty.
     */
    public void getFleetListByCompany() {
        Log.i(EldHelper.logTag, "Entering " + apiName + " - getFleetListByCompany");

        String userId = null;
        String companyId = null;

        // Both ids are read in one try block, so if reading userId throws, companyId is never read
        // and stays null, and the check below then skips the request.
        try {
            userId = appController.getAppConfig().getString("userId");
            companyId = appController.getAppConfig().getString("companyId");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }


        // Only userId goes into the URL; companyId is used solely as the key for local storage.
        url = EnvironmentConfig.baseUrl + "v5/getFleetListByCompany?userId=" + userId;
        Log.d(EldHelper.logTag, "Request: " + url);

        if (userId == null || companyId == null  || userId.length() == 0 || companyId.length() == 0) {
            Toast.makeText(appController, "User Id not available!", Toast.LENGTH_LONG).show();
        } else {
            // The anonymous listener needs a final copy of companyId to capture.
            final String companyIdConst = companyId;
            request = new JsonObjectRequest(Request.Method.GET, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(EldHelper.logTag, "getFleetListByCompanyLocal-->Minimized Response: " + response.toString());
                            // All lookups below use the full key names produced by this decode,
                            // not the shortened keys the server sent.
                            JSONObject getFleetListResponse = JsonKeyCodes.decodeKeys(response);
                            Log.d(EldHelper.logTag, "getFleetListByCompanyLocal-->Reversed Response: " + getFleetListResponse.toString());
                            try {

                                // If companyFleetList is absent the else branch shows the toast;
                                // if it is present but fleetListAvailable is missing, getInt
                                // throws and the catch logs it with no toast.
                                if (getFleetListResponse.has("companyFleetList") && getFleetListResponse.getInt("fleetListAvailable") > 0) {
                                    // The value is read as text and parsed again into a JSONArray;
                                    // a value that is not valid array text throws and is logged by
                                    // the catch.
                                    fleetList = new JSONArray(getFleetListResponse.getString("companyFleetList"));
                                    fleetDatabase = new DvirDbHelper(activity);
                                    if (fleetDatabase.hasFleetList(companyIdConst)) {
                                        // The status update on the "fleet_info" table gates the
                                        // list update: for example, if it returns 0,
                                        // updateFleetList is never called and only a failure line
                                        // is logged.
                                        result = fleetDatabase.updateActiveStatus("fleet_info", companyIdConst);
                                        if (result > 0) {
                                            Log.d(EldHelper.logTag,
                                                    "Fleet Update Active Status Successful! Result : " + result);
                                            result = fleetDatabase.updateFleetList(fleetList, companyIdConst);
                                            if (result > 0) {
                                                Log.d(EldHelper.logTag,
                                                        "Fleet Update Successful! Result : " + result);
                                            } else {
                                                Log.d(EldHelper.logTag,
                                                        "Fleet Update Fail! Result : " + result);
                                            }
                                        } else {
                                            Log.d(EldHelper.logTag,
                                                    "Fleet Update Active Status Fail! Result : " + result);
                                        }

                                    } else {
                                        // First download for this company, so every row of the
                                        // list is inserted.
                                        result = fleetDatabase.saveFleetInfo(fleetList, companyIdConst);
                                        if (result > 0) {
                                            Log.d(EldHelper.logTag,
                                                    "Insert Successful! Result : " + result);
                                        } else {
                                            Log.d(EldHelper.logTag,
                                                    "Insert Fail! Result : " + result);
                                        }
                                    }
                                } else {
                                    Log.d(EldHelper.logTag, "Fleet List Not Available");
                                    Toast.makeText(activity, "Fleet List Not Available!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                ErrorLogger.logError(e);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Network and HTTP failures are only logged; the user sees no message
                            // and nothing is retried.
                            ErrorLogger.logVolleyError(error);

                        }
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                    Log.d("User-MAC->6: ", appController.getPreferences().getString("uuid", ""));
                    return params;
                }
            };

            // Queued under the tag "getFleetListByCompany"; the listeners above run later, after
            // this method has returned.
            appController.enqueueDefaultRequest(request, "getFleetListByCompany");
        }
        Log.i(EldHelper.logTag, "Exiting " + apiName + " - getFleetListByCompany");
    }
    /**
     * Shows a dialog with the given header and message whose OK button always dismisses it and,
     * when bool is true, then opens the DVIR form.
     */
    public void showInvalidTruckNoDialog(String Title, String message, final boolean bool) {
        Log.i(EldHelper.logTag, "Entering " + apiName + " - showInvalidTruckNoDialog");
        final Dialog dialog = appController.getSyncSettings().createDialog("");
        ((TextView) dialog.findViewById(R.id.pop_header_text)).setText(Title);

        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_server_error, null);
        ((RelativeLayout) dialog.findViewById(R.id.pop_body)).addView(view);

        TextView title = (TextView) view.findViewById(R.id.tv_server_err_txt);
        title.setText(message);

        Button ok = (Button) view.findViewById(R.id.btn_server_err_ok);
        ok.setText(activity.getString(R.string.ok));
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (bool) {
                    dialog.dismiss();
                    activity.openDvirForm();
                } else
                    dialog.dismiss();
            }
        });
        // Focus is checked on the app's current activity, not on the activity passed in; without
        // focus the dialog is built but never shown.
        if (appController.getActivity().hasWindowFocus()) {
            dialog.show();
        }
        Log.i(EldHelper.logTag, "Exiting " + apiName + " - showInvalidTruckNoDialog");
    }

    /**
     * Sends one GET request for the company's accessory list and, on response, saves or refreshes
     * it and reloads the adapter's shared list. No check is made on companyId, so a request is
     * always queued.
     */
    public void getAccessoriesList() {
        Log.i(EldHelper.logTag, "Entering " + apiName + " - getAccessoriesList");

        String companyId = null;
        try {
            companyId = appController.getAppConfig().getString("companyId");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        url = EnvironmentConfig.baseUrl + "v5/getAccessoriesList?companyId=" + companyId;
        Log.d(EldHelper.logTag, "Request: " + url);

        final String companyIdConst = companyId;
        request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                Log.d(EldHelper.logTag, "getAccessoriesListLocal-->Minimized Response: " + response.toString());
                JSONObject getFleetListResponse = JsonKeyCodes.decodeKeys(response);
                Log.d(EldHelper.logTag, "getAccessoriesListLocal-->Reversed Response: " + getFleetListResponse.toString());

                try {
                    // Both has checks run before getInt, so a response missing either key falls to
                    // the else branch instead of throwing; the key "acessoriesSize" is matched
                    // exactly as spelled.
                    if (getFleetListResponse.has("acessoriesSize") && getFleetListResponse.has("accessoriesList") && getFleetListResponse.getInt("acessoriesSize") > 0) {

                        fleetList = new JSONArray(getFleetListResponse.getString("accessoriesList"));
                        fleetDatabase = new DvirDbHelper(activity);


                        if (fleetDatabase.hasAccessoryList(companyIdConst)) {
                            // Same gating as the fleet path, applied to the "accessory_list"
                            // table.
                            result = fleetDatabase.updateActiveStatus("accessory_list", companyIdConst);
                            if (result > 0) {
                                Log.d(EldHelper.logTag,
                                        "Accessory Update Active Status Successful! Result : " + result);
                                result = fleetDatabase.updateAccessoryList(fleetList, companyIdConst);
                                if (result > 0) {
                                    Log.d(EldHelper.logTag,
                                            "Accessory Update Successful! Result : " + result);
                                    // The static list read by CheckBoxAdapter is replaced with the
                                    // rows read back from the database for this company, not with
                                    // the response array itself.
                                    CheckBoxAdapter.accessories = new ArrayList<JSONObject>();

                                    ArrayList<JSONObject> accessories = fleetDatabase.getAccessoryList(companyIdConst);

                                    CheckBoxAdapter.accessories = accessories;
                                } else {
                                    Log.d(EldHelper.logTag,
                                            "Accessory Update Fail! Result : " + result);
                                }

                            } else {
                                Log.d(EldHelper.logTag,
                                        "Accessory Update Active Status Fail! Result : " + result);
                            }

                        } else {
                            // First download for this company: rows are inserted and, if that
                            // succeeds, the adapter list is loaded from the database just as in
                            // the update path.
                            result = fleetDatabase.saveAccessoryList(fleetList, companyIdConst);
                            if (result > 0) {
                                Log.d(EldHelper.logTag,
                                        "Insert Successful! Result : " + result);

                                CheckBoxAdapter.accessories = new ArrayList<JSONObject>();

                                ArrayList<JSONObject> accessories = fleetDatabase.getAccessoryList(companyIdConst);
                                CheckBoxAdapter.accessories = accessories;
                            } else {
                                Log.d(EldHelper.logTag,
                                        "Insert Fail! Result : " + result);
                            }
                        }
                    } else {
                        // Unlike the fleet path, an empty or missing accessory list only logs and
                        // shows no toast.
                        Log.d(EldHelper.logTag,
                                "Accessory Not Available! CompanyID: " + companyIdConst);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ErrorLogger.logVolleyError(error);
                        Log.d(EldHelper.logTag, "Volley Error: " + error.toString());
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->7: ", appController.getPreferences().getString("uuid", ""));
                return params;
            }
        };

        appController.enqueueDefaultRequest(request, "getAccessoriesList");

        Log.i(EldHelper.logTag, "Exiting " + apiName + " - getAccessoriesList");
    }
}
