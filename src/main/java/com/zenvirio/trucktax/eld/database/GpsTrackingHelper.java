/*
 * Records one timestamped row of vehicle telemetry and location at a time into the gps_tracking
 * SQLite table, and serves those rows to a sync process. recordLocation gathers readings from
 * ObdStream, FusedLocationTracker and the app config, passes them through markChangedValues, and
 * hands them to insertRecord, which stores the row as "pending" and calls
 * appController.initiateSyncProcess. The sync side reads the oldest pending row with
 * getNextPending and then calls updateSyncStatus, which can swap the local id for the server id
 * and prunes old completed rows through deleteOldRecords. A static ValueCache is loaded once per
 * process from the table and holds the last stored reading of each field, so repeated values can
 * be written as null.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.events.DutyStatusEvent;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class GpsTrackingHelper extends SQLiteOpenHelper {

    private final String logTag = "GPSTrackingHelper";
    /**
     * Shared by every instance. An empty array means the cache is not loaded yet. Indexes 0 to 22
     * line up with the params order in recordLocation.
     */
    private static ValueCache cache = new ValueCache();
    /**
     * Static, so the one-second write throttle in recordLocation holds across all instances, not
     * per helper.
     */
    private static long lastSyncTime;
    /**
     * Keeps the last successful count, so countPending returns this older value when its query
     * fails.
     */
    private static long pendingCount;
    private AppController appController;

    public GpsTrackingHelper(AppController appController) {
        // Uses the same database name and version as StateListHelper. onCreate and onUpgrade do
        // nothing, so the gps_tracking table must already exist.
        super(appController, "truckTaxEld", null, 26);
        this.appController = appController;
        // Only the first instance in a process loads the cache. loadCache sets a 23-slot array
        // before it reads anything, so a failed load is not retried.
        if (cache.values.length == 0) {
            loadCache();
        }
    }

    /**
     * Returns the value from the first row the query yields where the column is non-null, or ""
     * when there is none. No order is given, so which row that is depends on SQLite.
     */
    private String getColumnValue(String columnName) {
        String columnValue;
        SQLiteDatabase database = this.getReadableDatabase();
        String[] columns = {columnName};
        Cursor logData = database.query("gps_tracking", columns, columnName + " is not null", null, null, null, null, "1");
        if (logData.moveToFirst()) {
            columnValue = logData.getString(0);
        } else {
            columnValue = "";
        }
        logData.close();
        return columnValue;
    }

    // Adds the given columns to gps_tracking where they are missing
    private void addMissingColumns(String... columns) {
        if (columns.length > 0) {
            try (SQLiteDatabase database = this.getWritableDatabase()) {
                // A limit-1 query still exposes every column name, even on an empty table, so
                // getColumnIndex can detect missing columns without reading data.
                Cursor logData = database.query("gps_tracking", null, null, null, null, null, null, "1");
                for (String column : columns) {
                    if (logData.getColumnIndex(column) < 0) {
                        switch (column) {
                            case "ssid":
                                database.execSQL("ALTER TABLE gps_tracking ADD COLUMN ssid TEXT;");
                                break;
                            case "syncStatus":
                                database.execSQL("ALTER TABLE gps_tracking ADD COLUMN syncStatus TEXT;");
                                break;
                            case "engineStatus":
                                database.execSQL("ALTER TABLE gps_tracking ADD COLUMN engineStatus TEXT;");
                                break;
                            default:
                                database.execSQL("ALTER TABLE gps_tracking ADD COLUMN " + column + " TEXT;");
                                break;
                        }
                    }
                }
                logData.close();
            } catch (SQLiteException error) {
                ErrorLogger.logError(error);
            }
        }
    }

    /**
     * Works on values in place and only when EnvironmentConfig.enableAutoLogout is set. Only
     * indexes 3 to 22 are compared, because the cache holds 23 slots. The ssid and engineStatus
     * entries at 23 and 24 are never nulled. For example, if the cached voltage is "12.6" and the
     * new one is "12.6", values[13] becomes null. A new "12.7" is kept and replaces the cached
     * value.
     */
    private void markChangedValues(String[] values) {
        if (EnvironmentConfig.enableAutoLogout) {
            StringBuilder s = new StringBuilder();
            // If this is the same as the last saved value, mark it as null to prevent duplicates
            for (int i = 0; i < cache.values.length; i++) {
                if (i > 2) { // Only skip user ID, company ID and trackTime
                    if (cache.values[i] == null || !(cache.values[i].equals(values[i]))) {
                        s.append("diff ");
                        cache.values[i] = values[i];
                    } else {
                        s.append("same ");
                        values[i] = null;
                    }
                }
            }
        }
    }

    /**
     * The new id is one past the highest id in the table. For example, ids up to 41 give 42.
     * Completed rows are considered too.
     */
    private void insertRecord(String... values) {
        SQLiteDatabase database = this.getWritableDatabase();

        try {
            Cursor cursor = database.rawQuery("select max(gps_track_id) from gps_tracking", null);
            cursor.moveToFirst();
            int count = cursor.getCount();
            int recordSize = 0;
            // The aggregate query always returns exactly one row. On an empty table, max() is NULL
            // and getInt reads it as 0, so the first id is 1.
            if (count == 1)
                recordSize = cursor.getInt(0) + 1;
            else recordSize = 1;

            cursor.close();

            ContentValues content = new ContentValues();
            content.put("gps_track_id", recordSize);
            content.put("gps_user_id", values[0]);
            content.put("company_id", values[1]);
            content.put("trackTime", values[2]);
            content.put("gps_vin", values[3]);
            content.put("gps_latitude", values[4]);
            content.put("gps_longitude", values[5]);
            content.put("gps_vehicleRPM", values[6]);
            content.put("gps_vehicleSpeed", values[7]);
            content.put("gps_vehicleMiles", values[8]);
            content.put("gps_vehicleHours", values[9]);
            content.put("timeZoneId", values[10]);
            content.put("tripDistance", values[11]);
            content.put("tripHours", values[12]);
            content.put("voltage", values[13]);
            content.put("utcDate", values[14]);
            content.put("utcTime", values[15]);
            content.put("gpsSpeed", values[16]);
            content.put("courseDegree", values[17]);
            content.put("numStat", values[18]);
            content.put("altitude", values[19]);
            content.put("dop", values[20]);
            content.put("seqNo", values[21]);
            content.put("firmwareVersion", values[22]);
            content.put("ssid", values[23]);
            content.put("engineStatus", values[24]);
            // Every new row starts as pending. getNextPending and countPending select on this
            // status.
            content.put("syncStatus", "pending");
            database.insert("gps_tracking", null, content);

            readLastRow();
            // Any failure from the query, insert or sync trigger is logged and swallowed, so
            // callers cannot tell whether the row was stored.
            appController.initiateSyncProcess();
        } catch (Exception error) {
            ErrorLogger.logError(error);
        }

    }

    private void readLastRow() {
        String countQuery = "select * from gps_tracking order by gps_track_id desc limit 1";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);
        cursor.moveToLast();
        cursor.close();
    }

    private void loadCache() {
        // Thirteen keys would not fit; the array size must match the indexes compared in
        // markChangedValues.
        cache.values = new String[23];
        JSONObject appConfig = appController.getAppConfig();

        try {
            // Basic info (0 - 2)
            cache.values[0] = appConfig.getString("userId");
            cache.values[1] = appConfig.getString("companyId");
            // trackTime is never compared in markChangedValues, so this slot only keeps the array
            // full.
            cache.values[2] = "0";

            // Sensor data (3 - 22)
            cache.values[3] = getColumnValue("gps_vin");
            cache.values[4] = getColumnValue("gps_latitude");
            cache.values[5] = getColumnValue("gps_longitude");
            cache.values[6] = getColumnValue("gps_vehicleRPM");
            cache.values[7] = getColumnValue("gps_vehicleSpeed");
            cache.values[8] = getColumnValue("gps_vehicleMiles");
            cache.values[9] = getColumnValue("gps_vehicleHours");
            cache.values[10] = getColumnValue("timeZoneId");
            cache.values[11] = getColumnValue("tripDistance");
            cache.values[12] = getColumnValue("tripHours");
            cache.values[13] = getColumnValue("voltage");
            cache.values[14] = getColumnValue("utcDate");
            cache.values[15] = getColumnValue("utcTime");
            cache.values[16] = getColumnValue("gpsSpeed");
            cache.values[17] = getColumnValue("courseDegree");
            cache.values[18] = getColumnValue("numStat");
            cache.values[19] = getColumnValue("altitude");
            cache.values[20] = getColumnValue("dop");
            cache.values[21] = getColumnValue("seqNo");
            cache.values[22] = getColumnValue("firmwareVersion");
        } catch (JSONException error) {
            ErrorLogger.logError(error);
        }
    }

    /**
     * Returns the number of rows updated: 1 when localGPSId exists, otherwise 0, and also 0 on any
     * exception. The database is closed when the try block ends.
     */
    public long updateSyncStatus(String syncStatus, long localGPSId, long serverGPSId) {
        Log.i(EldHelper.logTag + " Sync", "Entering GPSTrackingHelper - updateGPSLog");
        Log.d(EldHelper.logTag, "localSeqId: " + localGPSId + "; serverSeqId: " + serverGPSId);
        long result = 0;
        try (SQLiteDatabase database = this.getWritableDatabase()) {
            ContentValues content = new ContentValues();
            content.put("syncStatus", syncStatus);
            // When the server supplies an id, the row is renumbered to it. For example, local 42
            // with server 9001 becomes row 9001, and the next insertRecord then gets id 9002 from
            // max()+1.
            content.put("gps_track_id", serverGPSId > 0 ? serverGPSId : localGPSId);
            result = database.update("gps_tracking", content, "gps_track_id =? ", new String[]{String.valueOf(localGPSId)});
            Log.d(EldHelper.logTag, "return status: " + result);

            String[] columns = null;
            String selection = "gps_track_id =?";
            // Looks the row up again by its possibly new id, only to dump it to the debug log.
            String[] selectionArgs = {String.valueOf(serverGPSId > 0 ? serverGPSId : localGPSId)};

            Cursor gpsLog = database.query("gps_tracking", columns, selection, selectionArgs, null, null, null, "1");
            gpsLog.moveToLast();

            Log.d(EldHelper.logTag, "GPS Data-->" + DatabaseUtils.dumpCursorToString(gpsLog));

            gpsLog.close();

            // Keeps at most the newest 100 completed rows after every status update.
            deleteOldRecords(100);
        } catch (Exception error) {
            ErrorLogger.logError(error);
            result = 0;
        }
        Log.d(EldHelper.logTag + " Sync", "Remove Status: " + syncStatus);
        Log.i(EldHelper.logTag + " Sync", "Exiting GPSTrackingHelper - updateGPSLog");
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(EldHelper.logTag, "Entering GPSTrackingHelper - onCreate");
        Log.i(EldHelper.logTag, "Exiting GPSTrackingHelper - onCreate");
    }

    /**
     * Builds the params array in the exact order that insertRecord and the cache indexes expect:
     * user, company, time, then the sensor fields, ssid and engine state. A missing userId or
     * companyId makes getString throw, and that whole reading is skipped and logged.
     */
    public void recordLocation() {
        try {
            // Limits writes to 1 per second
            long diff = System.currentTimeMillis() - lastSyncTime;
            if (diff > 1000) {
                // The timestamp is set before any work, so an attempt that fails still blocks the
                // next one for a second.
                lastSyncTime = System.currentTimeMillis();

                // Runs on every recorded reading, so those three columns exist before insertRecord
                // writes them.
                addMissingColumns("ssid", "engineStatus", "syncStatus");
                JSONObject appConfig = appController.getAppConfig();

                String lat = ObdStream.getLatitude();
                String lng = ObdStream.getLongitude();
                Log.d(EldHelper.logTag, "Obd:Lat: " + lat + "Long: " + lng);

                // "-" from ObdStream means no OBD fix. Each coordinate falls back to the fused
                // location provider on its own.
                if (lat.equals("-"))
                    lat = FusedLocationTracker.getLatitude();

                if (lng.equals("-"))
                    lng = FusedLocationTracker.getLongitude();

                Log.d(EldHelper.logTag, "Fused:Lat: " + lat + "Long: " + lng);

                String wifiSsid = DutyStatusEvent.ssid;
                String engineSate = ObdStream.getConnectionState();
                String vin = ObdStream.getVin();
                // ObdStream's getter names don't follow the stream's field order (2 rpm, 3 speed,
                // 4 odometer, 6 engine hours, 8 voltage, 13 GPS speed): each value reads its field.
                String rpm = String.valueOf(ObdStream.getTimestamp());
                String speed = String.valueOf(ObdStream.getOdometer());
                String engineHours = ObdStream.getSpeed();
                String odometer = ObdStream.getRpm();
                String tripDistance = ObdStream.getTripDistance();
                String tripHours = ObdStream.getTripHours();
                String voltage = ObdStream.getLoad();
                String utcDate = ObdStream.getUtcDate();
                String splitTime[] = ObdStream.getUtcTime().split(":");
                // Keeps only hours and minutes when at least three parts exist. "12:34:56" gives
                // "12:34", while "12:34" gives "".
                String utcTime = (splitTime.length > 2 ? splitTime[0] + ":" + splitTime[1] : "");
                String gpsSpeed = ObdStream.getEngineHours();
                String heading = ObdStream.getHeading();
                String numSats = ObdStream.getSatelliteCount();
                String altitude = ObdStream.getAltitude();
                String dop = ObdStream.getDop();
                String seqNo = ObdStream.getSeqNo();
                String firmwareVersion = ObdStream.getFirmwareVersion().replace("\r\n", "");
                // Built from the current epoch milliseconds and
                // DateTimeUtils.getHomeTerminalOffset, then turned into a string for the trackTime
                // column.
                String time = Calendar.getInstance().getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController) + "";

                String[] params = {
                    appConfig.getString("userId"),
                    appConfig.getString("companyId"),
                    time,
                    vin,
                    lat,
                    lng,
                    rpm,
                    speed,
                    odometer,
                    engineHours,
                    AppConstants.timeZoneId,
                    tripDistance,
                    tripHours,
                    voltage,
                    utcDate,
                    utcTime,
                    gpsSpeed,
                    heading,
                    numSats,
                    altitude,
                    dop,
                    seqNo,
                    firmwareVersion,
                    wifiSsid,
                    engineSate};

                // Must run before insertRecord, because it nulls unchanged entries in the same
                // array that gets stored.
                markChangedValues(params);
                insertRecord(params);
            }
        } catch (Exception error) {
            ErrorLogger.logError(error);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(EldHelper.logTag, "Entering GPSTrackingHelper - onUpgrade");
        Log.i(EldHelper.logTag, "Exiting GPSTrackingHelper - onUpgrade");
    }

    /**
     * With 0, deletes every completed row. Otherwise it keeps the newest totalRecords completed
     * rows and leaves pending rows untouched.
     */
    public void deleteOldRecords(int totalRecords) {
        Log.i(EldHelper.logTag, "Entering GPSTrackingHelper - deletePrevious");
        try {
            String whereClause;
            String[] whereArgs;
            if (totalRecords == 0) {
                whereClause = "syncStatus in (?)";
                whereArgs = new String[]{"complete"};
            } else {
                long maxSeqId = 0;
                SQLiteDatabase db = this.getReadableDatabase();
                Cursor rowCount = db.query(
                    "gps_tracking",
                    new String[]{"gps_track_id"},
                    "syncStatus in (?)",
                    new String[]{"complete"},
                    null,
                    null,
                    "gps_track_id desc",
                    String.valueOf(totalRecords)
                );
                // Rows come newest first, so the last row is the oldest id that is kept. For
                // example, with complete ids 1 to 150 and totalRecords 100, it lands on 51, and
                // ids below 51 are deleted. With only 30 complete rows it lands on 1, and nothing
                // is deleted.
                rowCount.moveToLast();
                if (rowCount.getCount() > 0) {
                    // When no completed row exists, maxSeqId stays 0 and the "< 0" condition
                    // matches none of the ids this class assigns.
                    maxSeqId = rowCount.getLong(rowCount.getColumnIndex("gps_track_id"));
                }
                rowCount.close();
                whereClause = "syncStatus in (?) and gps_track_id < ?";
                whereArgs = new String[]{"complete", String.valueOf(maxSeqId)};
            }

            try (SQLiteDatabase database = this.getWritableDatabase()) {
                database.delete("gps_tracking", whereClause, whereArgs);
            }
        } catch (SQLiteException error) {
            ErrorLogger.logError(error);
        }

        Log.i(EldHelper.logTag, "Exiting GPSTrackingHelper - deletePrevious");
    }

    /**
     * Returns the pending row with the lowest gps_track_id as a JSONObject keyed by column name.
     * It returns null when no row matches or the query fails.
     */
    public JSONObject getNextPending() {
        Log.i(EldHelper.logTag, "Entering GPSTrackingHelper - getNextGPSTrackingLog");
        SQLiteDatabase database = this.getReadableDatabase();
        JSONObject gpsData = null;
        try {
            // The bound "0" is passed as a string argument; company_id must compare above it for
            // the row to count.
            String selection = "company_id>? and syncStatus =?";
            String[] selectionArgs = {"0", "pending"};
            String groupBy = null;
            String having = null;
            String orderBy = "gps_track_id";
            String limit = "1";
            Cursor cursor = database.query("gps_tracking", null, selection, selectionArgs, groupBy, having, orderBy, limit);
            Log.i(EldHelper.logTag, cursor.getCount() + "");
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                gpsData = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // JSONObject.put with a null value adds no key, so fields nulled by
                    // markChangedValues are absent from the result rather than present as null.
                    gpsData.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i))));
                }
                Log.d(EldHelper.logTag, "GET Pending GPS: " + gpsData.toString());
            }
            cursor.close();
        } catch (Exception error) {
            ErrorLogger.logError(error);
        }
        Log.i(EldHelper.logTag, "Exiting GPSTrackingHelper - getNextGPSTrackingLog");
        return gpsData;
    }

    /**
     * Uses the same filter as getNextPending, so the count matches the rows the sync loop can
     * still fetch.
     */
    public long countPending() {
        try {
            SQLiteDatabase database = this.getReadableDatabase();
            String selection = "company_id>? and syncStatus =?";
            String[] selectionArgs = {"0", "pending"};
            String groupBy = null;
            String having = null;
            String orderBy = "gps_track_id";
            String limit = null;
            Cursor cursor = database.query("gps_tracking", null, selection, selectionArgs, groupBy, having, orderBy, limit);
            cursor.moveToFirst();
            pendingCount = cursor.getCount();
            cursor.close();
        } catch (Exception error) {
            ErrorLogger.logError(error);
        }
        return pendingCount;
    }

    /**
     * Holds only the values array, which is shared through the static cache field.
     */
    private static class ValueCache {
        private String[] values = new String[]{};
    }
}
