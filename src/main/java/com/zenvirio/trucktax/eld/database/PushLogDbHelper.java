/*
 * Reads and updates rows in the st_event_log_el table of the shared truckTaxEld database, serving
 * two processes. In the sync process, getEventLog hands out the oldest pending row, and pushToTemp
 * replaces that row's temporary eventSeqId with the server id and marks the row complete or error;
 * getRemainingSyncCount reports how many pending rows remain. The location process works the same
 * way on completed rows with an empty locationDescription: getGeoLocationEventLog names the next
 * row, updateGeoLocation fills it, and getRemainingGeoLocationCount counts what is left. Most
 * failures are logged through ErrorLogger and become fallback results (0, -1, false or null)
 * rather than exceptions.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushLogDbHelper extends SQLiteOpenHelper {

    public PushLogDbHelper(Context context) {
        // Opens the same file name and version as RuleMasterDbHelper. Because onCreate and
        // onUpgrade only log, this class never creates or alters st_event_log_el, so that table
        // must already exist when these queries run.
        super(context, "truckTaxEld", null, 26);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.i(EldHelper.logTag, "Entering " + tag + " - onCreate");
        Log.i(EldHelper.logTag, "Exiting " + tag + " - onCreate");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(EldHelper.logTag, "Entering " + tag + " - onUpgrade");
        Log.i(EldHelper.logTag, "Exiting " + tag + " - onUpgrade");
    }

    private final String tag = "PushLogDbHelper";
    /**
     * Update Logs with new event Sequence Id
     * @param eventJsonObject event holding the temporary and the server sequence id
     * @return the number of updated rows, -1 on a constraint conflict, 0 on error
     */
    public long pushToTemp(JSONObject eventJsonObject) {
        Log.i(EldHelper.logTag + " Sync", "Entering " + tag + " - pushToTemp");
        // The database is opened outside the try, so a failure to open it propagates to the caller
        // instead of producing 0.
        SQLiteDatabase databaseObject = getWritableDatabase();
        long result = 0;
        try {
            Cursor cursor = databaseObject.query("st_event_log_el",
                    null, null, null, null, null, "eventSeqId", "1");
            Log.d(EldHelper.logTag + " Sync", ""+cursor.getColumnCount());
            cursor.moveToFirst();

            ContentValues contentValues = new ContentValues();

            String status = "error";
            // Reading eventSeqTempId and then removing it changes the caller's JSONObject. A
            // missing key throws JSONException, which the outer catch turns into a result of 0.
            long eventSeqTempId = eventJsonObject.getLong("eventSeqTempId");
            eventJsonObject.remove("eventSeqTempId");
            // Only a positive server id is written back. Example: {eventSeqTempId: 5, eventSeqId:
            // 120} sets eventSeqId 120 and syncStatus complete on the row whose eventSeqId is 5,
            // and returns 1. With eventSeqId 0, that row keeps id 5 and only gets syncStatus
            // error.
            if(eventJsonObject.getLong("eventSeqId") > 0) {
                contentValues.put("eventSeqId", eventJsonObject.getString("eventSeqId"));
                status = "complete";
            }
            contentValues.put("syncStatus", status);
            try {
                // The row is matched by its temporary id. A constraint violation while writing the
                // new id is caught here and yields -1, which keeps it distinct from the 0 returned
                // for other failures or when no row matched.
                result = databaseObject.update("st_event_log_el", contentValues, "eventSeqId = ?", new String[]
                        {String.valueOf(eventSeqTempId)});
            } catch (SQLiteConstraintException ex) {
                result = -1;
                ErrorLogger.logError(ex);
            }
            contentValues.clear();

            Log.d(EldHelper.logTag + " Sync", "Inserted Status " + result);
            cursor.close();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            result = 0;
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + tag + " - pushToTemp");
        return result;
    }

    /**
     * Get logs to Sync
     *
     * @return the next pending log, or null if there is none
     */
    public JSONObject getEventLog() {
        Log.i(EldHelper.logTag, "Entering " + tag + " - getEventLog");
        SQLiteDatabase databaseObject = getReadableDatabase();
        JSONObject logObject = null;

        try {
            // Selects the pending row with the smallest eventSeqId among rows whose companyId is
            // above 0. Rows whose eventSeqId is the text null are excluded, and the limit of 1
            // means at most one row comes back.
            Cursor selectQuery = databaseObject.query("st_event_log_el",
                    null, "companyId>? and syncStatus =? and eventSeqId !=?",
                    new String[] {"0", "pending", "null"}, null, null, "eventSeqId", "1");
            Log.i(EldHelper.logTag, "" + selectQuery.getCount());
            if (selectQuery.getCount() == 1) {
                selectQuery.moveToFirst();
                logObject = new JSONObject();
                for (int index = 0; index < selectQuery.getColumnCount(); index++) {
                    // Every column is copied as a string under its column name. Because org.json's
                    // put removes the key when the value is null, NULL columns are absent from the
                    // result rather than present as null.
                    logObject.put(selectQuery.getColumnName(index), selectQuery.getString(selectQuery.getColumnIndex(selectQuery.getColumnName(index))));
                }
            }
            selectQuery.close();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        }
        Log.i(EldHelper.logTag, "Exiting " + tag + " - getEventLog");
        return logObject;
    }

    /**
     * update GeoLocation Data
     *
     * @param eventSeqId sequence id of the event to update
     * @param geoFencedData location description to store
     * @return true if a row was updated
     */
    public boolean updateGeoLocation(String eventSeqId, String geoFencedData) {
        Log.d(EldHelper.logTag, "updateGeoLocation Param : eveSeqId: " + eventSeqId + "; geoLocation; " + geoFencedData);
        boolean result = false;
        // try-with-resources closes the database when the update finishes. Only SQLiteException is
        // caught, and the result then stays false.
        try (SQLiteDatabase databaseObject = getWritableDatabase()) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("locationDescription", geoFencedData);
            // Every row with this eventSeqId receives the description. Passing an empty string
            // leaves the row matching the empty-locationDescription filter of the geo queries, so
            // the row would be offered again.
            long status = databaseObject.update("st_event_log_el", contentValues, "eventSeqId =? ", new String[]{eventSeqId});
            result = status > 0;
        } catch (SQLiteException ex) {
            ErrorLogger.logError(ex);
        }
        Log.d(EldHelper.logTag, "updateGeoLocation Result: " + result);
        return result;
    }
    /**
     * getRemainingSyncCount Data
     *
     * @return the number of pending logs
     */
    public long getRemainingSyncCount() {
        Log.i(EldHelper.logTag + " Sync", "Entering " + tag + " - getRemainingSyncCount");
        SQLiteDatabase databaseObject = getReadableDatabase();
        long result = 0;
        try {
            // Counts every pending row without the companyId and eventSeqId filters that
            // getEventLog applies. The count can therefore be positive while getEventLog returns
            // null.
            Cursor selectQuery = databaseObject.query("st_event_log_el",
                    null, "syncStatus=?", new String[] {"pending"}, null, null, "eventSeqId", null);
            Log.i(EldHelper.logTag + " Sync", "Remaining Count: " + selectQuery.getCount());
            result = selectQuery.getCount();
            selectQuery.close();
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
            result = 0;
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + tag + " - getRemainingSyncCount");
        return result;
    }

    /**
     * getRemainingGeoLocationCount Data
     *
     * @return the number of synced logs still without a location description
     */
    public long getRemainingGeoLocationCount() {
        Log.i(EldHelper.logTag + " Sync", "Entering " + tag + " - getRemainingGeoLocationCount");
        long result = 0;

        try (SQLiteDatabase databaseObject = getReadableDatabase()) {
            Cursor selectQuery = null;
            try {
                // In SQL, a NULL locationDescription does not satisfy locationDescription = '', so
                // only rows holding an empty string are counted. Rows with latitude X, M or E are
                // excluded.
                selectQuery = databaseObject.query("st_event_log_el",
                        null, "syncStatus=? AND locationDescription=? and latitude not in ('X',  'M', 'E')",
                        new String[]{"complete", ""},
                        null, null, "eventSeqId", null);
                Log.i(EldHelper.logTag + " Sync", "Remaining Count: " + selectQuery.getCount());
                result = selectQuery.getCount();
                selectQuery.close();
            } catch (SQLiteException ex) {
                ErrorLogger.logError(ex);
                result = 0;
            } finally {
                if(selectQuery != null)
                    selectQuery.close();
            }
        }
        Log.i(EldHelper.logTag + " Sync", "Exiting " + tag + " - getRemainingGeoLocationCount");
        return result;
    }

    /**
     * getGeoLocationEventLog Data
     *
     * @return the next synced log without a location description, or null if there is none
     */
    public JSONObject getGeoLocationEventLog() {
        JSONObject logObject = null;
        try (SQLiteDatabase databaseObject = getReadableDatabase()) {
            Cursor selectQuery = null;
            try {
                logObject = null;
                // Uses the same filter as getRemainingGeoLocationCount, plus companyId above 0 and
                // an eventSeqId other than the text null. Ordering by eventSeqId with limit 1
                // picks the oldest eligible row.
                selectQuery = databaseObject.query("st_event_log_el",
                        null, "companyId>? AND syncStatus =? AND eventSeqId !=? AND locationDescription =?" +
                                " and latitude not in ('X', 'M', 'E')",
                        new String[]{"0", "complete", "null", ""}, null, null, "eventSeqId", "1");
                if (selectQuery.getCount() == 1) {
                    selectQuery.moveToFirst();
                    logObject = new JSONObject();
                    // Only eventSeqId is returned, since that is the key updateGeoLocation needs
                    // to store the description for this row.
                    logObject.put("eventSeqId", selectQuery.getString(selectQuery
                            .getColumnIndex("eventSeqId")));
                }
                selectQuery.close();
            } catch (SQLiteException | JSONException ex) {
                ErrorLogger.logError(ex);
            } finally {
                if (selectQuery != null) {
                    selectQuery.close();
                }
            }
        }
        Log.d(EldHelper.logTag, "getGeoLocationEventLog Result: " + logObject);
        return logObject;
    }
}
