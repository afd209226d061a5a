/*
 * Shows the driver's events for one home-terminal day and lets the driver step back and forth
 * through the days of the rule's cycle. onCreate builds the views with createViews and then calls
 * resetToToday, which reads weekDays and loads today. The previous and next buttons move dayStart
 * by one day, keep dayOffset in step and toggle their own visibility. loadLogs reads the events
 * for dayStart from EventDbHandler and refills the adapter, and these methods keep dayStart,
 * dayOffset and weekDays consistent with each other.
 */
package com.zenvirio.trucktax.eld.activity;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.adapter.LogReportAdapter;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The drawer's log report: the driver's recorded events of one home-terminal day, listed through
 * LogReportAdapter. It opens on today; previous and next step one day within the rule's weekDays
 * window, as the status log of the inspection tab does.
 */
public class LogReportActivity extends AppCompatActivity {
    private final String logTag = "LogReportActivity";
    private AppController appController;
    private ActivityHelper reportHelper;
    private LogReportAdapter logAdapter;

    private TextView dateLabel;
    private TextView noRecordsText;
    private ListView logList;
    private View previousButton;
    private View nextButton;

    /**
     * Start of the shown day in home-terminal time (the unit homeTerminalTime is stored in).
     */
    private long dayStart;
    /**
     * Days back from today, from 0 up to weekDays - 1.
     */
    private int dayOffset;
    /**
     * Number of days the driver may browse, today included; it stays 1 until a rule is read, so
     * only today is reachable.
     */
    private int weekDays = 1;

    private void createViews() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - createViews");
        dateLabel = (TextView) findViewById(R.id.log_report_date);
        noRecordsText = (TextView) findViewById(R.id.log_report_no_records);
        logList = (ListView) findViewById(R.id.log_report_list);
        previousButton = findViewById(R.id.log_report_previous);
        nextButton = findViewById(R.id.log_report_next);

        logAdapter = new LogReportAdapter(this);
        logList.setAdapter(logAdapter);

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousDay();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextDay();
            }
        });

        reportHelper = new ActivityHelper(this);
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - createViews");
    }

    /**
     * Resets the report to today. Rules are stored per user under "ruleDetails`" plus the userId;
     * without them only today can be shown.
     */
    private void resetToToday() {
        // Reset first so that a rule that fails to parse, or has no weekDays, leaves 1 instead of
        // the previous value; the exception is logged and today is still loaded.
        weekDays = 1;
        try {
            JSONObject ruleDetails = new JSONObject(appController.getPreferences().getString(
                    "ruleDetails`" + appController.getAppConfig().getString("userId"), ""));
            weekDays = ruleDetails.getInt("weekDays");
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        dayOffset = 0;
        dayStart = DateTimeUtils.getHomeDayStartMillis(appController);
        nextButton.setVisibility(View.GONE);
        // Today has no next day; previous appears only when the window holds more than one day.
        previousButton.setVisibility(weekDays > 1 ? View.VISIBLE : View.GONE);
        loadLogs();
    }

    private void showPreviousDay() {
        dayOffset = dayOffset + 1;
        // One day is 86,400,000 ms, which fits in an int. With weekDays 8, seven presses reach
        // dayOffset 7 = weekDays - 1 and hide previous, so the oldest day shown is seven days
        // before today.
        dayStart = dayStart - (24 * 60 * 60 * 1000);
        if (dayOffset >= weekDays - 1) previousButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.VISIBLE);
        loadLogs();
    }

    private void showNextDay() {
        dayOffset = dayOffset - 1;
        // Mirrors showPreviousDay: back at dayOffset 0 (today) next is hidden, and previous is
        // shown again because an earlier day now exists.
        dayStart = dayStart + (24 * 60 * 60 * 1000);
        if (dayOffset <= 0) nextButton.setVisibility(View.GONE);
        previousButton.setVisibility(View.VISIBLE);
        loadLogs();
    }

    /**
     * Replaces the list with the events of the shown day; an empty day shows the no-records text.
     */
    private void loadLogs() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - loadLogs");
        dateLabel.setText(DateTimeUtils.formatLocalTime(dayStart, "MM-dd-yyyy"));
        ArrayList<JSONObject> logs = new EventDbHandler(appController).getEventLogsByDate(dayStart);
        // The adapter's own list is cleared and refilled in place, and notifyDataSetChanged makes
        // the list redraw from it.
        logAdapter.items.clear();
        logAdapter.items.addAll(logs);
        logAdapter.notifyDataSetChanged();
        // Only one of the list and the no-records text is visible at a time.
        if (logs.size() > 0) {
            noRecordsText.setVisibility(View.GONE);
            logList.setVisibility(View.VISIBLE);
        } else {
            logList.setVisibility(View.GONE);
            noRecordsText.setVisibility(View.VISIBLE);
            noRecordsText.setText(R.string.no_records);
        }
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - loadLogs");
    }

    /**
     * Expects a color resource id, not a color value. Items without an icon are left as they are.
     */
    public void tintMenuItem(MenuItem item, int color) {
        Drawable normalDrawable = item.getIcon();
        if (normalDrawable != null) {
            // mutate keeps the tint on this item's icon instead of on every user of the shared
            // drawable state; getColor turns the resource id into the color.
            normalDrawable.mutate();
            normalDrawable.setColorFilter(appController.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onCreate");
        setContentView(R.layout.activity_log_report);
        appController = (AppController) getApplication();
        appController.setActivity(this);
        // The VIN check is started again one second after creation, in addition to the call in
        // onStart.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                appController.getReconnectTimer().startVinCheck();
            }
        }, 1000);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // createViews must run first, because resetToToday uses the buttons and the adapter it
        // sets up.
        createViews();
        resetToToday();
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onCreate");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        appController.setMenu(menu);
        // The unidentified-driver item is visible only when EventDbHandler finds a matching
        // diagnostic code; both alert icons are tinted with the disabled color.
        boolean unidentifiedDriver = new EventDbHandler(appController).hasMatchingDiagnosticCode(false, "6");
        menu.findItem(R.id.dash_action_unidentified).setVisible(unidentifiedDriver);
        tintMenuItem(menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
        tintMenuItem(menu.findItem(R.id.dash_action_unidentified), R.color.colorToolbarDisabled);
        appController.getConnectionStore().getDutyStatusStore().refreshCounts();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onCreateOptionsMenu");
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onBackPressed");
        // super.onBackPressed is not called, so the activity is not finished here; ActivityHelper
        // decides what back does.
        reportHelper.onBackPressed();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onBackPressed");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The app's current activity is set again when the screen comes back from being stopped.
        appController.setActivity(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        appController.getReconnectTimer().startVinCheck();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen pauses the OBD session; onStart restarts only the VIN check.
        appController.getObdSession().onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // As on the other drawer screens, every focus gain sets the drawer up again.
        if (hasFocus) {
            reportHelper.setupDrawer();
        }
    }
}
