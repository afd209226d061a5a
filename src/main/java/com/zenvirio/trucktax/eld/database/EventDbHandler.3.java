package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.util.EldHelper;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

// Database helper for event logs and their edit history.
public class EventDbHandler extends SQLiteOpenHelper {

    private final String databaseName;
    private ArrayList<String> editIds;
    private AppController controller;

    /**
     * Inserts the event log in database
     *
     * @param singleEvent JSONObject
     * @return boolean True-If success. False-If failure
     */
    private boolean insertEventLog(JSONObject singleEvent) {
        boolean isSuccess = true;
        // Try-with-resources closes the database once the insert finishes or fails.
        try (SQLiteDatabase database = EventDbHandler.this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            // A key absent from the JSON is stored as NULL rather than failing the insert.
            values.put("eventSeqId", singleEvent.has("eventSeqId") ? singleEvent.getString("eventSeqId") : null);
            values.put("user", singleEvent.has("user") ? singleEvent.getString("user") : null);
            values.put("ssid", singleEvent.has("ssid") ? singleEvent.getString("ssid") : null);
            values.put("vin", singleEvent.has("vin") ? singleEvent.getString("vin") : null);
            values.put("eventResequenceId", singleEvent.has("eventResequenceId") ? singleEvent.getString("eventResequenceId") : null);
            values.put("recordStatus", singleEvent.has("recordStatus") ? singleEvent.getString("recordStatus") : null);
            values.put("recordOrigin", singleEvent.has("recordOrigin") ? singleEvent.getString("recordOrigin") : null);
            values.put("eventType", singleEvent.has("eventType") ? singleEvent.getString("eventType") : null);
            values.put("eventCode", singleEvent.has("eventCode") ? singleEvent.getString("eventCode") : null);
            values.put("eventDateTime", singleEvent.has("eventDateTime") ? singleEvent.getString("eventDateTime") : null);
            values.put("homeTerminalTime", singleEvent.has("homeTerminalTime") ? singleEvent.getString("homeTerminalTime") : null);
            values.put("vehicleMiles", singleEvent.has("vehicleMiles") ? singleEvent.getString("vehicleMiles") : null);
            values.put("vehicleSpeed", singleEvent.has("vehicleSpeed") ? singleEvent.getString("vehicleSpeed") : null);
            values.put("vehicleHours", singleEvent.has("vehicleHours") ? singleEvent.getString("vehicleHours") : null);
            values.put("engineTime", singleEvent.has("engineTime") ? singleEvent.getString("engineTime") : null);
            values.put("latitude", singleEvent.has("latitude") ? singleEvent.getString("latitude") : null);
            values.put("longitude", singleEvent.has("longitude") ? singleEvent.getString("longitude") : null);
            values.put("distanceCordinates", singleEvent.has("distanceCordinates") ? singleEvent.getString("distanceCordinates") : null);
            values.put("malFuncIndicator", singleEvent.has("malFuncIndicator") ? singleEvent.getString("malFuncIndicator") : null);
            values.put("malFunctionDiagnoseStat", singleEvent.has("malFunctionDiagnoseStat") ? singleEvent.getString("malFunctionDiagnoseStat") : null);
            values.put("ddeIndicator", singleEvent.has("ddeIndicator") ? singleEvent.getString("ddeIndicator") : null);
            values.put("eventComments", singleEvent.has("eventComments") ? singleEvent.getString("eventComments") : null);
            values.put("locationDescription", singleEvent.has("locationDescription") ? singleEvent.getString("locationDescription") : null);
            values.put("checkSumValue", singleEvent.has("checkSumValue") ? singleEvent.getString("checkSumValue") : null);
            values.put("shippingNumber", singleEvent.has("shippingNumber") ? singleEvent.getString("shippingNumber") : null);
            values.put("activeStatus", singleEvent.has("activeStatus") ? singleEvent.getString("activeStatus") : null);
            values.put("createdAt", singleEvent.has("createdAt") ? singleEvent.getString("createdAt") : null);
            values.put("modifiedAt", singleEvent.has("modifiedAt") ? singleEvent.getString("modifiedAt") : null);
            // Both createdBy and modifiedBy are taken from the "user" key, not from separate keys.
            values.put("createdBy", singleEvent.has("user") ? singleEvent.getString("user") : null);
            values.put("modifiedBy", singleEvent.has("user") ? singleEvent.getString("user") : null);
            values.put("companyId", singleEvent.has("companyId") ? singleEvent.getString("companyId") : null);
            values.put("modelnmake", singleEvent.has("modelnmake") ? singleEvent.getString("modelnmake") : null);
            values.put("osversion", singleEvent.has("osversion") ? singleEvent.getString("osversion") : null);
            values.put("firmwareVersion", singleEvent.has("firmwareVersion") ? singleEvent.getString("firmwareVersion") : null);
            values.put("timeZone", singleEvent.has("timeZone") ? singleEvent.getString("timeZone") : null);
            values.put("timeZoneId", singleEvent.has("timeZoneId") ? singleEvent.getString("timeZoneId") : null);
            values.put("accumEngineHours", singleEvent.has("accumEngineHours") ? singleEvent.getString("accumEngineHours") : null);
            values.put("accumEngineMiles", singleEvent.has("accumEngineMiles") ? singleEvent.getString("accumEngineMiles") : null);
            values.put("malFuncDesc", singleEvent.has("malFuncDesc") ? singleEvent.getString("malFuncDesc") : null);
            values.put("certificationDate", singleEvent.has("certificationDate") ? singleEvent.getString("certificationDate") : null);
            // Always marked "complete" whatever syncStatus the input carries.
            values.put("syncStatus", "complete");
            long id = database.insert("st_event_log_el", null, values);
            // SQLite insert returns -1 on failure; any non-positive row id counts as failure.
            if (id <= 0)
                isSuccess = false;
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * get duty status name from its value
     *
     * @param statusValue String
     * @return String
     */
    private String getDutyStatusName2(String statusValue) {
        String returnValue = null;
        // Codes outside "1" to "4" give null; a null argument throws NullPointerException from the
        // switch on a String.
        switch (statusValue) {
            case "1":
                returnValue = "Off Duty";
                break;
            case "2":
                returnValue = "SB";
                break;
            case "3":
                returnValue = "Driving";
                break;
            case "4":
                returnValue = "ODND";
                break;
        }
        return returnValue;
    }

    /**
     * @param homeTerminalTime long
     * @return boolean
     */
    private boolean hasNextEventLog(long homeTerminalTime) {
        boolean result = false;
        Cursor cursor = null;
        SQLiteDatabase database = this.getReadableDatabase();
        try {
            // A missing loginId throws JSONException, which is logged and leaves the result false.
            String userId = controller.getAppConfig().getString("loginId");
            cursor = database.query(
                    "st_event_log_el", null,
                    "homeTerminalTime" + ">=? AND activeStatus=? AND eventType=? AND user=?",
                    new String[]{String.valueOf(homeTerminalTime), "1", "1", userId},
                    null, null, "homeTerminalTime ASC ", "1");
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        Log.d(EldHelper.logTag, "hasNextEventLog-->Param: " + homeTerminalTime + "; Result: " + result);
        return result;
    }

    /**
     * Checks whether the current status is synced to server or not
     *
     * @return boolean True - If any status details is pending
     * False - If all the status details is synced to server
     */
    private boolean isSynced(JSONObject data) {
        // True only when a row for this eventSeqId is still "pending"; no such row, a missing
        // eventSeqId or a query error all give false.
        boolean result = true;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            cursor = database.query("st_event_log_el", null,
                    "eventSeqId" + "=? AND syncStatus=?",
                    new String[]{data.getString("eventSeqId"), "pending"},
                    null, null, null, "1");
            if (cursor.getCount() <= 0) {
                result = false;
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
            result = false;
        } finally {
            if (database != null)
                database.close();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        Log.d(EldHelper.logTag, "isSynced::Result-->" + result);
        return result;
    }

    /**
     * get origin name from its value
     *
     * @param originValue String
     * @return String
     */
    private String getRecordOriginName(String originValue) {
        String result = null;
        // Codes outside "1" to "4" give null; a null argument throws NullPointerException from the
        // switch.
        switch (originValue) {
            case "1":
                result = "Automatic";
                break;
            case "2":
                result = "Driver";
                break;
            case "3":
                result = "Edited By Driver";
                break;
            case "4":
                result = "Unidentified Profile";
                break;
        }
        return result;
    }

    /**
     * Returns the newest edit recorded against this event id, or null when none exists or a JSON
     * error occurs.
     */
    private JSONObject getEditHistoryLogDataById(long eventId) {
        JSONObject result = null;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "event_log_edit_history", null, "(editType=? OR editType=? OR editType=? )",
                    new String[]{
                            "split-" + eventId,
                            "dutyStatus-" + eventId,
                            "delete-" + eventId
                    },
                    null, null, "createdAt desc");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new JSONObject();
                // The edit type is stored as "<kind>-<eventId>", so the prefix is the kind, e.g.
                // "dutyStatus-42" gives "dutyStatus".
                String editType = cursor.getString(cursor.getColumnIndex("editType")).split("-")[0];
                result.put("type", editType);
                switch (editType) {
                    case "split":
                        // The object is replaced by what getSplitList returns, so the keys added
                        // after the switch go onto that returned object.
                        result = getSplitList(result, cursor.getString(cursor.getColumnIndex("eventSeqId")));
                        break;
                    case "dutyStatus":
                        String eventCode = cursor.getString(cursor.getColumnIndex("eventCode"));
                        // Blank or null code and location values are left out of the result
                        // instead of being stored as empty keys.
                        if (eventCode != null && eventCode.trim().length() > 0)
                            result.put("eventCode", eventCode);
                        String lDesc = cursor.getString(cursor.getColumnIndex("locationDescription"));
                        if (lDesc != null && lDesc.trim().length() > 0)
                            result.put("locationDescription", lDesc);
                        break;
                    case "delete":
                        result.put("delete", "This log has been deleted.");
                        break;
                }
                result.put("eventSeqId", cursor.getString(cursor.getColumnIndex("eventSeqId")));
                // The history row's own "id" key, which deleteEditedEventHistory takes to remove
                // this row.
                result.put("eventSeqTempId", cursor.getString(cursor.getColumnIndex("id")));
                result.put("eventComments", cursor.getString(cursor.getColumnIndex("eventComments")));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            database.close();
        }
        Log.d(EldHelper.logTag, "getEditHistoryLogDataById Result: " + result);
        return result;
    }

    /**
     * Removes one history row by its primary key, not by event id.
     */
    private void deleteEditedEventHistory(String recordId) {
        try (SQLiteDatabase database = getReadableDatabase()) {
            long result = database.delete("event_log_edit_history", "id=?", new String[]{recordId});
            Log.d(EldHelper.logTag, "deleteEditedEventHistory-->Result: " + result);
        } catch (SQLException e) {
            ErrorLogger.logError(e);
        }
    }

    private boolean hasEditHistory2(long id) {
        boolean hasValue = false;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        String query = "CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, " +
                "eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, " +
                "vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, " +
                "malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, " +
                "checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, " +
                "companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, " +
                "accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);";
        try {
            cursor = database.query(
                    "event_log_edit_history", null,
                    "syncStatus=? AND (editType =? OR editType =? OR editType=? )",
                    new String[]{
                            "pending",
                            "split-" + id,
                            "dutyStatus-" + id,
                            "delete-" + id
                    },
                    null, null, null);
            if (cursor.getCount() > 0)
                hasValue = true;
        } catch (SQLiteException e) {
            // A query failure here creates the history table if it does not exist yet, so later
            // calls can query it; this call still returns false.
            database.execSQL(query);
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            database.close();
        }
        Log.d(EldHelper.logTag, "hasEditHistory Result: " + hasValue);
        return hasValue;
    }

    /**
     * Marks every history row whose eventSeqId matches as "error"; the logged count is the number
     * of rows changed.
     */
    private void updateParentLog(String id) {
        ContentValues values = new ContentValues();
        try (SQLiteDatabase database = getWritableDatabase()) {
            values.put("syncStatus", "error");
            long result = database.update(
                    "event_log_edit_history",
                    values,
                    "eventSeqId=?", new String[]{id}
            );
            Log.d(EldHelper.logTag,
                    "Split-->updateParentLog-->" + result
            );
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
    }
}
