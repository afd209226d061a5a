/*
 * Records and runs a per-driver cleanup of older, already synced records in the local SQLite
 * database "truckTaxEld". The constructor fixes a run key made of a current day and a cutoff day
 * (lLastDay) and reads the driver, user and company ids from the app config; the queries filter by
 * these ids. saveDeleteRoutine inserts a pending delete_history row only when checkDeleteRoutine
 * finds no complete row for the same ids and dates. The delete methods each return a "Success/..."
 * or "Error/..." string. updateDeleteStatus writes a result into a chosen column and can mark the
 * row complete, and getDeleteStatus dumps the stored row as text.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * onCreate and onUpgrade do nothing, so apart from the two CREATE TABLE IF NOT EXISTS fallbacks
 * this helper depends on tables already present in the database.
 */
public class DeleteHistoryHelper
        extends SQLiteOpenHelper {

    AppController appController;
    /**
     * Both are stored in delete_history as decimal strings and matched by exact text equality, so
     * later calls must use the same long values to find the same row. The delete methods remove
     * rows dated before lLastDay.
     */
    private long lLastDay, lCurrentDay;
    /**
     * These stay null if the config lacks a key, because getString throws before the remaining
     * assignments run.
     */
    private String sDriverId, sUserId, sCompId;
    /**
     * Holds the result of the latest delete method; each delete method resets it to null before
     * working.
     */
    private String sErrMsg;

    public DeleteHistoryHelper(AppController appController, long lCurrentDay, long lLastDay) {
        // Database name and schema version 26; the version is passed on, but onUpgrade makes no
        // schema change.
        super(appController, "truckTaxEld", null, 26);

        this.appController = appController;
        this.lLastDay = lLastDay;
        this.lCurrentDay = lCurrentDay;

        // JSONObject.getString throws JSONException on a missing key, so a partial config leaves
        // the later ids unset.
        JSONObject currentUserObject = appController.getAppConfig();
        try {
            sDriverId = currentUserObject.getString("loginId");
            sUserId = currentUserObject.getString("userId");
            sCompId = currentUserObject.getString("companyId");

            Log.d(EldHelper.logTag,
                    "lCurrentDay: " + lCurrentDay + "; lLastDay: " + lLastDay +
                            "; sDriverId: " + sDriverId + "; sUserId: " + sUserId + "; sCompId: " + sCompId);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

    }

    /**
     * Returns true only for a newly inserted row; insert returns -1 on failure and the count stays
     * 0 on exception, so both give false.
     */
    public boolean saveDeleteRoutine() {

        // Record a pending routine unless one for these dates is already complete
        ContentValues values = new ContentValues();
        long insertedRowCount = 0;
        try {
            // Only a complete row blocks the insert; an existing pending row for the same ids and
            // dates does not. checkDeleteRoutine closes the database, so getWritableDatabase opens
            // it again here.
            if (!checkDeleteRoutine()) {
                //Open connection to write data
                SQLiteDatabase writableDatabase = getWritableDatabase();
                values.put("company_id", sCompId);
                values.put("user_id", sUserId);
                values.put("driver_id", sDriverId);
                // Kept as String.valueOf(long) so the equality filters in checkDeleteRoutine and
                // updateDeleteStatus match; current_date and last_day are readable MM/dd/yyyy
                // copies.
                values.put("l_current_date", String.valueOf(lCurrentDay));
                values.put("current_date", DateTimeUtils.formatLocalTime(lCurrentDay, "MM/dd/yyyy"));
                values.put("l_last_day", String.valueOf(lLastDay));
                values.put("last_day", DateTimeUtils.formatLocalTime(lLastDay, "MM/dd/yyyy"));
                values.put("day_cycle", "pending");
                insertedRowCount = writableDatabase.insert("delete_history", null, values);
            }
        } catch (SQLiteException sqe) {
            ErrorLogger.logError(sqe);
        } finally {
            values.clear();
        }
        Log.d(EldHelper.logTag, "saveDeleteRoutine: Result: " + (insertedRowCount > 0));
        return insertedRowCount > 0;
    }

    /**
     * Returns true when at least one complete row matches all five key values; LIMIT "1" stops at
     * the first match.
     */
    public boolean checkDeleteRoutine() {

        // Check whether deleting for the mapped dates is complete
        int rowCount = 0;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        try {
            String[] columns = null;
            String selection = "company_id=? AND driver_id=? AND user_id=? AND l_current_date=? AND l_last_day=? AND day_cycle=?";
            String[] selectionArgs = new String[]{sCompId, sDriverId, sUserId, String.valueOf(lCurrentDay), String.valueOf(lLastDay), "complete"};
            cursor = sqLiteDatabase.query("delete_history", columns, selection, selectionArgs, null, null, null, "1");

            if (cursor.getCount() > 0) {
                rowCount = 1;
            }
        } catch (SQLiteException sqe) {
            // A failed query, for example when delete_history does not exist, creates the table;
            // rowCount stays 0, so the method returns false.
            sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS delete_history(" +
                    "seq_id INTEGER PRIMARY KEY, " + "company_id TEXT, driver_id TEXT, user_id TEXT, " + "l_current_date TEXT, current_date TEXT, l_last_day TEXT," +
                    " last_day TEXT, event_log TEXT, load_sheet TEXT, dvir TEXT, fuel_purchase TEXT, day_cycle TEXT " + ");");
            ErrorLogger.logError(sqe);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            // The database is closed even on success, so callers reopen it on their next
            // get*Database call.
            sqLiteDatabase.close();
        }

        Log.d(EldHelper.logTag, "checkDeleteRoutine: Result: " + (rowCount > 0));
        return rowCount > 0;
    }

    /**
     * sChange is used as a column name. The filter is the company, driver, user and date pair, so
     * only this driver's run for those dates is updated. bComplete makes checkDeleteRoutine return
     * true for these dates from then on.
     */
    public boolean updateDeleteStatus(String sChange, String sFlag, boolean bComplete) {

        // Update a delete status column in the delete history table
        ContentValues values = new ContentValues();
        long iUpdatedRowCount = 0;
        // getReadableDatabase normally returns the same writable connection, which update needs;
        // try-with-resources closes it afterwards.
        try (SQLiteDatabase sqLiteDatabase = getReadableDatabase()) {
            values.put(sChange, sFlag);
            if (bComplete) {
                values.put("day_cycle", "complete");
            }
            // Every row matching the key is updated, so duplicate pending rows all change; zero
            // matches gives false. Example: sChange "event_log" and sFlag "Success/12" store that
            // result string in the event_log column.
            iUpdatedRowCount = sqLiteDatabase.update("delete_history", values,
                    "company_id=? AND driver_id=? AND user_id=? AND l_current_date=? AND l_last_day=? ",
                    new String[]{sCompId, sDriverId, sUserId, String.valueOf(lCurrentDay), String.valueOf(lLastDay)});

        } catch (SQLiteException sqeE) {
            ErrorLogger.logError(sqeE);
        }
        Log.d(EldHelper.logTag, "updateDeleteStatus: Result: " + (iUpdatedRowCount > 0));
        return iUpdatedRowCount > 0;
    }

    // Event Log Delete
    public String deleteEventLogs() {

        sErrMsg = null;
        try (SQLiteDatabase sqLiteDatabase = getReadableDatabase()) {
            long iHoldEventSeqId = 0;

            // Counts complete eventType "1" logs before the cutoff. A count of 1 or 2 skips
            // deleting; 0 falls through, finds no row, and yields "Success/ESID-0".
            long iPreviousDayLog = countPreviousDayLogs();
            if (iPreviousDayLog != 0 && (iPreviousDayLog == 1 || iPreviousDayLog == 2)) {
                sErrMsg = "Success/LC-Log Continuing";
            } else {

                // Finds the newest complete eventType "1" log before the cutoff; its eventSeqId is
                // the one row kept.
                String sRawQuery = String.format("SELECT * FROM %s WHERE %s=? AND %s=? AND %s<? AND %s=? AND %s=? " +
                                "ORDER BY %s DESC LIMIT 1",
                        "st_event_log_el", "user",
                        "companyId", "homeTerminalTime",
                        "syncStatus", "eventType",
                        "homeTerminalTime");
                Cursor cursor = sqLiteDatabase.rawQuery(sRawQuery, new String[]{sDriverId, sCompId, String.valueOf(lLastDay),
                        "complete", "1"});
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                    iHoldEventSeqId = cursor.getLong(cursor.getColumnIndex("eventSeqId"));
                }
                if (cursor != null) {
                    cursor.close();
                }
                Log.d(EldHelper.logTag, "Hold Event Seq Id: " + iHoldEventSeqId);

                // An eventSeqId of 0 counts as no row found, so nothing is deleted.
                if (iHoldEventSeqId != 0) {
                    // Deletes complete logs of any eventType before the cutoff except the held
                    // one. Example: a count of 5 keeps the newest eventType "1" row and deletes
                    // the rest, giving "Success/<deleted count>".
                    long iDeletedCount = sqLiteDatabase.delete("st_event_log_el",
                            "user=? AND companyId=? AND homeTerminalTime<? AND syncStatus=? AND eventSeqId!=?",
                            new String[]{sDriverId, sCompId, String.valueOf(lLastDay), "complete", String.valueOf(iHoldEventSeqId)});

                    sErrMsg = "Success/" + iDeletedCount;
                } else {
                    sErrMsg = "Success/ESID-0";
                }
            }
        } catch (SQLiteException sqeE) {
            sErrMsg = "Error/" + sqeE.getLocalizedMessage();
            ErrorLogger.logError(sqeE);
        }
        Log.d(EldHelper.logTag,"lLastDay-->" + String.valueOf(lLastDay)+"lLastday-1" +String.valueOf(lLastDay - 86400000L) +  "deleteEventLogs: Result: " + sErrMsg);
        return sErrMsg;
    }

    // Event Log Count
    private long countPreviousDayLogs() {

        // Returns 0 when the query fails, which makes deleteEventLogs take its delete path. The
        // database is left open for the caller.
        long rowCount = 0;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        try {
            Cursor query = sqLiteDatabase.query("st_event_log_el", null,
                    "user=? AND companyId=? AND homeTerminalTime<? AND syncStatus=? AND eventType=?",
                    new String[]{sDriverId, sCompId, String.valueOf(lLastDay),
                            "complete", "1"}, null, null, null);

            rowCount = query.getCount();
            query.close();
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "lLastDay-->"+String.valueOf(lLastDay)+"lLastday-1"+String.valueOf(lLastDay - 86400000L)+"checkPreviousDayLogCount-->Result: " + rowCount);
        return rowCount;
    }

    // Load Sheet
    public String deleteLoadSheet() {
        sErrMsg = null;

        try (SQLiteDatabase sqLiteDatabase = getReadableDatabase()) {
            // No date filter: every ended and synced trip for this user and company is removed,
            // whatever lLastDay is.
            long deletedRowCount = sqLiteDatabase.delete("load_sheet",
                    "user_id=? AND company_id=? AND trip_status=? AND sync_status=?",
                    new String[]{sUserId, sCompId, "end", "complete"});

            sErrMsg = "Success/" + deletedRowCount;


        } catch (SQLiteException sqeE) {
            sErrMsg = "Error/" + sqeE.getLocalizedMessage();
            ErrorLogger.logError(sqeE);
        }
        Log.d(EldHelper.logTag, "deleteLoadSheet: Result: " + sErrMsg);
        return sErrMsg;
    }

    // DVIR
    public String deleteDvir() {
        sErrMsg = null;

        // The cutoff is formatted as yyyyMMdd; fixed-width digit strings compare as text in date
        // order, so < selects DVIRs dated before the cutoff day, at whole-day precision.
        try (SQLiteDatabase sqLiteDatabase = getReadableDatabase()) {
            // dvir_date is stored as "MM-dd-yyyy" text and is reordered to year, month, day before
            // it is compared with lLastDay.
            long deletedRowCount = sqLiteDatabase.delete("dvir_form",
                    "user_id=? AND company_id=? AND substr(dvir_date,7,4)||substr(dvir_date,1,2)||substr(dvir_date,4,2)<? AND sync_status=?",
                    new String[]{sUserId, sCompId,
                            DateTimeUtils.formatLocalTime(lLastDay,
                                    "yyyyMMdd"),
                            "complete"});

            sErrMsg = "Success/" + deletedRowCount;

        } catch (SQLiteException sqeE) {
            sErrMsg = "Error/" + sqeE.getLocalizedMessage();
            ErrorLogger.logError(sqeE);
        }

        Log.d(EldHelper.logTag, "deleteDvir: Result: " + sErrMsg);
        return sErrMsg;
    }

    // Fuel Purchase
    public String deleteFuelPurchase() {

        sErrMsg = null;

        try (SQLiteDatabase sqLiteDatabase = getReadableDatabase()) {
            // Like the other deletes, this one matches rows before lLastDay.
            long deletedRowCount = sqLiteDatabase.delete("fuel_purchase", "user_id=? AND company_id=? AND date_time<? AND sync_status=?",
                    new String[]{sUserId, sCompId, String.valueOf(lLastDay), "complete"});

            // Result is "Success/<rows deleted>", which can be "Success/0".
            sErrMsg = "Success/" + deletedRowCount;
        } catch (SQLiteException sqeE) {
            sErrMsg = "Error/" + sqeE.getLocalizedMessage();
            // On failure the table is created if it is missing, but this call still returns the
            // "Error/..." string; a later call can then succeed with 0 rows.
            SQLiteDatabase writableDatabase = getWritableDatabase();
            writableDatabase.execSQL("CREATE TABLE IF NOT EXISTS fuel_purchase(" +
                    "seq_id INTEGER PRIMARY KEY, company_id TEXT, " +
                    "user_id TEXT, trip_no TEXT, " +
                    "vin_no TEXT, odometer_reading TEXT, " +
                    "latitude TEXT, longitude TEXT, " +
                    "date_time TEXT, fuel_type TEXT, " +
                    "gallons_litres_filled TEXT, unit_of_measurement TEXT, " +
                    "amount TEXT, bill TEXT, " +
                    "location_description TEXT, created_at TEXT, " +
                    "modified_at TEXT, created_by TEXT, " +
                    "modified_by TEXT, active_status TEXT, " +
                    "sync_status TEXT " + ");");
            ErrorLogger.logError(sqeE);

        }
        Log.d(EldHelper.logTag, "deleteFuelPurchase: Result: " + sErrMsg);
        return sErrMsg;
    }

    // delete status
    public StringBuilder getDeleteStatus() {
        // Returns an empty builder when no row matches; otherwise one "column: value;" line per
        // column of the first row.
        StringBuilder sbStatus = new StringBuilder();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // The filter omits company_id and l_last_day and has no ORDER BY, so with several rows for
        // the same current day which one comes first is not fixed.
        Cursor cursor = sqLiteDatabase.rawQuery(String.format("SELECT  * FROM %s WHERE %s=? AND %s=? AND %s=?", "delete_history",
                "l_current_date", "driver_id", "user_id"),
                new String[]{String.valueOf(lCurrentDay), sDriverId, sUserId});
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                int cCount = cursor.getColumnCount();
                for (int c = 0; c < cCount; c++) {
                    sbStatus.append(cursor.getColumnName(c)).append(": ").append(cursor.getString(c)).append(";").append("\n");
                }
                Log.d(EldHelper.logTag, "getDeleteStatus: " + sbStatus);
            }
        }
        // The database is closed only inside this check, together with an open cursor.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
            sqLiteDatabase.close();
        }
        return sbStatus;
    }

    /**
     * No tables are created here; delete_history and fuel_purchase are created only by the
     * exception handlers above.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Version changes leave the schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {

    }
}
