/*
 * Stores batches of log lines as rows of the debug_data table and hands them out one at a time for
 * syncing. addDebugData joins the lines, takes the next debugId, fills app, device, user and
 * location columns, inserts the row as pending and starts the sync process. A sync caller then
 * takes the lowest-id pending row with getPendingDebugData, marks it complete with
 * markDebugDataSynced, and can read the backlog size with getRemainingSyncCount. Only rows with
 * companyId above 0 are handed out or counted.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.galrobex.trucktax.obd.location.FusedLocationTracker;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.events.DutyStatusEvent;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to manage the debug_data table that stores app debug logs
 */
public class DebugDbHelper extends SQLiteOpenHelper {
    private final String logTag = "DebugDbHelper";
    /**
     * Static, so it is shared by every instance; if the count query fails, the last stored count
     * is returned.
     */
    private static long remainingSyncCount = 0;
    private AppController appController;

    public DebugDbHelper(AppController appController) {
        // Opens the truckTaxEld database at version 26; onCreate and onUpgrade below only log, so
        // they create or change no tables.
        super(appController, "truckTaxEld", null, 26);
        this.appController = appController;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(EldHelper.logTag, "Entering DebugDbHelper - onCreate");
        Log.i(EldHelper.logTag, "Exiting DebugDbHelper - onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(EldHelper.logTag, "Entering DebugDbHelper - onUpgrade");
        Log.i(EldHelper.logTag, "Exiting DebugDbHelper - onUpgrade");
    }

    /**
     * This Method is used to insert data into debug table
     */
    public void addDebugData(ArrayList<String> logList) {
        Log.i(EldHelper.logTag, "Entering DebugDbHelper - addDebugData");
        // max(debugId) always returns one row. On an empty table it is NULL, which getInt reads as
        // 0, giving id 1; a maximum of 41 gives 42.
        int debugId = 1;
        StringBuilder logLine = new StringBuilder();
        for(String line : logList) {

            logLine.append(line);
            // Lines are joined with CRLF; an empty list stores an empty text.
            logLine.append("\r\n");

            if("eldclient".equals("debug"))
                Log.d(EldHelper.logTag + " - DEBUG`", line);
        }
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("select max(debugId) from debug_data",null);
        cursor.moveToFirst();

        if(cursor.getCount() == 1){
            debugId += cursor.getInt(0);
        }
        cursor.close();

        ContentValues values = new ContentValues();
        // If getLong throws for a missing companyId or userId, the remaining puts are skipped and
        // the row is still inserted with partial columns. Without a companyId, that row is never
        // selected by getPendingDebugData.
        try {
            values.put("debugId",debugId);
            values.put("appVersion", "1.9.31");
            values.put("companyId", appController.getAppConfig().getLong("companyId"));
            values.put("dateTime", System.currentTimeMillis());
            values.put("debugText", logLine.toString());
            values.put("firmwareVersion", appController.getPreferences().getLong("firmwareVersion", 0L));
            values.put("latitude", FusedLocationTracker.getLatitude());
            values.put("longitude", FusedLocationTracker.getLongitude());
            values.put("userId", appController.getAppConfig().getLong("userId"));
            values.put("vin", DutyStatusEvent.unusedText);
            values.put("mobileMake", Build.MANUFACTURER);
            values.put("mobileModel", Build.MODEL + " (" + Build.PRODUCT + ")");
            values.put("oSVersion", Build.VERSION.SDK_INT);
            values.put("syncStatus", "pending");
        } catch (JSONException je) {
            ErrorLogger.logError(je);
        }

        // insert returns −1 on failure, so the sync process starts only for a real row id.
        long insertedRow = db.insert("debug_data", null, values);
        values.clear();

        Log.d(EldHelper.logTag, "Inserted Status: " + insertedRow);
        if("eldclient".equals("debug"))
            logLastDebugRow();

        if(insertedRow > 0)
            appController.initiateSyncProcess();

        Log.i(EldHelper.logTag, "Exiting DebugDbHelper - addDebugData");
    }

    private void logLastDebugRow() {
        Log.i(EldHelper.logTag, "Entering DebugDbHelper - selectLastDebugData");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("select * from debug_data order by debugId desc limit 1", (String[])null);
        cursor.moveToLast();
        Log.d(EldHelper.logTag, "Debug Data-->" + DatabaseUtils.dumpCursorToString(cursor));

        cursor.close();
        Log.i(EldHelper.logTag, "Exiting DebugDbHelper - selectLastDebugData");
    }

    /**
     * This Method is used to get the oldest pending Debug log from DB to be synced
     *
     * @return JSONObject, or null when there is none
     */
    public JSONObject getPendingDebugData() {
        Log.i(EldHelper.logTag, "Entering DebugDbHelper - getDebugData");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        JSONObject debugObj = null;
        try {
            // Ordering by debugId with limit "1" yields the oldest pending row. Every column is
            // copied into the JSON object as a string.
            cursor = db.query("debug_data", null, "companyId>? and syncStatus=?", new String[]{ "0", "pending" }, null, null, "debugId", "1");
            Log.i(EldHelper.logTag, "" + cursor.getCount());
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                debugObj = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    debugObj.put(cursor.getColumnName(i), cursor.getString(i));
                }
            }
        } catch (SQLiteException | JSONException je) {
            ErrorLogger.logError(je);
        } finally {
            if (null != cursor) cursor.close();
            // Closing the database here means the next getReadableDatabase or getWritableDatabase
            // call reopens it.
            db.close();
        }
        Log.i(EldHelper.logTag, "Exiting DebugDbHelper - getDebugData");
        return debugObj;
    }

    /**
     * This method is used to mark a debug log row as synced
     *
     * @return number of updated rows
     */
    public long markDebugDataSynced(long debugId) {
        Log.i(EldHelper.logTag + " Sync", "Entering DebugDbHelper - removeLogOriginal");
        long status = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            cv.put("syncStatus", "complete");
            // Returns the number of rows changed: 0 when no row has that id or when the update
            // throws, since the exception is logged and not rethrown.
            status = db.update("debug_data", cv, "debugId = ?", new String[]{String.valueOf(debugId)});
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag + " Sync", "Remove Status: " + status);
        Log.i(EldHelper.logTag + " Sync", "Exiting DebugDbHelper - removeLogOriginal");
        return status;
    }

    /**
     * This Method is used to obtain remaining debug logs count from DB waiting for Sync
     */
    public long getRemainingSyncCount() {
        Log.i(EldHelper.logTag + " Sync", "Entering DebugDbHelper - getRemainingSyncCount");
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Counts every pending row with companyId above 0 by loading them all into the cursor.
            Cursor cursor = db.query("debug_data", null, "companyId>? and syncStatus=?", new String[]{ "0", "pending" }, null, null, "debugId", null);
            cursor.moveToFirst();

            Log.d(EldHelper.logTag + " Sync", "" + cursor.getCount());
            remainingSyncCount = cursor.getCount();
            cursor.close();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting DebugDbHelper - getRemainingSyncCount");
        return remainingSyncCount;
    }
}
