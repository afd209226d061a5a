package com.zenvirio.trucktax.eld.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.customResources.chart.ChartDataPoint;
import com.zenvirio.trucktax.eld.customResources.chart.PointSeries;
import com.zenvirio.trucktax.eld.customResources.chart.StyledXyChartView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Shared state of the app (log tag, per-record-type sync flags and timestamps) and the helpers the
 * screens share: popup dialogs, request objects, display names of event codes and the HOS chart data.
 */
public class EldHelper {
    // Log tag of the whole app; EnvironmentConfig sets it per build flavor
    public static String logTag = "ELD";

    // Sync flags per record type ("empty" until the first push of that type is queued)
    public static String timeoutFlag = "empty";   // event logs
    public static String dataFlag = "empty";      // DVIR forms
    public static String dutyFlag = "empty";      // edit history
    public static String apiFlag = "empty";       // event geolocation
    public static String warnFlag = "empty";      // fuel purchases
    public static String connectFlag = "empty";   // debug data
    public static String resumeFlag = "empty";    // GPS tracks
    public static String alertFlag = "empty";     // load sheets
    public static String syncFlag = "empty";      // violations

    // Sync timestamps (ms) per record type, 0 until first set
    public static long totalTime, resumeTime, syncTime, timeoutTime, streamTime, warnTime, idleTime, endTime,
            dutyEndTime, locationTime, lastTime, connectTime, pauseTime, dataTime, stopTime, alertTime, startTime,
            dutyStartTime;

    public static boolean logEnabled;
    public static boolean notifyEnabled = true;
    public static boolean warnEnabled;
    public static boolean streamEnabled;
    // Load number of the trip in progress
    public static String statusText;

    private final AppController appController;

    /**
     * With applySettings the build flavor's server and timing settings are applied (done once, by
     * AppController.getSyncSettings).
     */
    public EldHelper(AppController appController, boolean applySettings) {
        this.appController = appController;
        if (applySettings) {
            EnvironmentConfig.applyBuildFlavor();
            AppConstants.applyBuildFlavorTimings();
        }
    }

    /**
     * Name of the method that called this one. The callers pass the stack depth of the device
     * runtime, which differs between runtimes, so the caller's frame is found from this method's own.
     */
    public static String getCurrentMethodName(int depth) {
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < trace.length - 1; i++) {
            if (trace[i].getClassName().equals(EldHelper.class.getName())
                    && trace[i].getMethodName().equals("getCurrentMethodName")) {
                return trace[i + 1].getMethodName();
            }
        }
        return depth < trace.length ? trace[depth].getMethodName() : "";
    }

    /**
     * Current home terminal time as a device-zone instant: formatted in the device's zone it shows
     * the home terminal's wall clock.
     */
    public static long getAdjustedCurrentTime(AppController app) {
        return System.currentTimeMillis() + DateTimeUtils.getHomeTerminalOffset(app) + DateTimeUtils.getInverseTimeZoneOffset();
    }

    // Removes the double quotes Android puts around a Wi-Fi SSID
    public static String trimQuotes(String value) {
        if (value != null && value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    /**
     * Popup dialog of the given type ("warning", "info" or "" for a plain one) on the current
     * screen. The caller sets the header text in pop_header_text and puts its content in pop_body.
     */
    public Dialog createDialog(String type) {
        Context context = appController.getActivity() != null ? appController.getActivity() : appController;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_popup);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        View layout = dialog.findViewById(R.id.pop_layout);
        layout.setContentDescription(type);
        View header = dialog.findViewById(R.id.pop_header_text);
        switch (type) {
            case "warning":
                header.setBackgroundResource(R.color.colorOrange);
                break;
            case "info":
                header.setBackgroundResource(R.color.colorInfoText);
                break;
            default:
                header.setBackgroundResource(R.color.colorBlue);
        }
        return dialog;
    }

    // Request object that names the user; callers add the other fields
    public JSONObject buildRequestObject(String userName) {
        JSONObject request = new JSONObject();
        try {
            request.put("userName", userName);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        return request;
    }

    /**
     * Display name of an event from its type and code (codes as in DatabaseHelper's event code
     * table); "" for a pair that table doesn't hold.
     */
    public String getDutyStatusName(String eventType, String eventCode) {
        String key = eventType + "`" + eventCode;
        switch (key) {
            case "1`1": return "Off Duty";
            case "1`2": return "Sleeper Berth";
            case "1`3": return "Driving";
            case "1`4": return "ODND";
            case "1`5": return "Waiting";
            case "2`1":
            case "2`2": return "Intermediate Log";
            case "3`0": return "PC/YM Cleared";
            case "3`1": return "Personal Conveyance";
            case "3`2": return "Yard Moves";
            case "5`1": return "Login";
            case "5`2": return "Logout";
            case "6`1":
            case "6`2": return "Engine Power Up";
            case "6`3":
            case "6`4": return "Engine Shut Down";
            case "7`1": return "Malfunction Logged";
            case "7`2": return "Malfunction Cleared";
            case "7`3": return "Diagnostic Logged";
            case "7`4": return "Diagnostic Cleared";
        }
        if ("4".equals(eventType)) {
            return "Certification";
        }
        return "";
    }

    // Display name of a record origin (1 to 4 as in DatabaseHelper's record origin table)
    public String getEventSourceName(String recordOrigin) {
        switch (recordOrigin) {
            case "1": return "Auto";
            case "2": return "Driver";
            case "3": return "Other User";
            case "4": return "Unidentified";
        }
        return "";
    }

    // Display name of a record status (1 to 4 as in DatabaseHelper's record status table)
    public String getRequestStatusName(String recordStatus) {
        switch (recordStatus) {
            case "1": return "Active";
            case "2": return "Inactive - Changed";
            case "3": return "Inactive - Change Requested";
            case "4": return "Inactive - Change Rejected";
        }
        return "";
    }

    // Called on taps that leave a text field: hides the soft keyboard of the current screen
    public void refresh() {
        Activity activity = appController.getActivity();
        if (activity == null) return;
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }

    /**
     * Puts the day's duty status line on the HOS chart. Each entry of data is
     * "eventType`eventCode`homeTerminalMillis`...", in time order, as EventDbHandler.getHoursOfService
     * gives it (a status's start and end points, the last ending now or at the day's end). Rows count
     * from the bottom: with 4 rows Off Duty is row 4 and On Duty not driving row 1 (5 rows add Waiting).
     */
    public void buildChartData(StyledXyChartView chart, ArrayList<String> data) {
        int rows = DashboardActivity.oilRig ? 5 : 4;
        PointSeries series = new PointSeries();
        for (String entry : data) {
            String[] fields = entry.split("`");
            series.addPoint(new ChartDataPoint(Long.parseLong(fields[2]), rows + 1 - Long.parseLong(fields[1])));
        }
        chart.addSeries(series);
    }
}
