/*
 * Runs the navigation drawer for the host activity. It sets up the toolbar and drawer, shows the
 * driver's name in the drawer header, and turns each menu choice into a screen switch, a fragment
 * swap, a database import or an exit flow. The exit item and back press lead through checkForExit
 * to a close dialog. The sign-out item leads through the same check to a dialog that calls logout,
 * which posts to the v5 endpoint, falls back to v1Logout on unrecognised errors and ends in
 * onLogoutSuccess. setupDrawer must run before any drawer, logout or back-press call, because it
 * assigns the views those methods use.
 */
package com.zenvirio.trucktax.eld.dutystatus;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.zenvirio.trucktax.eld.activity.AboutActivity;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.DebugReportActivity;
import com.zenvirio.trucktax.eld.activity.DvirActivityLocal;
import com.zenvirio.trucktax.eld.activity.FuelPurchaseActivity;
import com.zenvirio.trucktax.eld.activity.InitialSplash;
import com.zenvirio.trucktax.eld.activity.LoadSheetActivity;
import com.zenvirio.trucktax.eld.activity.LogReportActivity;
import com.zenvirio.trucktax.eld.activity.SendAnalysisDataActivity;
import com.zenvirio.trucktax.eld.activity.Settings;
import com.zenvirio.trucktax.eld.activity.UnidentifiedActivity;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.activity.fragment.LoginFragment;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.galrobex.trucktax.obd.ObdStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the drawer's item listener in setupDrawer. It holds the host activity and the
 * application's AppController, which every dialog, request and preference lookup goes through.
 */
public class ActivityHelper implements NavigationView.OnNavigationItemSelectedListener {

    private final String tag = "NavigationItemSelectedListener";
    /**
     * Host activity: navigation cases finish it before opening another screen, and inflaters and
     * intents use it as context.
     */
    private AppCompatActivity activity;
    /**
     * Assigned only in setupDrawer, and both logout paths change its visibility, so calling logout
     * or v1Logout before setupDrawer throws a NullPointerException.
     */
    private ProgressBar progressBar;
    private AppController appController;
    /**
     * Also set only by setupDrawer; isDrawerOpen, closeDrawer, openDrawer, onBackPressed and
     * onNavigationItemSelected all depend on it.
     */
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private int state = 0;

    /**
     * Casts the activity's Application to AppController, so the hosting app must use that class as
     * its application.
     */
    public ActivityHelper(AppCompatActivity activity) {
        Log.i(EldHelper.logTag, "Trans Entering NavigationItemSelectedListener - NavigationItemSelectedListener");
        this.activity = activity;
        this.appController = (AppController) activity.getApplication();
        Log.i(EldHelper.logTag, "Trans Exiting NavigationItemSelectedListener - NavigationItemSelectedListener");
    }


    /**
     * Logs out through the v1 endpoint; used when the v5 logout fails.
     */
    private void v1Logout(boolean withRestart) {
        Log.i(EldHelper.logTag, "Entering NavigationItemSelectedListener - v1Logout");
        // The spinner is hidden again in both the success and the error callback.
        progressBar.setVisibility(View.VISIBLE);
        final boolean restart = withRestart;
        String url;
        JSONObject jsonObject = new JSONObject();
        // If a config key is missing, the JSONException is only logged and the request is still
        // sent with whatever fields were filled before the failure, or with an empty object.
        try {
            JSONObject config = appController.getAppConfig();
            jsonObject = appController.getSyncSettings().buildRequestObject(config.get("loginId").toString());
            jsonObject.put("userId", config.get("userId").toString());
            jsonObject.put("unIdentifiedStatus", false);
            jsonObject.put("companyId", config.get("companyId").toString());
        } catch (JSONException j) {
            ErrorLogger.logError(j);
        }

        //url uses version v1 for logout path.
        url = EnvironmentConfig.baseUrl + "v1/applogout";
        Log.d(EldHelper.logTag, "App Logout Request: " + jsonObject.toString());
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                progressBar.setVisibility(View.GONE);
                try {
                    // Only an explicit true logoutStatus ends the session; a false or absent flag
                    // just hides the spinner and leaves the driver logged in.
                    if (jsonObject.has("logoutStatus") && jsonObject.getBoolean("logoutStatus")) {
                        onLogoutSuccess(restart);
                    }
                } catch (JSONException j) {
                    ErrorLogger.logError(j);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.GONE);
                ErrorLogger.logVolleyError(volleyError);
                String message = volleyError != null ? volleyError.toString() : null;

                // showErr starts true, so every error except an unreachable host ends in a dialog:
                // a ConnectException gets the no-network text and anything else gets the
                // unknown-error text.
                String errorTextShow = null;
                boolean showErr = true;

                // Example: a message containing "failed to connect to /" followed by the server
                // host, in any letter case, or containing UnknownHostException, takes this branch
                // and no dialog is shown.
                if (message != null && (message.toLowerCase().contains("failed to connect to /" + EnvironmentConfig.serverHost.toLowerCase())
                        || message.contains("UnknownHostException"))) {
                    // Server unreachable: finish the logout locally
                    showErr = false;
                    onLogoutSuccess(restart);
                } else if (message != null && message.contains("java.net.ConnectException")) {
                    errorTextShow = activity.getString(R.string.net_not_avail);
                } else {
                    errorTextShow = activity.getString(R.string.un_kwn_err);
                }

                if (showErr)
                    showServerError(errorTextShow);
            }
        });
        // Returns at once; the outcome arrives later through the two listeners above.
        appController.enqueueRequest(request, "v1Logout");
        Log.i(EldHelper.logTag, "Exiting NavigationItemSelectedListener - v1Logout");
    }

    /**
     * Reached from both logout paths, including their unreachable-server branches. clearSession
     * submits the logout event first, before the stored user is switched to the unidentified one
     * and the connection store reloads its user info.
     */
    private void onLogoutSuccess(boolean finishApp) {
        Log.i(EldHelper.logTag, "Entering NavigationItemSelectedListener - logoutSuccess");
        clearSession();
        UserDbHelper uHelper = new UserDbHelper(appController);
        uHelper.switchToUnidentifiedUser();
        appController.getConnectionStore().reloadUserInfo();
        appController.getPreferences().remove("authToken");
        appController.getPreferences().remove("logsTimeZoneCorrected");
        appController.getPreferences().remove("loginStatus");

        Log.d(EldHelper.logTag, "Unidentified User updated");

        // The activity finished here is the controller's current one, which may differ from the
        // host activity. With finishApp the whole app is restarted; otherwise the splash screen is
        // started from that activity.
        appController.getActivity().finish();
        if (finishApp)
            appController.restartApp();
        else
            appController.getActivity().startActivity(new Intent(activity, InitialSplash.class));
        Log.i(EldHelper.logTag, "Exiting NavigationItemSelectedListener - logoutSuccess");
    }

    /**
     * isClose picks the follow-up dialog: true (exit item and back press) leads to the close
     * dialog, which makes no logout request; false (sign-out item) leads to the dialog that calls
     * logout.
     */
    private void checkForExit(boolean isClose) {
        Log.i(EldHelper.logTag, "Entering NavigationItemSelectedListener - checkForExit");
        EventDbHandler edb = new EventDbHandler(appController);
        boolean isExempted = edb.isLastExemptEvent();
        int status = edb.getLastDutyStatus();
        // Exit is blocked until the engine is off and the duty status is neither 3 nor 4
        if (!isExempted || (status == 3 || status == 4)) {
            final Dialog dialog = appController.getSyncSettings().createDialog("warning");
            TextView mHeader = (TextView) dialog.findViewById(R.id.pop_header_text);
            mHeader.setText(R.string.pending_actions);
            RelativeLayout bodyContainer = (RelativeLayout) dialog.findViewById(R.id.pop_body);
            bodyContainer.removeAllViews();

            // Inflated against pop_body only for its layout parameters (attach false), then added
            // to the container explicitly below.
            View v = LayoutInflater.from(activity).inflate(R.layout.dialog_exit_pending_actions, (ViewGroup) dialog.findViewById(R.id.pop_body), false);

            // Both messages append to the same string, so when both checks fail the text holds
            // both messages.
            String list = "";
            if (!isExempted) {
                list = list + "Turn off the engine.";
            }
            if (status == 3 || status == 4) {
                list = list + "Change your status to either of the off duty status";
            }
            TextView pendingActions = (TextView) v.findViewById(R.id.pending_action_list);
            pendingActions.setText(list);


            v.findViewById(R.id.pending_action_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            bodyContainer.addView(v);
            // Dialogs in this class are shown only while the controller's current activity has
            // window focus; otherwise the dialog is built but never displayed.
            if (appController.getActivity().hasWindowFocus()) {
                dialog.show();
            }

        } else {
            if (isClose)
                showCloseDialog();
            else
                showExitDialog();
        }
        Log.i(EldHelper.logTag, "Exiting NavigationItemSelectedListener - checkForExit");
    }

    /**
     * Copies a fixed-name file from the public Downloads folder over the app's truckTaxEld
     * database file in 1024-byte chunks. If the folder, the source file or the existing database
     * is missing, it returns silently after the start toast; only an IOException shows the failure
     * toast.
     */
    private void importDatabase() {
        Log.d(EldHelper.logTag, "Enter:downloadDb");
        requestStoragePermission();
        Toast.makeText(activity, "Import started." + new Date(), Toast.LENGTH_SHORT).show();
        String pathname = "971D1.sqlite";

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (dir != null) {
            if (dir.exists()) {
                File file = new File(dir.getAbsolutePath() + "/" + pathname);
                if (file.exists()) {
                    Log.d(EldHelper.logTag, "File exists");
                    File file_source = appController.getDatabasePath("truckTaxEld");
                    if (file_source.exists()) {
                        byte[] buffer = new byte[1024];
                        int length;
                        // try-with-resources closes both streams whether the copy finishes or
                        // throws.
                        try (InputStream in = new FileInputStream(file.getPath());
                             OutputStream out = new FileOutputStream(file_source.getPath())) {

                            // Overwrite the app database with the downloaded copy
                            while ((length = in.read(buffer)) != -1) {
                                out.write(buffer, 0, length);
                            }
                            Toast.makeText(activity, "Import complete." + new Date(), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(activity, "Import failed." + new Date(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
        Log.d(EldHelper.logTag, "Exit:downloadDb");
    }

    /**
     * Runs only on API 23 and above, where runtime permissions exist; the user's answer is
     * delivered to the host activity's permission callback under this request code.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permission = new String[1];
            permission[0] = Manifest.permission.READ_EXTERNAL_STORAGE;
            activity.requestPermissions(permission, 0x312);
        }
    }

    /**
     * Must be called after the host activity has set a layout that contains activity_dashboard,
     * toolbar, prg_bar_dashboard and nav_view, because each lookup is cast and used without a null
     * check.
     */
    public void setupDrawer() {
        drawerLayout = (DrawerLayout) activity.findViewById(R.id.activity_dashboard);
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        toolbar.setLogo(activity.getApplication().getResources().getDrawable(R.mipmap.ic_launcher));
        activity.setSupportActionBar(toolbar);
        // The toggle ties the toolbar's drawer button to the drawer, and syncState sets its icon
        // to match whether the drawer is open or closed right now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                activity, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();
        progressBar = (ProgressBar) activity.findViewById(R.id.prg_bar_dashboard);
        navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        if ("eldnorthwind".equals("debug")) {
            if (navigationView.getMenu().findItem(R.id.nav_download_data) != null) {
                navigationView.getMenu().findItem(R.id.nav_download_data).setVisible(true);
            }
        }
        if ("eldnorthwind".contains("elog")) {
            if (navigationView.getMenu().findItem(R.id.nav_fuel) != null) {
                navigationView.getMenu().findItem(R.id.nav_fuel).setVisible(false);
            }
        }

        // Comes last because it reads the header of navigationView, which is assigned just above.
        updateDriverDetails();
    }

    /**
     * Fills the shared info dialog with the error title and the given text, plus one OK button
     * that only dismisses it.
     */
    public void showServerError(String errorTextShow) {
        final Dialog dialog = appController.getSyncSettings().createDialog("info");
        TextView txtTitle = (TextView) dialog.findViewById(R.id.pop_header_text);
        txtTitle.setText(R.string.error);
        RelativeLayout bodyContainer = (RelativeLayout) dialog.findViewById(R.id.pop_body);
        bodyContainer.removeAllViews();
        // Inflated with a null parent, so the root view's layout parameters from XML are not
        // applied when it is added to the container.
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_server_error, null);

        bodyContainer.addView(v);
        TextView tv = (TextView) v.findViewById(R.id.tv_server_err_txt);
        tv.setText(errorTextShow);

        Button btn = (Button) v.findViewById(R.id.btn_server_err_ok);
        btn.setText(activity.getString(R.string.ok));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if (appController.getActivity().hasWindowFocus()) {
            dialog.show();
        }
    }

    /*
    Logs out through the v5 endpoint with minimized request keys.
 */
    public void logout(boolean finishApp) {
        // Sends only the fields built from loginId plus userId. The keys are encoded after the
        // object is complete, so the first debug log shows the plain keys.
        Log.i(EldHelper.logTag, "Entering NavigationItemSelectedListener - logout");
        progressBar.setVisibility(View.VISIBLE);
        final boolean restart = finishApp;
        String url;
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject config = appController.getAppConfig();
            jsonObject = appController.getSyncSettings().buildRequestObject(config.get("loginId").toString());
            jsonObject.put("userId", config.get("userId").toString());
        } catch (JSONException j) {
            ErrorLogger.logError(j);
        }
        url = EnvironmentConfig.baseUrl + "v5/applogout";

        Log.d(EldHelper.logTag, "v5/applogout-->Old Request: " + jsonObject.toString());
        // encodeKeys rewrites the field names into the minimized form. decodeKeys in onResponse
        // maps the reply back, so the logoutStatus check reads the plain key.
        jsonObject = JsonKeyCodes.encodeKeys(jsonObject);
        Log.d(EldHelper.logTag, "v5/applogout-->New Request: " + jsonObject.toString());
        Log.d(EldHelper.logTag, "v5/applogout " + url);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i(EldHelper.logTag, "Entering NavigationItemSelectedListener - logout -> onResponse");
                Log.d(EldHelper.logTag, "v5/applogout-->Minimized Response: " + jsonObject.toString());
                jsonObject = JsonKeyCodes.decodeKeys(jsonObject);
                Log.d(EldHelper.logTag, "v5/applogout-->Reversed Response: " + jsonObject.toString());
                progressBar.setVisibility(View.GONE);
                try {
                    if (jsonObject.has("logoutStatus") && jsonObject.getBoolean("logoutStatus")) {
                        onLogoutSuccess(restart);
                    }
                } catch (JSONException j) {
                    ErrorLogger.logError(j);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressBar.setVisibility(View.GONE);
                ErrorLogger.logVolleyError(volleyError);
                String message = volleyError.toString();

                // Three outcomes: an unreachable host logs out locally with no dialog, a
                // ConnectException shows the no-network dialog, and any other error retries
                // through v1Logout, which classifies errors again and shows its own dialogs.
                String errorTextShow = "";
                boolean showErr = false;

                if (message != null && (message.toLowerCase().contains("failed to connect to /" + EnvironmentConfig.serverHost.toLowerCase())
                        || message.contains("UnknownHostException"))) {
                    // Server unreachable: finish the logout locally
                    showErr = false;
                    onLogoutSuccess(restart);
                } else if (message != null && message.contains("java.net.ConnectException")) {
                    showErr = true;
                    errorTextShow = activity.getString(R.string.net_not_avail);
                } else {
                    // Fall back to the v1 endpoint
                    v1Logout(restart);
                }

                if (showErr)
                    showServerError(errorTextShow);

            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("User-MAC", appController.getPreferences().getString("uuid", ""));
                params.put("Auth_Token", appController.getPreferences().getString("authToken", ""));
                Log.d("User-MAC->30: ", appController.getPreferences().getString("uuid", ""));
                return params;
            }
        };
        appController.enqueueRequest(request, "logout");
        Log.i(EldHelper.logTag, "Exiting NavigationItemSelectedListener - logout");

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // Most cases finish the host activity and then either start the target at once or leave it
        // in intent to be started after the switch. Choosing the item that matches the current
        // screen only closes the drawer. The method always returns true, so the item is shown as
        // selected.
        Log.i(EldHelper.logTag, "Entering NavigationItemSelectedListener - onNavigationItemSelected");
        // True only when the stored firstName is exactly "Unidentified"; a missing key leaves it
        // false.
        boolean isUnIdentified = false;
        try {
            isUnIdentified = appController.getAppConfig().getString("firstName").equals("Unidentified");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        int id = menuItem.getItemId();
        Intent intent = null;
        switch (id) {
            case R.id.nav_dashboard:
                // From About, Debug Report or Send Analysis Data, an unidentified user goes back
                // to UnidentifiedActivity instead of the dashboard.
                if ((activity instanceof AboutActivity ||
                        activity instanceof DebugReportActivity ||
                        activity instanceof SendAnalysisDataActivity) && isUnIdentified) {
                    activity.finish();
                    activity.startActivity(new Intent(activity, UnidentifiedActivity.class));
                } else if (!(activity instanceof DashboardActivity)) {
                    activity.finish();
                    activity.startActivity(new Intent(activity, DashboardActivity.class));
                } else if (activity instanceof UnidentifiedActivity) {
                    Fragment fragment = HomeFragment.getInstance(appController);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.login_content, fragment).commit();
                }
                break;
            case R.id.nav_log_report:
                if (!(activity instanceof LogReportActivity)) {
                    activity.finish();
                    activity.startActivity(new Intent(activity, LogReportActivity.class));
                }
                break;
            case R.id.nav_load_sheet:
                if (!(activity instanceof LoadSheetActivity)) {
                    activity.finish();
                    activity.startActivity(new Intent(activity, LoadSheetActivity.class));
                }
                break;
            case R.id.nav_fuel:
                if (!(activity instanceof FuelPurchaseActivity)) {
                    // When logEnabled is false, the fuel screen is not opened. The load sheet
                    // opens instead, with mandatory true and forPage fuelPurchase, and is started
                    // through the shared intent at the end.
                    if (EldHelper.logEnabled) {
                        activity.finish();
                        activity.startActivity(new Intent(activity, FuelPurchaseActivity.class));
                    } else {
                        activity.finish();
                        intent = new Intent(activity, LoadSheetActivity.class);
                        intent.putExtra("mandatory", true);
                        intent.putExtra("forPage", "fuelPurchase");
                    }
                }
                break;
            case R.id.nav_dvir:
                if (!(activity instanceof DvirActivityLocal)) {
                    activity.finish();
                    activity.startActivity(new Intent(activity, DvirActivityLocal.class));
                }
                break;
            case R.id.nav_data_analysis:
                if (!(activity instanceof SendAnalysisDataActivity)) {
                    activity.finish();
                    // Screens opened for an unidentified user get the extra unidentified=yes; the
                    // About, Debug Report and Settings cases repeat the same check.
                    intent = new Intent(activity, SendAnalysisDataActivity.class);
                    try {
                        JSONObject config = appController.getAppConfig();
                        if (config.getString("firstName").equals("Unidentified"))
                            intent.putExtra("unidentified", "yes");
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
                break;
            case R.id.nav_about:
                if (!(activity instanceof AboutActivity)) {
                    activity.finish();
                    intent = new Intent(activity, AboutActivity.class);
                    try {
                        JSONObject config = appController.getAppConfig();
                        if (config.getString("firstName").equals("Unidentified"))
                            intent.putExtra("unidentified", "yes");
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
                break;

            case R.id.nav_debug_report:
                if (!(activity instanceof DebugReportActivity)) {
                    activity.finish();
                    intent = new Intent(activity, DebugReportActivity.class);
                    try {
                        JSONObject config = appController.getAppConfig();
                        if (config.getString("firstName").equals("Unidentified"))
                            intent.putExtra("unidentified", "yes");
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
                break;

            // Does not finish the host activity; the whole file copy runs synchronously inside
            // this callback.
            case R.id.nav_download_data:
                importDatabase();
                break;


            case R.id.nav_settings:
                if (!(activity instanceof Settings)) {
                    activity.finish();
                    intent = new Intent(activity, Settings.class);
                    try {
                        JSONObject config = appController.getAppConfig();
                        if (config.getString("firstName").equals("Unidentified"))
                            intent.putExtra("unidentified", "yes");
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                }
                break;
            case R.id.nav_sign_out:
                // Sign-out closes the drawer first and then, if nothing is pending, shows the
                // dialog whose confirmation calls logout(true).
                closeDrawer();
                checkForExit(false);
                break;

            case R.id.nav_exit:
                checkForExit(true);
                break;

            // Sign-in swaps in the login fragment on UnidentifiedActivity, or from About reopens
            // UnidentifiedActivity with fragment=login; from any other screen it only closes the
            // drawer.
            case R.id.nav_sign_in:
                if (activity instanceof UnidentifiedActivity) {
                    Fragment fragment = LoginFragment.getInstance(activity, false);
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.login_content, fragment).commit();
                } else if (activity instanceof AboutActivity) {
                    activity.finish();
                    intent = new Intent(activity, UnidentifiedActivity.class);
                    intent.putExtra("fragment", "login");
                }
                break;

        }

        // Starts the intent for cases that only built one; those cases have already called finish
        // on the host activity.
        if (intent != null) {
            activity.startActivity(intent);
        }
        drawerLayout.closeDrawer(Gravity.START);
        Log.i(EldHelper.logTag, "Exiting NavigationItemSelectedListener - onNavigationItemSelected");
        return true;
    }

    private void clearSession() {
        JSONObject data = new JSONObject();
        // A logout event is built from an empty payload and stored in the event log.
        appController.getConnectionStore().buildEventPayload(data, "logout");
        // Submitted right after it is built, so the logout event is recorded before
        // onLogoutSuccess switches to the unidentified user.
        appController.getConnectionStore().submitEvent();
    }

    /**
     * Confirming finishes every activity in the task and restarts the app. No logout request is
     * sent, so the stored session is left as it is.
     */
    private void showCloseDialog() {
        final Dialog dialog = appController.getSyncSettings().createDialog("info");
        ((TextView) dialog.findViewById(R.id.pop_header_text)).setText(R.string.close_application);
        RelativeLayout bodyContainer = (RelativeLayout) dialog.findViewById(R.id.pop_body);
        bodyContainer.removeAllViews();

        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_logout, (ViewGroup) dialog.findViewById(R.id.pop_body), false);


        v.findViewById(R.id.logout_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                activity.finishAffinity();
                appController.restartApp();
            }
        });
        v.findViewById(R.id.logout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        bodyContainer.addView(v);
        if (appController.getActivity().hasWindowFocus()) {
            dialog.show();
        }
    }

    /**
     * Uses the close dialog's layout and title, but its message depends on whether the OBD stream
     * is running. Confirming calls logout(true), so a successful or locally completed logout ends
     * in an app restart.
     */
    private void showExitDialog() {
        final Dialog dialog = appController.getSyncSettings().createDialog("info");
        ((TextView) dialog.findViewById(R.id.pop_header_text)).setText(R.string.close_application);
        RelativeLayout bodyContainer = (RelativeLayout) dialog.findViewById(R.id.pop_body);
        bodyContainer.removeAllViews();

        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_logout, null);
        TextView msg = (TextView) v.findViewById(R.id.logout_text);
        msg.setText(ObdStream.isRunning() ? activity.getResources().getString(R.string.exit_app_text) : activity.getResources().getString(R.string.exit_app_text_disconnected));
        v.findViewById(R.id.logout_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                logout(true);
            }
        });
        v.findViewById(R.id.logout_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        bodyContainer.addView(v);
        if (appController.getActivity().hasWindowFocus()) {
            dialog.show();
        }
    }

    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(Gravity.START);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(Gravity.START);
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * A back press first closes an open drawer; otherwise it works like the exit item and runs the
     * pending-action check and then the close dialog.
     */
    public void onBackPressed() {
        if (isDrawerOpen()) {
            closeDrawer();
        } else {
            checkForExit(true);
        }
    }

    /**
     * The drawer header always joins first and last name with a space, while the dashboard's
     * expanded name drops a blank last name. For example, firstName "A" with a blank lastName
     * gives "A " in the header and "A" on the dashboard.
     */
    private void updateDriverDetails() {
        Log.i(EldHelper.logTag, "Entering NavigationItemSelectedListener - updateDriverDetails");
        try {
            String userName = appController.getAppConfig().getString("firstName") + " " + appController.getAppConfig().getString("lastName");
            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_profile)).setText(userName);
            ((TextView) navigationView.getHeaderView(0).findViewById(R.id.nav_profile_email)).setText(appController.getAppConfig().getString("loginId"));

            String fName = appController.getAppConfig().getString("firstName");
            String lName = appController.getAppConfig().getString("lastName");
            // The expanded dashboard name view is looked up in the host activity and may be absent
            // there, hence the null check; the header views are used without one.
            TextView tvDriverName = (TextView) activity.findViewById(R.id.dash_driver_name_expanded);
            if (tvDriverName != null) {
                tvDriverName.setText(lName == null || lName.trim().length() <= 0 ? fName : fName + " " + lName);
            }
        } catch (JSONException j) {
            ErrorLogger.logError(j);
        }
        Log.i(EldHelper.logTag, "Trans Exiting NavigationItemSelectedListener - updateDriverDetails");
    }
}
