package com.zenvirio.trucktax.eld.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read queries over the event log tables, filtered by the login id from the app config. Each
 * method closes its cursor in finally, and all but getLastDutyStatus also close the database.
 */
public class EventDbHandler extends SQLiteOpenHelper {

    private AppController appController;
    private ArrayList<String> columnNames;
    private ArrayList<String> editIds;

    /**
     * Returns the homeTerminalTime of the oldest event in the newest unbroken run of eventType 1
     * events that are not code 3 or 4. It returns 0 when the newest event is code 3 or 4, when
     * there are no rows, or on any error. If no code 3 or 4 exists, the oldest event's time is
     * returned.
     */
    public long getLastDutyStatus() {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - getLastDutyStatus");
        long timeInMS = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        JSONObject config = appController.getAppConfig();
        Cursor c = null;
        try {
            String[] cArray = new String[]{"eventCode", "homeTerminalTime"};
            String whereClause = "eventType =? and user=?";
            String[] whereArgs = new String[]{"1", config.getString("loginId")};
            String orderyBy = "homeTerminalTime DESC";
            c = db.query("st_event_log_el", cArray, whereClause,
                    whereArgs, null, null, orderyBy, null);
            if (c.getCount() > 0
                    && c.moveToFirst()) {
                // walk back from the newest event until an on-duty (3) or driving (4) status is found
                for (int i = 0; i < c.getCount(); i++) {
                    if (c.getInt(c.getColumnIndex("eventCode")) == 3
                            || c.getInt(c.getColumnIndex("eventCode")) == 4) {
                        break;
                    }
                    int index = c.getColumnIndex("homeTerminalTime");
                    if (index > -1) {
                        // This is overwritten on every step, so after the loop it holds the
                        // earliest time walked past.
                        timeInMS = c.getLong(index);
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            if (c != null)
                c.close();
        }

        Log.i(EldHelper.logTag, "Exiting EventDbHandler - getLastDutyStatus");
        return timeInMS;
    }

    /**
     * Sums duty time in milliseconds for this login's events that start at or after startTime. An
     * event still open (log_duration null) counts up to endTime. For example, an open event
     * starting at 1,000 with endTime 5,000 adds 4,000. The result is 0 when rule details are
     * missing or can't be parsed.
     */
    public long getTotalDutyHoursAfterDayStart(long startTime, long endTime) {
        Log.d(EldHelper.logTag, "getTotalDutyHoursAfterDayStart: weekStartMillis " + startTime);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        Cursor cursor = null;
        long totalMillis = 0;
        try {
            JSONObject config = appController.getAppConfig();
            JSONObject resetHoursJ = new JSONObject(appController.getPreferences().getString("ruleDetails`" + appController.getAppConfig().getString("userId"), ""));
            String queryFormat;
            Object[] queryParam;
            // A dayResetHours value starting with "PS" counts only codes 3 and 4. Any other value
            // counts codes 1 to 4. A missing key throws JSONException, and the method then returns
            // 0.
            if (resetHoursJ.getString("dayResetHours").startsWith("PS")) {
                queryFormat = "SELECT " +
                        " SUM(CASE WHEN (%s IS NOT NULL) " +
                        "THEN %s ELSE (%s - %s) END ) AS %s " +
                        "FROM %s " +
                        "WHERE %s=? AND %s >=? " +
                        "AND %s IN(3,4) ";
                // These fill the %s slots in order. endTime is written into the SQL as a literal,
                // while user and startTime stay bound parameters.
                queryParam = new Object[]{"log_duration",
                        "log_duration",
                        endTime, "log_start_time", "totalMillis",
                        "st_event_log_duration_view",
                        "user", "log_start_time", "eventCode"};
            } else {
                queryFormat = "SELECT " +
                        " SUM(CASE WHEN (%s IS NOT NULL) " +
                        "THEN %s ELSE (%s - %s) END ) AS %s " +
                        "FROM %s " +
                        "WHERE %s=? AND %s >=? " +
                        "AND %s IN(1,2,3,4) ";
                queryParam = new Object[]{"log_duration",
                        "log_duration",
                        endTime, "log_start_time", "totalMillis",
                        "st_event_log_duration_view",
                        "user", "log_start_time", "eventCode"};
            }

            selectQuery = String.format(queryFormat, queryParam);
            Log.d(EldHelper.logTag, "selectQuery: " + selectQuery);
            Log.d(EldHelper.logTag, "Param: startTime: "
                    + startTime + "; loginId : "
                    + config.getString("loginId"));
            Log.d(EldHelper.logTag, "getTotalDutyHoursAfterDayStart: " + selectQuery);
            // The bind order matches the two ? marks: login id first, then startTime. An event
            // that began before startTime is left out entirely, even if it runs past it.
            cursor = db.rawQuery(selectQuery, new String[]{config.getString("loginId"), String.valueOf(startTime)});
            if (cursor != null && cursor.moveToFirst()) {
                // SUM over no matching rows yields NULL.
                totalMillis = cursor.getLong(cursor.getColumnIndex("totalMillis"));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        Log.d(EldHelper.logTag, "getTotalDutyHoursAfterDayStart: totalMillis " + totalMillis);
        return totalMillis;
    }

    public ArrayList<JSONObject> getEventLogsByDate(long startTime) {
        Log.d(EldHelper.logTag, "Entering getEventLogsByDate: " + startTime);
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<JSONObject> resultArray = new ArrayList<>();
        // endTime is startTime + 86,399,999. The query keeps rows with startTime <=
        // homeTerminalTime < endTime.
        long endTime = startTime + 24 * 60 * 60 * 1000 - 1;

        Cursor cursor = null;
        try {
            // These twelve values bind to the ? marks strictly in order: six for the first select,
            // then six for the union. Reordering either list breaks the match.
            String[] whereArgs = new String[]{
                    String.valueOf(startTime),  //0=>start time
                    String.valueOf(endTime), //1=>end time
                    appController.getAppConfig().getString("loginId"), //2 = user
                    "1", //3 = active status
                    "split%", //4 = not like 'split%'
                    "delete%", //5 = not like 'delete%'

                    String.valueOf(startTime),  //6=>start time for union
                    String.valueOf(endTime), //7=>end time for union
                    appController.getAppConfig().getString("loginId"), //8 = user
                    "1", //9 = active status
                    "pending", //10 = sync status
                    "split%" //11 = like 'split%'
            };

            // The first select takes the day's active events, using a pending edit's location and
            // event code over the original where one exists. It keeps only rows whose editType is
            // null or not split or delete. The second select adds pending split edits straight
            // from the edit history. UNION drops rows that are identical across both selects, and
            // there is no ORDER BY.
            String selectQuery = "select "
                    + "a.homeTerminalTime as homeTerminalTime, "
                    + "a.modifiedAt as modifiedAt, "
                    + "a.vehicleMiles as vehicleMiles, "
                    + "a.vehicleHours as vehicleHours, "
                    + "a.recordOrigin as recordOrigin, "
                    + "a.eventType as eventType, "
                    + "a.eventComments as eventComments, "
                    + " case when b.locationDescription"
                    + " is not null then b.locationDescription"
                    + " else a.locationDescription end "
                    + "as locationDescription"
                    + ", "
                    + " case when b.eventCode"
                    + " is not null then b.eventCode"
                    + " else a.eventCode end "
                    + "as eventCode"
                    + ", "
                    + "editType, "
                    + "a.shippingNumber as shippingNumber, "
                    + "a.timeZoneId as timeZoneId, "
                    + "a.vin as vin, "
                    + "a.ssid as ssid "
                    + " from "
                    + "st_event_log_el a "
                    + "left join "
                    + "event_log_edit_history"
                    + " b on (a.eventSeqId=b.eventSeqId"
                    + " and b.syncStatus='pending')"
                    + " where "
                    + "a.homeTerminalTime>=?"
                    + " and a.homeTerminalTime"
                    + "<? and a.user"
                    + " =? and a.activeStatus"
                    + " =? and ("
                    + "editType"
                    + " is null or ("
                    + "editType"
                    + " not like ?"
                    + " and "
                    + "editType"
                    + " not like ?"
                    + "))" +
                    " union select "
                    + "a.homeTerminalTime as homeTerminalTime, "
                    + "a.modifiedAt as modifiedAt, "
                    + "a.vehicleMiles as vehicleMiles, "
                    + "a.vehicleHours as vehicleHours, "
                    + "a.recordOrigin as recordOrigin, "
                    + "a.eventType as eventType, "
                    + "a.eventComments as eventComments, "
                    + "a.locationDescription as locationDescription"
                    + ", "
                    + "a.eventCode as eventCode"
                    + ", "
                    + "editType, "
                    + "a.shippingNumber as shippingNumber, "
                    + "a.timeZoneId as timeZoneId, "
                    + "a.vin as vin, "
                    + "a.ssid as ssid "
                    + " from "
                    + "event_log_edit_history"
                    + " a"
                    + " where "
                    + "a.homeTerminalTime>=?"
                    + " and a.homeTerminalTime"
                    + "<? and a.user"
                    + " =? and a.activeStatus"
                    + " =? and "
                    + "syncStatus"
                    + " = ? and "
                    + "editType"
                    + " like ?";
            Log.d(EldHelper.logTag, "EventLogListQuery: "
                    + selectQuery
                    + "\nParams: "
                    + Arrays.toString(whereArgs));

            cursor = db.rawQuery(selectQuery, whereArgs);


            String result;

            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {

                    EldHelper eldHelper = new EldHelper(appController, false);
                    do {
                        JSONObject resultO = new JSONObject();
                        // homeTerminalTime is read as text and parsed, then shifted by
                        // DateTimeUtils.getInverseTimeZoneOffset() before being formatted as
                        // HH:mm.
                        long homeTimeMillis = Long.parseLong(cursor.getString(cursor.getColumnIndex("homeTerminalTime"))) + DateTimeUtils.getInverseTimeZoneOffset();
                        long modifiedAtMillis = cursor.getLong(cursor.getColumnIndex("modifiedAt"));
                        Calendar currentTime = Calendar.getInstance();
                        currentTime.setTimeInMillis(modifiedAtMillis);
                        Calendar event = Calendar.getInstance();
                        event.setTimeInMillis(homeTimeMillis);
                        String timeStr = DateTimeUtils.formatCalendar(event,
                                "HH:mm");
                        // beta builds also show the modification time
                        if ("eldcustomer".contains(" beta ")) {
                            timeStr = timeStr + ", "
                                    + DateTimeUtils.formatCalendar(currentTime,
                                    "HH:mm");
                        }
                        resultO.put("time",
                                timeStr);
                        // Event type "4" is labelled "Self Certification" instead of being
                        // resolved through getDutyStatusName.
                        if (!cursor.getString(cursor.getColumnIndex("eventType")).equals("4")) {
                            resultO.put("eType", eldHelper.getDutyStatusName(cursor.getString(cursor.getColumnIndex("eventType")),
                                    cursor.getString(cursor.getColumnIndex("eventCode"))));
                        } else {
                            resultO.put("eType", "Self Certification");
                        }

                        // A null reading, or one containing "-", is reported as "0". Otherwise the
                        // stored text passes through unchanged. Engine hours below follow the same
                        // rule.
                        if (cursor.getString(cursor.getColumnIndex("vehicleMiles")) != null
                                && !cursor.getString(cursor.getColumnIndex("vehicleMiles")).contains("-")) {
                            result = cursor.getString(cursor.getColumnIndex("vehicleMiles"));
                        } else {
                            result = "0";
                        }

                        resultO.put("odoMeter", result);
                        if (cursor.getString(cursor.getColumnIndex("vehicleHours")) != null
                                && !cursor.getString(cursor.getColumnIndex("vehicleHours")).contains("-")) {
                            result = cursor.getString(cursor.getColumnIndex("vehicleHours"));
                        } else {
                            result = "0";
                        }

                        resultO.put("engHours", result);

                        String recordOrigin = "";
                        // A null origin reaches getEventSourceName as an empty string.
                        if (cursor.getString(cursor.getColumnIndex("recordOrigin")) != null) {
                            recordOrigin = cursor.getString(cursor.getColumnIndex("recordOrigin"));
                        }
                        resultO.put("origin", eldHelper.getEventSourceName(recordOrigin));
                        resultO.put("location", cursor.getString(cursor.getColumnIndex("locationDescription")));
                        resultO.put("eComments", cursor.getString(cursor.getColumnIndex("eventComments")));
                        resultO.put("shippingNumber", cursor.getString(cursor.getColumnIndex("shippingNumber")));
                        resultO.put("timeZoneId", cursor.getString(cursor.getColumnIndex("timeZoneId")));
                        resultO.put("ssid", cursor.getString(cursor.getColumnIndex("ssid")));
                        resultO.put("vin", cursor.getString(cursor.getColumnIndex("vin")));

                        Log.i(EldHelper.logTag, "Result: " + resultO.toString());
                        resultArray.add(resultO);
                    } while (cursor.moveToNext());

                }

            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return resultArray;
    }

    /**
     * Returns the first row with this eventSeqId as a JSON object mapping each column name to its
     * string value. Returns null if no row matches or a read fails.
     */
    public JSONObject getEventDetailsBySeqId(String seqId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        JSONObject res = null;
        try {
            c = db.query("st_event_log_el", null, "eventSeqId=?", new String[]{seqId}, null,
                    null, null);
            if (c != null && c.moveToFirst()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i),
                            c.getString(c.getColumnIndex(c.getColumnName(i))));
                }
                res = row;
            }
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
        Log.d(EldHelper.logTag, "getEventDetailsBySeqId Result: " + res);
        return res;
    }
}
