/*
 * Shows a driver's remaining daily driving time and weekly duty time, a chart of the current
 * home-terminal day's duty statuses, and two strips of duty-status buttons. onCreateView builds
 * the button strips and binds the views, then loadUserData reads the rule limits into millisecond
 * fields and starts a Timer. Every two minutes that Timer's task moves to the UI thread and
 * recomputes the day and week balances from EventDbHandler. onStart wires listeners and sets up
 * the chart axes, onResume restarts the timer and plots the day's series, and onPause and
 * onDestroyView stop the timer. A static instance is shared through getCurrentInstance and
 * getInstance and is cleared in onDestroy.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.customResources.chart.StyledXyChartView;
import com.zenvirio.trucktax.eld.database.DatabaseHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.utils.VisibilityConstants;
import com.zenvirio.trucktax.eld.dialogs.StatusDialogs;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HomeFragment gives the hours of service for driver with breakup for each status
 *
 */
public class HomeFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared instance handed out by the two synchronized getters; it is created lazily and reset
     * to null in onDestroy, so the next lookup makes a fresh fragment.
     */
    @SuppressLint("StaticFieldLeak")
    private static HomeFragment instance;
    TextView dayLabel;
    TextView weekLabel;
    private View rootView;
    /**
     * Rule limits held in milliseconds, filled by loadRuleDetails; dayMaxDrivingMillis is also
     * re-read on each timer tick and shifted by the exemption dialog.
     */
    private long dayResetMillis, weekResetMillis, dayMaxDrivingMillis, weekMaxDutyMillis;
    /**
     * Read as an int from the rule details and passed to getStartOfDayMillis to place the week
     * window.
     */
    int weekDays;

    /**
     * Mod-status buttons; the array is sized in buildModStatusButtons, while the main duty-status
     * strip uses a local array instead.
     */
    private Button dutyStatusButtons[];
    private DashboardActivity activity;
    private AppController appController;
    private FloatingActionButton showViolationButton;
    /**
     * A cancelled Timer cannot be rescheduled, so startRefreshTimer builds a new Timer and a new
     * task each time.
     */
    private TimerTask refreshTask;
    private Timer refreshTimer;
    private DosTouchListener dutyStatusController;
    private StatusDialogs malfunctionManager;
    /**
     * Hours added to or taken from the daily driving limit when the exemption is toggled; read
     * from the app config, not the rule details.
     */
    int exemptionHours;
    private TextView dayHourText, dayMinuteText, weekHourText, weekMinuteText;
    /**
     * Results of the last updateDayHours run, kept between ticks.
     */
    long dayDrivenMillis, dayBalanceMillis;
    long weekSpan;
    String ruleValue;
    /**
     * Totals from getTotalHoursForWeek, compared directly against weekMaxDutyMillis in
     * updateWeekHours.
     */
    long weekDrivenHours, weekBalanceHours;

    /**
     * weekStartTime is replaced only when getStartOfDayMillis returns non-zero, so otherwise the
     * previous tick's value (initially 0) is reused.
     */
    long dayStartTime, weekStartTime;

    public HomeFragment() {
        // Required empty public constructor
    }

    /**
     * Create a new HomeFragment instance
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        HomeFragment fragment = new HomeFragment();
        return fragment;
    }

    /**
     * Creates the shared fragment on first use; synchronized so concurrent callers get the same
     * object.
     */
    public static synchronized HomeFragment getCurrentInstance() {
        if (instance == null) {
            instance = HomeFragment.newInstance();
        }
        return instance;
    }

    /**
     * Also injects the AppController, replacing any earlier one, so onCreateView can skip its
     * fallback lookup through the activity's Application.
     */
    public static synchronized HomeFragment getInstance(AppController controller) {
        if (instance == null) {
            instance = HomeFragment.newInstance();
        }
        instance.appController = controller;
        return instance;
    }

    /**
     * The order of steps matters: malfunctionManager must exist before DosTouchListener takes it,
     * and the controller must exist before createViews because formButton attaches it as the click
     * listener. createViews must also run before loadUserData, because the timer it starts writes
     * to the TextViews that createViews binds.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Trans HomeFragment " + EldHelper.getCurrentMethodName(5));
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        // All later lookups go through this inner view, while the inflated outer view is what gets
        // returned.
        rootView = v.findViewById(R.id.fragment_home);
        if(activity == null) activity = (DashboardActivity)getActivity();
        if(appController == null) {
            assert activity!= null;
            appController = (AppController)activity.getApplication();
        }
        assert activity != null;
        malfunctionManager = new StatusDialogs(this.activity, this);
        dutyStatusController = new DosTouchListener(activity, this, malfunctionManager);


        createViews();
        loadUserData();
        return v;
    }

    /*** Method to generate each duty status button, set target class.
     */
    private Button formButton(final Button button, String label, int dutyStatus) {
        Log.i(EldHelper.logTag, "Trans HomeFragment formBtn");
        button.setText(label);
        // The duty status value becomes the button's view ID, which is how applyExemptionStyle
        // later finds the button through activity.findViewById.
        button.setId(dutyStatus);
        button.setBackground(getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
        button.setPaddingRelative((int) DateTimeUtils.dpToPx(getResources(), 10.0F), 0,
                (int) DateTimeUtils.dpToPx(getResources(), 10.0F), 0);
        button.setAllCaps(false);



        // Status 1003 gets its own listener that opens the exemption dialog and passes in this
        // button, so the dialog can swap the button's background; every other status shares the
        // DosTouchListener.
        button.setOnClickListener(dutyStatus != 1003 ? dutyStatusController : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExemptionDialog(button);
            }
        });

        return button;
    }

    private void createViews() {
        Log.i(EldHelper.logTag, "Trans HomeFragment createViews");
        buildDutyStatusButtons();
        buildModStatusButtons();

        // The day and week layouts contain the same child IDs, so the hour and minute fields are
        // looked up inside each layout rather than from rootView.
        RelativeLayout dayLayout = (RelativeLayout) rootView.findViewById(R.id.progress_bar_day_layout);
        RelativeLayout weekLayout = (RelativeLayout) rootView.findViewById(R.id.progress_bar_week_layout);
        try {
            String firstName = appController.getAppConfig().getString("firstName");
            // For the "Unidentified" driver the time-estimate panel is hidden and no TextViews or
            // violation button are bound. A JSONException for a missing firstName also leaves them
            // unbound.
            if (firstName.equals("Unidentified")) {
                rootView.findViewById(R.id.dash_time_estimate_layout).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.dash_time_estimate_layout).setVisibility(View.VISIBLE);

                dayLabel = (TextView) rootView.findViewById(R.id.progress_bar_day_label);
                weekLabel = (TextView) rootView.findViewById(R.id.progress_bar_week_label);

                if (dayLayout != null) {
                    dayHourText = (TextView) dayLayout.findViewById(R.id.progress_bar_hour);
                    dayMinuteText = (TextView) dayLayout.findViewById(R.id.progress_bar_minutes);
                }

                if (weekLayout != null) {
                    weekHourText = (TextView) weekLayout.findViewById(R.id.progress_bar_hour);
                    weekMinuteText = (TextView) weekLayout.findViewById(R.id.progress_bar_minutes);
                }

                showViolationButton = (FloatingActionButton) rootView.findViewById(R.id.home_show_violation_data);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Reads the driver from the user database rather than the app config. When no user is logged
     * in, nothing changes and a running timer keeps running. Stopping before starting keeps
     * repeated calls, from onCreateView and again from onResume, from scheduling a second live
     * timer.
     */
    private void loadUserData() {
        UserDbHelper dbHandler = new UserDbHelper(appController);
        if (dbHandler.hasLoggedInUser()) {
            JSONObject userObj = dbHandler.getLoggedInUserJson();
            try {
                String firstName = userObj.getString("firstName");
                if (firstName.equals("Unidentified")) {
                    stopRefreshTimer();
                } else {
                    loadRuleDetails();
                    stopRefreshTimer();
                    startRefreshTimer();
                }
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
    }

    /**
     * The rule details are a JSON string in preferences, keyed by "ruleDetails`" plus the user ID.
     * The empty default makes the JSONObject constructor throw, which is logged. Any missing key
     * stops the remaining assignments, so later fields keep their previous values. Values are
     * minute strings parsed with Long.parseLong.
     */
    private void loadRuleDetails() {


        try
        {
            JSONObject ruleDetails = new JSONObject(appController.getPreferences().getString("ruleDetails`" +
                    appController.getAppConfig().getString("userId"), ""));
            ruleValue = ruleDetails.getString("dayResetHours");
            dayResetMillis = ruleValue !=null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)):0L;


            // The driving limit comes from the logged-in user record, the same record whose limit
            // the exemption dialog writes through updateExemptionByUser, not from the rule
            // details.
            ruleValue = getUserRules().getLoggedInUserJson().getString("maxDrivingHours");
            dayMaxDrivingMillis = ruleValue !=null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) :0L;

            ruleValue = ruleDetails.getString("weekMaxDutyHours");
            weekMaxDutyMillis = ruleValue !=null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) :0L;

            ruleValue = ruleDetails.getString("weekResetHours");
            weekResetMillis =   ruleValue !=null ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)):0L;

            ruleValue = ruleDetails.getString("weekDays");
            // getInt accepts either a JSON number or a numeric string.
            weekDays =  ruleDetails.getInt("weekDays");

            exemptionHours = appController.getAppConfig().getInt("exemptionHours");


            Log.d(EldHelper.logTag, "UserRuleDetails-->" +
                            "DayResetHours: " + dayResetMillis + "; DayMaxDrivingHours: " + dayMaxDrivingMillis +
                            "; WeekDays: " + weekSpan + "; WeekResetHours: " + weekResetMillis +
                            "; WeekMaxDutyHours: " + weekMaxDutyMillis

            );
        }

        catch (JSONException e)
        {
            ErrorLogger.logError(e);
        }
    }

    /**
     * This depends on createViews having bound showViolationButton for identified drivers. Any
     * exception is caught by the broad catch and logged, which also skips the chart setup and
     * log-control visibility steps that follow it. The sync control shows if either event
     * switching or event editing is enabled; the other two each follow their own flag.
     */
    private void setRules() {
        Log.i(EldHelper.logTag, "Trans HomeFragment setRules");
        try {
            JSONObject driverConfig = appController.getAppConfig();

            String firstName = driverConfig.getString("firstName");
            if (!firstName.equals("Unidentified")) {
                showViolationButton.setOnClickListener(this);
                View footerDrivingMode = rootView.findViewById(R.id.footer_driving_mode_layout);
                if (footerDrivingMode != null) {
                    footerDrivingMode.setOnClickListener(this);
                }
            }
            dutyStatusController.onResume();
            buildChartView();
            rootView.findViewById(R.id.hos_log_sync).setVisibility(VisibilityConstants.eventSwitch || VisibilityConstants.eventEdit ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.hos_log_event).setVisibility(VisibilityConstants.eventSwitch ? View.VISIBLE : View.GONE);
            rootView.findViewById(R.id.hos_log_edit).setVisibility(VisibilityConstants.eventEdit ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(EldHelper.logTag, "Trans HomeFragment On Attach");

    }

    /**
     * The number of buttons comes from the special categories for the driver's modStatus, with "0"
     * used when the config lacks that key, plus one extra slot when exemptionHours is non-zero.
     * Labels and IDs are taken by index from dutyStatusEditTable, so the category list only
     * decides how many table rows are used.
     */
    private void buildModStatusButtons() {
        Log.i(EldHelper.logTag, "Trans HomeFragment formModStrap");
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.duty_status_mod_layout);
        DatabaseHelper dbHelper = new DatabaseHelper(appController);
        JSONObject driverConfig = appController.getAppConfig();
        try {
            int exemptionHours = appController.getAppConfig().getInt("exemptionHours");
            ArrayList<JSONObject> allModStatusList = dbHelper.getSpecialCategories((driverConfig.has("modStatus")) ? driverConfig.getString("modStatus") : "0");
            int length = exemptionHours != 0 ? allModStatusList.size() + 1 : allModStatusList.size();
            dutyStatusButtons = new Button[length];

            for (int i = 0; i < length; i++) {
                dutyStatusButtons[i] = new Button(this.getActivity());
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnParams.setMargins(1, 1, 1, 1);
        btnParams.weight = 1;
        try {
            ArrayList<JSONObject> allModStatusList = dbHelper.getSpecialCategories((driverConfig.has("modStatus")) ? driverConfig.getString("modStatus") : "0");
            // Hidden first, so an exception below leaves the strip hidden.
            parent.setVisibility(View.GONE);
            int length = appController.getAppConfig().getInt("exemptionHours") != 0 ? allModStatusList.size() + 1 : allModStatusList.size();
            // The strip is shown only with more than one button, or with one category whose value
            // is not "default". For example, one "default" category plus non-zero exemption hours
            // gives length 2, so it is shown. One "default" category with zero exemption hours
            // gives length 1, so it stays hidden. An empty list with exemption hours gives length
            // 1 with nothing in the list, so it stays hidden.
            if ((length > 0) && (length > 1 || (!allModStatusList.isEmpty() && !(allModStatusList.get(0).getString("value").toLowerCase().equals("default"))))) {
                parent.removeAllViews();
                for (int i = 0; i < length; i++) {
                    parent.addView(formButton(dutyStatusButtons[i], getString(AppConstants.dutyStatusEditTable[i][0]), AppConstants.dutyStatusEditTable[i][1]), btnParams);
                }
                parent.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Builds the confirmation from the sync settings' dialog and fills in the current driving
     * limit, the exemption hours and the limit after toggling. Only one of the enable and disable
     * buttons is visible, matching the stored state. The dialog is shown only while the activity
     * has window focus; otherwise nothing appears.
     */
    public void showExemptionDialog(final Button button) {
        final Dialog errorDialog = appController.getSyncSettings().createDialog("");

        ((TextView) errorDialog.findViewById(R.id.pop_header_text)).setText(R.string.ex_confirmation);

        ((RelativeLayout) errorDialog.findViewById(R.id.pop_body)).removeAllViews();
        View view = LayoutInflater.from(appController.getActivity()).inflate(R.layout.dialog_exemption_confirmation, null);
        ((RelativeLayout) errorDialog.findViewById(R.id.pop_body)).addView(view);

        try {
            boolean isExemptionEnabled = getUserRules().getLoggedInUserJson().getBoolean("isExemptionEnabled");
            String enableDisable = isExemptionEnabled ? "disable" : "enable";
            String addRemove = isExemptionEnabled ? "removed" : "added";
            ((TextView) view.findViewById(R.id.tv_info)).setText(getString(R.string.ex_info, enableDisable, addRemove));

            long minutes = getUserRules().getLoggedInUserJson().getLong("maxDrivingHours");
            // The stored minutes go to milliseconds and then to an hour string, and
            // Integer.parseInt requires that string to be a plain integer.
            int defaultMaxHours = Integer.parseInt(DateTimeUtils.millisToHours(DateTimeUtils.minutesToMillis(minutes)));
            ((TextView) view.findViewById(R.id.tv_max_hours)).setText(getString(R.string.ex_max_driving, String.valueOf(defaultMaxHours)));
            ((TextView) view.findViewById(R.id.tv_exempt_hours)).setText(getString(R.string.ex_exempt_hours, String.valueOf(exemptionHours)));
            // Example: with a limit of 11 hours and 2 exemption hours, the total reads 9 when the
            // exemption is currently on (so it would be disabled) and 13 when it is off.
            int totalHours = isExemptionEnabled ? defaultMaxHours - exemptionHours : defaultMaxHours + exemptionHours;
            ((TextView) view.findViewById(R.id.tv_total_hours)).setText(getString(R.string.ex_total_hours, String.valueOf(totalHours)));

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Disable subtracts the exemption hours from the in-memory limit and saves
                        // the new minute value with the flag false; enable adds them and saves
                        // with true. Restarting the timer runs a tick at once with zero delay, and
                        // that tick re-reads the saved limit. The dialog is dismissed on every
                        // path, including cancel and a JSON error.
                        switch (v.getId()) {
                            case R.id.btn_disable:
                                dayMaxDrivingMillis = dayMaxDrivingMillis - DateTimeUtils.hoursToMillis(exemptionHours);
                                getUserRules().updateExemptionByUser(appController.getAppConfig().getString("userId"), false, String.valueOf(DateTimeUtils.millisToMinutes(dayMaxDrivingMillis)));
                                button.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button, activity.getTheme()));
                                stopRefreshTimer();
                                startRefreshTimer();
                                break;
                            case R.id.btn_enable:
                                dayMaxDrivingMillis = dayMaxDrivingMillis + DateTimeUtils.hoursToMillis(exemptionHours);
                                getUserRules().updateExemptionByUser(appController.getAppConfig().getString("userId"), true, String.valueOf(DateTimeUtils.millisToMinutes(dayMaxDrivingMillis)));
                                button.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
                                stopRefreshTimer();
                                startRefreshTimer();
                                break;
                            case R.id.btn_cxl:
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                    if (errorDialog.isShowing())
                        errorDialog.dismiss();
                }
            };
            view.findViewById(R.id.btn_disable).setOnClickListener(onClickListener);
            view.findViewById(R.id.btn_cxl).setOnClickListener(onClickListener);
            view.findViewById(R.id.btn_enable).setOnClickListener(onClickListener);
            (view.findViewById(R.id.btn_disable)).setVisibility(isExemptionEnabled ? View.VISIBLE : View.GONE);
            (view.findViewById(R.id.btn_enable)).setVisibility(!isExemptionEnabled ? View.VISIBLE : View.GONE);

            if (appController.getActivity().hasWindowFocus()) errorDialog.show();
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans HomeFragment" + " - " + EldHelper.getCurrentMethodName(5));
    }

    /**
     * isAfterReset is only logged. Rows from the start of the home-terminal day are fetched and
     * the chart is cleared before plotting. When there are no rows the chart is left empty rather
     * than keeping old series.
     */
    public void refreshHosReadings(boolean isAfterReset) {
        Log.i(EldHelper.logTag, "Trans HomeFragment getHOSReadings");
        Log.d(EldHelper.logTag, "Refresh State: " + isAfterReset);
        Calendar calendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
        long timeInMillis = DateTimeUtils.getHomeDayStartMillis(appController);
        calendar.setTimeInMillis(timeInMillis);

        ArrayList<String> chartData = new EventDbHandler(appController).getHoursOfService(calendar.getTimeInMillis());

        clearHosReadings();

        if (chartData.size() > 0) {
            new EldHelper(appController, false).buildChartData((StyledXyChartView) rootView.findViewById(R.id.hos_chart), chartData);
        }
    }

    /**
     * Chart height is the text size times the row count plus 62, with a floor of 250. Example: for
     * a width of 1080 and 4 rows, (1080 − 94) / 24 = 41 by integer division, and 41 × 4 + 62 =
     * 226, which is raised to 250. With 5 rows it is 41 × 5 + 62 = 267.
     */
    private void clearHosReadings() {
        Log.i(EldHelper.logTag, "Trans HomeFragment clearHOSReadings");
        StyledXyChartView chartView = (StyledXyChartView) rootView.findViewById(R.id.hos_chart);
        if (chartView != null) {
            chartView.clearSeries();
            int rowCount = DashboardActivity.oilRig ? 5 : 4;
            int fontSize = (DateTimeUtils.getScreenWidth(activity) - 94) / 24;
            int chartHeight = (fontSize * rowCount) + 62;
            chartHeight = (chartHeight < 250) ? 250 : chartHeight;

            RelativeLayout.LayoutParams chartParams = new RelativeLayout.LayoutParams(DateTimeUtils.getScreenWidth(activity), chartHeight);

            chartView.setLayoutParams(chartParams);
            chartView.postInvalidate();
        }
    }

    /**
     * This does not check for an existing timer, so callers in this class call stopRefreshTimer
     * first. The first tick runs immediately and then every 120,000 ms.
     */
    public void startRefreshTimer() {
        refreshTimer = new Timer();

        createRefreshTask();

        // start immediately every 2 Minutes
        refreshTimer.schedule(refreshTask, 0, 2 * 60 * 1000);

    }

    /**
     * Nulling the field after cancel makes repeated calls harmless, since the null check skips
     * them.
     */
    public void stopRefreshTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * TimerTask runs on the Timer's background thread, so the work is posted to the UI thread
     * because it writes TextViews. Home time is the device clock plus the home-terminal offset.
     */
    public void createRefreshTask() {

        refreshTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        EventDbHandler eventDbHandler = new EventDbHandler(appController);

                        long currentHomeTime = Calendar.getInstance().getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController);


                        updateDayHours(eventDbHandler, currentHomeTime);
                        updateWeekHours(eventDbHandler, currentHomeTime);
                    }
                });

            }
        };
    }

    /**
     * A new helper is made on each call, so every read reflects the stored user record at that
     * moment.
     */
    private UserDbHelper getUserRules() {
        return new UserDbHelper(appController);
    }

    /**
     * The range runs from the home day's start to start + 86,400,000 − 1 ms, which is the last
     * millisecond of that 24-hour day. Labels come from column 4 of dutyStatusTable, skipping the
     * last row unless oilRig is set, and are reversed before being handed to the chart.
     */
    public void buildChartView() {
        Log.i(EldHelper.logTag, "Trans HomeFragment formChartView");

        Calendar startCalendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
        long startTime = DateTimeUtils.getHomeDayStartMillis(appController);
        startCalendar.setTimeInMillis(startTime);

        Calendar endCalendar = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
        endCalendar.setTimeInMillis(startCalendar.getTimeInMillis() + 86400000L - 1);

        int rowCount = DashboardActivity.oilRig ? 5 : 4;

        StyledXyChartView chartView = (StyledXyChartView) rootView.findViewById(R.id.hos_chart);
        chartView.setTimeRange(startCalendar.getTimeInMillis(), endCalendar.getTimeInMillis());
        chartView.setGridCount(rowCount, rowCount);
        chartView.setPadding(5, 5, 5, 5);
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < (DashboardActivity.oilRig ? AppConstants.dutyStatusTable.length : AppConstants.dutyStatusTable.length - 1); i++) {
            labels.add(getResources().getString(AppConstants.dutyStatusTable[i][4]));
        }
        Collections.reverse(labels);
        chartView.setLabels(labels);
    }

    /**
     * Each button uses one dutyStatusTable row: column 4 is the label, 1 the status ID, 2 the icon
     * and 3 the tint. SRC_IN gives the icon's shape the tint color. A width of 0 with weight 1
     * splits the row equally, and removeAllViews lets refreshContent rebuild the strip without
     * duplicate buttons.
     */
    public void buildDutyStatusButtons() {
        Log.i(EldHelper.logTag, "Trans HomeFragment formDosStrap");
        LinearLayout parent = (LinearLayout) rootView.findViewById(R.id.duty_status_dos_layout);
        int buttonCount = DashboardActivity.oilRig ? 5 : 4;
        Button[] dosButtons = new Button[buttonCount];
        for (int i = 0; i < dosButtons.length; i++) {
            dosButtons[i] = new Button(this.getActivity());
        }
        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnParams.setMargins(1, 1, 1, 1);
        btnParams.weight = 1;
        parent.removeAllViews();
        for (int i = 0; i < dosButtons.length; i++) {
            Button btn = formButton(dosButtons[i], getString(AppConstants.dutyStatusTable[i][4]), AppConstants.dutyStatusTable[i][1]);
            Drawable icon = getResources().getDrawable(AppConstants.dutyStatusTable[i][2], activity.getTheme());
            icon.setColorFilter(new PorterDuffColorFilter(getResources().getColor(AppConstants.dutyStatusTable[i][3]), PorterDuff.Mode.SRC_IN));
            btn.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            parent.addView(btn, btnParams);
        }
    }

    /**
     * The true flag only affects what refreshHosReadings logs.
     */
    public void reloadHosReadings() {

        refreshHosReadings(true);
    }



    /**
     * The violation button toggles the proactive panel with a zoom animation; the malfunction
     * cancel button closes the StatusDialogs info dialog. Any other view, including the footer
     * registered in setRules, does nothing here.
     */
    @Override
    public void onClick(View v) {

        appController.getAppConfig();

        switch (v.getId()) {
            case R.id.home_show_violation_data:
                v.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.zoom_in));
                View viewById = rootView.findViewById(R.id.dash_pro_active_layout);
                if (viewById != null) {
                    viewById.setVisibility((viewById.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                }
                break;
            case R.id.malfunction_cancel:
                this.malfunctionManager.dismissDialog(malfunctionManager.infoDialog);
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.i(EldHelper.logTag, "Entering DOS Change");


    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.i(EldHelper.logTag, "Trans HomeFragment on setUserVisibleHint " + isVisibleToUser);
        isVisible();
    }

    /**
     * loadUserData restarts the timer that onPause stopped. The exemption style is applied after
     * the buttons exist, and the chart series is replotted for the current day.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(EldHelper.logTag, "Trans HomeFragment on resume");
        appController.getReconnectTimer().startVinCheck();

        if (dutyStatusController == null) {
            dutyStatusController = new DosTouchListener(activity, this, malfunctionManager);
        }

        loadUserData();

        applyExemptionStyle();
        // This refresh is to show hours (Log Timeline).
        refreshHosReadings(false);

    }

    /**
     * Stopping here keeps ticks from posting UI work while the fragment is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRefreshTimer();
        Log.i(EldHelper.logTag, "Trans HomeFragment on Pause");

    }

    /**
     * Runs after onCreateView, so the views setRules needs are already bound.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.i(EldHelper.logTag, "Trans HomeFragment on start");
        setRules();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(EldHelper.logTag, "Trans HomeFragment on Stop");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(EldHelper.logTag, "Trans HomeFragment on Detach");

    }

    /**
     * The timer is stopped because its task writes to the views being torn down.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        stopRefreshTimer();
        Log.i(EldHelper.logTag, "Trans HomeFragment on Destroy View");
    }

    /**
     * Clearing the static reference makes the getters build a new fragment next time.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(EldHelper.logTag, "Trans HomeFragment on Destroy");
        instance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(EldHelper.logTag, "Trans Entering onSaveInstanceState");
        super.onSaveInstanceState(outState);
        Log.d(EldHelper.logTag, "Setting target fragment");
    }

    public StatusDialogs getMalfunctionManager() {
        return this.malfunctionManager;
    }

    public DosTouchListener getDutyStatusController() {
        return this.dutyStatusController;
    }

    /**
     * Same gate the other callers use through isVisible(): added, not hidden and with its view
     * attached.
     */
    public boolean isActive() {
        return isVisible();
    }

    /**
     * Rebuilds the buttons, rules and chart for the current configuration, as onCreateView,
     * onStart and onResume do, so a new screen width resizes the strip and the chart.
     */
    public void refreshContent(Bundle savedInstanceState) {
        // This rebinds the TextViews through createViews but does not restart the timer. A running
        // task reads the fields on each tick, so it writes to the new views.
        createViews();
        setRules();
        applyExemptionStyle();
        refreshHosReadings(false);
    }

    /**
     * The button is found by the ID in the fourth row of dutyStatusEditTable, searched across the
     * whole activity. It is only styled when the exemption is enabled; the disable path in the
     * exemption dialog resets the background itself.
     */
    public void applyExemptionStyle() {
        try {
            boolean isExemptionEnabled = getUserRules().getLoggedInUserJson().getBoolean("isExemptionEnabled");
            Log.d(EldHelper.logTag, "isExemptionEnabled: " + isExemptionEnabled);
            if (isExemptionEnabled) {
                View exemptionButton = activity.findViewById(AppConstants.dutyStatusEditTable[3][1]);
                if (exemptionButton != null) {
                    exemptionButton.setBackground(activity.getResources().getDrawable(R.drawable.rounded_button_selected, activity.getTheme()));
                    ((TextView) exemptionButton).setTextColor(ContextCompat.getColor(activity, R.color.colorDefaultText));
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    // Day driving hours on home screen left Digits

    private void updateDayHours(EventDbHandler eventDbHandler, long currentHomeTime){
        // The day window start comes from the reset length and the current home time, passed as a
        // string, and the driven total runs from that start to now. There are three cases: nothing
        // driven shows the full limit, reaching the limit shows 00:00, and otherwise the balance
        // is shown. Example: a limit of 39,600,000 ms with 12,600,000 driven leaves 27,000,000 ms,
        // which is 7 h 30 min.
        String methodName = EldHelper.getCurrentMethodName(5);
        Log.i(EldHelper.logTag, "Entering HomeFragment" + " - " + methodName);
        dayStartTime    = eventDbHandler.getDayStartTime(dayResetMillis, String.valueOf(currentHomeTime));
        dayDrivenMillis = eventDbHandler.getTotalMillisForDay(dayStartTime, currentHomeTime);

        Log.d(EldHelper.logTag, "dayResetMilliSeconds: "+dayResetMillis+"; curHomeTime: "+currentHomeTime +
                        "; dayStartTime: " +dayStartTime + "; drivenHours: "+ dayDrivenMillis
        );


        try{

            // Re-read on every tick so a saved exemption change takes effect; on a JSONException
            // the previous limit stays in use.
            ruleValue = getUserRules().getLoggedInUserJson().getString("maxDrivingHours");
            dayMaxDrivingMillis = (ruleValue != null) ? DateTimeUtils.minutesToMillis(Long.parseLong(ruleValue)) : 0;

        } catch (JSONException e)
        {
            ErrorLogger.logError(e);
        }

        if (dayDrivenMillis != 0)
        {

            if(dayDrivenMillis >= dayMaxDrivingMillis ){

                dayHourText.setText(activity.getString(R.string._00));
                dayMinuteText.setText(activity.getString(R.string._00));
                Log.i(EldHelper.logTag, "Entering --->DAY_DRIVEN_HOURS >= DAY_MAX_DRIVING_HOURS");
            }
            else
            {
                Log.d(EldHelper.logTag, "DayDriHours: "+ DateTimeUtils.millisToHours(dayDrivenMillis) +
                        "; DayDriMin: " + DateTimeUtils.getMinutesPart(dayDrivenMillis));


                dayBalanceMillis = dayMaxDrivingMillis - dayDrivenMillis;

                dayHourText.setText((DateTimeUtils.formatHours(dayBalanceMillis)));
                dayMinuteText.setText((DateTimeUtils.formatMinutes(dayBalanceMillis)));
                Log.d(EldHelper.logTag, "DayBalHours: "+ DateTimeUtils.millisToHours(dayBalanceMillis) +
                        "; DayBalMin: " + DateTimeUtils.getMinutesPart(dayBalanceMillis));

            }

        }
        else
        {
            Log.i(EldHelper.logTag, "Entering --->DAY_DRIVEN_HOURS == 0");

            dayHourText.setText(DateTimeUtils.formatHours(dayMaxDrivingMillis));
            dayMinuteText.setText(DateTimeUtils.formatMinutes(dayMaxDrivingMillis));


        }

        Log.i(EldHelper.logTag, "Exiting HomeFragment" + " - " + methodName);
    }

     /**
      * A week end point of zero keeps the previous weekStartTime. Example: a limit of 252,000,000
      * ms with 234,000,000 used leaves 18,000,000 ms, which is 5 hours.
      */
     private void updateWeekHours(EventDbHandler eventDbHandler, long currentHomeTime)
    {
        String methodName = EldHelper.getCurrentMethodName(5);
        Log.i(EldHelper.logTag, "Entering HomeFragment" + " - " + methodName);

        long weekDayEndTime = eventDbHandler.getStartOfDayMillis(currentHomeTime, weekDays);

        if (weekDayEndTime != 0){
            weekStartTime = eventDbHandler.getWeekStartTime(weekDayEndTime, weekResetMillis, currentHomeTime);
        }
        weekDrivenHours = eventDbHandler.getTotalHoursForWeek(weekStartTime, currentHomeTime);

        Log.d(EldHelper.logTag, "WEEK_RESET_HOURS: "+weekResetMillis+"; curHomeTime: "+currentHomeTime
                + "; WEEK_START_TIME: " + weekStartTime + "; WEEK_DRIVEN_HOURS: "+ weekDrivenHours
        );


        // The string contains "-" only for a negative total. A negative total with a known week
        // start shows 00:00; a zero total, or no week start, shows the full weekly limit.
        if(weekDrivenHours == 0 || String.valueOf(weekDrivenHours).contains("-")){

           if(weekStartTime != 0 && weekDrivenHours != 0)
           {
               Log.i(EldHelper.logTag, "Entering --->WEEK_DRIVEN_HOURS == 0");

               weekHourText.setText(activity.getString(R.string._00));
               weekMinuteText.setText(activity.getString(R.string._00));
           }
           else
           {
               weekHourText.setText(DateTimeUtils.formatHours(weekMaxDutyMillis));
               weekMinuteText.setText(DateTimeUtils.formatMinutes(weekMaxDutyMillis));
           }

            }
        else
        {
            if(weekDrivenHours >= weekMaxDutyMillis){


                weekHourText.setText(activity.getString(R.string._00));
                weekMinuteText.setText(activity.getString(R.string._00));
                Log.i(EldHelper.logTag, "Entering --->WEEK_DRIVEN_HOURS >= WEEK_MAX_DUTY_HOURS");
            }
            else
            {
                Log.d(EldHelper.logTag, "WeekDutyHours: "+ DateTimeUtils.millisToHours(weekDrivenHours) +
                        "; WeekDutyMin: " + DateTimeUtils.getMinutesPart(weekDrivenHours));


                weekBalanceHours = weekMaxDutyMillis - weekDrivenHours;


                weekHourText.setText((DateTimeUtils.formatHours(weekBalanceHours)));
                weekMinuteText.setText((DateTimeUtils.formatMinutes(weekBalanceHours)));
                Log.d(EldHelper.logTag, "WeekBalHours: "+ DateTimeUtils.millisToHours(weekBalanceHours) +
                        "; WeekBalMin: " + DateTimeUtils.getMinutesPart(weekBalanceHours));

            }
        }

        Log.i(EldHelper.logTag, "Exiting HomeFragment" + " - " + methodName);

    }

    }
