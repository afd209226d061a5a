package com.zenvirio.trucktax.eld.util;

import android.app.Dialog;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.customResources.chart.StyledXyChartView;

import org.json.JSONObject;

import java.util.ArrayList;

public class EldHelper {
    public static String logTag = "ELD";

    public static String timeoutFlag = "empty";
    public static String dataFlag = "empty";
    public static String dutyFlag = "empty";
    public static String apiFlag = "empty";
    public static String warnFlag = "empty";
    public static String connectFlag = "empty";
    public static String resumeFlag = "empty";
    public static String alertFlag = "empty";
    public static String syncFlag = "empty";

    public static long totalTime, resumeTime, syncTime, timeoutTime, streamTime, warnTime, idleTime, endTime,
            dutyEndTime, locationTime, lastTime, connectTime, pauseTime, dataTime, stopTime, alertTime, startTime,
            dutyStartTime;

    public static boolean logEnabled;
    public static boolean notifyEnabled = true;
    public static boolean warnEnabled;
    public static String statusText;

    private final AppController appController;

    public EldHelper(AppController appController, boolean applySettings) {
        this.appController = appController;
    }

    public static String getCurrentMethodName(int depth) { return ""; }

    public static long getAdjustedCurrentTime(AppController app) { return System.currentTimeMillis(); }

    public static String trimQuotes(String value) { return value; }

    public Dialog createDialog(String type) { return new Dialog(appController); }

    public JSONObject buildRequestObject(String userName) { return new JSONObject(); }

    public String getDutyStatusName(String eventType, String eventCode) { return ""; }

    public String getEventSourceName(String recordOrigin) { return ""; }

    public String getRequestStatusName(String recordStatus) { return ""; }

    public void refresh() { }

    public void buildChartData(StyledXyChartView chart, ArrayList<String> data) { }
}
