/*
 * Runs a one-second monitoring loop and a one-minute event upload for the ELD session, reacting to
 * the OBD stream, the Wi-Fi or BLE connection status strings, GPS location and the driver's duty
 * state. startVinCheck builds one TimerTask whose every tick does several jobs in order: it ages
 * the helper flags and advances the connection status handling, refreshes dashboard views, detects
 * motion and engine power changes, counts data and location diagnostics, and switches logins when
 * the vehicle leaves or nears an exempt base radius. State crosses screens through statics here
 * and in ObdConnectCounter, DosTouchListener, EldHelper and ObdStream, and through the shared
 * DiagnosticLogger from the connection store. stopVinCheck nulls both the task and the timer, so a
 * later startVinCheck builds and schedules a fresh task.
 */
package com.zenvirio.trucktax.eld.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.AboutActivity;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.UnidentifiedActivity;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.activity.fragment.ReportFragment;
import com.zenvirio.trucktax.eld.api.DashboardApi;
import com.zenvirio.trucktax.eld.api.LoginApi;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.BleConnectionManager;
import com.zenvirio.trucktax.eld.util.DateFormats;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.DiagnosticLogger;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.dialogs.ModChangeDialog;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;
import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;
import com.galrobex.trucktax.obd.wifi.WifiActions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleMonitor {

    /**
     * Used only as the prefix of the entry and exit log lines of the public methods.
     */
    private final String className = this.getClass().getSimpleName();

    /**
     * Every method reaches the current activity, stores, preferences, menu and handlers through
     * this controller, so UI lookups always target whichever activity it reports at that moment.
     */
    private AppController app;

    /**
     * Non-null only while the one-second loop is scheduled; startVinCheck creates it and
     * stopVinCheck cancels it and sets it back to null.
     */
    private Timer vinTimer;

    /**
     * Built once by startVinCheck and reused until stopVinCheck nulls it; its run method is the
     * whole per-second tick.
     */
    private TimerTask vinTask;

    private Timer violationTimer;

    private TimerTask violationTask;

    /**
     * Throttles VIN correction requests: set when a request is sent and cleared once
     * vinRequestTime is more than 60 seconds old or a VIN arrives with the dialog shown.
     */
    public boolean vinRequested = false;

    /**
     * Wall-clock millis of the last VIN correction request; with the 60-second check a request at
     * 10:00:00 blocks new requests until just after 10:01:00.
     */
    public long vinRequestTime = 0;

    public int[] statusCounts = new int[4];

    /**
     * Lazily built by getIdleTimer and then reused, so every caller gets the same ten-second
     * countdown.
     */
    private CountDownTimer idleTimer;

    public boolean engineFlag = false;

    /**
     * When true, the next updateOffDutyTimer call reloads the last duty change time from the
     * database and sets this back to false, so the reload happens once per setting.
     */
    public boolean engineStarted = false;

    /**
     * Consumed by the tick: cleared first and then the rule list is fetched, so a set made while
     * fetching is picked up on the following tick.
     */
    public static boolean refreshPending;

    /**
     * Consecutive ticks with a fuel level value of zero or less; any positive value resets it to
     * 0, and it is also shown in the motion indicator text.
     */
    public int stationaryCount = 0;

    private boolean simulated = false;

    private boolean simulatedTwo = false;

    /**
     * Starts at -1 so the first tick increments it to 0, which makes every tickCount % N == 0
     * check pass on the very first run.
     */
    private long tickCount = -1;

    /**
     * Set true when ObdStream's fuel level value is above 8 and false only after more than two
     * consecutive ticks at zero or below; values in between leave it unchanged.
     */
    public static boolean motionDetected;

    /**
     * Raised from outside the tick; the next tick clears it and zeroes intermediateCounter before
     * counting that tick.
     */
    public boolean resetIntermediate = false;

    /** Set by DosTouchListener on each status change: true unless driving or on duty. */
    public boolean notOnDuty = true;

    private int violationCount = 0;

    /**
     * Tracks the location malfunction: true while it is armed to be logged after an hour without a
     * fix, false after it was logged until a fix logs the clear. Distinct from
     * malfunctionState.malfunctionActive, which gates checkEngineDiagnostics.
     */
    private boolean malfunctionActive;

    /**
     * Shared Calendar reused every tick to format the dashboard clock; it is only touched inside a
     * UI-thread runnable.
     */
    private static Calendar calendar = Calendar.getInstance();

    /**
     * Created on the first promptModChange call from the current activity cast to
     * DashboardActivity, then kept for later prompts.
     */
    private ModChangeDialog modChangeDialog;

    /**
     * Tick-driven seconds count kept close to the device's own counter read from
     * ObdStream.getBatteryLevel(); reset to 0 on every tick without streaming.
     */
    private long streamSeconds = 0;


    /**
     * Simulation state used only when EnvironmentConfig.showDiagnostics is on: simToggle flips
     * every 30 stream seconds and the other values ramp while it is true.
     */
    private boolean simToggle = false;
    private int simRpm = 0;
    private double simSpeed = 2200;
    private double simOdometer = 1100;
    private double simTripDistance = 0;
    private double simEngineHours = 0;
    /**
     * Database access for event times, diagnostic codes, exempt-event checks and recent logs;
     * created once in the constructor from the controller.
     */
    private EventDbHandler diagnostics;
    private boolean unusedFlagD = false;
    private boolean unusedFlagE = false;
    /**
     * Twenty slots filled by bindStreamViews in a fixed order; index 3 is speed, 4 odometer, 11
     * latitude and 12 longitude, which updateStreamViews relies on.
     */
    private TextView[] streamViews = new TextView[20];
    /**
     * Power-up latch: true means the next engine state "1" reading is logged; cleared when it is
     * and set again by a power-off.
     */
    private boolean canSendPowerOn = true;
    /**
     * Power-off latch, the mirror of canSendPowerOn for engine state "0".
     */
    private boolean canSendPowerOff = true;
    /**
     * Ticks spent while DosTouchListener reports a driving or on-duty status; at one hour of ticks
     * with motion it logs an intermediate event and restarts at 0.
     */
    private int intermediateCounter = 0;
    /**
     * Ticks in a row without a location fix while the location malfunction is armed; any fix
     * resets it to 0.
     */
    private long malfunctionCounter = 0;
    /**
     * Consecutive blank engine-state readings counted by checkEngineDiagnostics; reset only when
     * that diagnostic clears.
     */
    private int engineStatusCount = 0;
    /**
     * Consecutive blank readings at data index 3, counted the same way as engineStatusCount.
     */
    private int motionStatusCount = 0;
    /**
     * Consecutive blank readings at data index 4, counted the same way as engineStatusCount.
     */
    private int vehicleMilesCount = 0;
    /**
     * Consecutive blank readings at data index 5, counted the same way as engineStatusCount.
     */
    private int engineHoursCount = 0;
    private final String[] ruleTypes = {"continuous", "driving", "duty", "weekly"};
    /**
     * Sampled once per tick from app.isObdStreaming(); UI runnables and handleMotionEvent read
     * this field, so they see whatever the latest tick stored.
     */
    private boolean obdStreaming;
    /**
     * Locale country seen on the previous streaming tick; null until the first one, so no crossing
     * is reported on the first tick.
     */
    private String lastCountry;
    /**
     * Shared diagnostic state from the connection store: its flags select which blank-field checks
     * run, and its counts pick the malfunction icon colour.
     */
    private DiagnosticLogger malfunctionState;
    /**
     * Only ever incremented, so the one-time disconnect step for connection state 3 runs at most
     * once per instance.
     */
    private int dashboardCheckCount = 0;

    /**
     * Keeps the controller and builds the event database handler before reading the shared
     * DiagnosticLogger, which the tick uses from its first run.
     */
    public VehicleMonitor(AppController baseAppController) {
        this.app = baseAppController;
        diagnostics = new EventDbHandler(this.app);
        malfunctionState = app.getConnectionStore().getDutyStatusStore();
    }

    /**
     * Seconds elapsed in a BLE firmware flash: the "updating" status sets it to 0, each "flashing"
     * tick adds one, and 90 and 180 trigger the disconnect and the success dialog.
     */
    private int updateCounter = 0;

    /**
     * Tints a toolbar icon with a colour resource; mutate() gives the drawable its own state so
     * the filter does not spread to other users of the same drawable, and an item without an icon
     * is left alone.
     */
    private void tintIcon(MenuItem item, int colorResId) {
        Drawable drawable = item.getIcon();
        if (drawable != null) {
            drawable.mutate();
            drawable.setColorFilter(app.getResources().getColor(colorResId), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Applies an automatic motion change only while the OBD stream is live; any other string,
     * including "personal use", does nothing.
     */
    private void handleMotionEvent(String motionEvent) {
        if (obdStreaming) {
            switch (motionEvent) {
                // Starts the data cache's and ObdConnectCounter's idle timers on the UI thread,
                // which CountDownTimer needs.
                case "speed zero":
                    // Idle condition detected
                    app.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            app.getDataCache().startIdleTimer();
                            if (EnvironmentConfig.showDiagnostics || "eldfleet".equals("debug")) {
                                Toast.makeText(app, "Idle timer started at " + new Date() + " for " + AppConstants.connectTimeoutMs / 1000 + " seconds", Toast.LENGTH_LONG).show();
                            }
                            ObdConnectCounter.idleTimer.start();
                        }
                    });
                    // These flags change on the calling thread at once, before the posted runnable
                    // runs, so the next tick already sees the idle state.
                    ObdConnectCounter.idleFlag = true;
                    ObdConnectCounter.idleTimerEnabled = false;
                    break;

                // Logs an automatic driving event, refreshes the duty status view if the home
                // screen shows it, and marks the driver as driving.
                case "speed increased":
                    // Vehicle in motion
                    JSONObject drivingState = new JSONObject();
                    app.getConnectionStore().buildEventPayload(drivingState, "driving_automatic");
                    Log.d(EldHelper.logTag, "insert log driving automatic from speed increase");
                    // buildEventPayload prepares the event and submitEvent stores it, so the two
                    // calls are always made as a pair.
                    app.getConnectionStore().submitEvent();

                    // HomeFragment.getCurrentInstance() is dereferenced here, so this check needs
                    // a current home fragment to exist.
                    if ((app.getActivity() instanceof DashboardActivity || app.getActivity() instanceof UnidentifiedActivity)
                            && HomeFragment.getCurrentInstance().isVisible()) {
                        app.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                HomeFragment.getCurrentInstance().getDutyStatusController().onResume();
                            }
                        });
                    }

                    // Index 2 is the driving entry, the same one currentEventName maps to
                    // "driving_automatic", and it stops the tick from raising the driving event
                    // again.
                    DosTouchListener.selectedDutyIndex = 2;
                    ObdConnectCounter.idleTimerEnabled = true;
                    ObdConnectCounter.idleFlag = false;
                    break;

                case "personal use":
                    break;
            }
        }
    }

    /**
     * Update the on-screen data displays.
     *
     * @param streamData incoming data
     */
    private void updateStreamViews(final List<String> streamData) {
        if (EnvironmentConfig.enableAutoUpload && (app.getActivity() instanceof DashboardActivity || app.getActivity() instanceof UnidentifiedActivity)) {

            app.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Debug-log mode shows the single-line stream layout and otherwise the grid;
                    // views are rebound on every call because the current activity may have
                    // changed since the last tick.
                    View streamLayout = app.getActivity().findViewById(EnvironmentConfig.enableDebugLog ? R.id.stream_line : R.id.stream_grid);
                    bindStreamViews();

                    if (streamLayout != null) {
                        streamLayout.setVisibility(View.VISIBLE);
                    }

                    if (app.getActivity().findViewById(R.id.show_stream) != null) {
                        app.getActivity().findViewById(R.id.show_stream).setVisibility(View.VISIBLE);
                    }

                    if (streamData != null) {
                        // An empty list is what the tick stores when the device counter has fallen
                        // more than 5 seconds behind, so stale readings disappear and only the
                        // phone's position stays visible.
                        if (streamData.size() == 0) {
                            for (int i = 0; i < 20; i++) {
                                if (streamViews[i] != null) {
                                    streamViews[i].setText("");
                                }
                            }

                            if (streamViews[11] != null) {
                                // The tracker uses "-" for no fix, shown here as "X".
                                streamViews[11].setText(FusedLocationTracker.getLatitude().equals("-") ? "X" : FusedLocationTracker.getLatitude());
                            }

                            if (streamViews[12] != null) {
                                streamViews[12].setText(FusedLocationTracker.getLongitude().equals("-") ? "X" : FusedLocationTracker.getLongitude());
                            }
                        } else {
                            try {
                                // Lists longer than 20 are cut to the view count, so extra
                                // readings are ignored.
                                int viewCount = (streamData.size() > 20) ? 20 : streamData.size();

                                for (int i = 0; i < viewCount; i++) {
                                    // Each view has its own catch so one bad reading, such as a
                                    // non-numeric speed, is logged and the remaining views still
                                    // update.
                                    try {
                                        if (streamViews[i] != null) {

                                            boolean conditionA = (streamViews[i] == app.getActivity().findViewById(R.id.stream_odometer));
                                            boolean conditionB = (streamViews[i] == app.getActivity().findViewById(R.id.stream_speed));

                                            if (!conditionA || !conditionB) {
                                                streamViews[i].setText(streamData.get(i).trim());
                                            }

                                            // Speed (index 3) and odometer (index 4) arrive in
                                            // kilometres and are shown converted by
                                            // DateTimeUtils.kmToMiles; an empty reading is shown
                                            // unchanged.
                                            if (streamViews[i] == app.getActivity().findViewById(R.id.stream_speed)) {
                                                streamViews[3].setText(!streamData.get(3).isEmpty() && streamData.get(3) != null ? DateTimeUtils.kmToMiles(Double.parseDouble(streamData.get(3)))
                                                        : streamData.get(3));
                                            }

                                            if (streamViews[i] == app.getActivity().findViewById(R.id.stream_odometer)) {
                                                streamViews[4].setText(!streamData.get(4).isEmpty() && streamData.get(4) != null ? DateTimeUtils.kmToMiles(Double.parseDouble(streamData.get(4)))
                                                        : streamData.get(4));
                                            }
                                        }
                                    } catch (Exception genericException) {
                                        ErrorLogger.logError(genericException);
                                    }
                                }
                            } catch (ArrayIndexOutOfBoundsException boundsException) {
                                ErrorLogger.logError(boundsException);
                            }
                        }
                    } else if (!obdStreaming && !EnvironmentConfig.enableDebugLog) {
                        for (TextView textView : streamViews) {
                            if (textView != null) {
                                textView.setText(R.string.not_available_short);
                            }
                        }
                    }

                    // Mirrors the stream latitude and longitude from views 11 and 12, filled above
                    // by bindStreamViews, into the report screen together with the current date
                    // and time in the home terminal zone.
                    if (app.getActivity() instanceof DashboardActivity && ReportFragment.getInstance().isVisible()) {
                        // The report's own view: tv_date_val is also the date of each Logs row.
                        View reportView = ReportFragment.getInstance().getView();
                        TextView latText = (TextView) reportView.findViewById(R.id.tv_lat_val);
                        TextView lonText = (TextView) reportView.findViewById(R.id.tv_lon_val);

                        latText.setText(streamViews[11].getText().toString());
                        lonText.setText(streamViews[12].getText().toString());

                        TextView dateText = (TextView) reportView.findViewById(R.id.tv_date_val);
                        dateText.setText(DateTimeUtils.formatCalendar(Calendar.getInstance(DateTimeUtils.getHomeTimeZone(app)), "MM-dd-yyyy"));

                        TextView timeText = (TextView) reportView.findViewById(R.id.tv_time_val);
                        timeText.setText(DateTimeUtils.formatCalendar(Calendar.getInstance(DateTimeUtils.getHomeTimeZone(app)), "hh:mm aa"));
                    }
                }
            });
        }
    }


    /**
     * Called on engine power-up when dutyMode is not 0; needs the current activity to be a
     * DashboardActivity the first time. In mode 1 it posts the dialog to the main thread and
     * starts its countdown only when showModChangeDialog() returns true; any other mode switches
     * straight back to the default mode.
     */
    public void promptModChange() {
        if (modChangeDialog == null) {
            modChangeDialog = new ModChangeDialog(((DashboardActivity) app.getActivity()));
        }

        if (DosTouchListener.dutyMode == 1) {
            Log.d(EldHelper.logTag, "prompt to change of mod");
            app.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (modChangeDialog.showModChangeDialog()) {
                        modChangeDialog.showDialog(modChangeDialog.modChangeDialog);
                        modChangeDialog.startCountdown();
                    }
                }
            });
        } else {
            modChangeDialog.switchToDefaultMode();
        }
    }

    /**
     * Maps DosTouchListener.selectedDutyIndex 0 to 3 to the automatic duty event names; any other
     * index gives null, and callers then log "offDuty_automatic" instead.
     */
    private String currentEventName() {
        switch (DosTouchListener.selectedDutyIndex) {
            case 0:
                return "offDuty_automatic";
            case 1:
                return "sleeperBerth_automatic";
            case 2:
                return "driving_automatic";
            case 3:
                return "odNotDriving_automatic";
            default:
                return null;
        }
    }

    /**
     * Copies loginId from the app config into the store's user login, user name and driver login;
     * without the key the login becomes an empty string and the other two "anonymous".
     */
    private void loadLoginId() {
        JSONObject config = app.getAppConfig();
        try {
            String loginId = config.has("loginId") ? config.getString("loginId") : "";
            String username = config.has("loginId") ? config.getString("loginId") : "anonymous";
            String driverId = config.has("loginId") ? config.getString("loginId") : "anonymous";

            app.getConnectionStore().setUserLogin(loginId);
            app.getConnectionStore().setUserName(username);
            app.getConnectionStore().setDriverLogin(driverId);
        } catch (JSONException jsonError) {
            ErrorLogger.logError(jsonError);
        }
    }

    /**
     * Builds the unidentified driver login from the company id plus "D0", for example company "42"
     * gives "42D0" and a missing id gives "0D0"; the tick's login check skips ids ending in "D0".
     */
    private void setUnidentifiedUser() {
        Log.d(EldHelper.logTag, "Entering setUnidentifiedUser");
        JSONObject config = app.getAppConfig();
        try {
            String companyId = config.has("companyId") ? config.getString("companyId") : "0";
            String generatedLogin = companyId + "D0";
            app.getConnectionStore().setUserLogin(generatedLogin);
            app.getConnectionStore().setUserName(generatedLogin);
            app.getConnectionStore().setDriverLogin(generatedLogin);
        } catch (JSONException jsonError) {
            ErrorLogger.logError(jsonError);
        }
    }

    /**
     * Runs four identical checks over ObdStream data with at least ten entries, on indexes 0, 3, 4
     * and 5, each gated by its own DiagnosticLogger flag. A blank field adds one to its counter; a
     * non-blank field, or fewer than ten entries, with the flag still set clears the flag, zeroes
     * the counter and logs the clears. This method only ever sets those flags to false. The
     * counters test ==, so each log fires once per run of blank ticks even as counting continues
     * past 1800.
     */
    private void checkEngineDiagnostics() {
        String engineStatusLabel;
        String diagnosticCode;

        String motionCondition;
        String motionCode;

        String mileageCondition;
        String mileageCode;

        String timeCondition;
        String timeCode;

        if (malfunctionState.dataEventActive && ObdStream.getData().size() >= 10 && ObdStream.getData().get(0).trim().length() == 0) {
            engineStatusCount++;

            engineStatusLabel = "Engine Status";
            // 5 blank ticks logs the data diagnostic. 30 * 60 = 1800 ticks, about 30 minutes at
            // one tick per second, is the malfunction threshold, logged only when none was logged in the last 24 hours.
            if (engineStatusCount == 5) {
                malfunctionState.description = engineStatusLabel;
                diagnosticCode = "2-1";
                malfunctionState.logDiagnosticEvent("dataDiagnosticLogged", diagnosticCode);
            }

            // Time of the last E1 malfunction log; at tick 1800 the malfunction is logged only if
            // that time is more than one day old, otherwise this run never logs it.
            long lastEngineMalfunctionLog = diagnostics.getEventTimeBoundary(true, "E1");
            if (engineStatusCount == 30 * 60 && lastEngineMalfunctionLog < (System.currentTimeMillis() - AppConstants.oneDayMs)) {
                malfunctionState.description = engineStatusLabel;
                diagnosticCode = "E1";
                malfunctionState.logDiagnosticEvent("malfunctionLogged", "E1");
            }
        } else if (malfunctionState.dataEventActive) {
            malfunctionState.dataEventActive = false;
            engineStatusCount = 0;

            engineStatusLabel = "Engine Status";
            diagnosticCode = "2-1";
            malfunctionState.description = engineStatusLabel + " cleared";
            malfunctionState.logDiagnosticEvent("dataDiagnosticCleared", diagnosticCode);

            boolean hasExistingDiagnostic = diagnostics.hasMatchingDiagnosticCode(true, "E1");
            if (!hasExistingDiagnostic) {
                malfunctionState.description = engineStatusLabel;
                diagnosticCode = "E1";
                malfunctionState.logDiagnosticEvent("malfunctionCleared", diagnosticCode);
            }
        }

        // Same scheme for index 3: code 2-2 after 5 blank ticks and E2 at 1800, gated by
        // malfunctionState.logPending.
        if (malfunctionState.logPending && ObdStream.getData().size() >= 10 && ObdStream.getData().get(3).trim().length() == 0) {

            motionStatusCount++;

            motionCondition = "Motion Status";
            if (motionStatusCount == 5) {
                malfunctionState.description = motionCondition;
                motionCode = "2-2";
                malfunctionState.logDiagnosticEvent("dataDiagnosticLogged", motionCode);
            }

            long lastMotionMalfunctionLog = diagnostics.getEventTimeBoundary(true, "E2");
            if (motionStatusCount == 30 * 60 && lastMotionMalfunctionLog < (System.currentTimeMillis() - AppConstants.oneDayMs)) {
                malfunctionState.description = motionCondition;
                motionCode = "E2";
                malfunctionState.logDiagnosticEvent("malfunctionLogged", motionCode);
            }
        } else if (malfunctionState.logPending) {
            malfunctionState.logPending = false;
            motionStatusCount = 0;

            motionCondition = "Motion Status";
            motionCode = "2-2";
            malfunctionState.description = motionCondition + " cleared";
            malfunctionState.logDiagnosticEvent("dataDiagnosticCleared", motionCode);

            boolean hasExistingDiagnostic = diagnostics.hasMatchingDiagnosticCode(true, "E2");
            if (!hasExistingDiagnostic) {
                malfunctionState.description = "Motion Status cleared";
                motionCode = "E2";
                malfunctionState.logDiagnosticEvent("malfunctionCleared", motionCode);
            }
        }

        // Same scheme for index 4: code 2-3 after 5 blank ticks and E3 at 1800, gated by
        // malfunctionState.logSent.
        if (malfunctionState.logSent && ObdStream.getData().size() >= 10 && ObdStream.getData().get(4).trim().length() == 0) {

            vehicleMilesCount++;

            mileageCondition = "Vehicle Miles";
            if (vehicleMilesCount == 5) {
                malfunctionState.description = mileageCondition;
                mileageCode = "2-3";
                malfunctionState.logDiagnosticEvent("dataDiagnosticLogged", mileageCode);
            }

            long lastMileageMalfunctionLog = diagnostics.getEventTimeBoundary(true, "E3");
            if (vehicleMilesCount == 30 * 60 && lastMileageMalfunctionLog < (System.currentTimeMillis() - AppConstants.oneDayMs)) {
                malfunctionState.description = mileageCondition;
                mileageCode = "E3";
                malfunctionState.logDiagnosticEvent("malfunctionLogged", mileageCode);
            }
        } else if (malfunctionState.logSent) {
            malfunctionState.logSent = false;
            vehicleMilesCount = 0;

            mileageCondition = "Vehicle Miles";
            mileageCode = "2-3";
            malfunctionState.description = mileageCondition + " cleared";
            malfunctionState.logDiagnosticEvent("dataDiagnosticCleared", mileageCode);

            boolean hasExistingDiagnostic = diagnostics.hasMatchingDiagnosticCode(true, "E3");
            if (!hasExistingDiagnostic) {
                malfunctionState.description = "Vehicle Miles cleared";
                mileageCode = "E3";
                malfunctionState.logDiagnosticEvent("malfunctionCleared", mileageCode);
            }
        }

        // Same scheme for index 5: code 2-4 after 5 blank ticks and E4 at 1800, gated by
        // malfunctionState.logCleared.
        if (malfunctionState.logCleared && ObdStream.getData().size() >= 10 && ObdStream.getData().get(5).trim().length() == 0) {

            engineHoursCount++;

            timeCondition = "Engine hours";
            if (engineHoursCount == 5) {
                malfunctionState.description = timeCondition;
                timeCode = "2-4";
                malfunctionState.logDiagnosticEvent("dataDiagnosticLogged", timeCode);
            }

            long lastHoursMalfunctionLog = diagnostics.getEventTimeBoundary(true, "E4");

            if (engineHoursCount == 30 * 60 && lastHoursMalfunctionLog < (System.currentTimeMillis() - AppConstants.oneDayMs)) {
                malfunctionState.description = timeCondition;
                timeCode = "E4";
                malfunctionState.logDiagnosticEvent("malfunctionLogged", timeCode);
            }
        } else if (malfunctionState.logCleared) {
            malfunctionState.logCleared = false;
            engineHoursCount = 0;

            timeCondition = "Engine hours";
            timeCode = "2-4";
            malfunctionState.description = timeCondition + " cleared";
            malfunctionState.logDiagnosticEvent("dataDiagnosticCleared", timeCode);

            boolean hasExistingDiagnostic = diagnostics.hasMatchingDiagnosticCode(true, "E4");
            if (!hasExistingDiagnostic) {
                malfunctionState.description = timeCondition + " cleared";
                timeCode = "E4";
                malfunctionState.logDiagnosticEvent("malfunctionCleared", timeCode);
            }
        }
    }

    /**
     * When engineStarted is set, the last duty change time is reloaded from the database once and
     * the flag is cleared. The timer itself is drawn only when HomeFragment's isVisible() returns true.
     */
    private void updateOffDutyTimer() {
        if (engineStarted) {
            engineStarted = false;
            DosTouchListener.lastChangeTime = diagnostics.getOffDutyStartTime();
        }
        // HomeFragment.getCurrentInstance() must not be null here, since isVisible() is called on
        // it directly.
        if (HomeFragment.getCurrentInstance().isVisible()) {
            app.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (DosTouchListener.isNotOnDutyStatus() && DosTouchListener.lastChangeTime > 0) {
                        View timerContainer = app.getActivity().findViewById(R.id.home_show_off_duty_timer_layout);

                        if (timerContainer != null) {
                            timerContainer.setVisibility(View.VISIBLE);
                        }

                        TextView statusLabel = (TextView) app.getActivity().findViewById(R.id.off_duty_text);
                        // Current time in the home terminal zone plus its offset, in the same
                        // frame as DosTouchListener.lastChangeTime.
                        long currentTime = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(app)).getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(app);

                        long elapsedDuration = currentTime - DosTouchListener.lastChangeTime;

                        // Capped just under 100 hours so the two-digit hour field tops out at
                        // 99:59:59, for example 360,000,000 ms becomes 359,999,999 ms, which
                        // splits into 99 h, 59 min and 59 s.
                        if (elapsedDuration >= 100 * 60 * 60 * 1000) {
                            elapsedDuration = 100 * 60 * 60 * 1000 - 1;
                        }

                        // Splits the elapsed millis, for example 3,723,000 ms gives 3 s, 2 min and
                        // 1 h, shown as 01:02:03.
                        int seconds = (int) ((elapsedDuration / 1000) % 60);
                        int totalMinutes = (int) ((elapsedDuration / (1000 * 60)) % 60);
                        int totalHours = (int) (elapsedDuration / (1000 * 60 * 60));

                        if (app.getActivity().findViewById(R.id.off_duty_hour) != null) {
                            ((TextView) app.getActivity().findViewById(R.id.off_duty_hour)).setText(DateFormats.twoDigitFormat.format(totalHours));
                        }

                        if (app.getActivity().findViewById(R.id.off_duty_minute) != null) {
                            ((TextView) app.getActivity().findViewById(R.id.off_duty_minute)).setText(DateFormats.twoDigitFormat.format(totalMinutes));
                        }

                        if (app.getActivity().findViewById(R.id.off_duty_second) != null) {
                            ((TextView) app.getActivity().findViewById(R.id.off_duty_second)).setText(DateFormats.twoDigitFormat.format(seconds));
                        }

                    } else {
                        View timerContainer = app.getActivity().findViewById(R.id.home_show_off_duty_timer_layout);
                        if (timerContainer != null) {
                            timerContainer.setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
    }

    /*
     * Collect the boot messages from the active log adapter and store them
     */
    private void addBootSeq() {
        Log.i(EldHelper.logTag, "Entering " + className + " - addBootSeq");

        // Inspection-menu mode reads the BLE manager's log adapter and otherwise the OBD
        // controller's; the same flag picks which adapter is cleared below.
        ArrayAdapter<String> logAdapter = EnvironmentConfig.enableInspectionMenu ? BleConnectionManager.logAdapter : ObdController.logAdapter;

        // Lines are copied out before clearing so the adapter can be emptied right away.
        ArrayList<String> logList = new ArrayList<>();
        for (int i = 0; i < logAdapter.getCount(); i++) {
            logList.add(logAdapter.getItem(i));
        }


        if (EnvironmentConfig.enableInspectionMenu) {
            BleConnectionManager.logAdapter.clear();
        } else {
            ObdController.logAdapter.clear();
        }

        // Only more than two lines are stored, so a boot with just one or two log lines leaves no
        // debug record.
        if (logList.size() > 2) {
            app.addDebugData(logList);
        }

        Log.i(EldHelper.logTag, "Exiting " + className + " - addBootSeq");
    }

    /**
     * Lazily builds a 10-second countdown ticking each second: each tick passes the remaining
     * whole seconds, e.g. 7,000 ms as "7", to the SSID status with code 7, and finishing counts a
     * reconnect attempt and sets status 1.
     */
    public CountDownTimer getIdleTimer() {
        if (idleTimer == null) {
            idleTimer = new CountDownTimer(10000L, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    app.updateSsidStatus(7, String.valueOf(millisUntilFinished / 1000));
                }

                @Override
                public void onFinish() {
                    app.reconnectAttempts++;
                    app.updateSsidStatus(1, "");
                }
            };
        }

        return idleTimer;
    }

    /**
     * Start a timer that polls the OBD stream and the VIN every second.
     */
    public void startVinCheck() {
        Log.i(EldHelper.logTag, "Entering " + className + " - startVinCheck");
        // The task body is built only once; later calls reuse it and only schedule when the timer
        // is missing.
        if (vinTask == null) {
            if ((app.getActivity() instanceof DashboardActivity && ReportFragment.isVisibleToUser) || app.getActivity() instanceof UnidentifiedActivity) {

                if (EnvironmentConfig.enableAutoUpload && app.getActivity().findViewById(R.id.show_stream) != null) {
                    app.getActivity().findViewById(R.id.show_stream).setVisibility(View.VISIBLE);
                }
            }

            // Arms the location malfunction logic from the database at start, before the first
            // tick reads malfunctionActive.
            malfunctionActive = diagnostics.hasMatchingDiagnosticCode(true, "L");

            vinTask = new TimerTask() {

                @Override
                public void run() {

                    // Reset connection flags based on elapsed time
                    long currentTimestamp = System.currentTimeMillis();

                    // Each of these nine checks turns a flag to "true" once it is not "empty", its
                    // paired timestamp is set, and more than 60 seconds have passed, for example a
                    // syncTime set 61 s ago flips connectFlag.
                    if (!EldHelper.connectFlag.equals("empty") && EldHelper.syncTime > 0L && currentTimestamp - EldHelper.syncTime > 60000L) {
                        EldHelper.connectFlag = "true";
                    }

                    if (!EldHelper.timeoutFlag.equals("empty") && EldHelper.resumeTime > 0L && currentTimestamp - EldHelper.resumeTime > 60000L) {
                        EldHelper.timeoutFlag = "true";
                    }

                    if (!EldHelper.resumeFlag.equals("empty") && EldHelper.timeoutTime > 0L && currentTimestamp - EldHelper.timeoutTime > 60000L) {
                        EldHelper.resumeFlag = "true";
                    }

                    if (!EldHelper.syncFlag.equals("empty") && EldHelper.totalTime > 0L && currentTimestamp - EldHelper.totalTime > 60000L) {
                        EldHelper.syncFlag = "true";
                    }

                    if (!EldHelper.dataFlag.equals("empty") && EldHelper.streamTime > 0L && currentTimestamp - EldHelper.streamTime > 60000L) {
                        EldHelper.dataFlag = "true";
                    }

                    if (!EldHelper.alertFlag.equals("empty") && EldHelper.warnTime > 0L && currentTimestamp - EldHelper.warnTime > 60000L) {
                        EldHelper.alertFlag = "true";
                    }

                    if (!EldHelper.warnFlag.equals("empty") && EldHelper.idleTime > 0L && currentTimestamp - EldHelper.idleTime > 60000L) {
                        EldHelper.warnFlag = "true";
                    }

                    if (!EldHelper.apiFlag.equals("empty") && EldHelper.endTime > 0L && currentTimestamp - EldHelper.endTime > 60000L) {
                        EldHelper.apiFlag = "true";
                    }

                    if (!EldHelper.dutyFlag.equals("empty") && EldHelper.dutyEndTime > 0L && currentTimestamp - EldHelper.dutyEndTime > 60000L) {
                        EldHelper.dutyFlag = "true";
                    }

                    // Incremented before the modulo checks below, so the first tick runs at 0 and
                    // later every 10th, 60th and 360th tick does its periodic work.
                    tickCount++;

                    // Wi-Fi mode reads WifiActions' status and inspection-menu mode reads the BLE
                    // manager's; each handled status is replaced by "bootSeqAdded" where it should
                    // not repeat on the next tick.
                    if (!EnvironmentConfig.enableInspectionMenu) {
                        Log.d(EldHelper.logTag, "WifiActions: " + WifiActions.getStatus());

                        if (WifiActions.getStatus() != null) {
                            switch (WifiActions.getStatus()) {
                                case "connectionInitiated":
                                    break;
                                case "requestPermission":
                                case "streamStarted":
                                    addBootSeq();
                                    WifiActions.setStatus("bootSeqAdded");

                                    app.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (app.getActivity().findViewById(R.id.splash_text) != null) {
                                                app.getActivity().findViewById(R.id.splash_text).setVisibility(View.GONE);
                                            }
                                        }
                                    }, 5000L);

                                    break;
                                // The boot sequence is stored after 100 ms and the status update
                                // follows after 200 ms, both on the main handler.
                                case "reInitialize":

                                    app.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.d(EldHelper.logTag, "Updating ssid to 1");
                                            app.getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    app.updateSsidStatus(5, "");

                                                }
                                            });
                                        }
                                    }, 200L);

                                    app.getMainHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            addBootSeq();
                                            WifiActions.setStatus("bootSeqAdded");
                                        }
                                    }, 100L);

                                    break;
                                case "disconnected":

                                    if (app.getConnectionState() == 3) {

                                        app.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                app.updateSsidStatus(2, "disconnected");
                                            }
                                        });
                                    }
                                    break;
                                // Out of Wi-Fi range the mode flag flips to inspection-menu, so
                                // from the next tick on the BLE branch handles the connection.
                                case "ssidNotInRange":
                                    addBootSeq();
                                    WifiActions.setStatus("bootSeqAdded");

                                    EnvironmentConfig.enableInspectionMenu = true;

                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            app.updateSsidStatus(5, "");
                                            if (app.getActivity().findViewById(R.id.splash_text) != null) {
                                                app.getActivity().findViewById(R.id.splash_text).setVisibility(View.GONE);
                                            }
                                        }
                                    });

                                    break;
                            }
                        }
                    } else {
                        if (BleConnectionManager.getCurrentStatus() != null) {
                            switch (BleConnectionManager.getCurrentStatus()) {
                                case "downloading":
                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            app.updateSsidStatus(7, "");
                                        }
                                    });

                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (app.getActivity().findViewById(R.id.splash_text) != null) {
                                                app.getActivity().findViewById(R.id.splash_text).setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });

                                    break;
                                case "flashing":
                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            app.updateSsidStatus(9, "disconnected");
                                        }
                                    });

                                    break;
                                case "updating":
                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            app.updateSsidStatus(8, "");
                                        }
                                    });

                                    // Restarts the flash countdown so the following "flashing"
                                    // ticks count from 1.
                                    updateCounter = 0;

                                    break;
                                case "streamStarted":
                                    // Stores the firmware version as a long after trimming the
                                    // string ObdStream reports.
                                    app.getPreferences().putLong("firmwareVersion", Long.parseLong(ObdStream.getFirmwareVersion().trim()));
                                    addBootSeq();
                                    BleConnectionManager.setStatus("bootSeqAdded");

                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (app.getActivity().findViewById(R.id.splash_text) != null) {
                                                app.getActivity().findViewById(R.id.splash_text).setVisibility(View.GONE);
                                            }
                                        }
                                    });

                                    break;
                                case "requestPermission":
                                    addBootSeq();
                                    BleConnectionManager.setStatus("bootSeqAdded");

                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            app.getActivity().findViewById(R.id.splash_text).setVisibility(View.GONE);
                                        }
                                    });

                                    break;
                                case "disconnected":

                                    if (app.getConnectionState() == 3) {

                                        app.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                app.updateSsidStatus(2, "disconnected");
                                            }
                                        });
                                    }
                                    break;
                                // Out of BLE range the mode flips back to Wi-Fi and the OBD
                                // library is started again, so the next tick takes the Wi-Fi
                                // branch.
                                case "notInRange":
                                    addBootSeq();
                                    BleConnectionManager.setStatus("bootSeqAdded");

                                    EnvironmentConfig.enableInspectionMenu = false;

                                    app.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (app.getActivity().findViewById(R.id.splash_text) != null) {
                                                app.getActivity().findViewById(R.id.splash_text).setVisibility(View.GONE);
                                            }
                                        }
                                    });

                                    app.initializeObdLib();

                                    break;
                            }
                        }
                    }

                    // Show the firmware update notice on the About screen
                    if (app.getActivity() instanceof AboutActivity) {

                        // The flag is read again inside the runnable, so a change between the two
                        // reads sets the icon to the newer value.
                        if (EnvironmentConfig.firmwareUpdateRequired == true) {

                            final View updateFirmwareImg = app.getActivity().findViewById(R.id.update_firmware_img);
                            app.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateFirmwareImg.setVisibility(EnvironmentConfig.firmwareUpdateRequired ? View.VISIBLE : View.GONE);
                                }
                            });
                        }
                    }

                    // Flashing counts ticks as seconds for a 180 s countdown. Halfway, at 90, the
                    // BLE controller disconnects, and at 180 the flash success dialog is built and shown. The
                    // "updating" status resets the count to 0.
                    if (BleConnectionManager.getCurrentStatus().equals("flashing")) {

                        updateCounter++;

                        app.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView bleFlashText = (TextView) app.getActivity().findViewById(R.id.splash_text);
                                if (bleFlashText != null) {
                                    bleFlashText.setText(app.getString(R.string.bleFlashText, (180L - updateCounter)));
                                }
                            }
                        });

                        // Disconnect halfway through the flashing countdown
                        if (updateCounter == 90) {
                            app.getBleObdController().disconnect();
                        }
                    }

                    // Checked outside the flashing block: off the dashboard the runnable sets 179,
                    // so the next flashing tick returns to 180 and retries the dialog.
                    if (updateCounter == 180) {
                        Log.d(EldHelper.logTag, "Update status: timer end : " + updateCounter);

                        app.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!(app.getActivity() instanceof DashboardActivity)) {
                                    // hold the countdown at its end until the dashboard is current
                                    updateCounter = 179;
                                } else if (((DashboardActivity) app.getActivity()).getDialogHelper().showBleFlashSuccessDialog()) {
                                    ((DashboardActivity) app.getActivity()).getDialogHelper().showCurrentDialog();
                                }
                            }
                        });


                    }

                    // Periodically check internet connection
                    if ((app.internetUnavailable && tickCount % 60 == 0) || tickCount % 360 == 0) {
                        app.checkInternetConnection();
                    }

                    // Attempt login validation if session not found
                    try {
                        // Every 10 ticks while online, for a real login (not ending in "D0" and
                        // not "0"), with no stored auth token, sends the config's loginId and
                        // password to LoginApi; a missing key throws JSONException and only logs
                        // it.
                        if (app.internetUnavailable == false && tickCount % 10 == 0 && !app.getAppConfig().getString("loginId").endsWith("D0") && !app.getAppConfig().getString("loginId").equals("0")) {
                            if (app.getPreferences().getString("authToken", null) == null) {
                                JSONObject credentials = app.getSyncSettings().buildRequestObject(app.getAppConfig().getString("loginId"));
                                credentials.put("password", app.getAppConfig().getString("password"));

                                new LoginApi(app).checkUserExist(credentials);
                            }
                        }
                    } catch (JSONException jsonError) {
                        ErrorLogger.logError(jsonError);
                    }

                    // Refresh home screen data every minute
                    if (tickCount % 60 == 0 && (app.getActivity() instanceof DashboardActivity || app.getActivity() instanceof UnidentifiedActivity) && HomeFragment.getCurrentInstance().isVisible()) {
                        app.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (HomeFragment.getInstance(app).isVisible()) {
                                    HomeFragment.getInstance(app).reloadHosReadings();
                                }
                            }
                        });
                    }

                    // Process refresh queue
                    if (refreshPending == true) {
                        refreshPending = false;
                        app.getPendingQueue().fetchRuleList(app);
                    }

                    // Periodically request new location data
                    if (tickCount % 60 == 0) {
                        Log.d(EldHelper.logTag, "Checking location service " + FusedLocationTracker.getLatitude() + ":" + FusedLocationTracker.getLongitude());
                        if (!FusedLocationTracker.hasLocation()) {
                            Log.d(EldHelper.logTag, "Requesting location service");
                            app.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    app.getObdSession().onResume();
                                }
                            });
                        }
                    }

                    // Update dashboard clock and off-duty timer
                    if (app.getActivity() instanceof DashboardActivity) {
                        app.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                calendar.setTimeInMillis(EldHelper.getAdjustedCurrentTime(app));
                                String formattedTime = DateTimeUtils.formatCalendar(calendar, DateFormats.dateTimeFormat);

                                TextView timeField = (TextView) app.getActivity().findViewById(R.id.dash_current_time);
                                if (timeField != null) {
                                    timeField.setText(formattedTime);
                                }
                                if (DosTouchListener.isNotOnDutyStatus()) {
                                    updateOffDutyTimer();
                                } else {
                                    View timerLayout = app.getActivity().findViewById(R.id.home_show_off_duty_timer_layout);
                                    if (timerLayout != null) {
                                        timerLayout.setVisibility(View.GONE);
                                    }
                                }
                            }
                        });
                    }

                    // Sampled once here so the rest of the tick takes one consistent branch.
                    obdStreaming = app.isObdStreaming();

                    if (obdStreaming) {
                        // Simulated values ramp while simToggle is on: simRpm climbs to 60, giving
                        // a timestamp value of 850 + 60 * 9.9 = 1444, and the trip value grows by
                        // streamSeconds * 1.1 each tick, for example 11.0 at 10 seconds.
                        if (EnvironmentConfig.showDiagnostics) {
                            if (streamSeconds % 30 == 0) {
                                simToggle = !simToggle;
                            }

                            if (simToggle) {
                                if (simRpm < 60) {
                                    simRpm++;
                                }

                                simSpeed += 0.3;
                                simOdometer += 9.4;

                                double tripIncrement = streamSeconds * 1.1;
                                simTripDistance += tripIncrement;

                                double engineIncrement = streamSeconds * 0.1;
                                simEngineHours += engineIncrement;
                            } else {
                                simRpm = 0;
                            }

                            ObdStream.setRpm(String.valueOf(simSpeed));
                            ObdStream.setVoltage(String.valueOf(simOdometer));
                            ObdStream.setSpeed(String.valueOf(simTripDistance));
                            ObdStream.setTemperature(String.valueOf(simEngineHours));
                            ObdStream.setTimestamp(String.valueOf(simToggle ? 850 + simRpm * 9.9 : 0));
                            ObdStream.setConnected(simToggle);
                            ObdStream.setOdometer(simRpm);
                        }

                        // Stream coordinates of "-" are filled from the phone's fused location so
                        // later code and views have a position.
                        if (ObdStream.getLatitude().equals("-")) {
                            ObdStream.setLatitude(FusedLocationTracker.getLatitude());
                        }

                        if (ObdStream.getLongitude().equals("-")) {
                            ObdStream.setLongitude(FusedLocationTracker.getLongitude());
                        }

                        // Set pressure and fuel fields with current date and time if not in inspection mode
                        if (!EnvironmentConfig.enableInspectionMenu) {
                            ObdStream.setPressure(DateTimeUtils.formatCalendar(Calendar.getInstance(), "MM-dd-yyyy"));
                            ObdStream.setFuelLevel(DateTimeUtils.formatCalendar(Calendar.getInstance(), "hh:mm aa"));
                        }

                        // Device counter from the battery-level field, with "-" read as 0; a
                        // non-numeric value makes Long.parseLong throw.
                        long batteryLevelSeconds = Long.parseLong((ObdStream.getBatteryLevel().equals("-") ? "0" : ObdStream.getBatteryLevel()));

                        if (streamSeconds > 0) {
                            streamSeconds++;

                            if (streamSeconds == 1) {
                                app.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        app.getActivity().findViewById(R.id.splash_text).setVisibility(View.GONE);
                                    }
                                });

                            }
                        }

                        // Snaps the local count up to the device counter when it starts from 0 or
                        // falls behind. Example: first tick sets 500; if the device stays at 500,
                        // the local count goes 501 to 506, and at 506 the gap of 6 clears the data
                        // list.
                        if (streamSeconds <= 0 || streamSeconds < batteryLevelSeconds) {
                            streamSeconds = batteryLevelSeconds;
                        }

                        if (streamSeconds - batteryLevelSeconds > 5) {
                            ObdStream.setData(new ArrayList<String>());

                            // While stale in BLE mode, every 10 local seconds the Bluetooth
                            // adapter is checked and the BLE controller disconnected if Bluetooth
                            // is off.
                            if (EnvironmentConfig.enableInspectionMenu && streamSeconds % 10 == 0) {
                                BluetoothManager bleManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);

                                BluetoothAdapter adapter = bleManager != null ? bleManager.getAdapter() : null;

                                if (adapter != null && !adapter.isEnabled()) {
                                    app.getBleObdController().disconnect();
                                }
                            }

                        }

                        final List<String> liveReadings = ObdStream.getData();

                        if (ReportFragment.getInstance().isVisible() || HomeFragment.getCurrentInstance().isVisible()) {

                            // Shows local seconds, device seconds and their gap, for example "506
                            // 500 6".
                            final String indicatorText = streamSeconds + " " + batteryLevelSeconds + " " + (streamSeconds - batteryLevelSeconds);

                            app.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView indicatorView = (TextView) app.getActivity().findViewById(R.id.intermediate_indicator);
                                    if (indicatorView != null) {
                                        indicatorView.setText(indicatorText);
                                    }
                                }
                            });
                        }

                        // Runs after any clearing above, so a stale stream shows as blanks with
                        // location only.
                        updateStreamViews(liveReadings);

                        // More than one reading counts as live data: Wi-Fi mode marks streaming in
                        // the status, and the VIN is pushed to the app on the UI thread.
                        if (liveReadings.size() > 1) {
                            if (!EnvironmentConfig.enableInspectionMenu) {
                                WifiActions.setStatus("streamingStared");
                            }

                            app.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    String currentVin = ObdStream.getVin();
                                    app.updateVin(currentVin);

                                    // The second test is also true when no request was ever made,
                                    // since vinRequestTime is then 0, so the flag only survives
                                    // for 60 seconds after a request.
                                    if ((vinRequested && vinRequestTime == 0) || vinRequestTime < (System.currentTimeMillis() - 60000L)) {
                                        vinRequested = false;
                                    }

                                    // Asks for a VIN correction when the VIN is blank and the
                                    // first reading is a single character, at most once per
                                    // minute; the log sync runs only on the dashboard.
                                    if (liveReadings.size() > 0 && currentVin.trim().length() == 0 && liveReadings.get(0) != null && liveReadings.get(0).length() == 1 && !vinRequested) {
                                        Log.i(EldHelper.logTag, "Vin not available. Requesting for vin correction.");
                                        vinRequestTime = System.currentTimeMillis();
                                        vinRequested = true;

                                        try {
                                            // A missing userId or companyId throws, and the catch
                                            // resets vinRequested so a later tick can try again.
                                            app.getAppConfig().getString("userId");
                                            String companyId = app.getAppConfig().getString("companyId");

                                            if (app.getActivity() instanceof DashboardActivity) {
                                                new DashboardApi(((DashboardActivity) app.getActivity())).syncLogs(companyId);
                                            }
                                        } catch (JSONException jsonError) {
                                            ErrorLogger.logError(jsonError);
                                            vinRequested = false;
                                        }
                                    }

                                    // showCurrentDialog() is called as part of this condition, so it
                                    // runs whenever the earlier parts hold; it always returns true,
                                    // and the dialog is then dismissed.
                                    if (currentVin != null && currentVin.trim().length() > 0
                                            && app.getActivity() instanceof DashboardActivity && vinRequested
                                            && ((DashboardActivity) app.getActivity()).getDialogHelper().showCurrentDialog()) {
                                        ((DashboardActivity) app.getActivity()).getDialogHelper().dismissDialog();
                                        vinRequested = false;
                                    }
                                }
                            });
                        }

                        if (!"eldfleet".startsWith("aobrd")) {
                            if (obdStreaming) {
                                // Motion start: idleFlag and idleTimerEnabled swap so this branch
                                // runs once per start, and in duty mode 0 a driver not already
                                // driving is switched to driving through handleMotionEvent.
                                if (motionDetected && ObdConnectCounter.idleFlag) {

                                    ObdConnectCounter.idleFlag = false;
                                    ObdConnectCounter.idleTimerEnabled = true;

                                    if (DosTouchListener.dutyMode == 0) {
                                        if (DosTouchListener.selectedDutyIndex != 2) {
                                            handleMotionEvent("speed increased");
                                            ObdConnectCounter.idleTimerEnabled = true;

                                            if (EnvironmentConfig.showDiagnostics || "eldfleet".equals("debug")) {
                                                app.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(app.getBaseContext(), "Vehicle in motion", Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                            }
                                        }
                                    }

                                    ObdConnectCounter.idleTimerEnabled = true;
                                } else if (!motionDetected && ObdConnectCounter.idleTimerEnabled) {
                                    ObdConnectCounter.idleTimerEnabled = false;
                                    ObdConnectCounter.idleFlag = true;

                                    if (EnvironmentConfig.enableEldLogging && DosTouchListener.dutyMode == 0 && DosTouchListener.selectedDutyIndex == 2) {
                                        handleMotionEvent("speed zero");
                                    }
                                }


                                // Engine state is the record's first field, "0" or "1" (as
                                // GpsTrackingHelper reads it). The two latches alternate, so each power-off or
                                // power-up is logged once per change rather than on every tick.
                                // Both latches start true, so the first reading seen is always
                                // logged.
                                if (ObdStream.getConnectionState().equals("0") && canSendPowerOff) {

                                    // A shutdown event is submitted only when diagnostics reports
                                    // that the last event is not an exempt one; the latches still
                                    // flip either way.
                                    if (!diagnostics.isLastExemptEvent()) {

                                        JSONObject shutdownEvent = new JSONObject();
                                        if (DosTouchListener.dutyMode == 1) {
                                            app.getConnectionStore().buildEventPayload(shutdownEvent, "shutDownReducedLocation");
                                        } else {
                                            app.getConnectionStore().buildEventPayload(shutdownEvent, "shutDownConventionalLocation");
                                        }

                                        Log.d(EldHelper.logTag, "insert log shutdown event from main counter");
                                        app.getConnectionStore().submitEvent();
                                    }

                                    if (EnvironmentConfig.showDiagnostics || "eldfleet".equals("debug")) {
                                        app.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(app.getBaseContext(), "Engine Power off", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    canSendPowerOff = false;
                                    canSendPowerOn = true;

                                } else if (ObdStream.getConnectionState().equals("1") && canSendPowerOn) {

                                    // Here the power-up event is submitted only when diagnostics
                                    // reports that the last event is an exempt one.
                                    if (diagnostics.isLastExemptEvent()) {

                                        JSONObject powerUpEvent = new JSONObject();
                                        if (DosTouchListener.dutyMode == 1) {
                                            app.getConnectionStore().buildEventPayload(powerUpEvent, "powerUpReducedLocation");
                                        } else {
                                            app.getConnectionStore().buildEventPayload(powerUpEvent, "powerUpConventionalLocation");
                                        }
                                        Log.d(EldHelper.logTag, "insert log power up event from main counter");
                                        app.getConnectionStore().submitEvent();
                                    }

                                    if (EnvironmentConfig.showDiagnostics || "eldfleet".equals("debug")) {
                                        app.getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(app.getBaseContext(), "Engine Power on", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    canSendPowerOn = false;
                                    canSendPowerOff = true;

                                    // In any mode other than 0 a power-up offers the mode change
                                    // dialog, which needs a DashboardActivity on its first use.
                                    if (DosTouchListener.dutyMode != 0) {
                                        promptModChange();
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a stream the local count restarts, so the next streaming tick
                        // snaps to the device counter again.
                        streamSeconds = 0;

                        if (FusedLocationTracker.hasLocation()) {
                            ObdStream.setLatitude(FusedLocationTracker.getLatitude());
                            ObdStream.setLongitude(FusedLocationTracker.getLongitude());
                        } else {
                            app.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    app.getObdSession().onResume();
                                }
                            });
                        }

                        if (app.connectionState == 3 && dashboardCheckCount == 0) {
                            dashboardCheckCount++;

                            if (!EnvironmentConfig.enableInspectionMenu) {
                                ObdStream.forceCancel = true;
                                app.updateSsidStatus(1, "1");
                            } else {
                                app.getBleObdController().disconnect();
                            }
                        }

                        // The data may be null here, which makes updateStreamViews show "not
                        // available" outside debug-log mode.
                        List<String> liveData = ObdStream.getData();

                        updateStreamViews(liveData);
                    }

                    // Stream and motion indicators turn green or orange from this tick's flags,
                    // and the motion text shows the stationary tick count.
                    if (app.getActivity() instanceof DashboardActivity || app.getActivity() instanceof UnidentifiedActivity) {

                        app.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView streamIndicatorView = (TextView) app.getActivity().findViewById(R.id.stream_indicator);

                                if (streamIndicatorView != null) {
                                    streamIndicatorView.setTextColor(app.getActivity().getResources().getColor(obdStreaming ? R.color.colorGreen : R.color.colorOrange));

                                    if (!obdStreaming && app.connectionState == 3) {
                                        app.updateSsidStatus(1, "2");
                                    }
                                }


                                TextView motionIndicatorView = (TextView) app.getActivity().findViewById(R.id.stream_motion_indicator);

                                if (motionIndicatorView != null) {
                                    motionIndicatorView.setTextColor(app.getActivity().getResources().getColor(motionDetected ? R.color.colorGreen : R.color.colorOrange));
                                    motionIndicatorView.setText(app.getResources().getString(R.string.motion_indicator, stationaryCount));
                                }

                                // In Wi-Fi mode with a live stream and a connection state other
                                // than 3 and below 7, the SSID from preferences is shown with
                                // status 3.
                                if (!EnvironmentConfig.enableInspectionMenu && obdStreaming && (app.getConnectionState() != 3 && app.getConnectionState() < 7)) {

                                    app.updateSsidStatus(3, app.getPreferences().getString("ssid", ""));
                                }
                            }
                        });
                    }

                    // Example: values 10, 5, 0, 0, 0 give motion true at 10, unchanged at 5, and
                    // false on the third 0 when stationaryCount reaches 3.
                    if (ObdStream.getFuelLevelValue() <= 0) {
                        stationaryCount++;
                    } else {
                        stationaryCount = 0;
                    }

                    if (ObdStream.getFuelLevelValue() > 8) {
                        motionDetected = true;
                    } else if (ObdStream.getFuelLevelValue() <= 0 && stationaryCount > 2) {
                        motionDetected = false;
                    }

                    if (resetIntermediate) {
                        resetIntermediate = false;
                        intermediateCounter = 0;
                    }

                    // Counts only ticks where DosTouchListener reports a status other than
                    // not-on-duty.
                    if (!DosTouchListener.isNotOnDutyStatus()) {
                        intermediateCounter++;
                    }

                    if (!"eldfleet".startsWith("aobrd")) {
                        if (obdStreaming) {

                            // oneHourMs / 1000 ticks is one hour at one tick per second; if the
                            // vehicle is not moving at that point, the counter keeps growing and
                            // the event fires on the first moving tick.
                            if (intermediateCounter >= AppConstants.oneHourMs / 1000 && motionDetected) {
                                intermediateCounter = 0;

                                // Reduced-location variant in duty mode 1, conventional otherwise.
                                app.getConnectionStore().buildEventPayload(new JSONObject(), DosTouchListener.dutyMode == 1 ? "spReducedLocation"
                                        : "spConventionalLocation");

                                Log.d(EldHelper.logTag, "insert log intermediate event");
                                app.getConnectionStore().submitEvent();
                            }

                            // The four blank-field diagnostics run only when the last event is not
                            // exempt and the shared logger reports a malfunction as active.
                            if (!diagnostics.isLastExemptEvent()) {


                                if (malfunctionState.malfunctionActive) {
                                    checkEngineDiagnostics();
                                }
                            }

                            if (FusedLocationTracker.hasLocation()) {
                                malfunctionCounter = 0;

                                if (malfunctionActive == false) {

                                    malfunctionState.logDiagnosticEvent("malfunctionCleared", "L");
                                    malfunctionActive = true;
                                }
                            } else if (malfunctionActive) {
                                // Count ticks without a location fix before logging a location malfunction
                                malfunctionCounter++;

                                // Logs the location malfunction after oneHourSeconds ticks without
                                // a fix, and only if the last "L" log is more than a day old;
                                // otherwise counting continues and the check repeats each tick.
                                if (malfunctionCounter >= AppConstants.oneHourSeconds && diagnostics.getEventTimeBoundary(true, "L") < (currentTimestamp - AppConstants.oneDayMs)) {
                                    malfunctionState.logDiagnosticEvent("malfunctionLogged", "L");
                                    malfunctionActive = false;
                                }
                            }


                            // Menu icon colour: grey with no data events or malfunctions, yellow
                            // with malfunctions only, red whenever data events exist; negative
                            // counts match no branch and leave it unchanged.
                            if (malfunctionState.dataEventCount == 0 && malfunctionState.malfunctionCount == 0) {

                                app.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (app.menu != null) {
                                            tintIcon(app.menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
                                        }
                                    }
                                });
                            } else if (malfunctionState.dataEventCount == 0 && malfunctionState.malfunctionCount > 0) {

                                app.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (app.menu != null) {
                                            tintIcon(app.menu.findItem(R.id.dash_action_malfunction), R.color.colorYellow);
                                        }
                                    }
                                });
                            } else if (malfunctionState.dataEventCount > 0) {

                                app.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (app.menu != null) {
                                            tintIcon(app.menu.findItem(R.id.dash_action_malfunction), R.color.colorRed);
                                        }
                                    }
                                });
                            }

                            // Log when the locale country changes
                            String currentCountry = app.getActivity().getResources().getConfiguration().locale.getCountry();

                            if (lastCountry != null && !currentCountry.equals(lastCountry)) {
                                Log.d(EldHelper.logTag, "Border crossed");

                            }

                            lastCountry = currentCountry;
                        }
                    }

                    // Exemption handling for rules flagged "excempt_continuous_hours": the
                    // distance from the configured base decides which login is active. A missing
                    // ruleId or other key throws JSONException, which is only logged, and a rule
                    // without the flag just reloads the driver's login.
                    JSONObject appConfig = app.getAppConfig();

                    if (app.isObdStreaming() && appConfig != null) {

                        try {

                            JSONObject ruleData = app.getCachedRecord(appConfig.getString("ruleId"));

                            if (ruleData != null && ruleData.has("excempt_continuous_hours") && ruleData.getString("excempt_continuous_hours").equals("true")) {

                                Log.d(EldHelper.logTag, "Rule details not a null value and exmpt_continuous_hours--> true");
                                // A missing or empty base coordinate becomes 0.0, which skips the
                                // distance computation below.
                                Double baseLat = Double.parseDouble(appConfig.has("baseLat") && !appConfig.getString("baseLat").equals("") ? appConfig
                                        .getString("baseLat") : "0.0");
                                Double baseLon = Double.parseDouble(appConfig.has("baseLon") && !appConfig.getString("baseLon").equals("") ? appConfig
                                        .getString("baseLon") : "0.0");

                                // An excempt_distance of 0, or a missing one, turns off the login
                                // switching below.
                                int exemptDistanceThreshold = Integer.parseInt(ruleData.has("excempt_distance") ? ruleData.getString("excempt_distance") : "0");

                                Double currentLat = 0.0;
                                Double currentLon = 0.0;

                                Log.d(EldHelper.logTag, "baseLat: " + baseLat + "; baseLon: " + baseLon + "; exemptDistance: " + exemptDistanceThreshold);

                                // Obtain current coordinates with multiple fallbacks
                                if (!ObdStream.getLatitude().equals("-") && !ObdStream.getLongitude().equals("-")) {
                                    Log.d(EldHelper.logTag, "Location:1");
                                    currentLat = Double.parseDouble(ObdStream.getLatitude());
                                    currentLon = Double.parseDouble(ObdStream.getLongitude());
                                } else if (ObdStream.getLatitude().equals("-") && ObdStream.getLongitude().equals("-")
                                        && !FusedLocationTracker.getLatitude().equals("-") && !FusedLocationTracker.getLongitude().equals("-")) {
                                    Log.d(EldHelper.logTag, "Location:2");
                                    currentLat = Double.parseDouble(FusedLocationTracker.getLatitude());
                                    currentLon = Double.parseDouble(FusedLocationTracker.getLongitude());
                                } else {
                                    Log.d(EldHelper.logTag, "Location:3");
                                    if (!FusedLocationTracker.hasLocation()) {
                                        app.getObdSession().onResume();
                                    }

                                    if (!FusedLocationTracker.getLatitude().equals("-") && !FusedLocationTracker.getLongitude().equals("-")) {
                                        Log.d(EldHelper.logTag, "Location:4");
                                        currentLat = Double.parseDouble(FusedLocationTracker.getLatitude());
                                        currentLon = Double.parseDouble(FusedLocationTracker.getLongitude());
                                    }
                                }

                                Log.d(EldHelper.logTag, "currentLat: " + currentLat + "; currentLon: " + currentLon);

                                // Air-mile distance from the base location, 0 when a coordinate is missing
                                int exemptionCountdown = 0;

                                // Any coordinate exactly 0 leaves the distance at 0, which counts
                                // as inside any positive threshold.
                                if (currentLat != 0 && currentLon != 0 && baseLat != 0 && baseLon != 0) {
                                    // DateTimeUtils.distance is called with unit 'N', and its
                                    // result is compared with excempt_distance; the log lines call
                                    // both air miles.
                                    exemptionCountdown = DateTimeUtils.distance(baseLat, baseLon, currentLat, currentLon, 'N');
                                }


                                if (exemptDistanceThreshold != 0) {

                                    // Handle location exemption transitions
                                    if (exemptionCountdown >= exemptDistanceThreshold) {

                                        app.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });

                                        Log.d(EldHelper.logTag, "Away from " + exemptDistanceThreshold + " air miles; distance: " + exemptionCountdown);
                                        // Switch the session back to the driver's login
                                        if (EldHelper.notifyEnabled) {
                                            EldHelper.notifyEnabled = false;
                                            EldHelper.warnEnabled = true;
                                            app.getConnectionStore().buildEventPayload(new JSONObject(), "offDuty_automatic");
                                            app.getConnectionStore().submitEvent();

                                            app.getConnectionStore().buildEventPayload(new JSONObject(), "logout_automatic");
                                            app.getConnectionStore().submitEvent();

                                            loadLoginId();

                                            app.getConnectionStore().buildEventPayload(new JSONObject(), "login_automatic");
                                            app.getConnectionStore().submitEvent();

                                            if (currentEventName() != null) {
                                                app.getConnectionStore().buildEventPayload(new JSONObject(), currentEventName());
                                                app.getConnectionStore().submitEvent();
                                            } else {
                                                app.getConnectionStore().buildEventPayload(new JSONObject(), "offDuty_automatic");
                                                app.getConnectionStore().submitEvent();
                                            }
                                        }
                                        loadLoginId();

                                    } else if (exemptionCountdown < exemptDistanceThreshold) {
                                        app.getMainHandler().post(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                        Log.d(EldHelper.logTag, "Not away from " + exemptDistanceThreshold + " air miles; distance: " + exemptionCountdown);
                                        if (EldHelper.warnEnabled) {
                                            EldHelper.notifyEnabled = true;
                                            EldHelper.warnEnabled = false;
                                            app.getConnectionStore().buildEventPayload(new JSONObject(), "offDuty_automatic");
                                            app.getConnectionStore().submitEvent();

                                            app.getConnectionStore().buildEventPayload(new JSONObject(), "logout_automatic");
                                            app.getConnectionStore().submitEvent();

                                            setUnidentifiedUser();

                                            app.getConnectionStore().buildEventPayload(new JSONObject(), "login_automatic");
                                            app.getConnectionStore().submitEvent();


                                            if (currentEventName() != null) {
                                                app.getConnectionStore().buildEventPayload(new JSONObject(), currentEventName());
                                                app.getConnectionStore().submitEvent();
                                            } else {
                                                app.getConnectionStore().buildEventPayload(new JSONObject(), "offDuty_automatic");
                                                app.getConnectionStore().submitEvent();
                                            }
                                        }
                                    }
                                }
                            } else {

                                loadLoginId();
                            }
                        } catch (JSONException jsonError) {
                            ErrorLogger.logError(jsonError);
                        }
                    }

                    if (EnvironmentConfig.enableHomeTab) {
                        app.pushGpsLogIfAvailable();
                    }
                }
            };
        }

        // java.util.Timer runs the task on its own background thread with no initial delay and a
        // one-second period, so all view work in the tick goes through runOnUiThread or the main
        // handler.
        if (vinTimer == null) {
            vinTimer = new Timer();
            vinTimer.schedule(vinTask, 0, 1000);
        }

        Log.i(EldHelper.logTag, "Exiting " + className + " - startVinCheck");
    }

    /**
     * Looks each stream view up in the current activity; a layout without a view leaves a null
     * slot, which updateStreamViews checks before use.
     */
    public void bindStreamViews() {
        streamViews[0] = (TextView) app.getActivity().findViewById(R.id.stream_eng_stat);
        streamViews[1] = (TextView) app.getActivity().findViewById(R.id.stream_vin);
        streamViews[2] = (TextView) app.getActivity().findViewById(R.id.stream_rpm);
        streamViews[3] = (TextView) app.getActivity().findViewById(R.id.stream_speed);
        streamViews[4] = (TextView) app.getActivity().findViewById(R.id.stream_odometer);
        streamViews[5] = (TextView) app.getActivity().findViewById(R.id.stream_trip_distance);
        streamViews[6] = (TextView) app.getActivity().findViewById(R.id.stream_eng_hours);
        streamViews[7] = (TextView) app.getActivity().findViewById(R.id.stream_trip_time);
        streamViews[8] = (TextView) app.getActivity().findViewById(R.id.stream_voltage);
        streamViews[9] = (TextView) app.getActivity().findViewById(R.id.stream_date);
        streamViews[10] = (TextView) app.getActivity().findViewById(R.id.stream_time);
        streamViews[11] = (TextView) app.getActivity().findViewById(R.id.stream_lat);
        streamViews[12] = (TextView) app.getActivity().findViewById(R.id.stream_long);
        streamViews[13] = (TextView) app.getActivity().findViewById(R.id.stream_gps_speed);
        streamViews[14] = (TextView) app.getActivity().findViewById(R.id.stream_degree);
        streamViews[15] = (TextView) app.getActivity().findViewById(R.id.stream_num_stat);
        streamViews[16] = (TextView) app.getActivity().findViewById(R.id.stream_altitude);
        streamViews[17] = (TextView) app.getActivity().findViewById(R.id.stream_drop);
        streamViews[18] = (TextView) app.getActivity().findViewById(R.id.stream_seq);
        streamViews[19] = (TextView) app.getActivity().findViewById(R.id.stream_version);

    }

    /*
     * Cancel VIN thread
     */
    public void stopVinCheck() {
        Log.i(EldHelper.logTag, "Entering " + className + " - stopVinCheck");
        if (vinTask != null) {
            vinTask.cancel();
        }
        vinTask = null;

        if (vinTimer != null) {
            vinTimer.purge();

            vinTimer.cancel();
        }
        vinTimer = null;

        Log.i(EldHelper.logTag, "Exiting " + className + " - stopVinCheck");
    }

    /**
     * Cancels ObdConnectCounter's shared idle timer, not the countdown returned by getIdleTimer.
     */
    public void resetIdleCounter() {

        if (ObdConnectCounter.idleTimer != null) {
            Log.d(EldHelper.logTag, "Idle counter reset");
            ObdConnectCounter.idleTimer.cancel();
        }
    }

    /*
     * Start a timer that checks the driver's hours of service violations every minute
     */
    public void startCheckViolation() {
        Log.i(EldHelper.logTag, "Entering " + className + " - startCheckViolation");
        if (violationTask == null) {
            violationTask = new TimerTask() {

                @Override
                public void run() {

                    UserDbHelper dbHelper = new UserDbHelper(app);

                    if (dbHelper.hasLoggedInUser()) {

                        JSONObject user = dbHelper.getLoggedInUserJson();

                        try {
                            if (!user.getString("firstName").equals("Unidentified")) {

                                if (violationCount == 10) {
                                    violationCount = 0;
                                }

                                getDOSViolation();
                            }
                        } catch (JSONException jsonError) {
                            ErrorLogger.logError(jsonError);
                        }
                    }
                }
            };
        }

        if (violationTimer == null) {
            violationTimer = new Timer();
            violationTimer.schedule(violationTask, 0, 60000L);
        }
        Log.i(EldHelper.logTag, "Exiting " + className + " - startCheckViolation");
    }

    /**
     * Collect recent event logs and pass them to the tracker.
     */
    public void getDOSViolation() {
        Log.i(EldHelper.logTag, "Entering " + className + " - getDOSViolation");
        ArrayList<JSONObject> unsentEvents = diagnostics.getRecentEventLogs(app.getAnalyticsTracker().getLastEventTime());
        app.getAnalyticsTracker().sendEvents(unsentEvents);

        Log.i(EldHelper.logTag, "Exiting " + className + " - getDOSViolation");
    }

}
