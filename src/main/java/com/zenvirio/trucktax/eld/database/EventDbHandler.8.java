package com.zenvirio.trucktax.eld.database;

import static com.zenvirio.trucktax.eld.common.ELDConstants.logTag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDbHandler extends SQLiteOpenHelper {

    private static int instanceCount;

    private ArrayList<String> columnNames;
    private ArrayList<String> editIds;

    private AppController appController;

    /**
     * Copies the stored event named by request.eventSeqId into event_log_edit_history as a pending
     * "delete-<seqId>" edit. An absent or "0" eventSeqId writes nothing and returns false. Fields
     * the event lacks are stored as null.
     */
    public boolean saveSplitHistory(JSONObject request) {
        Log.d(logTag, "saveSplitHistory-->" + request.toString());
        boolean isValid = false;
        SQLiteDatabase db = getWritableDatabase();
        try {
            if (request.has("eventSeqId") && !request.getString("eventSeqId").equals("0")) {
                /* Get Delete Log Details */
                JSONObject eventLog = getEventDetailsBySeqId(request.getString("eventSeqId"));
                /* Save Delete Log Details and Split in edit history*/
                if (eventLog != null) {
                    db = getWritableDatabase();
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("eventSeqId", eventLog.has("eventSeqId") ? eventLog.getString("eventSeqId") : null);
                    insertValues.put("user", (eventLog.has("user")) ? eventLog.getString("user") : null);
                    insertValues.put("ssid", (eventLog.has("ssid")) ? eventLog.getString("ssid") : null);
                    insertValues.put("vin", (eventLog.has("vin")) ? eventLog.getString("vin") : null);
                    insertValues.put("eventResequenceId", (eventLog.has("eventResequenceId")) ? eventLog.getString("eventResequenceId") : null);
                    insertValues.put("recordStatus", (eventLog.has("recordStatus")) ? eventLog.getString("recordStatus") : null);
                    insertValues.put("recordOrigin", (eventLog.has("recordOrigin")) ? eventLog.getString("recordOrigin") : null);
                    insertValues.put("eventType", (eventLog.has("eventType")) ? eventLog.getString("eventType") : null);
                    insertValues.put("eventCode", (eventLog.has("eventCode")) ? eventLog.getString("eventCode") : null);
                    insertValues.put("eventDateTime", (eventLog.has("eventDateTime")) ? eventLog.getString("eventDateTime") : null);
                    insertValues.put("homeTerminalTime", (eventLog.has("homeTerminalTime")) ? eventLog.getString("homeTerminalTime") : null);
                    insertValues.put("vehicleMiles", (eventLog.has("vehicleMiles")) ? eventLog.getString("vehicleMiles") : null);
                    insertValues.put("vehicleSpeed", (eventLog.has("vehicleSpeed")) ? eventLog.getString("vehicleSpeed") : null);
                    insertValues.put("vehicleHours", (eventLog.has("vehicleHours")) ? eventLog.getString("vehicleHours") : null);
                    insertValues.put("engineTime", (eventLog.has("engineTime")) ? eventLog.getString("engineTime") : null);
                    insertValues.put("latitude", (eventLog.has("latitude")) ? eventLog.getString("latitude") : null);
                    insertValues.put("longitude", (eventLog.has("longitude")) ? eventLog.getString("longitude") : null);
                    insertValues.put("distanceCordinates", (eventLog.has("distanceCordinates")) ? eventLog.getString("distanceCordinates") : null);
                    insertValues.put("malFuncIndicator", (eventLog.has("malFuncIndicator")) ? eventLog.getString("malFuncIndicator") : null);
                    insertValues.put("malFunctionDiagnoseStat", (eventLog.has("malFunctionDiagnoseStat")) ? eventLog.getString("malFunctionDiagnoseStat") : null);
                    insertValues.put("ddeIndicator", (eventLog.has("ddeIndicator")) ? eventLog.getString("ddeIndicator") : null);
                    insertValues.put("eventComments", (eventLog.has("eventComments")) ? eventLog.getString("eventComments") : null);
                    insertValues.put("locationDescription", (eventLog.has("locationDescription")) ? eventLog.getString("locationDescription") : null);
                    insertValues.put("checkSumValue", (eventLog.has("checkSumValue")) ? eventLog.getString("checkSumValue") : null);
                    insertValues.put("shippingNumber", (eventLog.has("shippingNumber")) ? eventLog.getString("shippingNumber") : null);
                    insertValues.put("activeStatus", (eventLog.has("activeStatus")) ? eventLog.getString("activeStatus") : null);
                    // createdAt keeps the event's own value, while modifiedAt is the current epoch
                    // millis stored as text. Both createdBy and modifiedBy take the event's user.
                    long createdAt = Calendar.getInstance().getTimeInMillis();
                    insertValues.put("createdAt", (eventLog.has("createdAt")) ? eventLog.getString("createdAt") : null);
                    insertValues.put("createdBy", (eventLog.has("user")) ? eventLog.getString("user") : null);
                    insertValues.put("modifiedAt", String.valueOf(createdAt));
                    insertValues.put("modifiedBy", (eventLog.has("user")) ? eventLog.getString("user") : null);
                    insertValues.put("companyId", (eventLog.has("companyId")) ? eventLog.getString("companyId") : null);
                    insertValues.put("modelnmake", (eventLog.has("modelnmake")) ? eventLog.getString("modelnmake") : null);
                    insertValues.put("osversion", (eventLog.has("osversion")) ? eventLog.getString("osversion") : null);
                    insertValues.put("firmwareVersion", (eventLog.has("firmwareVersion")) ? eventLog.getString("firmwareVersion") : null);
                    insertValues.put("timeZone", (eventLog.has("timeZone")) ? eventLog.getString("timeZone") : null);
                    insertValues.put("timeZoneId", (eventLog.has("timeZoneId")) ? eventLog.getString("timeZoneId") : null);
                    insertValues.put("accumEngineHours", (eventLog.has("accumEngineHours")) ? eventLog.getString("accumEngineHours") : null);
                    insertValues.put("accumEngineMiles", (eventLog.has("accumEngineMiles")) ? eventLog.getString("accumEngineMiles") : null);
                    insertValues.put("malFuncDesc", (eventLog.has("malFuncDesc")) ? eventLog.getString("malFuncDesc") : null);
                    insertValues.put("certificationDate", (eventLog.has("certificationDate")) ? eventLog.getString("certificationDate") : null);
                    // For example, seqId 42 gives "delete-42".
                    insertValues.put("editType", "delete-" + eventLog.getString("eventSeqId"));
                    insertValues.put("syncStatus", "pending");
                    // insert returns -1 on failure and the new row id otherwise, so only a real
                    // row counts as success.
                    if (db.insert("event_log_edit_history", null, insertValues) > 0)
                        isValid = true;
                }

            }
        } catch (JSONException e) {
            // Runs only after a JSON read failed partway. It ensures the history table exists; its
            // columns must match the keys put above. Nothing is inserted here, so the call returns
            // false.
            db.execSQL("CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");
            ErrorLogger.logError(e);
        } finally {
            db.close();
        }

        // Sync starts only after a row was written, and only once the database is closed.
        if (isValid) {
            appController.initiateSyncProcess();
        }

        Log.d(logTag, "saveDeleteHistory Result: " + isValid);
        return isValid;
    }

    /**
     * Returns true as soon as one required code has no match, and also on any exception. A PC unit
     * needs L, E2, E3 and E4; any other unit needs 6. Evaluation stops at the first code without a
     * match.
     */
    public boolean checkDiagnosticCodes(boolean isPCUnit) {
        try {
            if (isPCUnit) {
                if (!hasMatchingDiagnosticCode(true, "L")
                        || !hasMatchingDiagnosticCode(true, "E2")
                        || !hasMatchingDiagnosticCode(true, "E3")
                        || !hasMatchingDiagnosticCode(true, "E4")) {
                    return true;
                }
            } else if (!hasMatchingDiagnosticCode(false, "6"))
                return true;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return true;
        }

        return false;
    }

    public long getContinuousDrivingTime(long curHomeTime, long breakTime) {
        long driveEndTime = 0;
        Log.d(logTag, "getContinuousDrivingTime--> curHomeTime: " + curHomeTime + "; breakTime: " + breakTime);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            // Finds the latest period with eventCode 1 or 2 for the logged-in user that lasted at
            // least breakTime and ended by curHomeTime. An open period (no log_end_time) is
            // treated as ending at curHomeTime, so its length is curHomeTime minus log_start_time.
            // For example, a period starting at 8,000,000 with curHomeTime 10,000,000 and
            // breakTime 1,800,000 qualifies (2,000,000 >= 1,800,000) and yields 10,000,000. Only
            // loginId is bound; the two longs are written into the SQL text.
            String query = "SELECT CASE WHEN (log_end_time IS NOT NULL) THEN log_end_time ELSE " + curHomeTime +
                    " END AS log_end_time FROM st_event_log_duration_view" +
                    " WHERE user=? " +
                    "AND eventCode IN(1,2) " +
                    "AND(log_end_time<=" + curHomeTime + " OR log_end_time IS NULL)" +
                    " AND (CASE WHEN log_duration IS NOT NULL THEN (log_duration>=" + breakTime + ") " +
                    "ELSE (" + curHomeTime + "-log_start_time>=" + breakTime + ") END) ORDER BY log_end_time DESC LIMIT 1";
            Log.d(logTag, "query: " + query);
            cursor = db.rawQuery(query, new String[]{appController.getAppConfig().getString("loginId")});
            if (cursor != null && cursor.moveToFirst()) {
                driveEndTime = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                cursor.close();
            }
            // Zero means no row matched. The fallback takes the earliest log_start_time in the
            // view with no user filter, and the method returns 0 if that is also empty or a query
            // fails.
            if (driveEndTime == 0) {
                String query1 = "SELECT log_start_time FROM st_event_log_duration_view ORDER BY log_start_time ASC LIMIT 1;";

                Log.d(logTag, "query1 : " + query1);
                cursor = db.rawQuery(query1, null);
                if (cursor != null && cursor.moveToFirst()) {
                    driveEndTime = cursor.getLong(cursor.getColumnIndex("log_start_time"));
                    Log.d(logTag, "breakEndTime2: " + driveEndTime);
                    cursor.close();
                }
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

        Log.d(logTag, "getContinuousDrivingTime: " + driveEndTime);
        return driveEndTime;
    }

    /**
     * Returns view rows whose log_start_time is at or after the cutoff, with each field read as a
     * string. The list is empty when no rows match or a JSON error occurs.
     */
    public ArrayList<JSONObject> getRecentEventLogs(long numberOfDays) {
        ArrayList<JSONObject> recentEvents = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        JSONObject recentEvent;
        try {
            Calendar date30DaysAgo = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
            // numberOfDays is a long, so the product stays in long arithmetic. 30 days is
            // 2,592,000,000 ms, which is beyond int range. The time zone does not change the epoch
            // millis, so the cutoff is simply now minus the span.
            date30DaysAgo.setTimeInMillis(date30DaysAgo.getTimeInMillis() - (numberOfDays * 24 * 60 * 60 * 1000));

            cursor = db.query("st_event_log_view", null, "log_start_time >= ?", new String[]{String.valueOf(date30DaysAgo.getTimeInMillis())}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    recentEvent = new JSONObject();
                    recentEvent.put("user", cursor.getString(cursor.getColumnIndex("user")));
                    recentEvent.put("vin", cursor.getString(cursor.getColumnIndex("vin")));
                    recentEvent.put("eventCode", cursor.getString(cursor.getColumnIndex("eventCode")));
                    recentEvent.put("log_start_time", cursor.getString(cursor.getColumnIndex("log_start_time")));
                    // org.json drops a key whose value is null, so an open period has no
                    // log_end_time key in its object.
                    recentEvent.put("log_end_time", cursor.getString(cursor.getColumnIndex("log_end_time")));
                    recentEvents.add(recentEvent);
                    cursor.moveToNext();
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } catch (SQLException e) {
            if (e.getLocalizedMessage().contains("no such table:")) {
                // Each active eventType 1 row ends at the next later active eventType 1 row of the
                // same user. The newest row therefore has a null log_end_time and a null
                // log_duration.
                db.execSQL("create view if not exists st_event_log_view as SELECT *, log_end_time-log_start_time as log_duration from ( SELECT user, vin, eventType,eventCode, slog.eventSeqId, slog.homeTerminalTime as log_start_time, (SELECT elog.homeTerminalTime FROM st_event_log_el elog where elog.activeStatus = '1' and slog.user = elog.user and  slog.homeTerminalTime < elog.homeTerminalTime and eventType = 1 ORDER BY  elog.homeTerminalTime LIMIT 1) AS log_end_time FROM st_event_log_el slog where slog.activeStatus = '1' and eventType = 1 order by homeTerminalTime );");
                getRecentEventLogs(numberOfDays);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return recentEvents;
    }

    /**
     * Rewrites every row of st_event_log_el for all users. eventDateTime becomes modifiedAt, and
     * homeTerminalTime becomes modifiedAt plus the home terminal offset. For example, modifiedAt
     * 1,000,000 with an offset of 3,600,000 gives 4,600,000.
     */
    public void correctHomeTerminal() {
        Log.i(logTag, "Entering EventDbHandler - correctHomeTerminal");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("st_event_log_el", new String[]{"eventSeqId", "modifiedAt"}, null, null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Log.d(logTag, "R: " + DateTimeUtils.getHomeTerminalOffset(appController));
                for (int i = 0; i < cursor.getCount(); i++) {
                    long seqId = cursor.getLong(cursor.getColumnIndex("eventSeqId"));
                    Log.d(logTag, "R: " + seqId);
                    long eventDateTime = cursor.getLong(cursor.getColumnIndex("modifiedAt"));
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("eventDateTime", eventDateTime);
                    // The offset is read again for each row.
                    updateValues.put("homeTerminalTime", eventDateTime + DateTimeUtils.getHomeTerminalOffset(appController));
                    db.update("st_event_log_el", updateValues, "eventSeqId =?", new String[]{String.valueOf(seqId)});
                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

        Log.i(logTag, "Exiting EventDbHandler - correctHomeTerminal");
    }

    /**
     * Maps a sync response to edit-history sync errors keyed by eventSeqTempId. A dutyStatus
     * response carrying locationDescription is labelled "Location". A null response, one without a
     * type, or one with an unknown type changes nothing.
     */
    public void processEditRequest(JSONObject response) {
        try {
            if (response != null && response.has("type")) {
                if(response.getString("type").equals("dutyStatus")) {
                    markEditHistorySyncError(response.getString("eventSeqTempId"), response.has("locationDescription") ? "Location" : "DutyStatus");
                }
                if(response.getString("type").equals("delete")) {
                    markEditHistorySyncError(response.getString("eventSeqTempId"), "Delete");
                }
                if(response.getString("type").equals("split")){
                    if (response.has("eventSeqId")) {
                        // The parent log is updated before the child entries are marked.
                        updateParentLog(response.getString("eventSeqId"));
                    }
                    if (response.has("eventLog")) {
                        // getString coerces the value, so an embedded JSON string and a real array
                        // are both parsed the same way.
                        JSONArray eventLogJSONArray = new JSONArray(response.getString("eventLog"));
                        int eventCount = eventLogJSONArray.length();
                        if (eventCount != 0) {
                            for (int i = 0; i < eventCount; i++) {
                                // A malformed entry is logged and skipped, so the remaining split
                                // entries are still marked.
                                try {
                                    markEditHistorySyncError(eventLogJSONArray.getJSONObject(i).getString("eventSeqTempId"), "Split");
                                } catch (JSONException e) {
                                    ErrorLogger.logError(e);
                                }
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }
}
