package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite helper for the event log (st_event_log_el) and its edit history (event_log_edit_history).
 * Most methods log failures through ErrorLogger and return fallback values instead of throwing.
 */
public class EventDbHandler extends SQLiteOpenHelper {

    private static int instanceCount;
    private final String databaseName;
    private ArrayList<String> editIds;
    private ArrayList<String> columnNames;
    private long[] durations;

    /**
     * Read by getLastModeOfDriving, saveUnidentifiedLogs and saveSplitHistory for the login id and
     * to start syncing, so it must be set before those run.
     */
    private AppController appController;

    /**
     * Returns the homeTerminalTime of the newest event with eventType 7, eventCode 1 when diagErr
     * is true or 3 otherwise, and the given malFunctionDiagnoseStat. Returns -1 when no row
     * matches, and 0 when the column is absent or the query throws, so callers can tell "none
     * logged" from a failure.
     */
    public long getEventTimeBoundary(boolean diagErr, String statusCode) {
        long eventTime = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        // Argument order must follow the placeholders: eventType, eventCode,
        // malFunctionDiagnoseStat.
        String[] args = new String[]{"7", (diagErr) ? "1" : "3", statusCode};

        Cursor cursor = null;
        try {
            // fetch the latest event log by status (eventType='7', eventCode='1/3', given diagnose status)
            cursor = db.query("st_event_log_el", new String[]{"homeTerminalTime"}, "eventType =? and eventCode =? and malFunctionDiagnoseStat =?", args, null, null, "homeTerminalTime DESC", "1");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                int timeIndex = cursor.getColumnIndex("homeTerminalTime");
                if (timeIndex > -1) {
                    eventTime = cursor.getLong(timeIndex);
                    Timestamp ts = new Timestamp(eventTime);
                    Log.d(EldHelper.logTag, "last unidentified diagnostic logged time " + ts);
                } else {
                    eventTime = 0;
                }
            }
        } catch (Exception e) {
            // Failures return 0 rather than -1, which keeps them apart from the no-match result.
            eventTime = 0;
            ErrorLogger.logError(e);
        } finally {
            // Closed in finally so the cursor is released even when the query or the read throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventTime;
    }

    /**
     * Method to get last logged mode of driving from the database
     *
     * @return event code of the last mode of driving event if found. Else "0"
     */
    public String getLastModeOfDriving() {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - getLastModeOfDriving");
        String mod = "0";
        JSONObject appConfig = appController.getAppConfig();

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Picks the newest eventType 3 row for the logged-in user. A missing loginId in the
            // app config throws into the generic catch, which yields "0".
            Cursor cursor = db.query("st_event_log_el", new String[]{"eventCode", "homeTerminalTime"}, "eventType =? and user =?", new String[]{"3", appConfig.getString("loginId")}, null, null, "homeTerminalTime DESC", "1");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                mod = cursor.getString(cursor.getColumnIndex("eventCode"));
                cursor.close();
            }
        } catch (SQLException err) {
            ErrorLogger.logError(err);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            mod = "0";
        }
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - getLastModeOfDriving");
        return mod;
    }


    /**
     * Method to get unidentified data
     *
     * @param user  userid in a long value
     * @return list of json objects with unidentified data, null if the query fails
     */
    public List<JSONObject> getUnidentifiedLogs(long user) {
        List<JSONObject> resultArray = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        Log.d(EldHelper.logTag, "getUnidentifiedLogs : param-->" + user);
        // The user column is matched against the id with "D0" appended, so user 42 matches rows
        // stored as "42D0". Only rows with syncStatus pending or complete are returned, oldest
        // homeTerminalTime first.
        try {
            // fetch all unidentified event logs of user
            cursor = db.query("st_event_log_el", new String[]{"eventSeqId", "eventCode", "homeTerminalTime", "locationDescription", "vehicleMiles", "vehicleHours",
                    "recordOrigin", "syncStatus"}, "user=? AND syncStatus IN(?,?) ", new String[]{user + "D0", "pending", "complete"}, null, null, "homeTerminalTime", null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("eventSeqId", cursor.getString(cursor.getColumnIndex("eventSeqId")));
                        // get status name by defined code.
                        json.put("status", getDutyStatusName2(cursor.getString(cursor.getColumnIndex("eventCode"))));
                        json.put("location", cursor.getString(cursor.getColumnIndex("locationDescription")));
                        json.put("time", DateTimeUtils.formatLocalTime(cursor.getLong(cursor.getColumnIndex("homeTerminalTime")), "MM/dd/yyyy HH:mm"));
                        // get record origin name by defined code.
                        json.put("origin", getRecordOriginName(cursor.getString(cursor.getColumnIndex("recordOrigin"))));
                        json.put("syncStatus", cursor.getString(cursor.getColumnIndex("syncStatus")));
                        json.put("isChecked", false);
                        // eventSeqId is read again as a long for the history lookup, while the
                        // JSON keeps its string form.
                        json.put("hasHistory", hasEditHistory(cursor.getLong(cursor.getColumnIndex("eventSeqId"))));
                        Log.d(EldHelper.logTag, "getUnidentifiedLogs : " + json.toString());
                        resultArray.add(json);
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            db.execSQL("st_event_log_el");
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
        return resultArray;
    }

    /**
     * Method to find whether the user has any synced event log of event type 1
     *
     * @param user      userId as String
     * @return true if finds any such log for the user. else false
     */
    public boolean needEventLogs(String user) {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - needEventLogs");
        boolean result = false;
        // Both the database and the cursor are closed by try-with-resources when the method
        // leaves.
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            // execute select query to get event logs with event type '1', user id and sync status 'complete'
            try (Cursor cursor = db.query("st_event_log_el", new String[]{"eventSeqId"}, "user = ? and eventType =? and syncStatus =?", new String[]{user, "1", "complete"}, null, null, null, "1")) {
                if (cursor != null) {
                    // if count of logs greater than 0 get true else get false
                    result = cursor.getCount() > 0;
                }
            }
            catch (SQLException err) {
                ErrorLogger.logError(err);
            }
        } catch (SQLException err) {
            ErrorLogger.logError(err);
        }
        Log.d(EldHelper.logTag, "needEventLogs Result: " + result);
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - needEventLogs");
        return result;
    }

    /**
     * Method to mark an entry of the event_log_edit_history table as complete and update the
     * respective event log.
     *
     * @param id,        is row id of an entry to event_log_edit_history table
     * @param eventSeqId is an eventSeqId of the deleted eventlog
     * @return true if successfully reset values, false for otherwise.
     */
    public boolean updateDeletedEventLog(String id, String eventSeqId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("syncStatus", "complete");
        values.put("modifiedAt", Calendar.getInstance().getTimeInMillis());
        // The history row is marked complete first, with modifiedAt in epoch milliseconds. The
        // event log is only touched when this update changed at least one row.
        boolean result = db.update("event_log_edit_history", values, "id=?", new String[]{id}) > 0;
        if (result) {
            JSONObject eventLog = this.getEventDetailsByEventSeqId(eventSeqId);
            // When no event log matches eventSeqId, nothing is deactivated and the method still
            // returns true from the history update.
            if (eventLog != null) {
                Log.d(EldHelper.logTag, "updateDeletedEventLog-->getEventDetailsByEventSeqId Result: " + eventLog.toString());
                // update the event log itself
                result = this.deactivateEventLog(eventSeqId);
                Log.d(EldHelper.logTag, "updateEventLog-->updateDsInEventLog Result: " + result);
            }
        }
        Log.d(EldHelper.logTag, "updateDeletedEventLog Result: " + result);
        return result;
    }

    /**
     * Method to assign unidentified logs to the driver based on their sync status
     *
     * @param logs       array of json objects with details of unidentified logs
     * @param msg, message for edit
     * @return result of the last save attempt
     */
    public boolean saveUnidentifiedLogs(JSONArray logs, String msg) {
        // The returned flag reflects only the last log whose syncStatus was complete or pending.
        // Logs with any other status leave it unchanged, and an empty array returns false.
        boolean result = false;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject object;
            try {
                object = logs.getJSONObject(i);
                // if sync status of a log is 'complete', add a request to the edit history, retrying once on failure
                if (object.getString("syncStatus").equals("complete")) {
                    JSONObject history = new JSONObject();
                    history.put("eventSeqId", object.getString("eventSeqId"));
                    // editType is "dutyStatus-" followed by the event's seq id, e.g.
                    // "dutyStatus-105".
                    history.put("editType", "dutyStatus" + "-" + object.getString("eventSeqId"));
                    history.put("user", appController.getAppConfig().getString("loginId"));
                    history.put("eventComments", msg);
                    result = this.saveEditHistory(history);
                    Log.d(EldHelper.logTag, "1saveUnidentifiedLogs::complete-->" + result);
                    if (!result) {
                        result = this.saveEditHistory(history);
                        Log.d(EldHelper.logTag, "1saveUnidentifiedLogs::complete-->" + result);
                    }
                }
                // if sync status of a log is 'pending', assign it directly or add a request to the edit history
                if (object.getString("syncStatus").equals("pending")) {
                    // When isSynced reports true the log is reassigned directly. Otherwise it goes
                    // through an edit-history request, the same way a complete log does.
                    if (this.isSynced(object)) {
                        result = this.assignUnidentifiedLog(object, msg);
                        Log.d(EldHelper.logTag, "saveUnidentifiedLogs::pending-->" + result);
                        if (!result) {
                            result = this.assignUnidentifiedLog(object, msg);
                            Log.d(EldHelper.logTag, "saveUnidentifiedLogs::pending-->" + result);
                        }
                    } else {
                        JSONObject history = new JSONObject();
                        history.put("eventSeqId", object.getString("eventSeqId"));
                        history.put("editType", "dutyStatus" + "-" + object.getString("eventSeqId"));
                        history.put("user", appController.getAppConfig().getString("loginId"));
                        history.put("eventComments", msg);
                        result = this.saveEditHistory(history);
                        Log.d(EldHelper.logTag, "2saveUnidentifiedLogs::complete-->" + result);
                        if (!result) {
                            result = this.saveEditHistory(history);
                            Log.d(EldHelper.logTag, "2saveUnidentifiedLogs::complete-->" + result);
                        }
                    }
                }
            } catch (JSONException e) {
                // A JSONException skips only the current log, and the loop continues with the next
                // one.
                e.printStackTrace();
            }
        }
        Log.d(EldHelper.logTag, "saveUnidentifiedLogs::Result-->" + result);
        return result;
    }

    /**
     * Method add event split data to database
     *
     * @param object of JSONObject
     * @return true for successfully added, else false
     */
    public boolean saveSplitHistory(JSONObject object) {
        Log.d(EldHelper.logTag, "saveSplitHistory-->" + object.toString());
        boolean result = false;
        try {
            if (object.has("eventSeqId") && object.getString("eventSeqId") != null) {
                // fetch event log by event id
                ContentValues values = new ContentValues();
                // The original event is copied into event_log_edit_history with syncStatus pending
                // before any split is written. If no event is found, nothing is inserted and the
                // method returns false.
                JSONObject eventObj = this.getEventDetailsBySeqId(object.getString("eventSeqId"));
                SQLiteDatabase db = this.getWritableDatabase();
                // insert event log details to event_log_edit_history table
                if (eventObj != null) {
                    values.put("eventSeqId", eventObj.has("eventSeqId") ? eventObj.getString("eventSeqId") : null);
                    values.put("user", eventObj.has("user") ? eventObj.getString("user") : null);
                    values.put("ssid", eventObj.has("ssid") ? eventObj.getString("ssid") : null);
                    values.put("vin", eventObj.has("vin") ? eventObj.getString("vin") : null);
                    values.put("eventResequenceId", eventObj.has("eventResequenceId") ? eventObj.getString("eventResequenceId") : null);
                    values.put("recordStatus", eventObj.has("recordStatus") ? eventObj.getString("recordStatus") : null);
                    values.put("recordOrigin", eventObj.has("recordOrigin") ? eventObj.getString("recordOrigin") : null);
                    values.put("eventType", eventObj.has("eventType") ? eventObj.getString("eventType") : null);
                    values.put("eventDateTime", eventObj.has("eventDateTime") ? eventObj.getString("eventDateTime") : null);
                    values.put("homeTerminalTime", eventObj.has("homeTerminalTime") ? eventObj.getString("homeTerminalTime") : null);
                    values.put("vehicleMiles", eventObj.has("vehicleMiles") ? eventObj.getString("vehicleMiles") : null);
                    values.put("vehicleSpeed", eventObj.has("vehicleSpeed") ? eventObj.getString("vehicleSpeed") : null);
                    values.put("vehicleHours", eventObj.has("vehicleHours") ? eventObj.getString("vehicleHours") : null);
                    values.put("engineTime", eventObj.has("engineTime") ? eventObj.getString("engineTime") : null);
                    values.put("latitude", eventObj.has("latitude") ? eventObj.getString("latitude") : null);
                    values.put("longitude", eventObj.has("longitude") ? eventObj.getString("longitude") : null);
                    values.put("distanceCordinates", eventObj.has("distanceCordinates") ? eventObj.getString("distanceCordinates") : null);
                    values.put("malFuncIndicator", eventObj.has("malFuncIndicator") ? eventObj.getString("malFuncIndicator") : null);
                    values.put("malFunctionDiagnoseStat", eventObj.has("malFunctionDiagnoseStat") ? eventObj.getString("malFunctionDiagnoseStat") : null);
                    values.put("ddeIndicator", eventObj.has("ddeIndicator") ? eventObj.getString("ddeIndicator") : null);
                    values.put("locationDescription", eventObj.has("locationDescription") ? eventObj.getString("locationDescription") : null);
                    values.put("checkSumValue", eventObj.has("checkSumValue") ? eventObj.getString("checkSumValue") : null);
                    values.put("shippingNumber", eventObj.has("shippingNumber") ? eventObj.getString("shippingNumber") : null);
                    values.put("activeStatus", eventObj.has("activeStatus") ? eventObj.getString("activeStatus") : null);
                    // One timestamp serves createdAt and modifiedAt both here and in the split
                    // template. It is stored as a string in the history row and as a long in the
                    // template.
                    long time = Calendar.getInstance().getTimeInMillis();
                    values.put("createdAt", String.valueOf(time));
                    values.put("modifiedAt", String.valueOf(time));
                    // createdBy and modifiedBy both take the event's user.
                    values.put("createdBy", eventObj.has("user") ? eventObj.getString("user") : null);
                    values.put("modifiedBy", eventObj.has("user") ? eventObj.getString("user") : null);
                    values.put("companyId", eventObj.has("companyId") ? eventObj.getString("companyId") : null);
                    values.put("modelnmake", eventObj.has("modelnmake") ? eventObj.getString("modelnmake") : null);
                    values.put("osversion", eventObj.has("osversion") ? eventObj.getString("osversion") : null);
                    values.put("firmwareVersion", eventObj.has("firmwareVersion") ? eventObj.getString("firmwareVersion") : null);
                    values.put("timeZone", eventObj.has("timeZone") ? eventObj.getString("timeZone") : null);
                    values.put("timeZoneId", eventObj.has("timeZoneId") ? eventObj.getString("timeZoneId") : null);
                    values.put("accumEngineHours", eventObj.has("accumEngineHours") ? eventObj.getString("accumEngineHours") : null);
                    values.put("accumEngineMiles", eventObj.has("accumEngineMiles") ? eventObj.getString("accumEngineMiles") : null);
                    values.put("malFuncDesc", eventObj.has("malFuncDesc") ? eventObj.getString("malFuncDesc") : null);
                    values.put("certificationDate", eventObj.has("certificationDate") ? eventObj.getString("certificationDate") : null);
                    values.put("eventCode", eventObj.has("eventCode") ? eventObj.getString("eventCode") : null);
                    // editType and eventComments must be present in object. A missing key throws
                    // into the catch block and no history row is inserted.
                    values.put("editType", object.getString("editType"));
                    values.put("eventComments", object.getString("eventComments"));
                    values.put("syncStatus", "pending");
                    // call insert method with valid key pair values and get result of execution
                    result = db.insert("event_log_edit_history", null, values) > 0;
                    // if successfully add event log into edit history table, insert split event.
                    if (result) {
                        // splitList is parsed from its string form, so it must hold JSON array
                        // text.
                        JSONArray splitList = new JSONArray(object.getString("splitList"));
                        // Per-event fields are cleared so each split entry supplies its own. The
                        // remaining fields act as a shared template, with latitude and longitude
                        // set to the literal "X".
                        eventObj.remove("eventSeqId");
                        eventObj.remove("eventCode");
                        eventObj.remove("eventDateTime");
                        eventObj.remove("homeTerminalTime");
                        eventObj.remove("eventComments");
                        eventObj.remove("locationDescription");
                        eventObj.remove("latitude");
                        eventObj.put("latitude", "X");
                        eventObj.remove("longitude");
                        eventObj.put("longitude", "X");
                        eventObj.remove("createdAt");
                        eventObj.put("createdAt", time);
                        eventObj.remove("modifiedAt");
                        eventObj.put("modifiedAt", time);
                        eventObj.put("editType", object.getString("editType"));
                        result = this.saveSplitDetails(splitList, eventObj);
                    }
                }
            }
        } catch (JSONException e) {
            // Any JSONException from the steps above lands here, including one raised while
            // parsing splitList after the history insert.
            ErrorLogger.logError(e);
            SQLiteDatabase db = this.getWritableDatabase();
            // create event_log_edit_history table if not found in DB storage
            db.execSQL("CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");
            db.close();
        }
        if (result) {
            appController.initiateSyncProcess();
        }
        Log.d(EldHelper.logTag, "saveSplitHistory Result: " + result);
        return result;
    }

}
