/*
 * Runs three authenticated Volley calls for the self-certification screen and writes their results
 * straight into views the caller passes in. checkDotNumberByComId shows or hides a notice for the
 * company's DOT number. getDriverCertifiedHistory and getDriverSelfCertificationPendingLogs each
 * rebuild the static SelfCertificationFragment.certificationEntries list as {dates, count}
 * objects. They then bind that list through a new PendingCertDatesAdapter and ask the fragment to
 * size the list view. Request bodies go through JsonKeyCodes.encodeKeys and replies are decoded
 * before any key is read. For the two list calls, network failures are turned into a message shown
 * by showServerError.
 */
package com.zenvirio.trucktax.eld.api;

import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.fragment.SelfCertificationFragment;
import com.zenvirio.trucktax.eld.adapter.PendingCertDatesAdapter;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;

public class SelfCertificationApi {

    private AppController appController;
    private DashboardActivity activity;
    /**
     * Replaced with a new adapter on each successful list load; it is kept only as the latest one
     * bound.
     */
    private PendingCertDatesAdapter adapter;
    private SelfCertificationFragment fragment;
    private final String screenName = "SelfCertificationApi";

    public SelfCertificationApi(AppController appController, DashboardActivity activity, SelfCertificationFragment fragment) {
        this.appController = appController;
        this.activity = activity;
        this.fragment = fragment;
    }

    /**
     * Builds the shared "info" dialog from sync settings, titles it with the error string and
     * fills its body with the server-error layout. The OK button only dismisses it.
     */
    private void showServerError(String error) {
        Log.i(logTag, "Entering " + screenName + " - showServerError");
        final Dialog dialog = appController.getSyncSettings().createDialog("info");

        TextView pop_header_text = (TextView) dialog.findViewById(R.id.pop_header_text);
        pop_header_text.setText(R.string.error);

        RelativeLayout relat_parent = (RelativeLayout) dialog.findViewById(R.id.pop_body);
        // relat_parent and RL_Child are both R.id.pop_body. It is emptied here first, so the body
        // ends up holding only the inflated error view.
        relat_parent.removeAllViews();

        final View view = LayoutInflater.from(activity).inflate(R.layout.dialog_server_error, null);
        RelativeLayout RL_Child = (RelativeLayout) dialog.findViewById(R.id.pop_body);
        RL_Child.addView(view);

        TextView tv_err_txt = (TextView) view.findViewById(R.id.tv_server_err_txt);
        tv_err_txt.setText(error);

        Button btn_err_ok = (Button) view.findViewById(R.id.btn_server_err_ok);
        btn_err_ok.setText(activity.getString(R.string.ok));
        btn_err_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // If the current activity lacks window focus, the dialog is built but never shown.
        if (appController.getActivity().hasWindowFocus())
            dialog.show();
        Log.i(logTag, "Exiting " + screenName + " - showServerError");
    }

    /**
     * Sends a GET with the company id from the app config in the query string. The reply decides
     * whether checkDot is shown, hidden, or shows the server's error text.
     */
    public void checkDotNumberByComId(final TextView checkDot) {
        Log.i(logTag, "Entering " + screenName + " - checkDotNumberByComId");
        String comId = null;

        try {
            // getString throws when the key is absent, leaving comId null. That leads to the
            // "Company id missing!" toast and no request.
            comId = appController.getAppConfig().getString("companyId");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        if (comId != null) {
            String url = EnvironmentConfig.baseUrl + "v5/checkDotNumberByComId?comId=" + comId;

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(logTag, "v5/checkDotNumberByComId-->Minimized Response: " + response.toString());

                    // Decode json to get actual response
                    JSONObject object = JsonKeyCodes.decodeKeys(response);
                    Log.d(logTag, "v5/checkDotNumberByComId-->Reversed Response: " + object.toString());

                    if (object.has("status")) {
                        try {
                            switch (object.getString("status")) {
                                case "success":
                                    // Only the exact string "false" shows the notice; any other
                                    // value hides it. A missing dotNoExist throws, is logged, and
                                    // leaves checkDot unchanged.
                                    if (object.getString("dotNoExist").equals("false"))
                                        checkDot.setVisibility(View.VISIBLE);
                                    else
                                        checkDot.setVisibility(View.GONE);
                                    break;

                                // For an error status, the same checkDot view is made visible and
                                // shows the server's errMsg instead of its usual text.
                                case "error":
                                    if (object.has("errMsg")) {
                                        String errMsg = object.getString("errMsg");
                                        checkDot.setVisibility(View.VISIBLE);
                                        checkDot.setText(errMsg);
                                    } else
                                        Toast.makeText(activity, "Error message missing!", Toast.LENGTH_SHORT).show();
                                    break;

                                default:
                                    Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } catch (JSONException e) {
                            ErrorLogger.logError(e);
                        }
                    } else
                        Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_LONG).show();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network failures are only logged; checkDot keeps whatever state it had.
                    ErrorLogger.logVolleyError(error);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    headers.put("Auth_Token", appController.getPreferences().getString("authToken",""));
                    Log.d("User-MAC->22: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: ***");
                    return headers;
                }
            };
            appController.enqueueDefaultRequest(request, "checkDotNumberByComId");
            Log.i(logTag, "Exiting " + screenName + " - checkDotNumberByComId");
        } else
            Toast.makeText(activity, "Company id missing!", Toast.LENGTH_LONG).show();
    }

    /**
     * Posts the user id and the chosen date, shows the progress bar until a reply or error
     * arrives, and lists the dates already certified.
     */
    public void getDriverCertifiedHistory(String usChoosenDate,
                                           final ProgressBar progressBar,
                                           final ListView listView) {
        Log.i(logTag, "Entering " + screenName + " - getDriverCertifiedHistory");

        progressBar.setVisibility(View.VISIBLE);

        // json object to pass as params for service call
        JSONObject params = null;
        try {
            params = new JSONObject();
            // If the app config lacks userId, getString throws before either key is put. The
            // request is then sent with an empty body.
            params.put("userId", appController.getAppConfig().getString("userId"));
            params.put("choosenDate", usChoosenDate);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        Log.d(logTag, "v5/getDriverCertifiedHistory-->Old Request: " + params.toString());

        // Encode Json before send to server
        JSONObject jsonObject = JsonKeyCodes.encodeKeys(params);
        Log.d(logTag, "v5/getDriverCertifiedHistory-->Minimized Request: " + jsonObject.toString());

        String url = EnvironmentConfig.baseUrl + "v5/getDriverCertifiedHistory";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                Log.d(logTag, "v5/getDriverCertifiedHistory-->Minimized Response: " + response.toString());

                // Decode json to get actual response
                JSONObject object = JsonKeyCodes.decodeFlatKeys(response);
                Log.d(logTag, "v5/getDriverCertifiedHistory-->Reversed Response: " + object.toString());

                // With no historyDates key, only a toast appears and the list view is left as it
                // was.
                if (object.has("historyDates")) {
                    try {
                        // A JSON null for historyDates hides the list instead of showing an empty
                        // one.
                        if (!object.isNull("historyDates")) {
                            listView.setVisibility(View.VISIBLE);

                            // getString gives the array's text whether the server sent an array or
                            // a string holding one, and new JSONArray parses either. Any other
                            // value throws and ends in the catch below, which hides the list.
                            JSONArray jsonarray = new JSONArray(object.getString("historyDates"));
                            // A new list replaces the shared static one rather than clearing it.
                            // Each history date gets a count of "0", since the reply carries dates
                            // only.
                            SelfCertificationFragment.certificationEntries = new ArrayList<>();

                            for (int d = 0; d < jsonarray.length(); d++) {
                                JSONObject datesArr = new JSONObject();
                                datesArr.put("dates", jsonarray.get(d));
                                datesArr.put("count", "0");
                                SelfCertificationFragment.certificationEntries.add(datesArr);
                            }

                            adapter = new PendingCertDatesAdapter(activity, SelfCertificationFragment.certificationEntries);
                            listView.setAdapter(adapter);
                            fragment.setListViewHeight(listView);
                        } else {
                            listView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listView.setVisibility(View.GONE);
                        Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_SHORT).show();
                    }
                } else
                    Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_SHORT).show();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressBar.setVisibility(View.GONE);
                // Logged before the message is chosen, so every failure is recorded even when the
                // dialog is not shown.
                ErrorLogger.logVolleyError(error);

                String errorMessage, err = null;

                if (error != null)
                    err = error.toString();

                // Matching is on the error's text. ConnectException is checked before
                // UnknownHostException, and a null error or any other text gives the generic
                // message.
                if ((err != null) && err.contains("java.net.ConnectException"))
                    errorMessage = activity.getString(R.string.net_not_avail);
                else if ((err != null) && err.contains("UnknownHostException"))
                    errorMessage = activity.getString(R.string.ser_not_reach);
                else
                    errorMessage = activity.getString(R.string.un_kwn_err);

                Log.d(logTag, "Entering Error Message: " + errorMessage);
                showServerError(errorMessage);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-MAC", appController.getPreferences().getString("uuid",""));
                headers.put("Auth_Token", appController.getPreferences().getString("authToken",""));
                Log.d("User-MAC->23: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: ***");
                return headers;
            }
        };
        appController.enqueueDefaultRequest(request, "getDriverCertifiedHistory");
        Log.i(logTag, "Exiting " + screenName + " - getDriverCertifiedHistory");
    }

    /**
     * countStat is sent to the server and also picks which empty-state message appears when
     * pendingDates is null: "N" shows no pending certificates, "Y" shows no certified logs.
     */
    public void getDriverSelfCertificationPendingLogs(String countStat,
                                                      final ProgressBar progressBar,
                                                      final ListView listView,
                                                      final TextView tvNoCerData) {
        Log.i(logTag, "Entering " + screenName + " - getDriverSelfCertificationPendingLogs");

        JSONObject params = new JSONObject();
        // The whole app config is logged before userId is read from it.
        JSONObject driver_details = appController.getAppConfig();
        Log.i(logTag, "DriverDetails :  " + driver_details.toString());

        try {
            params.put("userId", driver_details.getString("userId"));
            params.put("countStat", countStat);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        Log.d(logTag, "v5/getDriverSelfCertificationPendingLogs-->Old Request: " + params.toString());

        // Encode Json before send to server
        JSONObject jsonObject = JsonKeyCodes.encodeKeys(params);
        Log.d(logTag, "v5/getDriverSelfCertificationPendingLogs-->Minimized Request: " + jsonObject.toString());

        String url = EnvironmentConfig.baseUrl + "v5/getDriverSelfCertificationPendingLogs";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                Log.d(logTag, "v5/getDriverSelfCertificationPendingLogs-->Minimized Response: " + response.toString());

                // Decode json to get actual response
                JSONObject object = JsonKeyCodes.decodeFlatKeys(response);
                Log.d(logTag, "v5/getDriverSelfCertificationPendingLogs-->Reversed Response: " + object.toString());

                // getting list of pending dates from json and binding that list to listview
                try {
                    // getString returns "null" for a JSON null, hence the string comparison. A
                    // missing key throws into the catch, and an empty string falls to the else
                    // branch. With neither "null" nor a known countStat, that branch ends in the
                    // toast.
                    if (!object.getString("pendingDates").equals("null")
                            && object.getString("pendingDates").length() > 0) {
                        JSONArray jsonarray = new JSONArray(object.getString("pendingDates"));
                        SelfCertificationFragment.certificationEntries = new ArrayList<JSONObject>();

                        for (int d = 0; d < jsonarray.length(); d++) {
                            // Each element must be a pair [date, count]; for example [d, 2]
                            // becomes {"dates": d, "count": 2}. A pair with fewer than two items
                            // throws and ends in the catch toast.
                            JSONArray logCount = new JSONArray(jsonarray.get(d).toString());

                            JSONObject datesArr = new JSONObject();
                            datesArr.put("dates", logCount.get(0));
                            datesArr.put("count", logCount.get(1));
                            SelfCertificationFragment.certificationEntries.add(datesArr);
                        }
                        adapter = new PendingCertDatesAdapter(activity, SelfCertificationFragment.certificationEntries);
                        listView.setVisibility(View.VISIBLE);
                        tvNoCerData.setVisibility(View.GONE);
                        listView.setAdapter(adapter);
                        fragment.setListViewHeight(listView);
                    } else {
                        // Only in the "N" case is the static list emptied, so stale pending dates
                        // do not survive an empty reply. The "Y" case leaves the list as it is.
                        if (object.getString("pendingDates").equals("null") && countStat.equals("N")) {
                            listView.setVisibility(View.GONE);
                            tvNoCerData.setVisibility(View.VISIBLE);
                            tvNoCerData.setText(R.string.no_pending_certificates);
                            tvNoCerData.setTextColor(activity.getResources().getColor(R.color.colorGreen));

                            if ((SelfCertificationFragment.certificationEntries != null) && (SelfCertificationFragment.certificationEntries.size() != 0))
                                SelfCertificationFragment.certificationEntries.clear();

                        } else if (object.getString("pendingDates").equals("null") && countStat.equals("Y")) {
                            listView.setVisibility(View.GONE);
                            tvNoCerData.setVisibility(View.VISIBLE);
                            tvNoCerData.setText(R.string.no_certified_logs_avail);
                            tvNoCerData.setTextColor(activity.getResources().getColor(R.color.colorDefaultText));

                        } else
                            Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                    Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Same message choice as the history call, but without the debug log line before
                // the dialog.
                progressBar.setVisibility(View.GONE);
                ErrorLogger.logVolleyError(error);

                String errorMessage, err = null;
                if (error != null)
                    err = error.toString();

                if ((err != null) && err.contains("java.net.ConnectException"))
                    errorMessage = activity.getString(R.string.net_not_avail);
                else if ((err != null) && err.contains("UnknownHostException"))
                    errorMessage = activity.getString(R.string.ser_not_reach);
                else
                    errorMessage = activity.getString(R.string.un_kwn_err);

                showServerError(errorMessage);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("User-MAC", appController.getPreferences().getString("uuid",""));
                headers.put("Auth_Token", appController.getPreferences().getString("authToken",""));
                Log.d("User-MAC->21: ", appController.getPreferences().getString("uuid", "") + "; Auth_Token: ***");
                return headers;
            }
        };
        appController.enqueueDefaultRequest(request, "getDriverSelfCertificationPendingLogs");
        Log.i(logTag, "Exiting " + screenName + " - getDriverSelfCertificationPendingLogs");
    }
}
