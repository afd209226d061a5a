package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import java.util.ArrayList;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper over the st_event_log_el event table and the event_log_edit_history table. Edit-history
 * rows move through the syncStatus values "pending", "complete" and "error".
 */
public class EventDbHandler extends SQLiteOpenHelper {
    private static int databaseVersion;
    private final String databaseName;
    private ArrayList<String> idList;
    private ArrayList<String> seqIdList;
    private long[] idArray;
    private AppController appController;

    /**
     * Matches on the primary key, so at most one row is marked. The logged count is 0 when the id
     * does not exist.
     */
    private void updateEditHistorySyncError(String id, String logPrefix) {
        ContentValues values = new ContentValues();
        try (SQLiteDatabase sqLiteDatabase = this.getWritableDatabase()) {
            values.put("syncStatus", "error");

            long i = sqLiteDatabase.update("event_log_edit_history", values, "id=?",
                    new String[]{id});
            Log.d(EldHelper.logTag, logPrefix + "-->updateEditHistoryData-->" + i);
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Hands an event row to the logged-in user and sets it back to "pending" so it is sent again.
     * Returns true only when at least one row has the event's eventSeqId.
     */
    private boolean assignUnidentifiedLog(JSONObject eventObject, String eventComments) {
        ContentValues values = new ContentValues();
        boolean result = false;
        try (SQLiteDatabase sqLiteDatabase = this.getWritableDatabase()) {
            Calendar calendar = Calendar.getInstance();
            // The same loginId fills both user and modifiedBy, so the row records the new owner as
            // its last editor.
            values.put("user", appController.getAppConfig().getString("loginId"));
            values.put("modifiedBy", appController.getAppConfig().getString("loginId"));
            values.put("modifiedAt", calendar.getTimeInMillis());
            values.put("eventComments", eventComments);
            values.put("syncStatus", "pending");

            // A missing eventSeqId throws JSONException before the update runs, and the method
            // returns false.
            long d = sqLiteDatabase.update("st_event_log_el", values, "eventSeqId =?"
                    , new String[]{eventObject.getString("eventSeqId")});
            if (d > 0) result = true;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "assignUnidentifiedLogs::Result-->" + result);
        return result;
    }

    /**
     * Copies one edit into event_log_edit_history. Returns the new row id, or 0 when reading the
     * JSON or the insert fails.
     */
    private long insertSplitInfo(JSONObject jsonObject) {

        long i = 0;

        try (SQLiteDatabase sqLiteDatabase = this.getWritableDatabase()) {

            ContentValues values = new ContentValues();

            // A key absent from the JSON is stored as SQL NULL, not as an empty string.
            values.put("eventSeqId", jsonObject.has("eventSeqId") ? jsonObject.getString("eventSeqId") : null);
            values.put("user", jsonObject.has("user") ? jsonObject.getString("user") : null);
            values.put("ssid", jsonObject.has("ssid") ? jsonObject.getString("ssid") : null);
            values.put("vin", jsonObject.has("vin") ? jsonObject.getString("vin") : null);
            values.put("eventResequenceId", jsonObject.has("eventResequenceId") ? jsonObject.getString("eventResequenceId") : null);
            values.put("recordStatus", jsonObject.has("recordStatus") ? jsonObject.getString("recordStatus") : null);
            values.put("recordOrigin", jsonObject.has("recordOrigin") ? jsonObject.getString("recordOrigin") : null);
            values.put("eventType", jsonObject.has("eventType") ? jsonObject.getString("eventType") : null);
            values.put("eventDateTime", jsonObject.has("eventDateTime") ? jsonObject.getString("eventDateTime") : null);
            values.put("homeTerminalTime", jsonObject.has("homeTerminalTime") ? jsonObject.getString("homeTerminalTime") : null);
            values.put("vehicleMiles", jsonObject.has("vehicleMiles") ? jsonObject.getString("vehicleMiles") : null);
            values.put("vehicleSpeed", jsonObject.has("vehicleSpeed") ? jsonObject.getString("vehicleSpeed") : null);
            values.put("vehicleHours", jsonObject.has("vehicleHours") ? jsonObject.getString("vehicleHours") : null);
            values.put("engineTime", jsonObject.has("engineTime") ? jsonObject.getString("engineTime") : null);
            values.put("latitude", jsonObject.has("latitude") ? jsonObject.getString("latitude") : null);
            values.put("longitude", jsonObject.has("longitude") ? jsonObject.getString("longitude") : null);
            values.put("distanceCordinates", jsonObject.has("distanceCordinates") ? jsonObject.getString("distanceCordinates") : null);
            values.put("malFuncIndicator", jsonObject.has("malFuncIndicator") ? jsonObject.getString("malFuncIndicator") : null);
            values.put("malFunctionDiagnoseStat", jsonObject.has("malFunctionDiagnoseStat") ? jsonObject.getString("malFunctionDiagnoseStat") : null);
            values.put("ddeIndicator", jsonObject.has("ddeIndicator") ? jsonObject.getString("ddeIndicator") : null);
            values.put("locationDescription", jsonObject.has("locationDescription") ? jsonObject.getString("locationDescription") : null);
            values.put("checkSumValue", jsonObject.has("checkSumValue") ? jsonObject.getString("checkSumValue") : null);
            values.put("shippingNumber", jsonObject.has("shippingNumber") ? jsonObject.getString("shippingNumber") : null);
            values.put("activeStatus", jsonObject.has("activeStatus") ? jsonObject.getString("activeStatus") : null);
            values.put("createdAt", jsonObject.has("createdAt") ? jsonObject.getString("createdAt") : null);
            values.put("modifiedAt", jsonObject.has("modifiedAt") ? jsonObject.getString("modifiedAt") : null);
            // createdBy and modifiedBy both come from "user"; the JSON's own createdBy and
            // modifiedBy are never read.
            values.put("createdBy", jsonObject.has("user") ? jsonObject.getString("user") : null);
            values.put("modifiedBy", jsonObject.has("user") ? jsonObject.getString("user") : null);
            values.put("companyId", jsonObject.has("companyId") ? jsonObject.getString("companyId") : null);
            values.put("modelnmake", jsonObject.has("modelnmake") ? jsonObject.getString("modelnmake") : null);
            values.put("osversion", jsonObject.has("osversion") ? jsonObject.getString("osversion") : null);
            values.put("firmwareVersion", jsonObject.has("firmwareVersion") ? jsonObject.getString("firmwareVersion") : null);
            values.put("timeZone", jsonObject.has("timeZone") ? jsonObject.getString("timeZone") : null);
            values.put("timeZoneId", jsonObject.has("timeZoneId") ? jsonObject.getString("timeZoneId") : null);
            values.put("accumEngineHours", jsonObject.has("accumEngineHours") ? jsonObject.getString("accumEngineHours") : null);
            values.put("accumEngineMiles", jsonObject.has("accumEngineMiles") ? jsonObject.getString("accumEngineMiles") : null);
            values.put("malFuncDesc", jsonObject.has("malFuncDesc") ? jsonObject.getString("malFuncDesc") : null);
            values.put("certificationDate", jsonObject.has("certificationDate") ? jsonObject.getString("certificationDate") : null);
            values.put("eventCode", jsonObject.has("eventCode") ? jsonObject.getString("eventCode") : null);
            values.put("eventComments", jsonObject.has("eventComments") ? jsonObject.getString("eventComments") : null);
            values.put("editType", jsonObject.has("editType") ? jsonObject.getString("editType") : null);
            // New rows always start as "pending", whatever syncStatus the JSON carries.
            values.put("syncStatus", "pending");

            i = sqLiteDatabase.insert("event_log_edit_history", null, values);
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
            i = 0;
        }
        // insert returns -1 on failure and AUTOINCREMENT ids start at 1. So sync starts only after
        // a row was actually written.
        if (i > 0)
            appController.initiateSyncProcess();
        Log.d(EldHelper.logTag, "insertSplitInfo Result: " + i);
        return i;
    }

    /**
     * Marks every row with this eventSeqId as inactive ("0") rather than deleting it. Returns
     * false when nothing matched.
     */
    private boolean deactivateEventLog(String eventSeqId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("activeStatus", "0");

        long i = sqLiteDatabase.update("st_event_log_el", values, "eventSeqId=?",
                new String[]{eventSeqId});


        return i > 0;
    }

    // Latest completed edit-history row of the event; blank and "null" columns are skipped
    private JSONObject getEventDetailsByEventSeqId(String eventSeqId) {
        JSONObject jsonObject = null;
        Cursor cursor = null;
        try (SQLiteDatabase db = getReadableDatabase()) {
            // modifiedAt is a TEXT column, so "desc" sorts as text. Millisecond values of the same
            // length sort the same as numbers.
            cursor = db.query("event_log_edit_history", null,
                    "eventSeqId=? AND syncStatus=?", new String[]{eventSeqId, "complete"}, null, null,
                    "modifiedAt desc", "1");

            JSONObject rowObject = null;
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rowObject = new JSONObject();

                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        String columnValue = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)));

                        if (columnValue != null && !columnValue.equals("null") && !columnValue.isEmpty()
                                && !columnValue.equals("") && columnValue.trim().length() > 0)
                            rowObject.put(cursor.getColumnName(i), columnValue);
                    }
                }
            }
            // Stays null when no "complete" row exists, so callers must handle null as well as a
            // filled object.
            jsonObject = rowObject;
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d(EldHelper.logTag, "getEventDetailsByEventSeqId--> " + (jsonObject != null ? jsonObject.toString() : "null"));
        return jsonObject;
    }

    /**
     * Only eventCode, locationDescription and user are copied, and only when non-empty. Fields
     * left out keep their stored values.
     */
    private boolean updateDsInEventLog(JSONObject object) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean result = false;
        try {
            if (object.has("eventCode")
                    && object.getString("eventCode") != null
                    && !object.getString("eventCode").equals("")
                    && !object.getString("eventCode").isEmpty()) {
                Log.d(EldHelper.logTag, "Entering eventCode: " + object.getString("eventCode"));
                values.put("eventCode", object.getString("eventCode"));
            }

            if (object.has("locationDescription")
                    && object.getString("locationDescription") != null
                    && !object.getString("locationDescription").equals("")
                    && !object.getString("locationDescription").isEmpty()) {
                Log.d(EldHelper.logTag, "Entering locationDescription: " + object.getString("locationDescription"));
                values.put("locationDescription", object.getString("locationDescription"));
            }

            if (object.has("user")
                    && object.getString("user") != null
                    && !object.getString("user").equals("")
                    && !object.getString("user").isEmpty()) {
                // modifiedBy and modifiedAt change only together with user. An eventCode-only or
                // location-only change leaves them as they were.
                Log.d(EldHelper.logTag, "Entering userName: " + object.getString("user"));
                values.put("user", object.getString("user"));
                values.put("modifiedBy", object.getString("user"));
                Calendar calendar = Calendar.getInstance();
                values.put("modifiedAt", calendar.getTimeInMillis());
            }
            // A missing eventSeqId throws JSONException here, and the method returns false.
            if (sqLiteDatabase.update("st_event_log_el", values, "eventSeqId=?", new String[]{object.getString("eventSeqId")}) > 0)
                result = true;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "updateDsInEventLog Result: " + result);
        return result;
    }

    /**
     * True when an unsent edit of this duty-status type is waiting. For example, eventType 3
     * matches editType "dutyStatus-3".
     */
    private boolean hasEditHistory(long eventType) {
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        boolean result = false;


        // This schema must keep every column that insertSplitInfo writes, or those inserts fail.
        String tableCreateQuery = "CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);";

        Cursor cursor = null;

        try {
            cursor = sqLiteDatabase.query("event_log_edit_history", null,
                    "syncStatus=? AND editType =? ", new String[]{"pending", "dutyStatus-" + eventType},
                    null, null, null);

            if (cursor.getCount() > 0) result = true;
        } catch (SQLiteException sqLiteException) {
            // A failed query, such as a missing table, creates the table so later calls find it.
            // This call still returns false.
            sqLiteDatabase.execSQL(tableCreateQuery);
            ErrorLogger.logError(sqLiteException);
        } finally {
            if (cursor != null)
                cursor.close();
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "hasEditHistory Result: " + result);
        return result;
    }

    private String getDutyStatusName(String code) {

        String dutyName = null;

        // A null code throws NullPointerException in the switch. Codes other than "1" to "4"
        // return null.
        switch (code) {
            case "1":
                dutyName = "Off Duty";
                break;
            case "2":
                dutyName = "Sleeper Berth";
                break;
            case "3":
                dutyName = "Driving";
                break;
            case "4":
                dutyName = "ODND";
                break;
        }
        return dutyName;
    }

}
