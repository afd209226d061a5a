/*
 * Signs a driver in and runs the forgot-password flow for the login screens, using Volley requests
 * whose bodies are passed through JsonKeyCodes.encodeKeys and whose replies are decoded before
 * their keys are read. checkUserExist posts the credentials and keeps them in the shared
 * credentials array. A reply with a userId and a non-empty driverId goes to completeLogin, which
 * stores the user, queues fetches for reference tables that are still empty locally, saves rule
 * and firmware settings when online, and then opens the dashboard. When the server host cannot be
 * reached, authenticateOffline checks the locally stored users instead and reuses completeLogin in
 * offline mode. The reset flow runs checkDriverDetails, then resetPassword, and after a successful
 * reset it logs in again with the new password three seconds later.
 */
package com.zenvirio.trucktax.eld.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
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
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.FuelDatabaseHelper;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.database.RuleMasterDbHelper;
import com.zenvirio.trucktax.eld.database.StateListHelper;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;
import static com.zenvirio.trucktax.eld.util.EnvironmentConfig.baseUrl;

/**
 * Serves as its own Volley error listener for the unidentified-profile, driver-details and
 * reset-password requests, so their failures are written to errorView through onErrorResponse
 * below.
 */
public class LoginApi implements AdapterView.OnItemClickListener, Response.ErrorListener, Response.Listener<Object> {
    private final  String tag = "LoginApi";
    /**
     * The value "login" selects the login-screen views, and any other value selects the
     * forgot-password views. The field stays null when the object is built with the
     * AppController-only constructor.
     */
    private String action = null;

    private AppController appController;
    private Activity activity;

    /**
     * Index 0 holds the user name and index 1 the password, both copied in by checkUserExist.
     * completeLogin later writes index 1 into the stored user record and into the remember-me
     * preferences.
     */
    private final String[] credentials = {"", "", "0"};
    /**
     * Stays null unless the view-based constructor is used. completeLogin checks it before looking
     * up the remember-me box.
     */
    private View rootView = null;

    /**
     * errorView is the single status line for progress, success and error text. successView is
     * bound only on the forgot-password screen, so it is null on the login screen.
     */
    private TextView errorView, successView;
    /**
     * Although the field is named context, it holds a Fragment; its resources supply the colours
     * and strings written to errorView, so it must be non-null wherever errorView is set.
     */
    private Fragment context = null;


    /**
     * Builds an instance with no views, fragment or action. UI updates that check errorView for
     * null are then skipped, and only the activity taken from the controller is available.
     */
    public LoginApi(AppController appController) {
        this.appController = appController;
        this.activity = appController.getActivity();
    }

    /**
     * An action of "login" binds only the login error line. Anything else binds both the error and
     * success lines of the forgot-password layout. The activity's Application is cast to
     * AppController, so it must be that class.
     */
    public LoginApi(View view, String action, Fragment context, Activity context1) {

        this.activity = context1;
        this.rootView = view;
        this.action = action;
        this.context = context;
        this.appController = (AppController) context1.getApplication();

        if (action.equals("login")) {
            this.errorView = (TextView) this.rootView.findViewById(R.id.login_error);
        } else {
            this.errorView = (TextView) this.rootView.findViewById(R.id.forgot_pass_error);
            this.successView = (TextView) this.rootView.findViewById(R.id.forgot_pass_success);
        }
    }

    /**
     * Downloads the rule master list with a parameterless GET and stores it through
     * RuleMasterDbHelper. Building and queueing the request happen inside a try block, so a
     * failure there is logged rather than thrown into syncReferenceData.
     */
    private void fetchRuleMasterList() {
        try {
            String url = baseUrl + "v5/getRuleMasterList";

            Log.d(logTag, "Request: " + url);


            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(logTag, "v5/getRuleMasterList-->Minimized Response: " + response.toString());
                    // The reply arrives with short keys. decodeKeys yields the long names, such as
                    // ruleListAvailable, that are tested below.
                    JSONObject object = JsonKeyCodes.decodeKeys(response);
                    Log.d(logTag, "v5/getRuleMasterList-->Reversed Response: " + object.toString());

                    try {

                        if (object.has("ruleListAvailable") && object.getInt("ruleListAvailable") > 0) {
                            // The field is read with getString and then parsed, so this works
                            // whether the server sends a JSON array or a string holding array
                            // text.
                            JSONArray jsonArray = new JSONArray(object.getString("ruleDetails"));
                            RuleMasterDbHelper ruleMasterDb = new RuleMasterDbHelper(appController);
                            ruleMasterDb.insertRuleDetailsList(jsonArray);
                        }
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ErrorLogger.logError(error);

                    String message = null;
                    if (error != null) message = error.toString();
                    try {
                        // Connection failures are recognised by the exception class name inside
                        // the error text. They are only logged, and nothing is shown to the user.
                        if (message != null && (message.contains("java.net.ConnectException") || message.contains("java.net.UnknownHostException")))
                            Log.d(logTag, "Error connecting to server");
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    // Volley calls getHeaders when it sends the request, so the uuid and authToken
                    // preferences are read at that moment. A missing value is sent as an empty
                    // string.
                    params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));

                    Log.d("User-MAC->31: ", appController.getPreferences().getString("uuid", ""));

                    return params;
                }
            };

            appController.enqueueRequest(request, "getRuleMasterList");
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * The assert documents that view must not be null. When assertions are disabled, a null view
     * fails at setVisibility instead.
     */
    private void setViewVisibility(View view, int visibility) {
        Log.i(logTag, "Entering LoginApi - showNextView");
        assert view != null;
        view.setVisibility(visibility);
        Log.i(logTag, "Exiting LoginApi - showNextView");
    }

    /**
     * The userId is sent in the query string. companyId is not sent and is used only to tag the
     * saved fleet rows.
     */
    private void fetchFleetListByCompany(String userId, final String companyId) {
        Log.i(logTag, "Entering LoginApi - getFleetListByCompany");
        String url = baseUrl + "v5/getFleetListByCompany" + "?userId=" + userId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "getFleetListByCompany-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "getFleetListByCompany-->Reversed Response: " + object.toString());

                try {

                    // The method requires companyFleetList to be present. If fleetListAvailable is
                    // missing, getInt throws a JSONException, which is caught and logged, and
                    // nothing is saved.
                    if (object.has("companyFleetList") && object.getInt("fleetListAvailable") > 0) {
                        JSONArray jsonArray = new JSONArray(object.getString("companyFleetList"));

                        // This local variable named context hides the fragment field inside this
                        // callback.
                        DvirDbHelper context = new DvirDbHelper(appController);
                        context.saveFleetInfo(jsonArray, companyId);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            // Failures are dropped here. The fleet table then stays empty, so syncReferenceData
            // requests it again at the next login.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));

                Log.d("User-MAC->6: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getFleetListByCompany");
        Log.i(logTag, "Entering LoginApi - getFleetListByCompany");
    }

    /**
     * Only writes a debug log line. resetPassword calls it with the reset button's id when a reset
     * is refused.
     */
    private void logEnableState(boolean isEnable, int id) {
        Log.d(logTag, "Enable: " + isEnable + "\t Id: " + id);
    }

    /**
     * Downloads the fuel type list with a GET and no parameters.
     */
    private void fetchFuelType() {
        Log.i(logTag, "Entering LoginApi - getFuelType");
        try {
            String url = baseUrl + "v5/getFuelType";

            Log.d(logTag, "Request: " + url);

            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d(logTag, "v5/getFuelType-->Minimized Response: " + response.toString());
                    JSONObject object = JsonKeyCodes.decodeKeys(response);
                    Log.d(logTag, "v5/getFuelType-->Reversed Response: " + object.toString());

                    try {

                        // Unlike the other fetches, there is no count check here: any FuelTypeList
                        // present is saved, even an empty one.
                        if (object.has("FuelTypeList")) {
                            JSONArray jsonArray = new JSONArray(object.getString("FuelTypeList"));
                            FuelDatabaseHelper fuelDb = new FuelDatabaseHelper(appController);
                            fuelDb.saveFuelTypes(jsonArray);
                        }
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ErrorLogger.logError(error);

                    String message = null;
                    if (error != null) message = error.toString();
                    try {
                        if (message != null && (message.contains("java.net.ConnectException") || message.contains("java.net.UnknownHostException")))
                            Log.d(logTag, "Error connecting to server");
                    } catch (Exception ex) {
                        ErrorLogger.logError(ex);
                    }
                }
            }) {

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                    params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                    Log.d("User-MAC->8: ", appController.getPreferences().getString("uuid", ""));

                    return params;
                }
            };

            appController.enqueueRequest(request, "getFuelType");
            Log.i(logTag, "Exiting LoginApi - getFuelType");
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Posts a body holding only userId. The replies are stored under companyId, which is not sent
     * to the server.
     */
    private void fetchDvirLog(String userId, final String companyId) {
        Log.i(logTag, "Entering LoginApi - getDvirFor8Days");

        JSONObject post = new JSONObject();

        try {
            // If this put fails, the error is logged and the request still goes out without a
            // userId.
            post.put("userId", userId);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        String url = baseUrl + "v5/getDvirFor8Days";
        Log.d(logTag, "getDvirFor8Days-->Old Request: " + post.toString());
        // The body is re-keyed with encodeKeys before sending, which mirrors the decodeKeys step
        // applied to the reply.
        post = JsonKeyCodes.encodeKeys(post);
        Log.d(logTag, "getDvirFor8Days-->New Request: " + post.toString());

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, post, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "getDvirFor8Days-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "getDvirFor8Days-->Reversed Response: " + object.toString());
                try {
                    // Nothing is saved when listAvailable is missing or is zero or less. Only a
                    // positive count leads to parsing dvirLog.
                    if (object.has("listAvailable")) {
                        if (object.getInt("listAvailable") > 0) {
                            JSONArray jsonArray = new JSONArray(object.getString("dvirLog"));
                            DvirDbHelper context = new DvirDbHelper(appController);
                            context.saveDvirList(jsonArray, companyId);
                        }
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->2: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getDvirFor8Days");
    }

    /**
     * The state list carries no user or company parameter, so one stored copy serves every user.
     * That matches the hasStates check in syncReferenceData.
     */
    private void fetchStateNameList() {
        Log.i(logTag, "Entering LoginApi - getStateNameList");
        String url = baseUrl + "v5/getStateNameList";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "getStateNameList-->Minimized Response: " + response);
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "getStateNameList-->Reverse Response: " + object.toString());

                try {
                    if (object.has("stateListAvailable") && object.getInt("stateListAvailable") > 0) {
                        JSONArray jsonArray = new JSONArray(object.getString("stateList"));
                        StateListHelper context = new StateListHelper(appController);
                        context.saveStateInfo(jsonArray);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                // This exit log runs inside the response callback, after the states have been
                // saved, not when the request is queued.
                Log.i(logTag, "Exiting LoginApi - getStateNameList");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->4: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getStateNameList");
        Log.i(logTag, "Entering LoginApi - getStateNameList");
    }

    /**
     * Requests the accessory list for one company and saves it under the same companyId.
     */
    private void fetchAccessoriesList(final String companyId) {
        Log.i(logTag, "Entering LoginApi - getAccessoriesList");
        String url = baseUrl + "v5/getAccessoriesList" + "?companyId=" + companyId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "getAccessoriesList-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "getAccessoriesList-->Reversed Response: " + object.toString());
                try {
                    // Both keys must be present under exactly these spellings, and acessoriesSize
                    // must be positive, before accessoriesList is parsed and saved.
                    if (object.has("acessoriesSize") && object.has("accessoriesList") && object.getInt("acessoriesSize") > 0) {
                        JSONArray jsonArray = new JSONArray(object.getString("accessoriesList"));

                        DvirDbHelper context = new DvirDbHelper(appController);
                        context.saveAccessoryList(jsonArray, companyId);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->7: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getAccessoriesList");
        Log.i(logTag, "Entering LoginApi - getAccessoriesList");
    }

    /**
     * Posts userId and stores the load sheets with companyId and driverId taken from the
     * arguments.
     */
    private void fetchLoadSheet(String userId, final String companyId, final String driverId) {
        Log.i(logTag, "Entering LoginApi - getLoadSheetFor8Days");

        JSONObject post = new JSONObject();
        try {
            post.put("userId", userId);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        String url = baseUrl + "v5/getLoadSheetFor8Days";
        Log.d(logTag, "getLoadSheetFor8Days-->Old Request: " + post.toString());
        post = JsonKeyCodes.encodeKeys(post);
        Log.d(logTag, "getLoadSheetFor8Days-->New Request: " + post.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, post, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "getLoadSheetFor8Days-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "getLoadSheetFor8Days-->Reversed Response: " + object.toString());
                try {
                    if (object.has("listAvailable") && object.getInt("listAvailable") > 0) {
                        JSONArray jsonArray = new JSONArray(object.getString("loadSheet"));

                        LoadSheetDbHelper context = new LoadSheetDbHelper(appController);
                        // The user id stored with the load sheets comes from the reply's userId
                        // field, not from the argument. If that field is absent, getString throws
                        // and nothing is saved.
                        context.saveLoadSheetDataList(jsonArray, object.getString("userId"), companyId, driverId);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->5: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getLoadSheetFor8Days");
    }

    /**
     * Requests the driver's duty events for one day, using the v6 endpoint, and saves them under
     * companyId.
     */
    private void fetchDriverDutyForDay(String userId, final String companyId) {
        Log.i(logTag, "Entering LoginApi - getDriverDutyForDayV1");

        Calendar calendar = Calendar.getInstance();
        // The current time is shifted by the sum of the home-terminal offset and the inverse
        // time-zone offset before the date is formatted. For example, at 02:00 on the 10th with a
        // total shift of minus 5 hours, toDate becomes the 9th.
        calendar.setTimeInMillis(calendar.getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController) + DateTimeUtils.getInverseTimeZoneOffset());
        String datetime = DateTimeUtils.formatCalendar(calendar, "yyyy-MM-dd");

        JSONObject post = new JSONObject();
        try {
            post.put("userId", userId);
            post.put("toDate", datetime);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        Log.d(logTag, "v6/getDriverDutyForDay-->Old Request: " + post.toString());
        post = JsonKeyCodes.encodeKeys(post);
        Log.d(logTag, "v6/getDriverDutyForDay-->New Request: " + post.toString());

        String url = baseUrl + "v6/getDriverDutyForDay";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, post, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "v6/getDriverDutyForDay-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "v6/getDriverDutyForDay-->Reversed Response: " + object.toString());
                try {
                    if (object.has("listAvailable") && object.getInt("listAvailable") > 0) {
                        // Each event in eventLog is saved with the companyId passed in. If the
                        // list is missing or empty, only a log line is written.
                        JSONArray jsonArray = new JSONArray(object.getString("eventLog"));
                        EventDbHandler eventDbHandler = new EventDbHandler(appController);
                        eventDbHandler.saveEventInfo(jsonArray, companyId);
                    } else {
                        Log.d(logTag, "List Not Available!");
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike most of the fetches here, this error listener records the failure through
                // ErrorLogger and logs its text.
                ErrorLogger.logError(error);

                if (error != null) Log.d(logTag, "Response Error: " + error.toString());
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));

                Log.d("User-MAC->1: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getDriverDutyForDayV1");
    }

    /**
     * The companyId comes from the app config as a long. If that key is missing, getLong throws a
     * JSONException, which propagates out of completeLogin.
     */
    private void fetchUnidentifiedProfile() throws JSONException {
        Log.i(logTag, "Entering LoginApi - getUnIdentifiedProfile");

        String url = baseUrl + "v5/getUnIdentifiedProfile" + "?companyId=" + appController.getAppConfig().getLong("companyId");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "v5/getUnIdentifiedProfile-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "v5/getUnIdentifiedProfile-->Reversed Response: " + object.toString());
                // The whole decoded reply is stored as the unidentified user only when it has both
                // userId and loginId. Any other reply shows a toast on the activity held at that
                // time.
                if (object.has("userId") && object.has("loginId")) {
                    UserDbHelper userDb = new UserDbHelper(appController);
                    userDb.insertUnidentifiedUser(object);
                } else {
                    Toast.makeText(activity, "Unknown Error!", Toast.LENGTH_LONG).show();
                }
            }
        }, this) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->14: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getUnIdentifiedProfile");
        Log.i(logTag, "Exiting LoginApi - getUnIdentifiedProfile");
    }

    /**
     * Shared final step for both online and offline sign-in. data must carry a mode value, and in
     * online mode all the required rule and firmware fields as well. A missing required field
     * throws a JSONException before the dashboard is opened.
     */
    private void completeLogin(JSONObject data) throws JSONException {
        // The stream flag is switched on first, before any check, in both modes.
        EldHelper.streamEnabled = true;

        if (errorView != null) {
            errorView.setText(R.string.authentication_success);
            errorView.setTextColor(context.getResources().getColor(R.color.colorInfo));
            errorView.setVisibility(View.VISIBLE);
        }

        String mode = data.getString("mode");

        UserDbHelper userDbHelper = new UserDbHelper(appController);
        // Adds the password typed by the user, kept by checkUserExist, to the record before it is
        // written through updateUser.
        data.put("password", credentials[1]);
        userDbHelper.updateUser(data, false);

        // The reference fetches are only queued here and finish asynchronously, so they may
        // complete after the dashboard has started.
        syncReferenceData(data);

        // Offline logins skip everything in this block: remember-me handling, the rule and
        // firmware preferences, and the unidentified-profile fetch.
        if (mode.equals("online")) {
            if (rootView != null) {
                CheckBox rememberMe = (CheckBox) rootView.findViewById(R.id.login_remember_check);

                // When the box is checked, driverId is stored as loginId together with the
                // password. When it is unchecked, both are removed, but only if a loginId was
                // saved before.
                if (rememberMe != null)
                    if (rememberMe.isChecked()) {
                        appController.getPreferences().putString("loginId", data.getString("driverId"));
                        appController.getPreferences().putString("password", credentials[1]);
                    } else {
                        if (appController.getPreferences().getPrefs().getAll().keySet().contains("loginId")) {
                            appController.getPreferences().remove("loginId");
                            appController.getPreferences().remove("password");
                        }
                    }
            }

            // Required rule fields are read with getString and throw when missing. The five
            // optional fields default to an empty string. One value is read from the reply key
            // dayContinuosDutyHours and stored as dayContinuousDutyHours.
            JSONObject post = new JSONObject();
            post.put("companyId", data.getString("companyId"));
            post.put("ruleDesc", data.getString("ruleDesc"));
            post.put("ruleId", data.getString("ruleId"));
            post.put("weekResetHours", data.getString("weekResetHours"));
            post.put("dayResetHours", data.getString("dayResetHours"));
            post.put("weekDays", data.getString("weekDays"));
            post.put("dayMaxDutyHours", data.getString("dayMaxDutyHours"));
            post.put("dayMaxDrivingHours", data.getString("dayMaxDrivingHours"));
            post.put("dayContinuousDutyHours", data.getString("dayContinuosDutyHours"));
            post.put("dayMinBreakHours", data.getString("dayMinBreakHours"));
            post.put("weekMaxDutyHours", data.getString("weekMaxDutyHours"));
            post.put("exceptContinuousHours", data.has("exceptContinuousHours") ? data.getString("exceptContinuousHours") : "");
            post.put("isAgricultural", data.has("isAgricultural") ? data.getString("isAgricultural") : "");
            post.put("excemptDistance", data.has("excemptDistance") ? data.getString("excemptDistance") : "");
            post.put("baseLat", data.has("baseLat") ? data.getString("baseLat") : "");
            post.put("baseLong", data.has("baseLong") ? data.getString("baseLong") : "");

            // The preference key joins "ruleDetails", a backtick and the userId. For example,
            // userId 42 gives "ruleDetails`42", so each user keeps a separate rule set.
            appController.getPreferences().putString(("ruleDetails" + "`" + data.getString("userId")), post.toString());

            // update and currentVersion are required. fileSizes and fileNames are copied only when
            // the reply has them.
            JSONObject apiFirmwareVersion = new JSONObject();
            apiFirmwareVersion.put("update", data.getString("update"));
            if (data.has("fileSizes"))
                apiFirmwareVersion.put("fileSizes", data.getString("fileSizes"));
            if (data.has("fileNames"))
                apiFirmwareVersion.put("fileNames", data.getString("fileNames"));
            apiFirmwareVersion.put("currentVersion", data.getString("currentVersion"));
            // apiConfig is a re-parsed copy used only to read currentVersion as a long. A value of
            // "17" stores 17, and a non-numeric value throws a JSONException.
            JSONObject apiConfig = new JSONObject(apiFirmwareVersion + "");
            String config = apiFirmwareVersion + "";
            appController.getPreferences().putString("apiFirmwareVersion", config);
            // Called only after the firmware description has been written to preferences.
            appController.getConnectionStore().reloadUserInfo();
            Log.d(logTag, "checkFirmwareUpdate");
            // Marks a firmware check as pending and resets the update-progress value to 0.
            appController.getPreferences().putBoolean("checkFirmwareUpdate", true);
            appController.getPreferences().putLong("updateFirmwareProcess", 0L);
            appController.getPreferences().putLong("apiVersion", apiConfig.getLong("currentVersion"));
            Log.d(logTag, "checkFirmwareUpdate: " + appController.getPreferences().getBoolean("checkFirmwareUpdate", false));

            // The company id used here is read from the app config, not from the login reply. The
            // profile is fetched only when none is stored yet for that company.
            if (!userDbHelper.hasUnidentifiedUser(appController.getAppConfig().getString("companyId"))) {
                fetchUnidentifiedProfile();
            }
        }

        // The controller's current activity is preferred over the one given at construction when
        // it exists. With the one-argument constructor, both come from the controller.
        if (appController.getActivity() != null)
            activity = appController.getActivity();

        // Set in both modes, unlike the online-only preferences above.
        appController.getPreferences().putBoolean("checkUnidentified", true);

        // CLEAR_TOP together with the HOME category launches the dashboard from the login flow.
        Intent intent = new Intent(activity, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addCategory(Intent.CATEGORY_HOME);
        // A login event with an empty payload is built and submitted before the screen switch.
        appController.getConnectionStore().buildEventPayload(new JSONObject(), "login");
        Log.d(logTag, "insert log login after connection");
        appController.getConnectionStore().submitEvent();
        // finish only schedules this activity to end, so starting the dashboard from it on the
        // next line still works.
        activity.finish();

        activity.startActivity(intent);
    }

    /**
     * Shows the new-password fields, swaps the clear and next buttons for the reset button, and
     * disables the e-mail, licence and expiry fields that were just checked. Needs rootView and
     * all of these views to exist.
     */
    private void openResetPanel() {
        Log.i(EldHelper.logTag, "Entering LoginApi - openReset");
        setViewVisibility(rootView.findViewById(R.id.forgot_pass_pass_layout), View.VISIBLE);

        setViewVisibility(rootView.findViewById(R.id.forgot_pass_clear), View.GONE);
        setViewVisibility(rootView.findViewById(R.id.forgot_pass_next), View.GONE);
        setViewVisibility(rootView.findViewById(R.id.forgot_pass_reset), View.VISIBLE);

        rootView.findViewById(R.id.forgot_pass_email).setEnabled(false);
        rootView.findViewById(R.id.forgot_pass_licence).setEnabled(false);
        rootView.findViewById(R.id.forgot_pass_lis_expiry_date).setEnabled(false);
        Log.i(EldHelper.logTag, "Exiting LoginApi - openReset");
    }

    /**
     * Requires a non-empty driverId together with userId and companyId. Each table is checked on
     * its own, and only the missing ones are fetched. All fetches are queued at once with no order
     * among them.
     */
    private void syncReferenceData(JSONObject data) {
        try {
            EventDbHandler eventDbHandler = new EventDbHandler(appController);
            DvirDbHelper dvirDb = new DvirDbHelper(appController);
            LoadSheetDbHelper loadSheetDb = new LoadSheetDbHelper(appController);
            StateListHelper stateListHelper = new StateListHelper(appController);
            FuelDatabaseHelper fuelDatabaseHelper = new FuelDatabaseHelper(appController);
            RuleMasterDbHelper ruleMasterDb = new RuleMasterDbHelper(appController);

            if (data.has("driverId") && !data.getString("driverId").equals("")) {
                if (data.has("userId") && data.has("companyId")) {
                    // Only download the data that is not stored locally yet
                    if (!ruleMasterDb.hasRuleMasterList()) this.fetchRuleMasterList();

                    // Duty events are checked by driverId but fetched by userId and stored under
                    // companyId.
                    if (!eventDbHandler.hasSyncedEventLogs(data.getString("driverId")))
                        this.fetchDriverDutyForDay(data.getString("userId"), data.getString("companyId"));

                    if (!dvirDb.hasDvirList(data.getString("companyId"), data.getString("userId")))
                        this.fetchDvirLog(data.getString("userId"), data.getString("companyId"));

                    if (!stateListHelper.hasStates())
                        this.fetchStateNameList();

                    if (!loadSheetDb.hasLoadList(data.getString("userId"), data.getString("companyId")))
                        this.fetchLoadSheet(data.getString("userId"), data.getString("companyId"), data.getString("driverId"));

                    if (!dvirDb.hasFleetList(data.getString("companyId")))
                        this.fetchFleetListByCompany(data.getString("userId"), data.getString("companyId"));

                    if (!dvirDb.hasAccessoryList(data.getString("companyId")))
                        this.fetchAccessoriesList(data.getString("companyId"));

                    if (!fuelDatabaseHelper.hasFuelTypeList())
                        this.fetchFuelType();

                    // An empty driver table gets the full list for the company. Otherwise the list
                    // is refreshed through getDriverList only when driverIdUpdate is true or the
                    // driver login for the company is not complete.
                    if (!loadSheetDb.hasDriverList(data.getString("companyId"))) {
                        this.fetchDriverListByCompanyId(data.getString("companyId"));
                    } else {
                        if (appController.getPreferences().getBoolean("driverIdUpdate", false) || !loadSheetDb.isDriverLoginComplete(data.getString("companyId"))) {
                            this.fetchDriverList(data.getString("companyId"));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException stops the remaining checks, so any tables after the failing one wait
            // for a later login.
            ErrorLogger.logError(e);
        }
    }

    /**
     * Used when the server host cannot be reached. The local user table decides the outcome, and a
     * match reuses completeLogin with the mode set to offline.
     */
    private void authenticateOffline(JSONObject post) {
        Log.i(logTag, "Entering LoginApi - authenticateOffLine");
        UserDbHelper userDbHelper = new UserDbHelper(appController);

        int result = userDbHelper.checkLoginStatus(post);

        // errorView is made visible before the switch. That is why case 3 only sets the text, and
        // why an unlisted result code leaves the old text visible.
        if (errorView != null) errorView.setVisibility(View.VISIBLE);
        // Result 1 means the credentials match a stored user, 2 means they do not match, and 3
        // means no user is stored. Any other value changes nothing but the visibility.
        switch (result) {
            case 1:
                try {
                    post.put("mode", "offline");
                    completeLogin(post);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                break;
            case 2:
                if (errorView != null) {
                    errorView.setText(R.string.wrong_credentials);
                    errorView.setTextColor(context.getResources().getColor(R.color.colorValidationText));
                    errorView.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                if (errorView != null) {
                    errorView.setText(R.string.no_offline_user);
                    errorView.setTextColor(context.getResources().getColor(R.color.colorValidationText));
                }
                break;
        }
        Log.i(logTag, "Exiting LoginApi - authenticateOffLine");
    }

    /**
     * Needs the forgot-password screen, because successView is only bound there. It hides the
     * reset and back buttons so that no second reset can be started while the automatic login is
     * pending.
     */
    private void onResetSuccess(final JSONObject form) {
        Log.i(logTag, "Entering LoginApi - resetSuccess");

        successView.setText(R.string.update_password_success_text);
        successView.setTextColor(context.getResources().getColor(R.color.colorDefault));
        setViewVisibility(successView, View.VISIBLE);
        setViewVisibility(rootView.findViewById(R.id.forgot_pass_reset), View.GONE);
        setViewVisibility(rootView.findViewById(R.id.forgot_pass_back), View.GONE);

        // Volley delivers responses on the main thread, so myLooper here is the main looper, and
        // the delayed login also runs on the UI thread.
        Handler handler = new Handler(Looper.myLooper());
        Runnable r = new Runnable() {
            public void run() {
                try {
                    // Builds a fresh login request from the user name, adds the new password from
                    // the form, and signs in through the same path as a manual login.
                    JSONObject data = appController.getSyncSettings().buildRequestObject(form.getString("userName"));
                    data.put("password", form.getString("password"));
                    checkUserExist(data);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        };

        // 3000 ms, so the success message stays visible for three seconds before the login starts.
        handler.postDelayed(r, 3000);
        Log.i(logTag, "Exiting LoginApi - resetSuccess");
    }

    /**
     * checkInternetConnection blocks for up to about 4.5 s while its reply is delivered on the main
     * thread, so it runs on a background thread and the result is shown from the main thread.
     */
    private void showConnectionError() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean online = appController.checkInternetConnection();
                appController.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // A working connection while the request failed means the server itself is
                        // unreachable. Otherwise the device has no network.
                        if (online) {
                            if (errorView != null) errorView.setText(R.string.service_unreachable);
                        } else {
                            if (errorView != null) errorView.setText(R.string.network_is_down);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shared error handler for the requests that pass this as their listener. It maps known
     * failure texts to user messages and always records the error.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        Log.i(logTag, "Entering LoginApi - onErrorResponse");
        if (errorView != null) {
            // org.json reports "End of input at character 0" when the body is empty, and an empty
            // reply is treated here as an unknown user.
            if (error.getMessage() != null && error.getMessage().contains("End of input at character 0 of"))
                errorView.setText(R.string.invalid_user);
            else if (error.getMessage() != null && (error.getMessage().contains("UnknownHostException") || error.getMessage().contains("ConnectException"))) {
                showConnectionError();
            } else errorView.setText(error.getMessage());
        }
        ErrorLogger.logError(error);
        Log.i(logTag, "Exiting LoginApi - onErrorResponse");
    }

    /**
     * Treats the reply as a JSONObject and reads its list field. The items are gathered, but only
     * the list size is logged, and an absent or "null" list shows invalid_user.
     */
    @Override
    public void onResponse(Object response) {
        Log.i(logTag, "Entering LoginApi - onResponse");
        try {
            JSONObject object = (JSONObject) response;

            // The text "null" is ruled out because a JSON null read with getString comes back as
            // that string.
            if (object != null && object.has("list") && !object.getString("list").equals("null")) {
                JSONArray list = new JSONArray(object.getString("list"));
                JSONObject jsonObject;
                if (list.length() > 0) {
                    List<JSONObject> modelList = new ArrayList<JSONObject>();
                    for (int iCounter = 0; iCounter < list.length(); iCounter++) {
                        jsonObject = list.getJSONObject(iCounter);
                        modelList.add(jsonObject);
                    }

                    Log.d(logTag, "List size: " + modelList.size());

                    // action must be non-null at this point, which holds only for instances built
                    // with the view-based constructor.
                    if (this.action.equals("login")) {
                        if (list.length() > 1) {
                            CheckBox rememberMe = (CheckBox) rootView.findViewById(R.id.login_remember_check);

                            assert rememberMe != null;
                        }
                    }
                }
            } else {
                if (errorView != null) errorView.setText(R.string.invalid_user);
            }
            Log.d(logTag, (object != null) ? object.toString() : "null");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        Log.i(logTag, "Exiting LoginApi - onResponse");
    }

    @Override
    public void onItemClick(AdapterView<?> av, View v, int pos, long id) {

    }

    /**
     * Refreshes the drivers of one company that is already stored. Unlike
     * fetchDriverListByCompanyId, it calls updateDriverId on existing data instead of saving a new
     * list.
     */
    public void fetchDriverList(final String companyId) {
        Log.i(logTag, "Entering LoginApi - getDriverList");

        String url = baseUrl + "v5/getDriverList" + "?companyId=" + companyId;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "v5/getDriverList-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "v5/getDriverList-->Reversed Response: " + object.toString());

                try {
                    if (object.has("driverListAvailable") && object.getInt("driverListAvailable") > 0) {
                        JSONArray jsonArray = new JSONArray(object.getString("driverList"));
                        LoadSheetDbHelper loadSheetDb = new LoadSheetDbHelper(appController);
                        loadSheetDb.updateDriverId(jsonArray, companyId);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));

                Log.d("User-MAC->3: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getDriverList");
        Log.i(logTag, "Entering LoginApi - getDriverList");
    }

    /**
     * Entry point for a login. It clears the status text, keeps the credentials, posts them to
     * v6/checkUserExist, and reports at once whether the request could be queued.
     */
    public void checkUserExist(final JSONObject data) {
        Log.i(EldHelper.logTag, "Entering LoginApi - checkUserExist");

        {
            try {
                if (errorView != null) errorView.setText("");
                // If userName or password is missing, the exception is caught, the loginUser
                // preference is removed, and the request is still sent with whatever data holds.
                credentials[0] = data.getString("userName");
                credentials[1] = data.getString("password");
            } catch (Exception e) {
                ErrorLogger.logError(e);
                appController.getPreferences().remove("loginUser");
            }
        }

        final String url = baseUrl + "v6/checkUserExist";
        Log.d(EldHelper.logTag, (url) + "-->Old Request");
        JSONObject post = JsonKeyCodes.encodeKeys(data);
        Log.d(EldHelper.logTag, (url) + "-->Minimized Request");
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, post, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, (url) + "-->Minimized Response: " + response.toString());
                // This local data is the decoded reply and hides the parameter inside onResponse.
                // The error listener below still sees the original request data. Unlike the other
                // calls, this reply is decoded with decodeFlatKeys.
                final JSONObject data = JsonKeyCodes.decodeFlatKeys(response);
                Log.d(logTag, (url) + "-->Reversed Response: " + data.toString());

                Log.i(logTag, "Entering LoginApi - checkUserExist -> onResponse");
                try {
                    // Only a reply with a userId and a non-empty driverId continues to
                    // completeLogin, tagged online. Every other reply shows invalid_user in the
                    // error colour.
                    if (data.has("userId")) {
                        if (data.has("driverId") && !data.getString("driverId").equals("")) {
                            data.put("mode", "online");
                            completeLogin(data);
                        } else {
                            if (errorView != null) {
                                errorView.setText(R.string.invalid_user);
                                errorView.setTextColor(LoginApi.this.context.getResources().getColor(R.color.colorErrorText));
                                errorView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (errorView != null) {
                            errorView.setText(R.string.invalid_user);
                            errorView.setTextColor(LoginApi.this.context.getResources().getColor(R.color.colorErrorText));
                            errorView.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (Exception e) {
                    ErrorLogger.logError(e);
                    if (errorView != null) {
                        String message = LoginApi.this.context.getString(R.string.unknown_error) + " (" + e.getLocalizedMessage() + ")";
                        errorView.setText(message);
                        errorView.setTextColor(LoginApi.this.context.getResources().getColor(R.color.colorErrorText));
                        errorView.setVisibility(View.VISIBLE);
                    }
                }
                Log.i(logTag, "Exiting LoginApi - checkUserExist -> onResponse");
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i(EldHelper.logTag, "Entering LoginApi - onErrorResponse");
                // An empty body means the server sent nothing back, which is shown as
                // invalid_user.
                if (error.getMessage() != null && error.getMessage().contains("End of input at character 0 of")) {
                    if (errorView != null) errorView.setText(R.string.invalid_user);
                } else if (error.getMessage() != null && (error.getMessage().toLowerCase().contains("failed to connect to /" + EnvironmentConfig.serverHost.toLowerCase()) || error.getMessage().contains("UnknownHostException"))) {
                    // Server not reachable: fall back to the locally stored users
                    authenticateOffline(data);
                } else if (error.getMessage() != null && (error.getMessage().contains("UnknownHostException") || error.getMessage().contains("ConnectException"))) {
                    // Reached only for a ConnectException whose text does not name the configured
                    // host, because UnknownHostException is already handled by the offline branch
                    // above.
                    showConnectionError();
                } else {
                    if (errorView != null) errorView.setText(error.getMessage());
                }
                ErrorLogger.logError(error);
                Log.i(EldHelper.logTag, "Exiting LoginApi - onErrorResponse");
            }
        }) {

            // Only User-MAC is sent on this call. The data fetches made after login also send
            // Auth_Token.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                Log.d("User-MAC->0: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        // enqueueRequest reports whether the request was queued. false shows network_is_down right
        // away, without waiting for any response.
        boolean isRequestInQueue = appController.enqueueRequest(request, "checkUserExist");

        if (errorView != null) {
            if (isRequestInQueue) {
                errorView.setText(R.string.authenticating);
                errorView.setTextColor(context.getResources().getColor(R.color.colorInfo));
            } else {
                errorView.setText(R.string.network_is_down);
                errorView.setTextColor(context.getResources().getColor(R.color.colorErrorText));
            }
            errorView.setVisibility(View.VISIBLE);
        }
        Log.i(logTag, "Exiting LoginApi - checkUserExist");
    }


    /**
     * Downloads and saves the full driver list for a company. syncReferenceData calls it when no
     * drivers are stored yet for that company.
     */
    public void fetchDriverListByCompanyId(final String companyId) {
        Log.i(EldHelper.logTag, "Entering LoginApi - getDriverListByCompanyId");

        String url = baseUrl + "v5/getDriverListByCompanyId" + "?companyId=" + companyId;
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d(logTag, "getDriverListByCompanyId-->Minimized Response: " + response.toString());
                JSONObject object = JsonKeyCodes.decodeKeys(response);
                Log.d(logTag, "getDriverListByCompanyId-->Reversed Response: " + object.toString());
                try {
                    if (object.has("driverListAvailable") && object.getInt("driverListAvailable") > 0) {
                        JSONArray jsonArray = new JSONArray(object.getString("driverList"));
                        LoadSheetDbHelper loadSheetDb = new LoadSheetDbHelper(appController);

                        loadSheetDb.saveDriverInfo(jsonArray, companyId);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->3: ", appController.getPreferences().getString("uuid", ""));

                return params;
            }
        };
        appController.enqueueRequest(request, "getDriverListByCompanyId");
        Log.i(logTag, "Entering LoginApi - getDriverListByCompanyId");
    }

    /**
     * Checks the identity details entered on the forgot-password screen. This request sets no
     * extra headers.
     */
    public void checkDriverDetails(final JSONObject data) {
        Log.i(EldHelper.logTag, "Entering LoginApi - checkDriverDetails");

        if (errorView != null) errorView.setText("");

        String url = baseUrl + "v5/checkDriverDetails";

        Log.d(EldHelper.logTag, "v5/checkDriverDetails-->Old Request: " + data.toString());
        JSONObject post = JsonKeyCodes.encodeKeys(data);
        Log.d(EldHelper.logTag, "v5/checkDriverDetails-->New Request: " + post.toString());

        // Method code 1 is Volley's Request.Method.POST.
        JsonObjectRequest request = new JsonObjectRequest(1, url, post, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(logTag, "Entering LoginApi - checkDriverDetails -> onResponse");
                try {
                    Log.d(logTag, "v5/checkDriverDetails-->Minimized Response: " + response.toString());
                    JSONObject object = JsonKeyCodes.decodeKeys(response);
                    Log.d(logTag, "v5/checkDriverDetails-->Reversed Response: " + object.toString());

                    // A driverStatus of 0 opens the new-password panel. A missing or any other
                    // value shows user_not_exist.
                    if (object.has("driverStatus") && object.getInt("driverStatus") == 0) {
                        LoginApi.this.openResetPanel();
                    } else {
                        if (errorView != null) errorView.setText(R.string.user_not_exist);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, this);
        appController.enqueueRequest(request, "checkDriverDetails");
        Log.i(logTag, "Exiting LoginApi - checkDriverDetails");
    }

    /**
     * Sends the new password. On success it hands the original form to onResetSuccess, which reads
     * userName and password from it for the automatic login.
     */
    public void resetPassword(final JSONObject form) {
        Log.i(logTag, "Entering LoginApi - resetPassword");

        if (errorView != null) errorView.setText("");
        String url = baseUrl + "v5/resetDriverPassword";

        JSONObject request = null;
        try {
            // The form is copied through its JSON text before encoding, so the form that
            // onResetSuccess reads later keeps its own keys.
            request = new JSONObject(form.toString());
            Log.d(logTag, "v5/resetDriverPassword-->Old Request");
            request = JsonKeyCodes.encodeKeys(request);
            Log.d(logTag, "v5/resetDriverPassword-->New Request");
        }
        catch (JSONException ex){
            ex.printStackTrace();
        }

        JsonObjectRequest hRequest = new JsonObjectRequest(1, url, request, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.i(logTag, "Entering LoginApi - resetDriverPassword -> onResponse");
                try {
                    Log.d(logTag, "v5/resetDriverPassword-->Minimized Response: " + response.toString());
                    JSONObject object = JsonKeyCodes.decodeKeys(response);
                    Log.d(logTag, "v5/resetDriverPassword-->Reversed Response: " + object.toString());

                    // A passwordStatus of 0 means the password was changed. Any other or missing
                    // value logs the reset button id and shows update_password_err_text.
                    if (object.has("passwordStatus") && object.getInt("passwordStatus") == 0)
                        onResetSuccess(form);
                    else {
                        logEnableState(true, R.id.forgot_pass_reset);
                        if (errorView != null)
                            errorView.setText(R.string.update_password_err_text);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }, this);
        appController.enqueueRequest(hRequest, "resetPassword");
        Log.i(logTag, "Exiting LoginApi - resetPassword");
    }
}
