package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.events.DutyStatusEvent;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDbHandler extends SQLiteOpenHelper {
    private static int instanceCount;

    private ArrayList<String> editIds;
    private AppController appController;

    private void logLastPendingEvent() {
        SQLiteDatabase db1 = getReadableDatabase();
        Cursor cEl = db1.query(
                "st_event_log_el",
                null,
                "syncStatus =?",
                new String[]{"pending"},
                null,
                null,
                "eventSeqId desc",
                "1");
        // The query is limited to one row, so the last row is also the only one.
        cEl.moveToLast();
        Log.d(EldHelper.logTag, "Event Data-->" + DatabaseUtils.dumpCursorToString(cEl));
        cEl.close();
    }


    /**
     * Returns the eventCode of the logged-in user's most recent type 1 event by homeTerminalTime,
     * or 0 if there is none or on any error.
     */
    public int getLastDutyStatus() {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - getLastDutyStatus");
        SQLiteDatabase db1 = getReadableDatabase();
        JSONObject configObj = appController.getAppConfig();
        int eventCode = 0;
        try {
            Cursor mCursor = db1.query("st_event_log_el",
                    new String[]{"eventCode", "homeTerminalTime"},
                    "eventType =? and user =?",
                    new String[]{String.valueOf(1), configObj.getString("loginId")},
                    null, null,
                    "homeTerminalTime DESC",
                    "1");
            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                eventCode = mCursor.getInt(mCursor.getColumnIndex("eventCode"));
                mCursor.close();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - getLastDutyStatus");
        return eventCode;
    }

    // Counts the diagnose states that were raised (code 1 or 3) and not cleared afterwards.
    public int countMalfunctionDiagnoses(boolean isMalfunction) {
        int count = 0;
        Cursor cursor = null;
        ArrayList<String> codeAL = null;
        SQLiteDatabase checkConnectionSqLiteDB = getReadableDatabase();
        try {
            cursor = checkConnectionSqLiteDB.query("st_event_log_el", new String[]{"eventCode", "malFunctionDiagnoseStat"},
                    "eventType =? and (eventCode =? or eventCode =?)",
                    new String[]{"7", (isMalfunction ? "1" : "3"), (isMalfunction ? "2" : "4")},
                    null, null, "homeTerminalTime", null);
            // Moves onto the first row. Rows are in time order, so a later clear (code 2 or 4)
            // removes a state raised earlier. A repeated raise is kept once, and a clear with no
            // earlier raise is ignored.
            cursor.moveToNext();
            if (cursor.getCount() > 0) {
                codeAL = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    if (cursor.getString(0).equals("1") || cursor.getString(0).equals("3")) {
                        if (!codeAL.contains(cursor.getString(1))) {
                            codeAL.add(cursor.getString(1));
                        }
                    } else if (codeAL.contains(cursor.getString(1))) {
                        codeAL.remove(cursor.getString(1));
                    }

                    cursor.moveToNext();
                }
                count = codeAL.size();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;

    }


    // Midnight (UTC) of the day that lies numOfDays - 1 days before the given time.
    public long getStartOfDayMillis(long timestamp, int numOfDays) {
        // Example: timestamp 176400000 (01:00 on day 2 UTC) with numOfDays 1 gives 172800000; with
        // numOfDays 2 it gives 86400000. For negative timestamps the remainder is negative, so the
        // result rounds up toward the epoch.
        long timestampLocal = timestamp - ((numOfDays - 1) * 86400000L);
        return timestampLocal - (timestampLocal % 86400000L);
    }

    /**
     * Sums eventCode 3 time for periods starting at or after startTime. A period with no duration
     * is counted up to endTime. With no rows SUM is NULL and reads as 0. Only JSONException is
     * caught; SQLite errors reach the caller.
     */
    public long getTotalMillisForDay(long startTime, long endTime) {
        Log.d(EldHelper.logTag, "getTotalHoursForDay: startTime " + startTime);
        SQLiteDatabase db = getReadableDatabase();
        long totalHours = 0L;
        Cursor totalDutyCursor = null;
        JSONObject configObj = appController.getAppConfig();
        String selectQuery = String.format("SELECT  SUM(CASE WHEN (%s IS NOT NULL) THEN %s ELSE (%s - %s) END) AS %s FROM %s WHERE %s=? AND %s >=? AND %s IN(3) ", "log_duration", "log_duration", endTime, "log_start_time", "totalMillis", "st_event_log_duration_view", "user", "log_start_time", "eventCode");
        Log.d(EldHelper.logTag, "selectQuery: " + selectQuery);
        try {
            Log.d(EldHelper.logTag, "Param: startTime: " + startTime + "; loginId : " + configObj.getString("loginId"));
            totalDutyCursor = db.rawQuery(selectQuery, new String[]{configObj.getString("loginId"), String.valueOf(startTime)});
            if (totalDutyCursor != null) {
                if (totalDutyCursor.moveToFirst()) {
                    totalHours = totalDutyCursor.getLong(totalDutyCursor.getColumnIndex("totalMillis"));
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (totalDutyCursor != null) {
                totalDutyCursor.close();
            }
            // Closes the helper's shared connection; later get*Database calls reopen it.
            db.close();
        }
        Log.d(EldHelper.logTag, "getTotalHoursForDay: " + "totalMillis " + totalHours);
        return totalHours;
    }

    /**
     * Returns the end of the latest eventCode 1 or 2 period lasting at least weekBreakTime that
     * ends at or after weekStartTime. An open period ranks first and ends at currTime. Falls back
     * to weekStartTime when none is found, but returns 0 if an exception occurs before the
     * fallback.
     */
    public long getWeekStartTime(long weekStartTime, long weekBreakTime, long currTime) {
        long fWeekStart = 0;
        Cursor cursor = null;
        Log.d(EldHelper.logTag, "weekStartTime: " + weekStartTime + "; weekBreakTime : " + weekBreakTime);
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        try {
            String query = "SELECT CASE WHEN ( log_end_time IS NOT NULL) THEN log_end_time ELSE " + currTime + " END AS log_end_time FROM st_event_log_duration_view WHERE user=? AND eventCode IN(1,2) AND(log_end_time>=" + weekStartTime + " OR log_end_time IS NULL) AND (CASE WHEN log_duration IS NOT NULL THEN (log_duration >= " + weekBreakTime + ") ELSE (" + currTime + "-log_start_time >= " + weekBreakTime + ") END) ORDER BY CASE WHEN (log_end_time IS NULL) THEN 0 ELSE 1 END, log_end_time DESC LIMIT 1";
            cursor = sqLiteDatabase.rawQuery(query, new String[]{appController.getAppConfig().getString("loginId")});
            Log.d(EldHelper.logTag, "query : " + query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fWeekStart = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                    cursor.close();
                } else {
                    fWeekStart = 0;
                }
            }
            if (fWeekStart == 0)
                fWeekStart = weekStartTime;
        } catch (SQLiteException | JSONException sqle) {
            ErrorLogger.logError(sqle);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "fWeekStart: " + fWeekStart);
        return fWeekStart;
    }

    /**
     * startTime is spliced into the SQL text, so it must be a plain number in milliseconds. On an
     * exception the value reached so far is returned.
     */
    public long getDayStartTime(long weekOffBreakTime, String startTime) {
        long dayStart = 0;
        String stepOne, stepTwo, stepThree;
        Cursor cursor = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            // Dropped first because CREATE TABLE IF NOT EXISTS would otherwise keep the previous
            // login's rows.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS st_temp_user_logs;");
            /*
             * STEP-ONE
             * Temporary table with user, eventCode and start time of the login user's active
             * events of type 1, ordered by home terminal time.
             * */
            String loginId = appController.getAppConfig().getString("loginId");
            stepOne = String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT %s, %s, %s AS %s FROM %s WHERE %s=1 AND %s=1 AND %s=%s ORDER BY %s;", "st_temp_user_logs", "user", "eventCode", "homeTerminalTime", "log_start_time", "st_event_log_el", "eventType", "activeStatus", "user", DatabaseUtils.sqlEscapeString(loginId), "homeTerminalTime");
            Log.d(EldHelper.logTag, "Step One: " + stepOne);
            sqLiteDatabase.execSQL(stepOne);

            /*
             * STEP-TWO
             * End time of the latest period with event code 1 or 2, ending at or before startTime
             * (an open period ends at startTime), that lasted at least weekOffBreakTime.
             * */
            stepTwo = "SELECT CASE WHEN (log_end_time IS NOT NULL ) THEN log_end_time ELSE " + startTime + " END log_end_time FROM st_event_log_duration_view WHERE user=? AND eventCode IN (1,2) AND (log_end_time<=" + startTime + " OR log_end_time IS NULL)  AND (CASE WHEN log_duration IS NOT NULL THEN (log_duration>=" + weekOffBreakTime + ") ELSE (" + startTime + "-log_start_time>=" + weekOffBreakTime + ") END) ORDER BY CASE WHEN (log_end_time IS NULL) THEN 0 ELSE 1 END, log_end_time DESC LIMIT 1";
            Log.d(EldHelper.logTag, "StepTWo : " + stepTwo);
            cursor = sqLiteDatabase.rawQuery(stepTwo, new String[]{loginId});
            if (cursor != null && cursor.moveToFirst()) {
                dayStart = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                Log.d(EldHelper.logTag, "dayStart1: " + dayStart);
                cursor.close();
            } else
                dayStart = 0;

            /*
             * STEP-THREE
             * Second latest end time among the 8 hrs sleeper berth periods and the user's
             * 2 hrs sleeper berth or on duty periods that start at or after dayStart.
             * */
            stepThree = "SELECT log_end_time FROM st_event_log_duration_view_8_hrs_sb WHERE log_start_time >= " + String.valueOf(dayStart) + " UNION SELECT log_end_time FROM st_event_log_duration_view_2_hrs_sb_or_od WHERE user=? AND log_start_time >= " + String.valueOf(dayStart) + " ORDER BY log_end_time DESC LIMIT 1 OFFSET 1;";

            Log.d(EldHelper.logTag, "StepThree : " + stepThree);
            cursor = sqLiteDatabase.rawQuery(stepThree, new String[]{loginId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dayStart = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                    Log.d(EldHelper.logTag, "dayStart2: " + dayStart);
                    cursor.close();
                }
            }
            if (dayStart == 0) {
                /*
                 * STEP-FOUR
                 * Falls back to the earliest log_start_time in the duration view.
                 * */
                String stepFour = "SELECT log_start_time FROM st_event_log_duration_view ORDER BY log_start_time ASC LIMIT 1;";
                Log.d(EldHelper.logTag, "StepFour : " + stepFour);
                cursor = sqLiteDatabase.rawQuery(stepFour, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        dayStart = cursor.getLong(cursor.getColumnIndex("log_start_time"));
                        Log.d(EldHelper.logTag, "dayStart3: " + dayStart);
                        cursor.close();
                    }
                }
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "dayStart4 : " + dayStart);
        return dayStart;
    }


    /**
     * Gives the next row a sequence id one above the highest pending or error row, logs it, and
     * starts a sync when a row was written. Returns true only for event types 1 and 3 inserted
     * without a constraint error. Blocks the calling thread for at least one second.
     */
    public Boolean insertDutyStatusEvent(DutyStatusEvent dutyStatusEvent) throws JSONException {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - insertEventDutyStatusEds");
        SQLiteDatabase db = getWritableDatabase();

        // An aggregate with no GROUP BY always returns one row. When no pending or error rows
        // exist, the max is NULL, reads as 0, and the sequence restarts at 1.
        Cursor pCursor = db.rawQuery("select max(eventSeqId) from st_event_log_el where syncStatus ='pending' or syncStatus ='error'", null);
        pCursor.moveToFirst();
        if (pCursor.getCount() == 1) {
            // The counter is seeded only while it is 0. A retry after a constraint failure
            // therefore continues from the already incremented value instead of reading the table
            // again.
            if (instanceCount == 0) {
                instanceCount = pCursor.getInt(0);
            }
        }
        pCursor.close();
        String userLogin;
        // A null login or the text "0" means the event carries no user, so the configured loginId
        // is used. A missing loginId throws JSONException to the caller.
        if (dutyStatusEvent.getUserLogin() != null && !dutyStatusEvent.getUserLogin().equals("0")) {
            userLogin = dutyStatusEvent.getUserLogin();
        } else {
            JSONObject configObj = appController.getAppConfig();
            userLogin = configObj.getString("loginId");
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("eventSeqId", ++instanceCount);
        contentValues.put("user", userLogin);
        contentValues.put("ssid", DutyStatusEvent.ssid);
        contentValues.put("vin", DutyStatusEvent.unusedText);
        contentValues.put("eventResequenceId", dutyStatusEvent.getEventSeqId());
        contentValues.put("recordStatus", dutyStatusEvent.getRecordStatus());
        contentValues.put("recordOrigin", dutyStatusEvent.getRecordOrigin());
        contentValues.put("eventType", dutyStatusEvent.getEventType());
        contentValues.put("eventCode", dutyStatusEvent.getEventCode());
        contentValues.put("eventDateTime", dutyStatusEvent.getEventTime());
        contentValues.put("homeTerminalTime", dutyStatusEvent.getEventId());
        contentValues.put("vehicleMiles", dutyStatusEvent.getFormattedReading());
        contentValues.put("vehicleSpeed", dutyStatusEvent.getIgnitionState());
        contentValues.put("vehicleHours", dutyStatusEvent.getFormattedRpm());
        contentValues.put("engineTime", dutyStatusEvent.getEpochSeconds());
        contentValues.put("latitude", dutyStatusEvent.getLocationCode());
        contentValues.put("longitude", dutyStatusEvent.getLocationStatus());
        contentValues.put("distanceCordinates", dutyStatusEvent.getVehicleId());
        contentValues.put("malFuncIndicator", dutyStatusEvent.isMalfunctionIndicator());
        contentValues.put("malFunctionDiagnoseStat", dutyStatusEvent.getDiagnosticStatus());
        contentValues.put("ddeIndicator", dutyStatusEvent.isDdeIndicator());
        contentValues.put("eventComments", dutyStatusEvent.getEventComments());
        contentValues.put("locationDescription", dutyStatusEvent.getLocationDescription());
        contentValues.put("checkSumValue", dutyStatusEvent.getCheckSum());
        contentValues.put("shippingNumber", dutyStatusEvent.getLoadId());
        contentValues.put("activeStatus", dutyStatusEvent.isValid());
        contentValues.put("createdAt", String.valueOf(dutyStatusEvent.getEventTimeText()));
        contentValues.put("createdBy", userLogin);
        contentValues.put("modifiedAt", String.valueOf(dutyStatusEvent.getTimeStamp()));
        contentValues.put("modifiedBy", userLogin);
        contentValues.put("companyId", dutyStatusEvent.getCompanyId());
        contentValues.put("modelnmake", AppConstants.deviceDescription);
        contentValues.put("osversion", AppConstants.osVersion);
        contentValues.put("firmwareVersion", DutyStatusEvent.appVersion);
        contentValues.put("timeZone", AppConstants.timeZoneName);
        contentValues.put("timeZoneId", AppConstants.timeZoneId);
        contentValues.put("accumEngineMiles", dutyStatusEvent.getFormattedMiles());
        contentValues.put("accumEngineHours", dutyStatusEvent.getFormattedHours());
        contentValues.put("syncStatus", "pending");
        // Only event type 7 stores the description held by the duty status store; every other type
        // stores an empty string.
        contentValues.put("malFuncDesc", dutyStatusEvent.getEventType() == 7 ? appController.getConnectionStore().getDutyStatusStore().statusDescription : "");
        contentValues.put("certificationDate", dutyStatusEvent.getCertificationDate());
        long rowCount = 0;
        boolean newEntry = true;
        try {
            rowCount = db.insert("st_event_log_el", null, contentValues);
            Log.d(EldHelper.logTag, "Inserted Status: " + rowCount);
            // Set before any error check because db.insert may return -1 without throwing. In that
            // case rowCount stays non-positive and no sync is started.
            newEntry = dutyStatusEvent.getEventType() == 1 || dutyStatusEvent.getEventType() == 3;
        } catch (SQLiteConstraintException sqlce) {
            newEntry = false;
            // Sequence id already taken: retry with the next one
            if (sqlce.getLocalizedMessage() != null && sqlce.getLocalizedMessage().contains("UNIQUE constraint failed")) {
                // The retry inserts and syncs on its own. This outer call still returns false and
                // does not sync, because its rowCount stays 0.
                insertDutyStatusEvent(dutyStatusEvent);
            }
        }

        contentValues.clear();
        // Reset after every call, so the next insert reseeds from the table rather than from
        // memory.
        instanceCount = 0;
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ErrorLogger.logError(ex);
        }
        logLastPendingEvent();
        if (rowCount > 0) {
            appController.initiateSyncProcess();
        }
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - insertEventDutyStatusEds");
        return newEntry;
    }

}
