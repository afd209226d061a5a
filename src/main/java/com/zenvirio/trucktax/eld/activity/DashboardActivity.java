/*
 * Runs the driver dashboard. It loads hours-of-service limits from the per-user "ruleDetails`"
 * preference into millisecond fields. A Timer, started through refreshDashboard, then recomputes
 * the daily driving, weekly, continuous-driving and daily duty totals from EventDbHandler every
 * two minutes, and colours four violation icons green, blinking orange or blinking red. Tapping an
 * icon toggles a details panel that bindViolationDetails fills from the same shared fields.
 * onCreate builds the tabs and views, each focus gain reruns setRules for the driver labels, trip
 * details and ELD button, and onPause stops the refresh while onResume restarts it.
 */
package com.zenvirio.trucktax.eld.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.DatePickerFragment;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.adapter.DashboardPagerAdapter;
import com.zenvirio.trucktax.eld.api.DashboardApi;
import com.zenvirio.trucktax.eld.database.DeleteHistoryHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.BleConnectionManager;
import com.zenvirio.trucktax.eld.util.DateFormats;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.dialogs.PopupDialogs;
import com.zenvirio.trucktax.eld.dialogs.StatusDialogs;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;
import com.zenvirio.trucktax.eld.monitor.DashboardCounter;
import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.ObdStream;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every view it touches comes from activity_dashboard, so its methods assume setContentView has
 * already run. It also serves as the click listener for the driver-name label and as the
 * permission-result callback that reinitialises the OBD library.
 */
public class DashboardActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, View.OnClickListener {

    /**
     * Lead time before a limit during which an icon blinks orange: 30 × 60 × 1000 = 1,800,000 ms,
     * thirty minutes. With a limit of 39,600,000 ms the orange band runs from 37,800,000 to
     * 39,600,000 inclusive, and anything above it is red.
     */
    private static final long WARNING_WINDOW = 30 * 60 * 1000;
    private final String logTag = "DashboardActivity";
    /**
     * Set by refreshDashboard to true when the rule id, lowercased, begins with "oil rig". Being
     * static and public, it can be read without an activity reference and keeps its last value
     * after this activity is gone.
     */
    public static boolean oilRig;
    /**
     * Created while the activity is constructed on the main thread, so both hide runnables posted
     * to it run on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Posted by resetHideTimer. When it fires it schedules immersiveRunnable another 100 ms later,
     * so full-screen mode returns about 200 ms after the last reset.
     */
    private final Runnable resetHideRunnable = new Runnable() {
        @Override
        public void run() {
            scheduleSystemUiHide();
        }
    };
    /**
     * Record which icon's details panel is open. Opening a panel sets one flag and clears the
     * rest, and closing sets one false, so at most one is ever true.
     */
    private boolean continuousActive = false;
    private boolean drivingActive = false;
    private boolean dutyActive = false;
    private boolean weeklyActive = false;
    /**
     * Holds the most recently loaded blink animation; blinkWarning and showViolationAlert load a
     * fresh one on every call.
     */
    private Animation blinkAnimation;
    public TextView ruleText;
    private TextView violationName;
    private ActivityHelper navigator;
    /**
     * Created in onCreate. onClick starts its timers after showing the expanded driver name or the
     * violation name, and onResume starts GPS tracking through it.
     */
    private DashboardCounter viewTimers;
    private PopupDialogs dialogHelper;
    /**
     * Assigned in createViews. immersiveRunnable dereferences it, so no hide runnable may run
     * before createViews.
     */
    private View fullscreenContent;
    /**
     * Recreated on every start, because a cancelled java.util.Timer cannot schedule again and a
     * TimerTask cannot be scheduled twice.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    /**
     * Applies low-profile, hidden-navigation, full-screen, stable-layout and sticky-immersive
     * flags to both the content view and the decor view. Sticky immersive lets a swipe show the
     * bars briefly without clearing these flags.
     */
    private final Runnable immersiveRunnable = new Runnable() {
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * The Application cast to AppController in onCreate. The database helpers, preference reads
     * and OBD calls in this activity all go through it, so none of them can run before onCreate.
     */
    private AppController appController;

    /**
     * Opens or closes the details panel for the tapped icon. All four tips are hidden first, so at
     * most the opened icon's tip stays visible. The current time is computed as device time plus
     * the home-terminal offset and passed to bindViolationDetails, together with a calendar in the
     * home time zone that it repositions to show the start date.
     */
    private void toggleViolationPanel(View icon) {
        RelativeLayout detailsPanel = (RelativeLayout) findViewById(R.id.dash_violation_description);
        TextView headerText = (TextView) findViewById(R.id.violation_description_header);
        ImageView headerIcon = (ImageView) findViewById(R.id.violation_description_header_icon);
        TextView startLabel = (TextView) findViewById(R.id.start_text);

        continuousTip.setVisibility(View.GONE);
        drivingTip.setVisibility(View.GONE);
        dutyTip.setVisibility(View.GONE);
        weeklyTip.setVisibility(View.GONE);

        long currentHomeTime = Calendar.getInstance().getTimeInMillis()
                + DateTimeUtils.getHomeTerminalOffset(appController);
        Calendar homeCalendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
        int viewId = icon.getId();
        if (viewId == R.id.violation_continuous_icon) {
            // The continuous panel opens only while DosTouchListener.selectedDutyIndex is 2. At
            // any other index a tap closes it and clears all four flags, even if it was not open.
            if (continuousActive || DosTouchListener.selectedDutyIndex != 2) {
                detailsPanel.setVisibility(View.GONE);
                continuousTip.setVisibility(View.GONE);
                continuousActive = false;
                drivingActive = false;
                dutyActive = false;
                weeklyActive = false;
            } else {
                detailsPanel.setVisibility(View.VISIBLE);
                continuousTip.setVisibility(View.VISIBLE);
                headerIcon.setImageResource(R.drawable.violation_continuous);
                // Copies the tapped icon's current tint, so the header shows the same green,
                // orange or red state that the last refresh set.
                headerIcon.setColorFilter(((ImageView) icon).getColorFilter());
                headerText.setText(R.string.continuous_driving_hours);
                startLabel.setText(R.string.continuous_hours);
                bindViolationDetails("continuous", currentHomeTime, homeCalendar);
                continuousActive = true;
                drivingActive = false;
                dutyActive = false;
                weeklyActive = false;
            }
        } else if (viewId == R.id.violation_driving_icon) {
            // Closing clears only this icon's flag; the other flags are already false because
            // opening any panel clears them.
            if (drivingActive) {
                detailsPanel.setVisibility(View.GONE);
                drivingTip.setVisibility(View.GONE);
                drivingActive = false;
            } else {
                detailsPanel.setVisibility(View.VISIBLE);
                drivingTip.setVisibility(View.VISIBLE);
                headerText.setText(R.string.driving_hours);
                startLabel.setText(R.string.duty_start);
                headerIcon.setImageResource(R.drawable.violation_driving);
                headerIcon.setColorFilter(((ImageView) icon).getColorFilter());
                bindViolationDetails("driving", currentHomeTime, homeCalendar);
                drivingActive = true;
                continuousActive = false;
                dutyActive = false;
                weeklyActive = false;
            }
        } else if (viewId == R.id.violation_duty_icon) {
            if (dutyActive) {
                detailsPanel.setVisibility(View.GONE);
                dutyTip.setVisibility(View.GONE);
                dutyActive = false;
            } else {
                detailsPanel.setVisibility(View.VISIBLE);
                dutyTip.setVisibility(View.VISIBLE);
                headerText.setText(R.string.duty_hours);
                startLabel.setText(R.string.duty_start);
                headerIcon.setImageResource(R.drawable.violation_duty);
                headerIcon.setColorFilter(((ImageView) icon).getColorFilter());
                bindViolationDetails("duty", currentHomeTime, homeCalendar);
                dutyActive = true;
                continuousActive = false;
                drivingActive = false;
                weeklyActive = false;
            }
        } else if (viewId == R.id.violation_weekly_icon) {
            if (weeklyActive) {
                detailsPanel.setVisibility(View.GONE);
                weeklyTip.setVisibility(View.GONE);
                weeklyActive = false;
            } else {
                detailsPanel.setVisibility(View.VISIBLE);
                weeklyTip.setVisibility(View.VISIBLE);
                headerText.setText(R.string.weekly_hours);
                startLabel.setText(R.string.duty_start);
                headerIcon.setImageResource(R.drawable.violation_week);
                headerIcon.setColorFilter(((ImageView) icon).getColorFilter());
                bindViolationDetails("weekly", currentHomeTime, homeCalendar);
                weeklyActive = true;
                continuousActive = false;
                drivingActive = false;
                dutyActive = false;
            }
        }
    }

    /**
     * Finds the start of the current day with getDayStartTime, given the day-reset length, and
     * totals the driving since then into drivenHours. updateDayDutyHours and bindViolationDetails
     * later read dayStartTime without recomputing it, so this method has to run first in each
     * refresh.
     */
    private void updateDrivingBalance(EventDbHandler dbHandler, long now) {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - getBalanceDrivingHours");
        dayStartTime = dbHandler.getDayStartTime(dayResetTime, String.valueOf(now));
        drivenHours = dbHandler.getTotalMillisForDay(dayStartTime, now);
        Log.d(EldHelper.logTag, "dayResetMilliSeconds: " + dayResetTime + "; curHomeTime: " + now + "; dayStartTime: " + dayStartTime + "; drivenHours: " + drivenHours);
        try {
            // The driving limit comes from the logged-in user record, not from the ruleDetails
            // preference. On a JSONException, maxDrivingTime keeps its previous value and the
            // comparison below uses that.
            ruleValue = getRuleStore().getLoggedInUserJson().getString("maxDrivingHours");
            maxDrivingTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        // Orange within 30 minutes of the limit, the limit itself included; red only above it.
        // Example with a limit of 39,600,000 ms: 38,000,000 driven gives orange, 40,000,000 gives
        // red, and 30,000,000 turns the icon green and stops its blinking.
        if (drivenHours >= (maxDrivingTime - WARNING_WINDOW) && drivenHours <= maxDrivingTime) {
            blinkWarning("driving");
        } else if (drivenHours >= maxDrivingTime) {
            showViolationAlert("driving");
        } else {
            ((ImageView) findViewById(R.id.violation_driving_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
            findViewById(R.id.violation_driving_icon).clearAnimation();
        }
        Log.i(EldHelper.logTag, "Exiting DashboardActivity - getBalanceDrivingHours");
    }

    /**
     * Fills the details panel for one rule type. It first reruns the matching update method so the
     * shared totals are current, then writes the limit, the period start date, and the used and
     * exceeded amounts. Each amount text is hours from millisToHours plus minutes from
     * getMinutesPart. An unrecognised type changes nothing.
     */
    private void bindViolationDetails(String type, long now, Calendar calendar) {
        EventDbHandler dbHandler = new EventDbHandler(appController);
        String empyTime = getResources().getString(R.string.zero_hrs);
        switch (type) {
            case "driving":
                findViewById(R.id.violation_details_violated).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_violated_hours_txt).setVisibility(View.VISIBLE);
                // Recomputes dayStartTime and drivenHours; the start date and totals below read
                // those fields.
                updateDrivingBalance(dbHandler, now);
                try {
                    ruleValue = getRuleStore().getLoggedInUserJson().getString("maxDrivingHours");
                    maxDrivingTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                ((TextView) findViewById(R.id.violation_details_max)).setText(DateTimeUtils.millisToHours(maxDrivingTime));
                // The period start is shifted by the inverse time-zone offset before formatting. A
                // dayStartTime of 0 means no start was found, and the current home time, shifted
                // the same way, is shown instead.
                calendar.setTimeInMillis(dayStartTime + DateTimeUtils.getInverseTimeZoneOffset());
                ((TextView) findViewById(R.id.tv_start_date)).setText(DateTimeUtils.formatDateTime((dayStartTime != 0 ) ? calendar.getTimeInMillis() : now + DateTimeUtils.getInverseTimeZoneOffset()));
                String continuousTime = DateTimeUtils.millisToHours(drivenHours) + " H " + DateTimeUtils.getMinutesPart(drivenHours) + " M";
                ((TextView) findViewById(R.id.violation_details_continuous)).setText(continuousTime);
                // The exceeded amount is total minus limit. Example: 41,400,000 ms driven against
                // 39,600,000 shows 1,800,000 ms over; at or under the limit the zero-hours string
                // is shown.
                if (drivenHours != 0 && drivenHours > maxDrivingTime) {
                    long overheadTime = (drivenHours - maxDrivingTime);
                    continuousTime = DateTimeUtils.millisToHours(overheadTime) + " H " + DateTimeUtils.getMinutesPart(overheadTime) + " M";
                    ((TextView) findViewById(R.id.violation_details_violated)).setText(continuousTime);
                } else {
                    ((TextView) findViewById(R.id.violation_details_violated)).setText(empyTime);
                }
                break;
            case "duty":
                // Does not recompute dayStartTime. It uses the value left by the last
                // updateDrivingBalance call, made either by the refresh timer or by opening the
                // driving panel.
                updateDayDutyHours(dbHandler, now);
                ((TextView) findViewById(R.id.violation_details_max)).setText(DateTimeUtils.millisToHours(dayMaxDutyTime));
                calendar.setTimeInMillis(dayStartTime + DateTimeUtils.getInverseTimeZoneOffset());
                ((TextView) findViewById(R.id.tv_start_date)).setText(DateTimeUtils.formatDateTime((dayStartTime != 0 ) ? calendar.getTimeInMillis() : now + DateTimeUtils.getInverseTimeZoneOffset()));
                String dutyTime;
                // A zero or negative total, one whose decimal form contains a minus sign, is shown
                // as zero hours.
                if (dayDutyHours != 0 && !String.valueOf(dayDutyHours).contains("-")) {
                    dutyTime = DateTimeUtils.millisToHours(dayDutyHours) + " H " + DateTimeUtils.getMinutesPart(dayDutyHours) + " M";
                    ((TextView) findViewById(R.id.violation_details_continuous)).setText(dutyTime);
                } else {
                    ((TextView) findViewById(R.id.violation_details_continuous)).setText(R.string.zero_hrs);
                }
                if (dayDutyHours != 0 && !String.valueOf(dayDutyHours).contains("-") && dayDutyHours > dayMaxDutyTime) {
                    long overheadTime = (dayDutyHours - dayMaxDutyTime);
                    dutyTime = DateTimeUtils.millisToHours(overheadTime) + " H " + DateTimeUtils.getMinutesPart(overheadTime) + " M";
                    // The exceeded row appears only while selectedDutyIndex is 2, matching the
                    // warning rule in updateDayDutyHours; at any other index the row and its label
                    // are hidden.
                    if ((DosTouchListener.selectedDutyIndex == 2)) {
                        findViewById(R.id.violation_details_violated).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_violated_hours_txt).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.violation_details_violated)).setText(dutyTime);
                    } else {
                        findViewById(R.id.violation_details_violated).setVisibility(View.GONE);
                        findViewById(R.id.tv_violated_hours_txt).setVisibility(View.GONE);
                    }
                } else {
                    if ((DosTouchListener.selectedDutyIndex == 2)) {
                        findViewById(R.id.violation_details_violated).setVisibility(View.VISIBLE);
                        findViewById(R.id.tv_violated_hours_txt).setVisibility(View.VISIBLE);
                        ((TextView) findViewById(R.id.violation_details_violated)).setText(empyTime);
                    } else {
                        findViewById(R.id.violation_details_violated).setVisibility(View.GONE);
                        findViewById(R.id.tv_violated_hours_txt).setVisibility(View.GONE);
                    }
                }

                break;
            case "weekly":
                findViewById(R.id.violation_details_violated).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_violated_hours_txt).setVisibility(View.VISIBLE);
                // Recomputes weekStartTime and weekDrivenHours. The weekly start is shown as a
                // date only, through formatDate rather than formatDateTime.
                updateWeekDrivingBalance(dbHandler, now);
                ((TextView) findViewById(R.id.violation_details_max)).setText(DateTimeUtils.millisToHours(weekMaxDutyTime));
                calendar.setTimeInMillis(weekStartTime + DateTimeUtils.getInverseTimeZoneOffset());
                ((TextView) findViewById(R.id.tv_start_date)).setText(DateTimeUtils.formatDate((weekStartTime != 0 ) ? calendar.getTimeInMillis() : now + DateTimeUtils.getInverseTimeZoneOffset()));
                String weeklyTime;
                if (weekDrivenHours != 0 && !String.valueOf(weekDrivenHours).contains("-")) {
                    weeklyTime = DateTimeUtils.millisToHours(weekDrivenHours) + " H " + DateTimeUtils.getMinutesPart(weekDrivenHours) + " M";
                    ((TextView) findViewById(R.id.violation_details_continuous)).setText(weeklyTime);
                } else {
                    ((TextView) findViewById(R.id.violation_details_continuous)).setText(R.string.zero_hrs);
                }
                // Example: 216,000,000 ms in the week against a limit of 210,000,000 shows
                // 6,000,000 ms over.
                if (weekDrivenHours != 0 && !String.valueOf(weekDrivenHours).contains("-") && (weekDrivenHours > weekMaxDutyTime)) {
                    long overheadTime = (weekDrivenHours - weekMaxDutyTime);
                    weeklyTime = DateTimeUtils.millisToHours(overheadTime) + " H " + DateTimeUtils.getMinutesPart(overheadTime) + " M";
                    ((TextView) findViewById(R.id.violation_details_violated)).setText(weeklyTime);
                } else {
                    ((TextView) findViewById(R.id.violation_details_violated)).setText(empyTime);
                }
                break;
            case "continuous":
                findViewById(R.id.violation_details_violated).setVisibility(View.VISIBLE);
                findViewById(R.id.tv_violated_hours_txt).setVisibility(View.VISIBLE);
                // Recomputes continuousDriving from the latest stretch start, but the start date
                // shown below still comes from dayStartTime, not from that stretch.
                updateContinuousDriving(dbHandler, now);
                ((TextView) findViewById(R.id.violation_details_max)).setText(DateTimeUtils.millisToHours(continuousDutyLimit));
                calendar.setTimeInMillis(dayStartTime + DateTimeUtils.getInverseTimeZoneOffset());
                ((TextView) findViewById(R.id.tv_start_date)).setText(DateTimeUtils.formatDateTime((dayStartTime != 0 ) ? calendar.getTimeInMillis() : now + DateTimeUtils.getInverseTimeZoneOffset()));
                continuousTime = DateTimeUtils.millisToHours(continuousDriving) + " H " + DateTimeUtils.getMinutesPart(continuousDriving) + " M";
                ((TextView) findViewById(R.id.violation_details_continuous)).setText(continuousTime);
                // Example: 30,000,000 ms of unbroken driving against a limit of 28,800,000 shows
                // 1,200,000 ms over.
                if (continuousDriving != 0 && continuousDriving > continuousDutyLimit) {
                    long overheadTime = continuousDriving - continuousDutyLimit;
                    continuousTime = DateTimeUtils.millisToHours(overheadTime) + " H " + DateTimeUtils.getMinutesPart(overheadTime) + " M";
                    ((TextView) findViewById(R.id.violation_details_violated)).setText(continuousTime);
                } else {
                    ((TextView) findViewById(R.id.violation_details_violated)).setText(empyTime);
                }
                break;
        }
    }

    /**
     * Rule limits in milliseconds, loaded by loadRuleDetails; maxDrivingTime is also reloaded by
     * updateDrivingBalance. Each stays 0 until first loaded and keeps its old value when a later
     * read throws.
     */
    private long dayResetTime;
    private long weekResetTime;
    private long dayMaxDutyTime;
    private long maxDrivingTime;
    private long continuousDutyLimit;
    private long minBreakTime;
    private long weekMaxDutyTime;

    /**
     * Start of the current day as found by updateDrivingBalance. The driving, duty and continuous
     * panels all share it.
     */
    private long dayStartTime;

    /**
     * Totals in milliseconds, written by the update methods and read by bindViolationDetails. The
     * refresh task overwrites them every two minutes.
     */
    private long drivenHours;
    private long weekDrivenHours;
    private long weekStartTime;
    private long dayDutyHours;

    private long continuousDriving;

    /**
     * Tip labels under the four icons, assigned in createViews. toggleViolationPanel dereferences
     * all four, so they must exist before any icon tap.
     */
    TextView continuousTip;
    TextView drivingTip;
    TextView dutyTip;
    TextView weeklyTip;

    long weekDaysValue;
    /**
     * Number of days in the rule's week, read as a plain int from weekDays and passed to
     * getStartOfDayMillis.
     */
    int weekDayCount;

    /**
     * Scratch holder for the most recent rule string read. Several methods overwrite it, so it
     * carries no meaning between calls.
     */
    String ruleValue;

    /**
     * Shows the load number, origin and destination from a trip record. The origin and destination
     * labels become visible only when loadNumber is present, and source and destination are shown
     * lowercased. A null record or missing keys leave those views as they were. The load number is
     * also copied into EldHelper.statusText.
     */
    private void updateTripDetails(JSONObject resultSet) {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - updateTripDetails");
        TextView loadNoView = (TextView) findViewById(R.id.dash_load_no);
        TextView originView = (TextView) findViewById(R.id.dash_load_origin);
        TextView destinationView = (TextView) findViewById(R.id.dash_load_destination);
        try {
            if (resultSet != null && resultSet.has("loadNumber")) {
                EldHelper.statusText = resultSet.getString("loadNumber");
                loadNoView.setText(resultSet.getString("loadNumber"));
                loadNoView.setTextColor(getResources().getColor(R.color.colorGreen));
                findViewById(R.id.dash_trip_origin_lbl).setVisibility(View.VISIBLE);
                findViewById(R.id.dash_trip_destination_lbl).setVisibility(View.VISIBLE);
                originView.setVisibility(View.VISIBLE);
                destinationView.setVisibility(View.VISIBLE);
            }
            if (resultSet != null && resultSet.has("source")) {
                originView.setText(resultSet.getString("source").toLowerCase());
                originView.setTextColor(getResources().getColor(R.color.colorGreen));
            }
            if (resultSet != null && resultSet.has("destination")) {
                destinationView.setText(resultSet.getString("destination").toLowerCase());
                destinationView.setTextColor(getResources().getColor(R.color.colorGreen));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Finds the week start and the week's total. getStartOfDayMillis receives the current home
     * time and weekDayCount; when it returns 0, weekStartTime is not updated and keeps its earlier
     * value, which is 0 on first use. A zero or negative weekly total sets the icon green without
     * comparing it to the limit.
     */
    private void updateWeekDrivingBalance(EventDbHandler dbHandler, long now) {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - getBalanceDrivingHoursWeek");
        long startOfDay = dbHandler.getStartOfDayMillis(now, weekDayCount);
        if (startOfDay != 0) {
            weekStartTime = dbHandler.getWeekStartTime(startOfDay, weekResetTime, now);
        }
        weekDrivenHours = dbHandler.getTotalHoursForWeek(weekStartTime, now);
        Log.d(EldHelper.logTag, "WEEK_RESET_HOURS: " + weekResetTime + "; curHomeTime: " + now + "; WEEK_START_TIME: " + weekStartTime + "; WEEK_DRIVEN_HOURS: " + weekDrivenHours);
        if (weekDrivenHours != 0 && !String.valueOf(weekDrivenHours).contains("-")) {
            // Same bands as the daily check: orange within 30 minutes of weekMaxDutyTime, the
            // limit included, and red above it.
            if (weekDrivenHours >= (weekMaxDutyTime - WARNING_WINDOW) && (weekDrivenHours <= weekMaxDutyTime)) {
                blinkWarning("weekly");
            } else {

                if (weekDrivenHours >= weekMaxDutyTime) {
                    showViolationAlert("weekly");
                } else {
                    ((ImageView) findViewById(R.id.violation_weekly_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
                    findViewById(R.id.violation_weekly_icon).clearAnimation();
                }
            }
        } else {
            ((ImageView) findViewById(R.id.violation_weekly_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
            findViewById(R.id.violation_weekly_icon).clearAnimation();
        }
        Log.i(EldHelper.logTag, "Exiting DashboardActivity - getBalanceDrivingHoursWeek");
    }

    /**
     * Measures the current unbroken driving stretch as now minus its start. Warnings appear only
     * while selectedDutyIndex is 2. At any other index, or when there is no stretch, the icon is
     * set green and stops blinking.
     */
    private void updateContinuousDriving(EventDbHandler dbHandler, long now) {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - getContinuousDriving");
        // getContinuousDrivingTime is given minBreakTime and returns the stretch's start time.
        // Zero means no stretch, and then continuousDriving is 0.
        long driveStart = dbHandler.getContinuousDrivingTime(now, minBreakTime);

        if (driveStart != 0) {
            // Example: now 50,000,000 and a stretch start of 20,000,000 give 30,000,000 ms, which
            // is red against a limit of 28,800,000.
            continuousDriving = (now - driveStart);
            Log.d(EldHelper.logTag, "CONTINUOUS_DRIVING: " + continuousDriving);
            if (continuousDriving != 0 && (DosTouchListener.selectedDutyIndex == 2)) {
                if (continuousDriving >= (continuousDutyLimit - WARNING_WINDOW) && (continuousDriving <= continuousDutyLimit)) {
                    blinkWarning("continuous");
                } else {
                    if (continuousDriving >= continuousDutyLimit) {
                        showViolationAlert("continuous");
                    } else {
                        ((ImageView) findViewById(R.id.violation_continuous_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
                        findViewById(R.id.violation_continuous_icon).clearAnimation();
                    }
                }
            } else {
                ((ImageView) findViewById(R.id.violation_continuous_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
                findViewById(R.id.violation_continuous_icon).clearAnimation();
            }
        } else {
            continuousDriving = 0;
            ((ImageView) findViewById(R.id.violation_continuous_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
            findViewById(R.id.violation_continuous_icon).clearAnimation();
        }
        Log.i(EldHelper.logTag, "Exiting DashboardActivity - getContinuousDriving");
    }

    /**
     * Computes duty time since dayStartTime, which updateDrivingBalance must already have set. A
     * non-zero total is reduced by getTotalDurationMillis(dayStartTime) before the comparison. The
     * orange and red states appear only while selectedDutyIndex is 2; otherwise the icon is green.
     */
    private void updateDayDutyHours(EventDbHandler dbHandler, long now) {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - getTotalDayDutyHours");
        dayDutyHours = dbHandler.getTotalDutyHoursAfterDayStart(dayStartTime, now);
        Log.d(EldHelper.logTag, "DayStartTime: " + dayStartTime + "; curHomeTime: " + now + "; DayDutyHours: " + dayDutyHours);
        if (dayDutyHours != 0) {
            long totalDuration = dbHandler.getTotalDurationMillis(dayStartTime);

            // Example: 45,000,000 ms of duty less 3,000,000 ms from getTotalDurationMillis leaves
            // 42,000,000. With a limit of 50,400,000 the warning band starts at 48,600,000, so the
            // icon stays green.
            dayDutyHours = dayDutyHours - totalDuration;

            if (dayDutyHours >= (dayMaxDutyTime - WARNING_WINDOW) && (dayDutyHours <= dayMaxDutyTime)) {
                if(DosTouchListener.selectedDutyIndex == 2) {
                    blinkWarning("duty");
                } else {
                    ((ImageView) findViewById(R.id.violation_duty_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
                    findViewById(R.id.violation_duty_icon).clearAnimation();
                }
            } else {

                if (dayDutyHours >= dayMaxDutyTime) {
                    if(DosTouchListener.selectedDutyIndex == 2) {
                        showViolationAlert("duty");
                    } else {
                        ((ImageView) findViewById(R.id.violation_duty_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
                        findViewById(R.id.violation_duty_icon).clearAnimation();
                    }
                } else {
                    ((ImageView) findViewById(R.id.violation_duty_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
                    findViewById(R.id.violation_duty_icon).clearAnimation();
                }
            }
        } else {
            ((ImageView) findViewById(R.id.violation_duty_icon)).setColorFilter(ContextCompat.getColor(this, R.color.colorGreen), PorterDuff.Mode.MULTIPLY);
            findViewById(R.id.violation_duty_icon).clearAnimation();
        }
        Log.i(EldHelper.logTag, "Exiting DashboardActivity - getTotalDayDutyHours");
    }

    /**
     * Acts only while the home terminal string contains "/" and the logsTimeZoneCorrected
     * preference is not yet "Corrected". It sets nine EldHelper flags to "pause". One second later
     * it rewrites stored events with correctHomeTerminal, records "Corrected" so the correction is
     * not repeated, and sets all nine flags to "true" whatever they held before.
     */
    private void correctLogTimeZone() {
        try {
            JSONObject appConfig = appController.getAppConfig();
            String homeTimeZone = appConfig.getString("homeTerminal");
            String e11Setting = appController.getPreferences().getString("logsTimeZoneCorrected", "");
            if(homeTimeZone.contains("/") && !e11Setting.equals("Corrected")) {
                EldHelper.connectFlag = "pause";
                EldHelper.syncFlag = "pause";
                EldHelper.resumeFlag = "pause";
                EldHelper.timeoutFlag = "pause";
                EldHelper.dataFlag = "pause";
                EldHelper.alertFlag = "pause";
                EldHelper.warnFlag = "pause";
                EldHelper.apiFlag = "pause";
                EldHelper.dutyFlag = "pause";
                // The rewrite does not happen in this call; it runs on the main handler 1000 ms
                // after the flags are paused.
                appController.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventDbHandler eventDbHandler = new EventDbHandler(appController);
                        eventDbHandler.correctHomeTerminal();
                        appController.getPreferences().putString("logsTimeZoneCorrected", "Corrected");
                        EldHelper.connectFlag = "true";
                        EldHelper.syncFlag = "true";
                        EldHelper.resumeFlag = "true";
                        EldHelper.timeoutFlag = "true";
                        EldHelper.dataFlag = "true";
                        EldHelper.alertFlag = "true";
                        EldHelper.warnFlag = "true";
                        EldHelper.apiFlag = "true";
                        EldHelper.dutyFlag = "true";
                    }
                }, 1000);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Delegates the version check to DashboardApi. Its only caller is onWindowFocusChanged, on the
     * first focus gain while the firstLaunch preference is set.
     */
    private void checkAppVersion() {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - checkAppVersion");
        DashboardApi dashboardApi = new DashboardApi(DashboardActivity.this);
        dashboardApi.checkAppVersion();
        Log.i(EldHelper.logTag, "Exiting DashboardActivity - checkAppVersion");
    }

    /**
     * Wires the pager, tabs and cached views, then calls refreshDashboard. ruleText and the tips
     * are assigned before that call because refreshDashboard writes ruleText.
     */
    private void createViews() {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - createViews");
        fullscreenContent = findViewById(R.id.dash_fullscreen_content);

        DashboardPagerAdapter finalSectionsPagerAdapter = new DashboardPagerAdapter(this);

        // Set up the ViewPager with the sections adapter.
        ViewPager mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(finalSectionsPagerAdapter);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);
        // Each tab gets a custom view from getTabView, so the adapter's page count must not exceed
        // the rows of AppConstants.menuItemTable.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setCustomView(getTabView(i));
            }
        }

        ruleText = (TextView) findViewById(R.id.dash_violation_rule);
        violationName = (TextView) findViewById(R.id.dash_violation_name);

        continuousTip = (TextView) findViewById(R.id.violation_continuous_tip);
        drivingTip = (TextView) findViewById(R.id.violation_driving_tip);
        dutyTip = (TextView) findViewById(R.id.violation_duty_tip);
        weeklyTip = (TextView) findViewById(R.id.violation_weekly_tip);

        refreshDashboard();
        Log.i(EldHelper.logTag, "Exiting DashboardActivity - createViews");
    }

    /**
     * Runs on every window-focus gain, so the listeners, drawer setup, violation-check start and
     * trip load repeat each time. If a config read fails, whichever of the name and company was
     * not yet read stays "N/A".
     */
    private void setRules() {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - setRules");
        String driverFirstName = "N/A";
        String companyName = "N/A";

		try {
            JSONObject appConfig = appController.getAppConfig();
			driverFirstName = appConfig.getString("firstName");
            companyName = appConfig.getString("companyName");
		} catch (JSONException e) {
            ErrorLogger.logError(e);
		}

        findViewById(R.id.dash_driver_name).setOnClickListener(this);
        ((TextView) findViewById(R.id.dash_driver_name)).setText(driverFirstName);
        ((TextView) findViewById(R.id.dash_driver_company)).setText(companyName);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showViolationDetails(v);
            }
        };

        // The icons are wired only when the continuous icon exists in the current layout; the
        // other three are assumed to be present alongside it.
        if (findViewById(R.id.violation_continuous_icon) != null) {
            findViewById(R.id.violation_continuous_icon).setOnClickListener(listener);
            findViewById(R.id.violation_driving_icon).setOnClickListener(listener);
            findViewById(R.id.violation_duty_icon).setOnClickListener(listener);
            findViewById(R.id.violation_weekly_icon).setOnClickListener(listener);
        }

        navigator.setupDrawer();

        JSONObject appConfig = appController.getAppConfig();
        try {
            String loginId = appConfig.getString("loginId");
            String unidentifiedUser = appConfig.getString("companyId") + "unidentified";
            // Only a real driver, not the company's unidentified account (companyId plus
            // "unidentified"), starts the violation check, and only with offline mode enabled.
            if (appConfig.has("loginId") && !loginId.equals(unidentifiedUser)) {
                if (EnvironmentConfig.enableOfflineMode) {
                    appController.getReconnectTimer().startCheckViolation();
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        Calendar currentCalendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
        // Shows the home-terminal wall time: the calendar's current millis, less the home-terminal
        // offset, plus the inverse time-zone offset.
        currentCalendar.setTimeInMillis(currentCalendar.getTimeInMillis() - DateTimeUtils.getHomeTerminalOffset(appController) + DateTimeUtils.getInverseTimeZoneOffset());
        String currentTime = DateTimeUtils.formatCalendar(currentCalendar, DateFormats.dateTimeFormat);
        ((TextView) findViewById(R.id.dash_current_time)).setText(currentTime);

        TextView connectToEld = (TextView) findViewById(R.id.dash_con_eld);
        // The placeholder receives "AOBRD" only when the literal starts with "aobrd"; with
        // "eldexample" it receives "ELD".
        connectToEld.setText(getString(R.string.connect_to_eld, ("eldexample".startsWith("aobrd"))?"AOBRD":"ELD"));
        // The connect button is hidden while a stream is running: the BLE stream when the
        // inspection menu is enabled, otherwise the OBD stream.
        if ((EnvironmentConfig.enableInspectionMenu && BleConnectionManager.isStreamStarted()) || ((!EnvironmentConfig.enableInspectionMenu) && ObdStream.isRunning())) {
            connectToEld.setVisibility(View.GONE);
        }

        // Hands this dashboard to the BLE OBD controller when one exists; a null controller is
        // skipped.
        if (appController.getBleObdController() != null) {
            appController.getBleObdController().setDashboard(this);
        }

        loadTripDetails();
        Log.i(EldHelper.logTag, "Exiting DashboardActivity - setRules");
    }

    /**
     * The first refresh runs at once, then again every 120,000 ms (two minutes), on the Timer's
     * background thread.
     */
    private void startRefreshTimer() {
        refreshTimer = new Timer();
        createRefreshTask();
        refreshTimer.schedule(refreshTask, 0, 120000);
    }

    /**
     * cancel drops all tasks still scheduled. The null check covers calls made before the first
     * start, such as the first refreshDashboard or an early onPause.
     */
    private void stopRefreshTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }

    private void createRefreshTask() {
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread but the updates touch views, so they are
                // posted to the UI thread. Order matters here: updateDrivingBalance sets
                // dayStartTime, which updateDayDutyHours then reads.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        EventDbHandler dbHandler = new EventDbHandler(appController);
                        long currentHomeTime = Calendar.getInstance().getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController);
                        updateDrivingBalance(dbHandler, currentHomeTime);
                        updateWeekDrivingBalance(dbHandler, currentHomeTime);
                        updateContinuousDriving(dbHandler, currentHomeTime);
                        updateDayDutyHours(dbHandler, currentHomeTime);
                    }
                });
            }
        };
    }

    /**
     * Reads the per-user rule JSON stored under "ruleDetails`" plus the userId and converts each
     * limit with minutesToMillis; maxDrivingTime comes from the logged-in user record instead. A
     * missing key throws out of the block and leaves every later field at its previous value. An
     * empty preference string fails at parse time, so nothing is loaded.
     */
    private void loadRuleDetails() {
        try {
            JSONObject appConfig = appController.getAppConfig();
            JSONObject userRuleDetails = new JSONObject(appController.getPreferences().getString("ruleDetails`" + appConfig.getString("userId"), ""));
            ruleValue = userRuleDetails.getString("dayResetHours");
            dayResetTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;
            ruleValue = userRuleDetails.getString("dayMaxDutyHours");
            dayMaxDutyTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;
            ruleValue = getRuleStore().getLoggedInUserJson().getString("maxDrivingHours");
            maxDrivingTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;
            ruleValue = userRuleDetails.getString("dayContinuousDutyHours");
            continuousDutyLimit = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;
            ruleValue = userRuleDetails.getString("dayMinBreakHours");
            minBreakTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;

            ruleValue = userRuleDetails.getString("weekMaxDutyHours");
            weekMaxDutyTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;

            ruleValue = userRuleDetails.getString("weekResetHours");
            weekResetTime = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;

            ruleValue = userRuleDetails.getString("weekDays");
            weekDaysValue = ruleValue != null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;

            // weekDays is read twice: once through minutesToMillis into weekDaysValue, and once as
            // the raw day count used to find the week start.
            weekDayCount = userRuleDetails.getInt("weekDays");

            Log.d(EldHelper.logTag, "UserRuleDetails-->DayResetHours: " + dayResetTime + "; DayMaxDutyHours: " + dayMaxDutyTime  + "; DayMaxDrivingHours: " + maxDrivingTime  + "; DayContinuousDutyHours: " + continuousDutyLimit  + "; DayMinBreakHours: " + minBreakTime  + "; WeekDays: " + weekDaysValue + "; WeekResetHours: " + weekResetTime + "; WeekMaxDutyHours: " + weekMaxDutyTime);

        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Restarts the refresh cycle for a logged-in driver by stopping and then starting the timer,
     * so repeated calls from createViews, onRestart and onResume replace the timer rather than add
     * one. An "Unidentified" first name stops the timer and skips the rule load; with no logged-in
     * user nothing changes.
     */
    private void refreshDashboard() {
        UserDbHelper dbHelper = new UserDbHelper(appController);
        if (dbHelper.hasLoggedInUser()) {
            JSONObject appConfig = dbHelper.getLoggedInUserJson();
            try {
                String driverFirstName = appConfig.getString("firstName");
                if (driverFirstName.equals("Unidentified")) {
                    stopRefreshTimer();
                    return;
                }
                JSONObject userRuleDetails = new JSONObject(appController.getPreferences().getString("ruleDetails`" + appController.getAppConfig().getString("userId"),""));
                // Example: a ruleId of "Oil Rig 70/7" lowercases to "oil rig 70/7", so oilRig
                // becomes true.
                oilRig = userRuleDetails.getString("ruleId").toLowerCase().startsWith("oil rig");
                ruleText.setText(userRuleDetails.getString("ruleId"));
                loadRuleDetails();
                stopRefreshTimer();
                startRefreshTimer();
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
    }

    /**
     * Builds a new UserDbHelper on every call; nothing is cached between calls.
     */
    private UserDbHelper getRuleStore() {
        return new UserDbHelper(appController);
    }

    /**
     * mutate gives this item its own drawable state, so the tint does not spread to other places
     * that load the same icon resource. An item with no icon is skipped.
     */
    public void tintMenuIcon(MenuItem item, int color) {
        Drawable normalDrawable = item.getIcon();
        if (normalDrawable != null) {
            normalDrawable.mutate();
            normalDrawable.setColorFilter(appController.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Tints the named icon dark orange and starts it blinking. Any key other than the four rule
     * names returns without a change. Calling it again restarts the blink with a newly loaded
     * animation.
     */
    public void blinkWarning(String warnFor) {
        int warnId = 0;
        switch (warnFor) {
            case "driving":
                warnId = R.id.violation_driving_icon;
                break;

            case "weekly":
                warnId = R.id.violation_weekly_icon;
                break;

            case "continuous":
                warnId = R.id.violation_continuous_icon;
                break;

            case "duty":
                warnId = R.id.violation_duty_icon;
                break;

            default:
                return;
        }

        ((ImageView) findViewById(warnId)).setColorFilter(ContextCompat.getColor(this, R.color.colorOrangeDark), PorterDuff.Mode.MULTIPLY);
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        findViewById(warnId).startAnimation(blinkAnimation);
    }

    /**
     * Works like blinkWarning but tints red, the state used once a total is above its limit.
     */
    public void showViolationAlert(String warnFor) {
        int warnId = 0;
        switch (warnFor) {
            case "driving":
                warnId = R.id.violation_driving_icon;
                break;

            case "weekly":
                warnId = R.id.violation_weekly_icon;
                break;

            case "continuous":
                warnId = R.id.violation_continuous_icon;
                break;

            case "duty":
                warnId = R.id.violation_duty_icon;
                break;

            default:
                return;
        }

        ((ImageView) findViewById(warnId)).setColorFilter(ContextCompat.getColor(this, R.color.colorRed), PorterDuff.Mode.MULTIPLY);
        blinkAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.blink);
        findViewById(warnId).startAnimation(blinkAnimation);
    }

    /**
     * Inflates one footer tab: column 0 of the table row at this position is the image resource
     * and column 1 the text resource.
     */
    public View getTabView(int position) {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - getTabView");
        View view = LayoutInflater.from(this).inflate(R.layout.tab_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.footer_tab_logo);
        imageView.setImageResource(AppConstants.menuItemTable[position][0]);
        TextView textView = (TextView) view.findViewById(R.id.footer_tab_text);
        textView.setText(AppConstants.menuItemTable[position][1]);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - getTabView");
        return view;
    }

    /**
     * Dismisses the co-driver dialog held by the current HomeFragment's StatusDialogs, but only
     * while that fragment is active. The View argument is not read.
     */
    public void closeCoDriverDisconnectDialog(View view) {
        if (HomeFragment.getCurrentInstance().isActive()) {
            StatusDialogs statusDialogs = HomeFragment.getCurrentInstance().getMalfunctionManager();
            statusDialogs.dismissDialog(statusDialogs.coDriverDialog);
        }
    }

    public void closeDialog(View view) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - closeDialog");
        dialogHelper.dismissDialog();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - closeDialog");
    }

    /**
     * Same pattern as the co-driver case, for the trip-number dialog.
     */
    public void closeTripNumberDialog(View view) {
        if(HomeFragment.getCurrentInstance().isActive()) {
            StatusDialogs statusDialogs = HomeFragment.getCurrentInstance().getMalfunctionManager();
            statusDialogs.dismissDialog(statusDialogs.tripNumberDialog);
        }
    }

    /**
     * Does anything only when sync on start is enabled. It then hides the tapped view and passes
     * status 1 with an empty SSID to updateSsidStatus. Without the inspection menu it also
     * schedules the firmware-step check 100 ms later.
     */
    public void connectToELD(View view) {
        if(EnvironmentConfig.enableSyncOnStart) {
            if(!EnvironmentConfig.enableInspectionMenu) {
                appController.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // When the firmware process has reached step 9, Wi-Fi is turned off 100 ms
                        // later. The checks stop early when the connection or its firmware updater
                        // is missing.
                        if(appController.getObdConnection() != null
                            && appController.getObdConnection().getFirmwareUpdater() != null
                            && appController.getObdConnection().getFirmwareUpdater().getStep() == 9L) {
                            WifiManager wifiManager = (WifiManager) DashboardActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                            if (wifiManager != null) {
                                wifiManager.setWifiEnabled(false);
                            }
                        }
                    }
                }, 100);
            }

            view.setVisibility(View.GONE);
            appController.updateSsidStatus(1, "");
        }
    }

    /**
     * With sync on start, reports the current connection state and the stored "ssid" preference,
     * which is empty if unset; otherwise reports status 6 with no SSID. onStart calls it.
     */
    public void applySsidSetting() {
        if (EnvironmentConfig.enableSyncOnStart) {
            appController.updateSsidStatus(appController.getConnectionState(), appController.getPreferences().getString("ssid", ""));
        } else {
            appController.updateSsidStatus(6, "");
        }
    }

    /**
     * Picks the trip to show. A started trip wins. Otherwise a co-driver entry is used, but only
     * when its user id matches this user's. EldHelper.logEnabled becomes true whenever a trip is
     * shown and false when neither a trip nor a co-driver entry exists.
     */
    public void loadTripDetails() {
        try {
            JSONObject tripDetails;
            LoadSheetDbHelper dbHelper = new LoadSheetDbHelper(appController);
            boolean tripStart = dbHelper.checkTripStart();
            if(tripStart) {
                EldHelper.logEnabled = true;
                tripDetails = dbHelper.getStartedTrip();
            } else {
                String coDriverLoadNo = dbHelper.getCoDriverUserId();
                if(coDriverLoadNo == null) {
                    EldHelper.logEnabled = false;
                    JSONObject appConfig = appController.getAppConfig();
                    boolean tripMandate = appConfig.has("tripMandate") && appConfig.getBoolean("tripMandate");
                    // When the config's tripMandate is true, opens LoadSheetActivity with
                    // "mandatory" set; a missing key counts as false.
                    if(tripMandate) {
                        Intent loadSheetIntent = new Intent(this, LoadSheetActivity.class);
                        loadSheetIntent.putExtra("mandatory", true);
                        startActivity(loadSheetIntent);
                    }
                    return;
                } else {
                    // The value is split on the backtick: index 0 is the co-driver user id and
                    // index 1 the load number, so the stored value must contain a backtick.
                    String[] split = coDriverLoadNo.split("`");
                    String coDriverUserId = split[0];
                    String loadNumber = split[1];
                    if(!coDriverUserId.equals(appController.getAppConfig().getString("userId"))) {
                        return;
                    }
                    EldHelper.logEnabled = true;
                    tripDetails = dbHelper.getStartedTripByLoad(loadNumber);
                }
            }
            updateTripDetails(tripDetails);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Posts the immersive flags 100 ms later. Nothing is removed first, so each call adds its own
     * post.
     */
    public void scheduleSystemUiHide() {
        uiHandler.postDelayed(immersiveRunnable, 100);
    }

    /**
     * Removing the pending reset before posting means a burst of calls, such as one per touch from
     * onUserInteraction, leaves a single scheduled reset.
     */
    public void resetHideTimer() {
        uiHandler.removeCallbacks(resetHideRunnable);
        uiHandler.postDelayed(resetHideRunnable, 100);
    }

    public PopupDialogs getDialogHelper() {
        return dialogHelper;
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onActivityReenter " + resultCode);
        super.onActivityReenter(resultCode, data);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onActivityReenter " + resultCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 101:
                appController.getBleObdController().btEnableRequested = false;
                if (resultCode == RESULT_OK) {
                    appController.getBleObdController().connect();
                } else {
                    Toast.makeText(this, "Please select \'Allow\' to enable Bluetooth.", Toast.LENGTH_SHORT).show();
                    appController.getMainHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            appController.getBleObdController().connect();
                        }
                    }, 2000);
                }
                break;
            default:
                break;
        }
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onActivityResult");
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onAttachedToWindow");
        super.onAttachedToWindow();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onAttachedToWindow");
    }

    @Override
    public void onBackPressed() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onBackPressed");
        navigator.onBackPressed();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onBackPressed");
    }

    /**
     * Sets the timer duration to 3000 ms, then shows the expanded driver name or the violation
     * name and starts its matching timer. Any other view id does nothing.
     */
    @Override
    public void onClick(View v) {
        Log.i(EldHelper.logTag, "Entering DashboardActivity - onClick");
        viewTimers.setDuration(3000);
        switch(v.getId()) {
            case R.id.dash_driver_name:
                findViewById(R.id.dash_driver_name_expanded).setVisibility(View.VISIBLE);
                viewTimers.nameExpandedTimer.start();
                break;

            case R.id.dash_violation_rule:
                violationName.setVisibility(View.VISIBLE);
                viewTimers.violationNameTimer.start();
                break;

            default:
                break;
        }
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onClick");
    }

    /**
     * When HomeFragment is active, its content is refreshed with a null bundle after the
     * configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onConfigurationChanged " + newConfig);
        super.onConfigurationChanged(newConfig);

        if (HomeFragment.getCurrentInstance().isActive()) {
            HomeFragment.getCurrentInstance().refreshContent((Bundle) null);
        }
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onConfigurationChanged " + newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onCreate");
        // The full-screen window flag is set before setContentView, along with the overlay feature
        // requested below.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Window features must be requested before "setContentView"
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.activity_dashboard);

        // The activity registers itself with AppController before anything else uses it, and
        // registers again in onRestart.
        appController = (AppController) getApplication();
        appController.setActivity(this);
        final Intent mainIntent = getIntent();

        try {
        	appController.getAppConfig();
			JSONObject appConfig = appController.getAppConfig();
	        // Adds a text extra with the app version, login id and company name. A missing key
	        // throws before putExtra runs, so the extra is left off, and the intent is set back
	        // either way.
	        mainIntent.putExtra("intentString", "App version: 1.9.31"
        			+ "\nUser: " + appConfig.getString("loginId")
        			+ "\nCompany Name: " + appConfig.getString("companyName"));
		} catch (JSONException e) {
            ErrorLogger.logError(e);
		}
        setIntent(mainIntent);

        // The helpers are created here, before any focus change can call setRules, which depends
        // on navigator. The OBD session also receives onCreate before the views are built.
        viewTimers = new DashboardCounter(this);
        dialogHelper = new PopupDialogs(this);
        navigator = new ActivityHelper(this);
        appController.getObdSession().onCreate(this);
        createViews();
        // The getPreviousRecords flag is removed from the intent before loading, so a later read
        // of this intent does not trigger the load again.
        if (getIntent().getBooleanExtra("getPreviousRecords", false)) {
            getIntent().removeExtra("getPreviousRecords");
            appController.loadPreviousRecords();
        }
        // The time-zone correction is checked last, after the views exist; any rewrite it starts
        // is deferred by one second.
        correctLogTimeZone();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onCreate");
    }

    @Override
    public CharSequence onCreateDescription() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onCreateDescription");
        CharSequence charSequence = super.onCreateDescription();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onCreateDescription " + charSequence);
        return charSequence;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        appController.setMenu(menu);
        EventDbHandler dbHandler = new EventDbHandler(appController);
        // The unidentified-events item is visible only when hasMatchingDiagnosticCode(false, "6")
        // returns true. Both alert icons start with the disabled toolbar tint.
        boolean b = dbHandler.hasMatchingDiagnosticCode(false, "6");
        menu.findItem(R.id.dash_action_unidentified).setVisible(b);

        tintMenuIcon(menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
        tintMenuIcon(menu.findItem(R.id.dash_action_unidentified), R.color.colorToolbarDisabled);

        // refreshCounts runs after setMenu has stored the new menu in AppController.
        appController.getConnectionStore().getDutyStatusStore().refreshCounts();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onCreateOptionsMenu");
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onDestroy");
        super.onDestroy();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onDestroy");
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onDetachedFromWindow");
        super.onDetachedFromWindow();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onDetachedFromWindow");
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onMultiWindowModeChanged " + isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onMultiWindowModeChanged " + isInMultiWindowMode);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onMultiWindowModeChanged " + isInMultiWindowMode);
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onMultiWindowModeChanged " + isInMultiWindowMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onOptionsItemSelected");
        boolean b = super.onOptionsItemSelected(item);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onOptionsItemSelected");
        return b;
    }

    @Override
    public void onPause() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onPause");
        super.onPause();
        // Stopping the timer means totals are not recomputed while the activity is paused;
        // onResume restarts it through refreshDashboard.
        stopRefreshTimer();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onPause");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onPictureInPictureModeChanged " + isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onPictureInPictureModeChanged " + isInPictureInPictureMode);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onPictureInPictureModeChanged " + isInPictureInPictureMode);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onPictureInPictureModeChanged " + isInPictureInPictureMode);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onPostCreate");
        // Starts the first hide cycle once creation is complete and fullscreenContent has been
        // assigned.
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onPostCreate");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onPrepareOptionsMenu");
        boolean b = super.onPrepareOptionsMenu(menu);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onPrepareOptionsMenu");

        return b;
    }

    /**
     * Code 1 logs each permission's grant state, or "All permissions denied" when the result array
     * is empty. Code 2 appends a timestamped line to the BLE log. For both codes the OBD library
     * is then reinitialised; any other code returns before that call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("ELD- OBD", "log with text On request permission result with code: " + requestCode);
        switch (requestCode) {
            case 1:
                Log.d("ELD- OBD", "log with text Entering case 1");

                Log.d("ELD- OBD", "log with text grant result size: " + grantResults.length );
                if (grantResults.length > 0) {
                    // The loop walks permissions and reads grantResults at the same index, so both
                    // arrays are expected to have the same length.
                    for(int i=0; i < permissions.length; i++){
                        Log.d("ELD- OBD", "log with text Permission for " + ((grantResults[i] == PackageManager.PERMISSION_GRANTED)? "granted" : "denied") + " for " + permissions[i]);
                        ObdController.logAdapter.add("Permission for " + ((grantResults[i] == PackageManager.PERMISSION_GRANTED)? "granted" : "denied") + " for " + permissions[i]);
                    }
                } else {
                    ObdController.logAdapter.add("All permissions denied");
                }
                Log.d("ELD- OBD", "log with text Restarting OBD Library after wifi permissions granted  " );
                break;
            case 2:
                BleConnectionManager.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": BLE Permission granted");
                break;
            default:
                return;
        }
        appController.initializeObdLib();
    }

    @Override
    public void onRestart() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onRestart");
        super.onRestart();
        appController.setActivity(this);
        // Restart refreshes the dashboard, and the onResume that follows refreshes it again; each
        // call replaces the timer.
        refreshDashboard();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onRestart");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(EldHelper.logTag,  "Trans Entering DashboardActivity - onRestoreInstanceState with bundle");
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(EldHelper.logTag,  "Trans Exiting DashboardActivity - onRestoreInstanceState with bundle");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.i(EldHelper.logTag,  "Trans Entering DashboardActivity - onRestoreInstanceState with bundle and persistableBundle");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.i(EldHelper.logTag,  "Trans Exiting DashboardActivity - onRestoreInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onResume() {
        Log.i(EldHelper.logTag,  "Trans Entering DashboardActivity - onResume");
        super.onResume();

        // The VIN check and GPS tracking start 2000 ms after resume, on the main handler, while
        // the OBD session resumes and the dashboard refreshes at once.
        appController.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(EldHelper.logTag, "Calling start vin");
                appController.getReconnectTimer().startVinCheck();
                viewTimers.startGpsTracking();
            }
        }, 2000);

        appController.getObdSession().onResume();
        refreshDashboard();
        Log.i(EldHelper.logTag,  "Trans Exiting DashboardActivity - onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onSaveInstanceState with bundle");
        super.onSaveInstanceState(outState);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onSaveInstanceState with bundle");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onSaveInstanceState with bundle and persistableBundle");
        super.onSaveInstanceState(outState, outPersistentState);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onSaveInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onStart() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onStart");
        super.onStart();
        applySsidSetting();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onStart");
    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onStop");
        super.onStop();
        // The OBD session is paused in onStop rather than in onPause, and resumed in onResume.
        appController.getObdSession().onPause();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onStop");
    }

    @Override
    public void onTrimMemory(int level) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onTrimMemory " + level);
        super.onTrimMemory(level);
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onTrimMemory " + level);
    }

    @Override
    public void onUserInteraction() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onUserInteraction");
        super.onUserInteraction();
        // Every touch pushes the immersive-mode reset back by another 100 ms.
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onUserInteraction");
    }

    @Override
    public void onUserLeaveHint() {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onUserLeaveHint");
        super.onUserLeaveHint();
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onUserLeaveHint");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.i(EldHelper.logTag, "Trans Entering DashboardActivity - onWindowFocusChanged " + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // On each focus gain this runs the first-launch housekeeping when the firstLaunch
        // preference is true, then resets the hide timer and reruns setRules.
        if (hasFocus) {
            boolean appVersionFlag = appController.getPreferences().getBoolean("firstLaunch", false);
            Log.d(EldHelper.logTag, "appVersionFlag: " + appVersionFlag);
            if (appVersionFlag) {
                // The flag is cleared before the work starts, so the version check and history
                // cleanup run once for each time the flag is set, even if they fail.
                appController.getPreferences().putBoolean("firstLaunch", false);
                checkAppVersion();
                DeleteHistoryHelper deleteHelper;
                JSONObject appConfig = appController.getAppConfig();
                try {
                    String userId = appConfig.getString("userId");
                    JSONObject userRuleDetails = new JSONObject(appController.getPreferences().getString("ruleDetails`" + userId,""));
                    // The window passed to DeleteHistoryHelper begins weekDays − 1 whole days
                    // before the home day start. Example: weekDays 8 gives 7 × 86,400,000 =
                    // 604,800,000 ms before the day start.
                    int weekDays = userRuleDetails.getInt("weekDays") - 1;
                    Calendar calendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
                    calendar.setTimeInMillis(DateTimeUtils.getHomeDayStartMillis(appController));
                    long weekStartMillis = calendar.getTimeInMillis() - (weekDays * 24 * 3600 * 1000L);

                    deleteHelper = new DeleteHistoryHelper(appController, calendar.getTimeInMillis(), weekStartMillis);
                    // The cleanup runs only when checkDeleteRoutine returns false, and
                    // saveDeleteRoutine is called before any delete. Each table's result is passed
                    // to updateDeleteStatus, with true given only for the last table.
                    boolean deleteRoutine = deleteHelper.checkDeleteRoutine();
                    if(!deleteRoutine) {
                        deleteHelper.saveDeleteRoutine();
                        deleteHelper.updateDeleteStatus("event_log", deleteHelper.deleteEventLogs(), false);
                        deleteHelper.updateDeleteStatus("load_sheet", deleteHelper.deleteLoadSheet(), false);
                        deleteHelper.updateDeleteStatus("dvir", deleteHelper.deleteDvir(), false);
                        deleteHelper.updateDeleteStatus("fuel_purchase", deleteHelper.deleteFuelPurchase(), true);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
            resetHideTimer();

            setRules();
        }
        Log.i(EldHelper.logTag, "Trans Exiting DashboardActivity - onWindowFocusChanged " + hasFocus);
    }

    /**
     * Shows a non-cancelable date picker bound to the tapped TextView and passes it the view id
     * and current text. Text that is empty or equal to "MM/dd/yyyy" is passed as an empty date.
     * For the expiry-date field, both the min-date and max-date flags are set false.
     */
    public void showDatePickerDialog(View v) {
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setTargets(appController, (TextView) v);
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "datePicker");

        Bundle args = new Bundle();
        args.putInt("viewId", v.getId());
        if(v.getId() == R.id.forgot_pass_lis_expiry_date) {
            args.putBoolean("setMinDate", false);
            args.putBoolean("setMaxDate", false);
        }
        String date = (((TextView) v).getText().length() > 0 && !((TextView) v).getText().equals("MM/dd/yyyy")) ? ((TextView) v).getText().toString() : "" ;
        args.putString("currentDate", date);
        fragment.setArguments(args);
    }

    /**
     * Applies the same login guard as setRules before toggling a panel, so the company's
     * unidentified account never opens violation details.
     */
    public void showViolationDetails(View view) {
        JSONObject appConfig = appController.getAppConfig();
        try {
            String loginId = appConfig.getString("loginId");
            String unidentifiedUser = appConfig.getString("companyId") + "unidentified";
            if (appConfig.has("loginId") && !loginId.equals(unidentifiedUser)) {
                toggleViolationPanel(view);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }
}
