/*
 * Builds one electronic-log event record from a JSON payload, live OBD readings, a location fix
 * and stored user settings, and inserts it through EventDbHandler. A caller first calls
 * buildEventPayload with a flow name; it maps that name to record status, origin, event type and
 * event code ids and keeps the payload as pendingEvent. submitEvent then runs captureReadings on
 * that payload and passes this object to insertDutyStatusEvent, which reads it through the
 * getters. The constructor loads company and login fields from the app configuration, and
 * reloadUserInfo or an empty login repeats that. The static appVersion, ssid and formattedReading
 * are shared by every instance and overwritten by each call that sets them.
 */
package com.zenvirio.trucktax.eld.events;

import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.DatabaseHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.DiagnosticLogger;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

import java.text.DecimalFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DutyStatusEvent {

    /**
     * Static, so the latest captureReadings call on any instance decides its value: the firmware
     * version preference followed by a fixed build suffix.
     */
    public static String appVersion;
    public static String unusedText = "";
    /**
     * Static; updateSsid refreshes it from preferences, falling back to "Not Available" when
     * nothing has been stored.
     */
    public static String ssid = "";
    /**
     * Static copy of the latest getFormattedReading result, shared by all instances.
     */
    public static String formattedReading;
    private int eventCode;
    private String locationStatus;
    private String locationCode;
    private String vehicleId;
    private String userLogin;
    private String loadId;
    /**
     * Per-instance and only incremented in the constructor, so it is 1 after construction.
     * captureReadings turns that into a true malfunctionIndicator before the payload's own value
     * replaces it.
     */
    private int constructCount = 0;
    private int companyId;
    private long recordStatus;
    private long recordOrigin;
    private int eventType;
    private String checkSum;
    private String eventComments;
    private String locationDescription;
    private long eventId;
    private boolean valid;
    private long durationMillis;
    private boolean malfunctionIndicator = false;
    private boolean ddeIndicator = false;
    /**
     * Not reset at the start of captureReadings; it is zeroed only inside the missing-data check,
     * so a capture that skips that check keeps the previous capture's count.
     */
    private int missingDataCount = 0;
    private String eventSeqId;
    private long eventTime;
    private String eventTimeText;
    private String driverLogin;
    private String userName;
    private String diagnosticStatus;
    private String timeStamp;
    private String certificationDate;
    private String ignitionState;
    private String formattedMiles;
    private String formattedHours;
    private long epochSeconds;
    private String formattedRpm;
    /**
     * Source of configuration, preferences and the reconnect timer for every method here.
     */
    private AppController app;
    /**
     * Receives flags and a description when captureReadings finds OBD fields missing; exposed
     * through getDutyStatusStore.
     */
    private DiagnosticLogger dutyStatusStore;
    /**
     * Used only to fetch the last location event time in the fallback location branch.
     */
    private EventDbHandler eventHelper;

    /**
     * Set by buildEventPayload and read by captureReadings; it stays null until buildEventPayload
     * has run.
     */
    private JSONObject pendingEvent;

    /**
     * The instance has its user fields once this returns, but buildEventPayload still has to run
     * before submitEvent.
     */
    public DutyStatusEvent(AppController app) {
        Log.i(EldHelper.logTag, "StEventDutyStatusEds - start eld object");
        this.app = app;
        this.dutyStatusStore = new DiagnosticLogger(app);
        this.eventHelper = new EventDbHandler(app);
        this.loadUserInfo();
        constructCount++;
    }

    /**
     * Fills companyId and the three login fields, doing nothing when the configuration is null.
     * The first assignments use the login id, or "" and "anonymous" without one. The rule details
     * stored under a key built from the user id then decide whether those values stay or are
     * replaced by the company id with "D0" appended.
     */
    private void loadUserInfo() {
        JSONObject userInfo = app.getAppConfig();
        if (userInfo != null) {
            Log.i(EldHelper.logTag, "User Reading: " + userInfo.toString());
            try {
                companyId = userInfo.has("companyId") ? userInfo.getInt("companyId") : 0;
                userLogin = userInfo.has("loginId") ? userInfo.getString("loginId") : "";
                userName = userInfo.has("loginId") ? userInfo.getString("loginId") : "anonymous";
                driverLogin = userInfo.has("loginId") ? userInfo.getString("loginId") : "anonymous";

                // If the stored rule details cannot be parsed, or the configuration has no userId,
                // the JSONException is caught below and the login-based values set above remain.
                JSONObject ruleDetails = new JSONObject(app.getPreferences().getString("ruleDetails`" + app.getAppConfig().getString("userId"), ""));
                Log.d(EldHelper.logTag, "RuleDetails: " + ruleDetails.toString());

                // Login-based values apply unless exceptContinuousHours is present and reads
                // exactly "true"; getString turns a boolean true into "true", so that counts too,
                // while "TRUE" does not.
                if (!ruleDetails.has("exceptContinuousHours") || !ruleDetails.getString("exceptContinuousHours").equals("true")) {
                    Log.d(EldHelper.logTag, "excempt_continuous_hours: False");
                    userLogin = userInfo.has("loginId") ? userInfo.getString("loginId") : "";
                    userName = userInfo.has("loginId") ? userInfo.getString("loginId") : "anonymous";
                    driverLogin = userInfo.has("loginId") ? userInfo.getString("loginId") : "anonymous";
                } else {
                    Log.d(EldHelper.logTag, "exceptContinuousHours: " + ruleDetails.getString("exceptContinuousHours"));
                    // Example: companyId 42 gives "42D0" for all three fields, and a missing
                    // companyId gives "0D0"; getString converts a numeric id to its text.
                    userLogin = userInfo.has("companyId") ? userInfo.getString("companyId") : "0";
                    userLogin = userLogin + "D0";
                    userName = userLogin;
                    driverLogin = userLogin;
                }
            } catch (JSONException ex) {
                // Fields assigned before the failure keep their new values; nothing is rethrown.
                ErrorLogger.logError(ex);
            }
        }
    }

    private void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    /**
     * Copies payload values and live readings into fields so the insert can read them through the
     * getters. Order matters: the indicator values set first are replaced by payload values, and
     * the missing-data check at the end can then force ddeIndicator back to true.
     */
    private void captureReadings(JSONObject pendingEvent) {
        // Provisional values only; both are replaced from the payload further down.
        ddeIndicator = (missingDataCount != 0);
        malfunctionIndicator = (constructCount != 0);

        // Example: a stored firmwareVersion of 7 gives "7 - 1.9.31 - ELD"; with no stored value
        // the text starts with "0".
        appVersion = app.getPreferences().getLong("firmwareVersion", 0L) + " - 1.9.31";
        // The literal never starts with "aobrd", so the suffix added is always " - ELD".
        appVersion += !"eldexample".startsWith("aobrd") ? " - ELD" : " - AOBRD";
        Log.d(EldHelper.logTag, "captureReadings-->version: " + appVersion);

        // "###.##" keeps at most two fraction digits and drops trailing zeros: 12.346 becomes
        // "12.35", 12.5 stays "12.5" and 0.0 becomes "0". The decimal separator follows the
        // default locale.
        DecimalFormat df = new DecimalFormat("###.##");
        valid = true;

        // Field names do not match their sources: ignitionState holds the speed (stream field 3),
        // formattedRpm the engine hours (field 6), formattedMiles the trip distance (field 5) and
        // formattedHours the trip time (field 7). A null reading is formatted as 0.
        ignitionState = String.valueOf(ObdStream.getOdometer());
        // A reading that is not a number makes parseDouble throw NumberFormatException, which this
        // method does not catch.
        formattedRpm = ObdStream.getSpeed() != null ? ObdStream.getSpeed() : "0.0";
        formattedRpm = df.format(Double.parseDouble(formattedRpm));
        formattedMiles = ObdStream.getVoltage() != null ? ObdStream.getVoltage() : "0.0";
        formattedMiles = df.format(Double.parseDouble(formattedMiles));
        formattedHours = ObdStream.getTemperature() != null ? ObdStream.getTemperature() : "0.0";
        formattedHours = df.format(Double.parseDouble(formattedHours));

        // Whole seconds, truncated: 5,999 ms gives 5.
        epochSeconds = System.currentTimeMillis() / 1000L;

        // OBD coordinates are used only while the stream is active and neither is "-". The fused
        // fix is used only when both OBD values are "-". One "-" with the other present, or no
        // fused fix, falls through to the letter-code branch.
        if (app.isObdStreaming() && !ObdStream.getLatitude().equals("-") && !ObdStream.getLongitude().equals("-")) {
            // In both coordinate branches locationCode takes the latitude and locationStatus the
            // longitude.
            locationCode = ObdStream.getLatitude();
            locationStatus = ObdStream.getLongitude();
        } else if (FusedLocationTracker.hasLocation()
                && ObdStream.getLatitude().equals("-") && ObdStream.getLongitude().equals("-")) {
            locationCode = FusedLocationTracker.getLatitude();
            locationStatus = FusedLocationTracker.getLongitude();
        } else {
            // No live position: mark as manual, stale or missing location
            long lastLocationTime = eventHelper.getEventTimeBoundary(true, "L");
            long yesterday = System.currentTimeMillis() - AppConstants.oneDayMs;

            if (pendingEvent.has("locationDescription")) {
                locationCode = locationStatus = "M";
            } else {

                // Example: with a one-day window, a last location 30 hours back gives "X" and one
                // 2 hours back gives "E".
                if (lastLocationTime < yesterday) {
                    locationCode = locationStatus = "X";
                } else {
                    locationCode = locationStatus = "E";
                }
            }
        }

        try {
            // One millisecond timestamp feeds eventTime, eventId, eventTimeText, timeStamp and the
            // default certificationDate, so they all agree.
            Calendar calendar = Calendar.getInstance();
            long timestamp = calendar.getTimeInMillis();

            durationMillis = 0;

            // Each key falls back to 0, "" or "0" when absent. A key holding the wrong type throws
            // JSONException, which stops the remaining assignments.
            recordStatus = pendingEvent.has("recordStatus") ? pendingEvent.getLong("recordStatus") : 0L;
            recordOrigin = pendingEvent.has("recordOrigin") ? pendingEvent.getLong("recordOrigin") : 0L;
            eventType = pendingEvent.has("edsEventType") ? pendingEvent.getInt("edsEventType") : 0;
            eventCode = pendingEvent.has("eventCode") ? pendingEvent.getInt("eventCode") : 0;
            // Replaces the provisional value set at the top; a payload without the key yields
            // false.
            malfunctionIndicator = pendingEvent.has("malFuncIndicator") && pendingEvent.getBoolean("malFuncIndicator");
            diagnosticStatus = pendingEvent.has("malFunctionDiagnoseStat") ? pendingEvent.getString("malFunctionDiagnoseStat") : "";
            ddeIndicator = pendingEvent.has("ddeIndicator") && pendingEvent.getBoolean("ddeIndicator");
            eventSeqId = pendingEvent.has("edsEventSeqId") ? pendingEvent.getString("edsEventSeqId") : "0";
            setEventTime(timestamp);
            // The offset from DateTimeUtils plus the capture time, so two captures in the same
            // millisecond with the same offset get the same id.
            setEventId(DateTimeUtils.getHomeTerminalOffset(app) + timestamp);
            eventComments = pendingEvent.has("eventComments") ? pendingEvent.getString("eventComments") : "";
            locationDescription = pendingEvent.has("locationDescription") ? pendingEvent.getString("locationDescription") : "";
            checkSum = pendingEvent.has("checkSumValue") ? pendingEvent.getString("checkSumValue") : "";

            LoadSheetDbHelper loadsTable = new LoadSheetDbHelper(app);

            JSONObject activeLoad = loadsTable.getStartedTrip();
            // Falls back to "0" when the started trip has no loadId key.
            loadId = activeLoad.has("loadId") ? activeLoad.getString("loadId") : "0";

            eventTimeText = String.valueOf(timestamp);
            timeStamp = String.valueOf(timestamp);
            // Without a certificationDate in the payload, the capture time in milliseconds is used
            // as its text.
            certificationDate = pendingEvent.has("certificationDate") ? pendingEvent.getString("certificationDate") : String.valueOf(timestamp);

            // Only the text "false", in any case, enables the missing-data check below; a missing
            // key gives "" and skips it.
            String exempt_status = (app.getAppConfig().has("exemptStatus") ? app.getAppConfig().getString("exemptStatus") : "");
            Log.d("Excempt Stat", exempt_status);

            // Only event type ids 1 and 3 go through the malfunction reset, the missing-data check
            // and the login reload.
            if (eventType == 1 || eventType == 3) {

                // Cleared on each such capture, so it ends true only if this capture finds a blank
                // field.
                dutyStatusStore.malfunctionActive = false;
                if (exempt_status.equalsIgnoreCase("false")) {

                    StringBuilder debugText = new StringBuilder();
                    missingDataCount = 0;
                    // Needs more than six entries although only indices 0, 3, 4 and 5 are read; a
                    // shorter list skips every check and leaves the count at 0. Each entry that is
                    // empty after trim adds one to missingDataCount and sets its own flag on
                    // dutyStatusStore together with malfunctionActive.
                    if (ObdStream.getData().size() > 6) {
                        if (ObdStream.getData().get(0).trim().length() == 0) {
                            debugText.append("engineStatus, ");
                            missingDataCount++;
                            dutyStatusStore.dataEventActive = true;
                            dutyStatusStore.malfunctionActive = true;
                        }

                        if (ObdStream.getData().get(3).trim().length() == 0) {
                            debugText.append("motionStatus, ");
                            missingDataCount++;
                            dutyStatusStore.logPending = true;
                            dutyStatusStore.malfunctionActive = true;

                        }
                        if (ObdStream.getData().get(4).trim().length() == 0) {
                            debugText.append("vehicleMiles, ");
                            missingDataCount++;
                            dutyStatusStore.logSent = true;
                            dutyStatusStore.malfunctionActive = true;
                        }
                        if (ObdStream.getData().get(5).trim().length() == 0) {
                            debugText.append("engineHours");
                            missingDataCount++;
                            dutyStatusStore.logCleared = true;
                            dutyStatusStore.malfunctionActive = true;
                        }
                    }
                    // Example: entries 3 and 5 blank give a count of 2 and "Missing Data :
                    // motionStatus, engineHours". The description is written whenever the check
                    // runs, including with a short data list.
                    dutyStatusStore.description = "Missing Data : " + debugText.toString();
                }

                // Overrides a false ddeIndicator from the payload whenever the count is above
                // zero.
                if (missingDataCount > 0) {
                    ddeIndicator = true;
                }

                Log.d(EldHelper.logTag, "User: " + userLogin);
                // Retries loading the user when the login is still null or empty, for example when
                // the configuration was null at construction.
                if (userLogin == null || userLogin.length() == 0) {
                    this.loadUserInfo();
                }
            }

        } catch (JSONException ex) {
            // A JSON error part-way through leaves earlier fields with this capture's values and
            // later ones with the previous capture's.
            ErrorLogger.logError(ex);
        }
    }

    private void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /**
     * Read from the payload's malFunctionDiagnoseStat entry; "" when absent.
     */
    public String getDiagnosticStatus() {
        return diagnosticStatus;
    }

    public String getFormattedMiles() {
        return formattedMiles;
    }

    public String getFormattedHours() {
        return formattedHours;
    }

    public String getCertificationDate() {
        return certificationDate;
    }

    public DiagnosticLogger getDutyStatusStore() {
        return dutyStatusStore;
    }

    /**
     * Re-reads configuration and rule details, overwriting any values given through the login and
     * name setters.
     */
    public void reloadUserInfo() {
        this.loadUserInfo();
    }

    /**
     * Captures readings from the pending payload, then inserts. A JSONException during the insert
     * is logged and counts as not logged. Only a successful insert of event type 1 sets the
     * reconnect timer's engineStarted flag, on which it reloads the last duty change time.
     */
    public void submitEvent() {
        // Requires buildEventPayload to have run first; with pendingEvent null, the has calls in
        // captureReadings throw NullPointerException, which is not caught.
        this.captureReadings(pendingEvent);

        // A new handler for each submit, separate from the eventHelper field.
        EventDbHandler eventTable = new EventDbHandler(app);

        boolean eventLogged = false;
        try {
            Log.d(EldHelper.logTag, "Other events");
            eventLogged = eventTable.insertDutyStatusEvent(this);
        } catch (JSONException ex) {
            ErrorLogger.logError(ex);
        }

        // eventType was just set by captureReadings from the payload's edsEventType.
        if (eventLogged && eventType == 1) {
            app.getReconnectTimer().engineStarted = true;
        }
    }

    public void setUserLogin(String value) {
        userLogin = value;
    }

    /**
     * Fills payload with lookup ids for a named flow and keeps it as pendingEvent for the next
     * submitEvent. Each id comes from DatabaseHelper.getIdByCode(code, category). Flows ending in
     * "_automatic" and the power-up, shut-down, sp, malfunction and data-diagnostic flows get
     * origin "AE"; the rest get "ED".
     */
    public void buildEventPayload(JSONObject payload, String eventFlow) {
        // A null payload is replaced by a new object, so the caller's reference never sees the
        // ids; they are reachable only through this instance.
        if (payload == null) {
            payload = new JSONObject();
        }

        DatabaseHelper helper = new DatabaseHelper(this.app);

        try {
            // Put for every flow, including names that match no case.
            payload.put("recordStatus", helper.getIdByCode("AC", "status"));

            // Switching on a null String throws NullPointerException, so eventFlow must not be
            // null; an unknown name matches no case and leaves only recordStatus set.
            switch (eventFlow) {
                // Paired cases differ only in origin: "driving" and "driving_automatic" both use
                // type "D" and code "DDR".
                case "driving":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DDR", "eventCode"));

                    break;
                case "driving_automatic":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DDR", "eventCode"));
                    break;
                case "odNotDriving":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DND", "eventCode"));
                    break;
                case "odNotDriving_automatic":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DND", "eventCode"));
                    break;
                case "waiting":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DWT", "eventCode"));
                    break;
                case "offDuty":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DOD", "eventCode"));
                    break;
                case "offDuty_automatic":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DOD", "eventCode"));
                    break;
                case "sleeperBerth":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DSB", "eventCode"));
                    break;
                case "sleeperBerth_automatic":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("D", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("DSB", "eventCode"));
                    break;
                case "yardMoves":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("A", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("AIY", "eventCode"));
                    break;
                case "personalUse":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("A", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("AIC", "eventCode"));
                    break;
                case "default_automatic":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("A", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("AIP", "eventCode"));
                    break;
                case "default":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("A", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("AIP", "eventCode"));
                    break;
                case "dataDiagnosticCleared":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("M", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("MDC", "eventCode"));

                    // The diagnostic code comes from the payload's own malfunctionDiagnoseStat
                    // entry, looked up in the "diagnoseEvent" category, so the caller must put it
                    // in before this call; otherwise an empty code is looked up.
                    payload.put("malfunctionDiagnostic", helper.getIdByCode(payload.has("malfunctionDiagnoseStat") ? payload.getString("malfunctionDiagnoseStat") : "", "diagnoseEvent"));
                    break;
                case "dataDiagnosticLogged":
                    Log.i("CASE", "dataDiagnosticLogged");
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("M", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("MDL", "eventCode"));

                    payload.put("malfunctionDiagnostic", helper.getIdByCode(payload.has("malfunctionDiagnoseStat") ? payload.getString("malfunctionDiagnoseStat") : "", "diagnoseEvent"));
                    break;
                case "malfunctionLogged":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("M", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("MEL", "eventCode"));

                    // Same diagnostic lookup as the two data-diagnostic cases above.
                    payload.put("malfunctionDiagnostic", helper.getIdByCode(payload.has("malfunctionDiagnoseStat") ? payload.getString("malfunctionDiagnoseStat") : "", "diagnoseEvent"));
                    break;
                case "malfunctionCleared":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("M", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("MEC", "eventCode"));

                    payload.put("malfunctionDiagnostic", helper.getIdByCode(payload.has("malfunctionDiagnoseStat") ? payload.getString("malfunctionDiagnoseStat") : "", "diagnoseEvent"));
                    break;
                case "login_automatic":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("L", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("LIN", "eventCode"));
                    break;
                case "login":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("L", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("LIN", "eventCode"));
                    break;
                case "logout_automatic":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("L", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("LOU", "eventCode"));
                    break;
                case "logout":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("L", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("LOU", "eventCode"));
                    break;
                // Power-up, shut-down and sp flows always get the automatic origin; the
                // conventional or reduced variant only changes the event code.
                case "powerUpConventionalLocation":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("E", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("EPC", "eventCode"));
                    break;
                case "powerUpReducedLocation":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("E", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("EPR", "eventCode"));
                    break;
                case "shutDownConventionalLocation":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("E", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("ESC", "eventCode"));
                    break;
                case "shutDownReducedLocation":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("E", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("ESR", "eventCode"));
                    break;
                case "spConventionalLocation":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("I", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("ILC", "eventCode"));
                    break;
                case "spReducedLocation":
                    payload.put("recordOrigin", helper.getIdByCode("AE", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("I", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("ILR", "eventCode"));
                    break;
                // Both certification flows share type "C" and the manual origin; only the event
                // code differs.
                case "driverCertificationPending":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("C", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("C1C", "eventCode"));
                    break;
                case "driverCertificationResubmit":
                    payload.put("recordOrigin", helper.getIdByCode("ED", "origin"));
                    payload.put("edsEventType", helper.getIdByCode("C", "eventType"));
                    payload.put("eventCode", helper.getIdByCode("CNC", "eventCode"));
                    break;
            }
        } catch (JSONException ex) {
            // Ids put before the failure stay in the payload.
            ErrorLogger.logError(ex);
        }

        // Stored even after a failure or an unknown flow, so submitEvent uses whatever ids were
        // put.
        this.pendingEvent = payload;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setDriverLogin(String driverName) {
        this.driverLogin = driverName;
    }

    public long getEventId() {
        return eventId;
    }

    /**
     * Stores the name only when it contains the first marker or starts with "B-", after
     * EldHelper.trimQuotes strips it; any other value, including null, keeps the stored one.
     * Either way the static ssid is then read back from preferences.
     */
    public void updateSsid(String newSsid) {
        if (newSsid != null && (newSsid.contains("IOSiX ELD: ") || newSsid.startsWith("B-"))) {
            newSsid = EldHelper.trimQuotes(newSsid);

            app.getPreferences().putString("ssid", newSsid);
        }

        ssid = app.getPreferences().getString("ssid", "Not Available");
    }

    public String getLocationDescription() {
        return locationDescription;
    }

    public boolean isMalfunctionIndicator() {
        return malfunctionIndicator;
    }

    public String getLoadId() {
        return loadId;
    }

    public long getRecordOrigin() {
        return recordOrigin;
    }

    public boolean isValid() {
        return valid;
    }

    public int getEventType() {
        return eventType;
    }

    public String getFormattedRpm() {
        return formattedRpm;
    }

    public long getRecordStatus() {
        return recordStatus;
    }

    public String getEventSeqId() {
        return eventSeqId;
    }

    public boolean isDdeIndicator() {
        return ddeIndicator;
    }

    public String getEventTimeText() {
        return eventTimeText;
    }

    /**
     * Formats ObdStream.getRpm() like the readings in captureReadings and stores the result in the
     * static formattedReading: "1500.256" gives "1500.26" and null gives "0". It reads the stream
     * on every call rather than using a captured value.
     */
    public String getFormattedReading() {
        DecimalFormat df = new DecimalFormat("###.##");

        String reading = ObdStream.getRpm() != null ? ObdStream.getRpm() :  "0.0";
        formattedReading = df.format(Double.parseDouble(reading));

        return formattedReading;
    }

    public int getEventCode() {
        return eventCode;
    }

    public String getLocationStatus() {
        return locationStatus;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public int getCompanyId() {
        return companyId;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public String getUserLogin() {
        return userLogin;
    }

    public String getEventComments() {
        return eventComments;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public String getIgnitionState() {
        return ignitionState;
    }

    /**
     * Boxed from the primitive field, so it never returns null; 0 before the first capture.
     */
    public Long getEpochSeconds() {
        return epochSeconds;
    }
}
