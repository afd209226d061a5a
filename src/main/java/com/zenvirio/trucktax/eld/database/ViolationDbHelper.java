package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONObject;

/**
 * Opens the "truckTaxEld" database at version 26 but creates and upgrades no tables, so
 * violation_log must already exist in that file for any query here to return rows.
 */
public class ViolationDbHelper extends SQLiteOpenHelper {

    /**
     * Static, so every instance shares the last successful count; it is 0 until the first count
     * succeeds.
     */
    private static long remainingSyncCount;

    private AppController controller;

    private final String logTag = "ViolationDbHelper";

    public ViolationDbHelper(AppController context) {
        super(context, "truckTaxEld", null, 26);
        controller = context;
    }

    /**
     * This is a method for updating the violation log status
     *
     * @param id id of the violation log that needs to be updated
     * @param status success or fail status of the sync transaction
     * @return number of updated rows, 0 on failure
     */

    public long updateSyncStatus(long id, int status) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + logTag + " - removeViolationLog");
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        long updStatus = 0;
        try {
            ContentValues contentValues = new ContentValues();
            // Any status other than 1 or 0 leaves the values empty; the update then throws, the
            // error is logged and 0 is returned.
            switch (status) {
                case 1:
                    contentValues.put("syncStatus", "complete");
                    break;
                case 0:
                    contentValues.put("syncStatus", "error");
                    break;
                //Checks for success and fail
            }
            // A missing id matches no row and also returns 0, so 0 does not tell a failure from an
            // unknown id.
            updStatus = sqLiteDatabase.update("violation_log", contentValues, "violationLogId = ?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            ErrorLogger.logError(e); //Logging the error
        }
        Log.d(EldHelper.logTag + " Sync", "Remove Status: " + updStatus);
        Log.i(EldHelper.logTag + " Sync", "Exiting " + logTag + " - removeViolationLog");
        return updStatus; // Number of updated rows
    }

    /**
     * This method is for getting the violation log
     *
     * @return galpRecord JSON Object
     */

    public JSONObject getViolationLog() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - getViolationLog");
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        JSONObject galpRecord = null;
        try {
            Cursor cursor = sqLiteDatabase.query("violation_log", null, "companyId>? and syncStatus =?", new String[]{"0", "pending"}, null, null, "violationLogId", "1"); //Queries the first pending log with a companyId above 0
            Log.i(EldHelper.logTag, cursor.getCount() + "");
            // The limit of "1" means the count is either 0 or 1; on 0 or on any error the method
            // returns null.
            if (cursor.getCount() == 1) { // Checks for existence of logs
                int columnCount = 0;
                cursor.moveToFirst();
                galpRecord = new JSONObject();
                while (columnCount < cursor.getColumnCount()) { //Parse Cursor to JSON Object
                    // Every column is read as a string, and a SQL NULL is given to put as null,
                    // which leaves that key out of the JSON rather than storing it.
                    galpRecord.put(cursor.getColumnName(columnCount), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(columnCount))));
                    columnCount++;
                }
                Log.d(EldHelper.logTag, galpRecord.toString());
            }
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - getViolationLog");
        return galpRecord;
    }


    /**
     * Stores one violation as a pending row under the next free violationLogId (one above the
     * highest id in the table), so the sync pushes it. Returns the new id, or 0 when the insert
     * fails.
     */
    public long insertViolationLog(String companyId, String createdAt, String violationType, String violationReading,
                                   String ruleId, String userId, String vin, String logType) {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - insertViolationLog");
        long violationLogId = 0;
        try {
            SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
            Cursor cursor = sqLiteDatabase.rawQuery("select max(violationLogId) from violation_log", null);
            long nextId = cursor.moveToFirst() ? cursor.getLong(0) + 1 : 1;
            cursor.close();
            ContentValues contentValues = new ContentValues();
            contentValues.put("violationLogId", nextId);
            contentValues.put("companyId", companyId);
            contentValues.put("createdAt", createdAt);
            contentValues.put("violationType", violationType);
            contentValues.put("violationReading", violationReading);
            contentValues.put("ruleId", ruleId);
            contentValues.put("userId", userId);
            contentValues.put("vin", vin);
            contentValues.put("logType", logType);
            contentValues.put("syncStatus", "pending");
            sqLiteDatabase.insertOrThrow("violation_log", null, contentValues);
            violationLogId = nextId;
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "insertViolationLog: " + violationLogId);
        return violationLogId;
    }

    /**
     * Whether a violation of this type was already stored for the user at or after the given
     * time (createdAt holds home terminal milliseconds).
     */
    public boolean hasViolationLog(String userId, String violationType, long since) {
        boolean found = false;
        try {
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.query("violation_log", new String[]{"violationLogId"},
                    "userId=? and violationType=? and CAST(createdAt AS INTEGER)>=?",
                    new String[]{userId, violationType, String.valueOf(since)}, null, null, null, "1");
            found = cursor.getCount() > 0;
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        return found;
    }

    //Returns count of remaining unsynced violation logs with a companyId above 0; keeps the last count on failure
    public long getRemainingSyncCount() {
        Log.i(EldHelper.logTag + " Sync", "Entering " + logTag + " - getRemainingSyncCount");
        try {
            SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.query("violation_log", null, "companyId>? and syncStatus =?", new String[]{"0", "pending"}, null, null, "violationLogId", null);
            cursor.moveToFirst();
            Log.d(EldHelper.logTag + " Sync", "" + cursor.getCount());
            // If the query throws, this line is skipped and the count from the previous call is
            // returned.
            remainingSyncCount = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + logTag + " - getRemainingSyncCount");
        return remainingSyncCount;
    }

    /**
     * Creates nothing; opening a file at an older version runs onUpgrade, which changes nothing
     * either.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onCreate");
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onUpgrade");
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onUpgrade");
    }
}
