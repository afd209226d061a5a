/*
 * Keeps load sheets (one row per load and its trip) and a company driver roster in a local SQLite
 * database, and converts between JSON objects and rows of the load_sheet and driver_list tables.
 * Tables are created on demand by hasLoadList, hasDriverList, saveDriverInfo and
 * isDriverLoginComplete, so on a fresh database one of those has to run before other queries find
 * their table. A load's trip moves through trip_status NULL, "start" and "closed". sync_status is
 * "pending" for rows written on the device and "complete" for rows loaded from a JSON list or
 * confirmed by updateLoadSheet. The driverJson field is shared scratch state: the bulk save loops
 * and the started-trip lookups overwrite it, and checkExistTripClose hands its current value to
 * the start dialog.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.LoadSheetActivity;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadSheetDbHelper extends SQLiteOpenHelper {

    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when an older file is opened; because
     * onUpgrade is empty, the schema changes only through the on-demand CREATE TABLE IF NOT EXISTS
     * and ALTER TABLE statements further down.
     */
    private static final int DATABASE_VERSION = 26;
    private static String TAG = "LoadSheetDbHelper";
    private AppController appController;
    /**
     * Holds the last JSON object loaded by saveDriverInfo, saveLoadSheetDataList,
     * updateDriverList, getStartedTrip or getStartedTripByLoad. It is null until one of them runs,
     * and checkExistTripClose passes whatever it holds to the "start" dialog.
     */
    private JSONObject driverJson;

    /**
     * The AppController is handed to SQLiteOpenHelper as the Context and is kept for its app
     * config, preferences and sync trigger. The database file is opened only on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public LoadSheetDbHelper(AppController appController) {
        super(appController, "truckTaxEld", null, DATABASE_VERSION);
        this.appController = appController;
    }

    /**
     * No tables are made when the file is first created. A query on load_sheet or driver_list that
     * runs before the on-demand CREATE TABLE statements fails with an SQLiteException, which most
     * methods here catch and log.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    /**
     * Left empty, so existing tables and rows pass through a version change unchanged. A missing
     * driver_login column is added later, when insertDriverInfo or isDriverLoginComplete sees
     * SQLite report it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Maps one load JSON object to a new load_sheet row marked "complete". It returns the new row
     * id, or -1 when SQLiteDatabase.insert itself fails, for example because the loadId is already
     * used as load_id, the primary key. It returns 0 when a key is missing or the database throws,
     * since rowId keeps its starting value. Every key read with getString is required, and one
     * missing key aborts the whole row.
     */
    private long insertLoadSheetData(JSONObject jsonObject, String user_id, String companyId, String driverId) {
        Log.d(EldHelper.logTag, "insertLoadSheetDataList Param: companyId: " + companyId + "; userId: " + user_id + "; loadInfo: " + jsonObject.toString());
        long rowId = 0;
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            // Trip state comes from the two date strings. Start "A" with end "B" gives closed and
            // both dates; start "A" with end "-" gives start and only start_date. Any other mix (a
            // key absent, or start "-") stores no dates and no trip_status, which getLoadSheetList
            // still shows as open.
            if (jsonObject.has("tripStartDate") && jsonObject.has("tripEndDate") && !jsonObject.getString("tripStartDate").equals("-") && !jsonObject.getString("tripEndDate").equals("-")) {
                values.put("start_date", jsonObject.getString("tripStartDate"));
                values.put("end_date", jsonObject.getString("tripEndDate"));
                values.put("trip_status", "closed");
            } else if (jsonObject.has("tripStartDate") && jsonObject.has("tripEndDate") && !jsonObject.getString("tripStartDate").equals("-") && jsonObject.getString("tripEndDate").equals("-")) {
                values.put("start_date", jsonObject.getString("tripStartDate"));
                values.put("trip_status", "start");
            }
            values.put("user_id", user_id);
            // company_id comes from the object's own companyId key; the companyId parameter is
            // only written to the log.
            values.put("company_id", jsonObject.getString("companyId"));
            values.put("load_no", jsonObject.getString("loadNumber"));
            // load_SeqId and load_id both take loadId, so an incoming load keeps its own id as the
            // local primary key and as its sequence id. Rows from saveLoadSheet differ: their
            // load_SeqId starts as "0".
            values.put("load_SeqId", jsonObject.getString("loadId"));
            String raw_date_formate = jsonObject.getString("loadDate");
            // The raw loadDate goes through DateTimeUtils.convertTimeFormat with the two patterns.
            // saveLoadSheet stores its loadDate as received, without this conversion, into the
            // same load_date column.
            values.put("load_date", DateTimeUtils.convertTimeFormat(this.appController, raw_date_formate, "yyyy-MM-dd", "MM-dd-yyyy"));
            values.put("driver_id", driverId);
            values.put("active_status", jsonObject.getString("activeFlag"));
            values.put("created_at", jsonObject.getString("createdAt"));
            values.put("created_by", jsonObject.getString("createdBy"));
            values.put("modified_at", jsonObject.getString("modifiedAt"));
            values.put("modified_by", jsonObject.getString("modifiedBy"));
            values.put("load_id", jsonObject.getString("loadId"));
            values.put("origin_state", jsonObject.getString("source"));
            values.put("destination_state", jsonObject.getString("destination"));
            values.put("trailer_no", jsonObject.getString("trailerNumber"));
            values.put("vehicle_type", jsonObject.getString("vehicleType"));
            values.put("odometer_reading", jsonObject.getString("loadOdometerReading"));
            values.put("origin_city", jsonObject.getString("originCity"));
            values.put("destination_city", jsonObject.getString("destinationCity"));
            values.put("consignee_bl", jsonObject.getString("consigmentBl"));
            // driversUserIdList is stored as one string. getCoDriverUserId later splits it on
            // commas and compares each part exactly, so ids written with spaces after the commas
            // never match.
            values.put("co_drivers", jsonObject.getString("driversUserIdList"));
            // Marked complete so that getPendingLoadSheet and getRemainingSyncCount never count
            // these rows as pending.
            values.put("sync_status", "complete");

            rowId = db.insert("load_sheet", null, values);
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "insertLoadSheetDataList Result: " + rowId);
        return rowId;
    }


    /**
     * Reloads the activity's list adapter with every load of the user and company that is not
     * closed, ordered by load_id, and returns how many rows matched. The adapter's items list is
     * emptied in place first, so rows from an earlier call disappear even when this call finds
     * none or fails part way.
     */
    public long getLoadSheetList(String user_id, String companyId, LoadSheetActivity loadSheetActivity) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - getLoadSheetList");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resultSet = null;
        long resultCount = 0;
        String[] columns = null;
        String orderBy = "load_id";
        // The IS NULL branch is needed because in SQL the test NULL != 'closed' yields NULL, not
        // true. Without it, rows whose trip was never started (trip_status NULL) would drop out of
        // the list.
        String whereClause = "user_id=? AND company_id =? AND (trip_status IS NULL OR trip_status !=?)";
        String[] whereArgs = {user_id, companyId, "closed"};
        String groupBy = null;
        String having = null;
        try {
            resultSet = db.query("load_sheet", columns, whereClause, whereArgs, groupBy, having, orderBy);
            resultCount = resultSet.getCount();
            // Creates the items list the first time; otherwise it empties the list and notifies at
            // once on the calling thread, so the adapter does not show stale rows while the new
            // ones are read.
            if (loadSheetActivity.getLoadListAdapter().items == null) {
                loadSheetActivity.getLoadListAdapter().items = new ArrayList<>();
            } else {
                loadSheetActivity.getLoadListAdapter().items.clear();
                loadSheetActivity.getLoadListAdapter().notifyDataSetChanged();
            }
            if (resultCount > 0) {
                if (resultSet.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("destination",
                                resultSet.getString(resultSet.getColumnIndex("destination_state")));
                        jsonObject.put("loadNumber", resultSet.getString(resultSet.getColumnIndex("load_no")));
                        jsonObject.put("loadId",
                                resultSet.getString(resultSet.getColumnIndex("load_id")));
                        jsonObject.put("source",
                                resultSet.getString(resultSet.getColumnIndex("origin_state")));
                        jsonObject.put("startDate", resultSet.getString(resultSet.getColumnIndex("start_date")));
                        jsonObject.put("tripStatus",
                                resultSet.getString(resultSet.getColumnIndex("trip_status")));
                        jsonObject.put("loadDate",
                                resultSet.getString(resultSet.getColumnIndex("load_date")));

                        loadSheetActivity.getLoadListAdapter().items.add(jsonObject);
                        // Each row's full contents go to the debug log through logLoadSheet, which
                        // runs its own query by load_id.
                        logLoadSheet(resultSet.getString(resultSet.getColumnIndex("load_id")));
                    } while (resultSet.moveToNext());
                    // The refresh is posted to the UI thread once, after every row is added. With
                    // zero rows nothing is posted, and the empty list depends on the notify in the
                    // clear branch above.
                    loadSheetActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadSheetActivity.getLoadListAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            // The cursor and the database are closed whether the query, the JSON puts or the
            // adapter work failed.
            db.close();
        }
        Log.d(EldHelper.logTag, "getLoadSheetList Result: " + resultCount);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - getLoadSheetList");
        return resultCount;
    }

    /**
     * Inserts a load entered on the device, built from the JSON form data and the app config, and
     * returns the new row id: 0 if a key is missing, -1 if the insert fails. load_id is not set,
     * so SQLite assigns the next rowid of the INTEGER PRIMARY KEY; updateLoadSheet later replaces
     * that local id. The row gets no trip_status, so getLoadSheetList shows it as open, and
     * sync_status "pending" puts it in getPendingLoadSheet's queue.
     */
    public long saveLoadSheet(JSONObject loadSheetData) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - saveLoadSheet");
        ContentValues contentValues = new ContentValues();
        long result = 0L;
        try (SQLiteDatabase database = this.getWritableDatabase()) {
            // "0" stands until a saved id arrives: getPendingLoadSheet reports this value as
            // loadId, and updateLoadSheet overwrites it with savedId.
            contentValues.put("load_SeqId", "0");
            contentValues.put("user_id", this.appController.getAppConfig().getString("userId"));
            contentValues.put("company_id", this.appController.getAppConfig().getString("companyId"));
            contentValues.put("load_no", loadSheetData.getString("loadNumber"));
            contentValues.put("load_date", loadSheetData.getString("loadDate"));
            contentValues.put("trailer_no", loadSheetData.getString("trailerNumber"));
            contentValues.put("odometer_reading", loadSheetData.getString("loadOdometerReading"));
            // created_at and modified_at are epoch milliseconds written as text. They come from
            // two separate Calendar calls, so they can differ by a millisecond.
            contentValues.put("created_at", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            contentValues.put("modified_at", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            contentValues.put("created_by", this.appController.getAppConfig().getString("userId"));
            contentValues.put("modified_by", this.appController.getAppConfig().getString("userId"));
            // Here driver_id holds the config's loginId, while user_id and the created/modified
            // fields hold its userId.
            contentValues.put("driver_id", this.appController.getAppConfig().getString("loginId"));
            contentValues.put("origin_city", loadSheetData.getString("originCity"));
            contentValues.put("origin_state", loadSheetData.getString("source"));
            contentValues.put("destination_state", loadSheetData.getString("destination"));
            contentValues.put("destination_city", loadSheetData.getString("destinationCity"));
            // The form key here is consigneeBl. The JSON lists read by insertLoadSheetData and the
            // objects built by getPendingLoadSheet use consigmentBl for the same column.
            contentValues.put("consignee_bl", loadSheetData.getString("consigneeBl"));
            contentValues.put("vehicle_type", loadSheetData.getString("vehicleType"));
            contentValues.put("co_drivers", loadSheetData.getString("driversUserIdList"));
            contentValues.put("active_status", "true");
            contentValues.put("sync_status", "pending");

            result = database.insert("load_sheet", null, contentValues);

        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            contentValues.clear();
        }
        Log.d(EldHelper.logTag, "saveLoadSheet Result: " + result);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - saveLoadSheet");
        return result;
    }

    /**
     * Looks up one driver by driver_id and returns firstName, an optional lastName and loginId.
     * The result is null when no row or more than one row matches: moveToFirst alone would accept
     * duplicates, and the count check rejects them. The int id is turned into text to match the
     * TEXT driver_id column.
     */
    public JSONObject getDriverInfo(int driverId) {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = database.query("driver_list", new String[]{"first_name", "last_name", "driver_login"}, "driver_id =?", new String[]{String.valueOf(driverId)}, null, null, null, null);
        JSONObject jsonObject = null;
        if (cursor.moveToFirst() && cursor.getCount() == 1) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("firstName", cursor.getString(cursor.getColumnIndex("first_name")));
                String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
                // lastName is left out when it is null or only blanks; for example "  " trims to
                // length 0. JSONObject.put with a null value stores nothing for the key, so a NULL
                // driver_login leaves loginId absent.
                if (lastName != null && lastName.trim().length() > 0) {
                    jsonObject.put("lastName", cursor.getString(cursor.getColumnIndex("last_name")));
                }
                jsonObject.put("loginId", cursor.getString(cursor.getColumnIndex("driver_login")));
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
        cursor.close();
        database.close();
        return jsonObject;
    }

    /**
     * Picks and shows the trip dialog for the list item at itemPosition. It reads the tapped load
     * from the adapter, then looks for a started trip of userId in the configured company, taking
     * the one with the lowest load_id. With no started trip, it offers "start" for the tapped
     * item. With a started trip, it offers "closed" for that running trip, whether the tapped item
     * is that trip or another one. The second case is rechecked by checkTripStart, which uses the
     * configured user id; if that check finds nothing, no dialog appears.
     */
    public void checkExistTripClose(String userId, int itemPosition, LoadSheetActivity loadSheetActivity) {
        Log.d(EldHelper.logTag, "checkExistTripClose Param-->: userId" + userId + "; position: " + itemPosition);
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        long count = 0;
        JSONObject tripObject = loadSheetActivity.getLoadListAdapter().getJsonAt(itemPosition);
        try {
            cursor = database.query("load_sheet", null, "user_id=? AND company_id =? AND trip_status =?", new String[]{userId, this.appController.getAppConfig().getString("companyId"), "start"}, null, null, "load_id", null);
            count = cursor.getCount();
            if (count > 0 && cursor.moveToFirst()) {
                // Only the first started row is compared. For example, with started load_id "12",
                // a tapped loadId "12" takes the first branch and a tapped "15" takes the
                // checkTripStart branch.
                String loadId = cursor.getString(cursor.getColumnIndex("load_id"));
                String objectID = tripObject.getString("loadId");
                if (loadId.equals(objectID)) {
                    Log.d(EldHelper.logTag, "Entering closed:");
                    // getStartedTrip overwrites driverJson and returns it, so the close dialog
                    // receives the running trip's fields. The dialog appears only when
                    // showLoadSheetDialog returns true.
                    if (loadSheetActivity.navigationHelper.showLoadSheetDialog(itemPosition, this.getStartedTrip(), "closed", loadSheetActivity)) {
                        loadSheetActivity.navigationHelper.showDialog(loadSheetActivity.navigationHelper.loadSheetDialog);
                    }
                } else if (this.checkTripStart()) {
                    Log.d(EldHelper.logTag, "checkTripStart");
                    if (loadSheetActivity.navigationHelper.showLoadSheetDialog(itemPosition, this.getStartedTrip(), "closed", loadSheetActivity)) {
                        loadSheetActivity.navigationHelper.showDialog(loadSheetActivity.navigationHelper.loadSheetDialog);
                    }
                }
            } else if (loadSheetActivity.navigationHelper.showLoadSheetDialog(itemPosition, this.driverJson, "start", loadSheetActivity)) {
                loadSheetActivity.navigationHelper.showDialog(loadSheetActivity.navigationHelper.loadSheetDialog);
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        Log.d(EldHelper.logTag, "checkExistTripClose Result: " + count);
    }

    /**
     * Creates driver_list if needed and inserts every element of the array through
     * insertDriverInfo, logging the last row id. Nothing is deduplicated, so calling it twice with
     * the same array stores each driver twice; updateDriverList is the path that checks driver_id
     * first. An empty array only makes sure the table exists.
     */
    public void saveDriverInfo(JSONArray driverInfoListJsonArray, String companyId) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - saveDriverInfo");
        long rowId = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS driver_list(id INTEGER PRIMARY KEY, seq_no TEXT, driver_id TEXT, driver_login TEXT, first_name TEXT, last_name TEXT, hos_email_mandate TEXT, company_id TEXT, active_status TEXT );");
        int jsonArrLength = driverInfoListJsonArray.length();
        if (jsonArrLength != 0) {
            for (int i = 0; i < jsonArrLength; i++) {
                try {
                    // When getJSONObject fails, the fresh empty object stays in driverJson.
                    // insertDriverInfo still runs for that index, fails on the first required key
                    // and returns 0, and the loop goes on.
                    driverJson = new JSONObject();
                    driverJson = driverInfoListJsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                rowId = this.insertDriverInfo(driverJson, companyId);
            }
        }
        db.close();
        Log.d(EldHelper.logTag, "saveDriverInfo Result: " + rowId);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - saveDriverInfo");
    }

    /**
     * Inserts one driver row for companyId with active_status "true" and returns its row id, or 0
     * when a key is missing or the insert fails. insertOrThrow makes a failure arrive as an
     * SQLiteException whose message can be checked for the driver_login column below. loginId is
     * optional and stored as NULL when absent; seqNo, driverId, driverFirstName, driverLastName
     * and hosNotificationEmailMandatory are required.
     */
    private long insertDriverInfo(JSONObject jsonObj, String companyId) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - insertDriverInfo");
        long rowId = 0;
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("seq_no", jsonObj.getString("seqNo"));
            values.put("driver_id", jsonObj.getString("driverId"));
            values.put("driver_login", jsonObj.has("loginId") ? jsonObj.getString("loginId") : null);
            values.put("first_name", jsonObj.getString("driverFirstName"));
            values.put("last_name", jsonObj.getString("driverLastName"));
            values.put("hos_email_mandate", jsonObj.getString("hosNotificationEmailMandatory"));
            values.put("company_id", companyId);
            if (jsonObj.has("loginId")) {
                values.put("driver_login", jsonObj.getString("loginId"));
            }
            values.put("active_status", "true");
            rowId = db.insertOrThrow("driver_list", null, values);
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } catch (SQLiteException sqLiteException) {
            // Older tables lack the driver_login column: add it and insert again
            if ((sqLiteException.getMessage().contains("no such column")
                    || sqLiteException.getMessage().contains("has no column named")) && sqLiteException.getMessage().contains("driver_login")) {
                SQLiteDatabase db = this.getWritableDatabase();
                db.execSQL("ALTER TABLE driver_list ADD COLUMN driver_login TEXT;");
                // The retry rebuilds the values and inserts into the altered table. Its row id is
                // only logged by that inner call, and this call still returns 0.
                insertDriverInfo(jsonObj, companyId);
            } else {
                ErrorLogger.logError(sqLiteException);
            }
        }
        Log.d(EldHelper.logTag, "insertDriverInfo Result: " + rowId);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - insertDriverInfo");
        return rowId;
    }


    /**
     * Inserts every element of the array as a load_sheet row through insertLoadSheetData and logs
     * the last row id. A failing element leaves an empty object in driverJson; insertLoadSheetData
     * rejects it on its first required key, and the loop goes on with the next index. Rows are not
     * checked for duplicates, so a load whose loadId is already a local load_id gets -1 from its
     * insert.
     */
    public void saveLoadSheetDataList(JSONArray jsonArray, String userId, String companyId, String driverId) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - saveLoadSheetDataList");
        long rowId = 0;
        int jsonArrLength = jsonArray.length();
        if (jsonArrLength != 0) {
            for (int i = 0; i < jsonArrLength; i++) {
                try {
                    driverJson = new JSONObject();
                    driverJson = jsonArray.getJSONObject(i);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
                rowId = this.insertLoadSheetData(driverJson, userId, companyId, driverId);
            }
        }
        Log.d(EldHelper.logTag, "saveLoadSheetDataList Result: " + rowId);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - saveLoadSheetDataList");

    }

    /**
     * Moves the given trip to trip_status and marks it pending. "start" stamps start_date and sets
     * EldHelper.statusText to the load number; "closed" stamps end_date; any other value changes
     * only the status, modifier and sync fields. The row must match loadId, loadNumber and the
     * configured userId. The activity's list is then stopped and restarted so it re-reads the
     * table, and a sync run starts only when at least one row changed.
     */
    public void updateTripStatus(JSONObject staredTripObj, String trip_status, LoadSheetActivity loadSheetActivity) {
        long rowCount = 0;
        Log.d(EldHelper.logTag, "updateTripStatus : param-->tripStatus: " + trip_status + "; tripDetails: " + staredTripObj.toString());
        ContentValues values = new ContentValues();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            if (trip_status.equals("start")) {
                values.put("start_date", String.valueOf(Calendar.getInstance().getTimeInMillis()));
                EldHelper.statusText = staredTripObj.getString("loadNumber");
            }
            if (trip_status.equals("closed")) {
                values.put("end_date", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            }
            values.put("modified_by", this.appController.getAppConfig().getString("userId"));
            values.put("modified_at", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            values.put("trip_status", trip_status);
            values.put("sync_status", "pending");
            String whereClause = "load_id=? AND user_id=? AND load_no =?";
            String[] whereArgs = {staredTripObj.getString("loadId"), this.appController.getAppConfig().getString("userId"), staredTripObj.getString("loadNumber")};

            // update returns the number of rows changed: 1 for a matching trip, 0 when loadId or
            // loadNumber no longer match. A 0 result still restarts the list but skips
            // initiateSyncProcess below.
            rowCount = db.update("load_sheet", values, whereClause, whereArgs);
            this.logLoadSheet(staredTripObj.getString("loadId"));
            loadSheetActivity.stopLoadSheetList();
            loadSheetActivity.startLoadSheetList();
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        }
        if (rowCount > 0) {
            this.appController.initiateSyncProcess();
        }
        Log.d(EldHelper.logTag, "updateTripStatus Result: " + rowCount);
    }

    /**
     * Returns true when at least one load of the configured user and company has trip_status
     * "start". A missing userId or companyId in the app config throws a JSONException, which is
     * logged, and the result is false.
     */
    public boolean checkTripStart() {
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        boolean isStartTripExist = false;
        try {
            cursor = database.query("load_sheet", null, "user_id=? AND company_id =? AND trip_status=?", new String[]{this.appController.getAppConfig().getString("userId"), this.appController.getAppConfig().getString("companyId"), "start"}, null, null, null);
            int count = cursor.getCount();
            if (count > 0) {
                isStartTripExist = true;
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        Log.d(EldHelper.logTag, "checkTripStart Result: " + isStartTripExist);
        return isStartTripExist;
    }


    /**
     * Reports whether driver_list holds at least one row for company_id; limit "1" stops at the
     * first match. Any SQLiteException, such as a missing table, creates the table and returns
     * false. saveDriverInfo and isDriverLoginComplete repeat this CREATE statement, and whichever
     * runs first defines the table, so a column change has to be made in all three.
     */
    public boolean hasDriverList(String company_id) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - hasDriverList");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resultSet = null;
        boolean hasDriverList = false;
        try {
            resultSet = db.query("driver_list", null, "company_id = ?", new String[]{company_id}, null, null, null, "1");
            if (resultSet.getCount() > 0) {
                hasDriverList = true;
            }
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS driver_list(id INTEGER PRIMARY KEY, seq_no TEXT, driver_id TEXT, driver_login TEXT, first_name TEXT, last_name TEXT, hos_email_mandate TEXT, company_id TEXT, active_status TEXT );");
            ErrorLogger.logError(e);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            db.close();
        }
        Log.d(EldHelper.logTag, "hasDriverList Result: " + hasDriverList);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - hasDriverList");
        return hasDriverList;
    }

    /**
     * Creates load_sheet when missing and reports whether the user has at least one load in the
     * company. load_id is an INTEGER PRIMARY KEY, so it is SQLite's rowid and is assigned
     * automatically when an insert leaves it out, as saveLoadSheet does. Every other column is
     * TEXT, so ids, flags and timestamps are stored and compared as strings. The catch repeats the
     * same CREATE statement, so both copies must change together.
     */
    public boolean hasLoadList(String user_id, String companyId) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - hasLoadList");
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS load_sheet(load_id INTEGER PRIMARY KEY, load_SeqId TEXT, load_no TEXT, driver_id TEXT, user_id TEXT, company_id TEXT, trailer_no TEXT, odometer_reading TEXT, destination_state TEXT, load_date TEXT, start_date TEXT, end_date TEXT, origin_city TEXT, origin_state TEXT, destination_city TEXT, consignee_bl TEXT, vehicle_type TEXT, co_drivers TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, trip_status TEXT, active_status TEXT, sync_status TEXT );");
        Cursor resultSet = null;
        boolean hasLoadList = false;
        try {
            resultSet = db.query("load_sheet", null, "user_id =? AND company_id = ?", new String[]{user_id, companyId}, null, null, null, "1");
            if (resultSet.getCount() > 0) {
                hasLoadList = true;
            }
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS load_sheet(load_id INTEGER PRIMARY KEY, load_SeqId TEXT, load_no TEXT, driver_id TEXT, user_id TEXT, company_id TEXT, trailer_no TEXT, odometer_reading TEXT, destination_state TEXT, load_date TEXT, start_date TEXT, end_date TEXT, origin_city TEXT, origin_state TEXT, destination_city TEXT, consignee_bl TEXT, vehicle_type TEXT, co_drivers TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, trip_status TEXT, active_status TEXT, sync_status TEXT );");
            ErrorLogger.logError(e);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            db.close();
        }

        Log.d(EldHelper.logTag, "hasLoadList Result: " + hasLoadList);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - hasLoadList");
        return hasLoadList;
    }

    /**
     * Confirms a synced load. The row found by its local loadId, companyId and user id (the
     * driverId argument is compared with user_id) gets load_id and load_SeqId set to savedId and
     * sync_status "complete". For example, local row 7 with savedId "120" becomes load_id 120 and
     * load_SeqId "120". Since load_id is the primary key, a savedId already used by another row
     * makes update throw a constraint exception, an SQLiteException; it is logged and false is
     * returned.
     */
    public boolean updateLoadSheet(String loadId, String companyId, String driverId, String savedId) {
        Log.d(EldHelper.logTag, "updateLoadSheet: param--> loadId: " + loadId + "; companyId: " + companyId + "; driverId: " + driverId + "; savedId: " + savedId);
        boolean result = false;
        long rowCount = 0;
        ContentValues values = new ContentValues();
        try (SQLiteDatabase db = this.getWritableDatabase()) {
            values.put("load_id", savedId);
            values.put("load_SeqId", savedId);
            values.put("sync_status", "complete");
            String table = "load_sheet";
            String whereClause = "load_id =? AND company_id =? AND user_id =?";
            String[] whereArgs = {loadId, companyId, driverId};

            rowCount = db.update(table, values, whereClause, whereArgs);

        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
        if (rowCount > 0) {
            result = true;
        }
        Log.d(EldHelper.logTag, "updateLoadSheet: " + result);
        return result;
    }

    /**
     * Finds a started trip in the configured company, from any user, whose co_drivers list holds
     * the configured userId; it returns null when none does. The list is split on commas and
     * compared exactly, so "5,9" matches user "9" but "5, 9" does not, because its second entry is
     * " 9". Rows with a null co_drivers or load_no are skipped, and the first match in query order
     * wins. For example, co_drivers "5,9" and load_no "L1" give "9`L1".
     */
    public String getCoDriverUserId() {
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = null;
        String dataToSend = null;
        try {
            cursor = database.query("load_sheet", null, "company_id =? AND trip_status=?", new String[]{this.appController.getAppConfig().getString("companyId"), "start"}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                boolean hasDriver = false;
                do {
                    String customDrivers = cursor.getString(cursor.getColumnIndex("co_drivers"));
                    String load_number = cursor.getString(cursor.getColumnIndex("load_no"));

                    if (customDrivers != null && load_number != null) {
                        String[] drivers = customDrivers.split(",");
                        for (String d : drivers) {
                            if (d.equals(this.appController.getAppConfig().getString("userId"))) {
                                hasDriver = true;
                                // Result has the form userId`loadNumber
                                dataToSend = d + "`" + load_number;
                                break;
                            }
                        }
                        if (hasDriver) {
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        Log.d(EldHelper.logTag, "getCoDriverUserId Result: " + dataToSend);
        return dataToSend;

    }

    /**
     * Lists the company's drivers, except the one whose driver_id equals userId, sorted by
     * first_name, as key (driver_id) and value (full name) pairs. active_status is not filtered,
     * so drivers set to "false" by updateActiveStatus still appear. The name is built by string
     * concatenation, so a null last name shows as, for example, "Ann null". On an error, the list
     * is returned as far as it was filled.
     */
    public ArrayList<JSONObject> getDriverList(String userId, String companyId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resultSet = null;
        ArrayList<JSONObject> jsonObjectArrayList = new ArrayList<>();
        try {
            String table = "driver_list";
            String[] columns = null;
            String selelction = "company_id=? AND driver_id!=?";
            String[] selectionArgs = {companyId, userId};
            String groupBy = null;
            String having = null;
            String orderBy = "first_name";
            resultSet = db.query(table, columns, selelction, selectionArgs, groupBy, having, orderBy);
            if (resultSet != null) {
                if (resultSet.moveToFirst()) {
                    do {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("key", resultSet.getString(resultSet.getColumnIndex("driver_id")));
                        String name = resultSet.getString(resultSet.getColumnIndex("first_name")) + " " + resultSet.getString(resultSet.getColumnIndex("last_name"));
                        jsonObject.put("value", name);
                        jsonObjectArrayList.add(jsonObject);
                    } while (resultSet.moveToNext());
                }
            }

        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            db.close();
        }
        return jsonObjectArrayList;
    }

    /**
     * Returns one load of the configured company by load_id, or null when none matches or an error
     * occurs. The object has the keys of getStartedTrip plus trailerId and coDrivers, and unlike
     * getStartedTrip it leaves the driverJson field alone.
     */
    public JSONObject getLoadSheetById(String startedLoadId) {
        Cursor cursor = null;
        JSONObject jsonObject = null;
        try (SQLiteDatabase database = this.getReadableDatabase()) {
            cursor = database.query("load_sheet", null, "company_id =? AND load_id =?", new String[]{this.appController.getAppConfig().getString("companyId"), startedLoadId}, null, null, null, "1");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                jsonObject = new JSONObject();
                jsonObject.put("destination", cursor.getString(cursor.getColumnIndex("destination_state")));
                jsonObject.put("loadNumber", cursor.getString(cursor.getColumnIndex("load_no")));
                jsonObject.put("loadId", cursor.getString(cursor.getColumnIndex("load_id")));
                jsonObject.put("trailerId", cursor.getString(cursor.getColumnIndex("trailer_no")));
                jsonObject.put("source", cursor.getString(cursor.getColumnIndex("origin_state")));
                jsonObject.put("startDate", cursor.getString(cursor.getColumnIndex("start_date")));
                jsonObject.put("tripStatus", cursor.getString(cursor.getColumnIndex("trip_status")));
                jsonObject.put("loadDate", cursor.getString(cursor.getColumnIndex("load_date")));
                jsonObject.put("coDrivers", cursor.getString(cursor.getColumnIndex("co_drivers")));
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jsonObject;
    }

    /**
     * Sets driver_login for each entry whose userId matches driver_id in the company. The
     * driverIdUpdate flag (raised by the version-26 upgrade) is cleared only after every entry
     * succeeds; a bad entry stops the rest and leaves the flag as it was.
     */
    public void updateDriverId(JSONArray jsonArray, String companyId) {
        try (SQLiteDatabase sqLiteDatabase = this.getWritableDatabase()) {
            for (int i = 0; i < jsonArray.length(); i++) {
                ContentValues values = new ContentValues();
                values.put("driver_login", jsonArray.getJSONObject(i).getString("loginId"));
                String table = "driver_list";
                String where = "driver_id=? AND company_id=?";
                String[] whereArgs = {jsonArray.getJSONObject(i).getString("userId"), companyId};
                // update returns 0 when no driver in the company has that userId. That neither
                // stops the loop nor keeps driverIdUpdate from being cleared.
                long rowCount = sqLiteDatabase.update(table, values, where, whereArgs);
                Log.d(EldHelper.logTag, "updateDriverId " + jsonArray.getJSONObject(i).getString("loginId") + " Result-->" + rowCount);
            }
            appController.getPreferences().putBoolean("driverIdUpdate", false);
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        }

    }

    /**
     * Returns true only when the first driver_list row of the company has a login containing the
     * company id text. Because of limit "1", the loop body runs once. With companyId "42", "drv42"
     * passes and NULL fails. With no row, or a missing table (which is created), true is
     * returned; a missing driver_login column is added and false is returned.
     */
    public boolean isDriverLoginComplete(String companyId) {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - hasDriverList");
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor resultSet = null;
        boolean hasDriverLogins = true;
        try {
            resultSet = db.query("driver_list", new String[]{"driver_login"}, "company_id = ?", new String[]{companyId}, null, null, null, "1");
            if (resultSet.moveToFirst()) do {
                String loginId = resultSet.getString(resultSet.getColumnIndex("driver_login"));
                if (loginId == null || !loginId.contains(companyId)) {
                    hasDriverLogins = false;
                    break;
                }
            }
            while (resultSet.moveToNext());
        } catch (SQLiteException e) {
            // SQLite errors other than these two leave the result true and are only logged.
            if (e.getMessage().contains("no such table"
            )) {
                db.execSQL("CREATE TABLE IF NOT EXISTS driver_list(id INTEGER PRIMARY KEY, seq_no TEXT, driver_id TEXT, driver_login TEXT, first_name TEXT, last_name TEXT, hos_email_mandate TEXT, company_id TEXT, active_status TEXT );");
            } else if (e.getMessage().contains("no such column"
            ) && e.getMessage().contains("driver_login")) {
                db.execSQL("ALTER TABLE driver_list ADD COLUMN driver_login TEXT;");
                hasDriverLogins = false;
            }
            ErrorLogger.logError(e);
        } finally {
            if (resultSet != null) {
                resultSet.close();
            }
            db.close();
        }
        Log.d(EldHelper.logTag, "hasDriverList Result: " + hasDriverLogins);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - hasDriverList");
        return hasDriverLogins;
    }


    /**
     * Upserts the array into driver_list. A driver whose driverId already exists anywhere in the
     * table is only set active again, with its names and login left as stored; a new driver is
     * inserted for companyId. If updateActiveStatus ran first for the company, drivers absent from
     * the array stay "false". An element that fails to parse skips only that index. The return is
     * the last call's value: a row count for an update, a row id for an insert.
     */
    public long updateDriverList(JSONArray jsonArray, String companyId) {
        int arrayLength = jsonArray.length();
        long rowId = 0;
        if (arrayLength != 0) {
            for (int i = 0; i < arrayLength; i++) {
                try {
                    driverJson = new JSONObject();
                    driverJson = jsonArray.getJSONObject(i);
                    boolean driverExist = this.checkDriverExist(driverJson);
                    if (driverExist) {
                        rowId = this.updateDriverInfo(driverJson);
                    } else {
                        rowId = this.insertDriverInfo(driverJson, companyId);
                    }
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }
        Log.d(EldHelper.logTag, "updateDriverList Result: " + rowId);
        return rowId;
    }

    /**
     * Sets active_status "true" on every row with the object's driverId, in any company, and
     * returns the number of rows changed.
     */
    private long updateDriverInfo(JSONObject jsonObj) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        long rowCount = 0;
        try {
            values.put("active_status", "true");
            rowCount = sqLiteDatabase.update("driver_list", values, "driver_id = ?", new String[]{jsonObj.getString("driverId")});
            sqLiteDatabase.close();
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "updateDriverInfo Result: " + rowCount);
        return rowCount;
    }

    /**
     * Returns true when any driver_list row, in any company, has the object's driverId. A missing
     * driverId key gives false, which makes updateDriverList try an insert that then fails on the
     * same key.
     */
    private boolean checkDriverExist(JSONObject jsonObj) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = null;
        boolean isDriverExist = false;
        try {
            cursor = sqLiteDatabase.query("driver_list", new String[]{"driver_id"}, "driver_id =?", new String[]{jsonObj.getString("driverId")}, null, null, null, null);
            if (cursor.getCount() > 0) {
                isDriverExist = true;
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "checkDriverExist Result: " + isDriverExist);
        return isDriverExist;
    }

    /**
     * Returns the configured user's started trip in the configured company as a new driverJson, or
     * an empty object when no trip is started. With limit "1" and no ordering, any one of several
     * "start" rows may come back. If the app config throws before the new object is built, the
     * earlier driverJson value is returned.
     */
    public JSONObject getStartedTrip() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query("load_sheet", null,
                    "user_id=? AND company_id =? AND trip_status=?",
                    new String[]{this.appController.getAppConfig().getString("userId"), this.appController.getAppConfig().getString("companyId"),
                            "start"}, null, null, null, "1");
            int count = cursor.getCount();
            driverJson = new JSONObject();
            if (count > 0 && cursor.moveToFirst()) {
                driverJson.put("destination",
                        cursor.getString(cursor.getColumnIndex("destination_state")));
                driverJson.put("loadNumber", cursor.getString(cursor.getColumnIndex("load_no")));
                driverJson.put("loadId", cursor.getString(cursor.getColumnIndex("load_id")));
                driverJson.put("source", cursor.getString(cursor.getColumnIndex("origin_state")));
                driverJson.put("startDate", cursor.getString(cursor.getColumnIndex("start_date")));
                driverJson.put("tripStatus", cursor.getString(cursor.getColumnIndex("trip_status")));
                driverJson.put("loadDate", cursor.getString(cursor.getColumnIndex("load_date")));
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "getStartedTrip Result: " + driverJson.toString());
        return driverJson;
    }

    /**
     * Finds a started trip by load number in the configured company, from any user. driverJson is
     * replaced only when a row is found; with no match, the method returns whatever driverJson
     * already held, which may be a different load or null.
     */
    public JSONObject getStartedTripByLoad(String loadNumber) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.query("load_sheet", null,
                    "company_id =? AND trip_status=? AND load_no =?",
                    new String[]{this.appController.getAppConfig().getString("companyId"),
                            "start", loadNumber}, null, null, null, "1");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                driverJson = new JSONObject();
                driverJson.put("destination",
                        cursor.getString(cursor.getColumnIndex("destination_state")));
                driverJson.put("loadNumber", cursor.getString(cursor.getColumnIndex("load_no")));
                driverJson.put("loadId", cursor.getString(cursor.getColumnIndex("load_id")));
                driverJson.put("source", cursor.getString(cursor.getColumnIndex("origin_state")));
                driverJson.put("startDate", cursor.getString(cursor.getColumnIndex("start_date")));
                driverJson.put("tripStatus", cursor.getString(cursor.getColumnIndex("trip_status")));
                driverJson.put("loadDate", cursor.getString(cursor.getColumnIndex("load_date")));
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        return driverJson;
    }

    /**
     * Counts load_sheet rows still "pending". company_id is TEXT, so company_id > "0" is a string
     * comparison: "7" and "12" pass, while NULL, "" and "0" do not. With no rows, moveToFirst
     * fails and the count stays 0.
     */
    public long getRemainingSyncCount() {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - getRemainingSyncCount");
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        long remainingSyncCount = 0;
        try {
            String table = "load_sheet";
            String[] columns = null;
            String selection = "company_id>? and sync_status=?";
            String[] selectionArgs = {"0", "pending"};
            String groupBy = null;
            String having = null;
            String orderBy = "load_id";
            cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    remainingSyncCount = cursor.getCount();
                    cursor.close();
                }
            }
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        Log.d(EldHelper.logTag, "getRemainingSyncCount Result: " + remainingSyncCount);
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - getRemainingSyncCount");
        return remainingSyncCount;

    }

    /**
     * Marks every driver of the company inactive and returns how many rows changed. There is no
     * catch, so an SQLiteException such as a missing table reaches the caller.
     */
    public long updateActiveStatus(String companyId) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("active_status", "false");
        String whereClause = "company_id = ?";
        String[] whereArgs = {companyId};
        long rowCount = sqLiteDatabase.update("driver_list", contentValues, whereClause, whereArgs);
        sqLiteDatabase.close();
        Log.d(EldHelper.logTag, "updateActiveStatus Result: " + rowCount);
        return rowCount;
    }

    /**
     * Returns the oldest pending load (the lowest positive load_id) as a JSON object whose keys
     * mostly match those insertLoadSheetData reads, or null when none is pending. loadId carries
     * load_SeqId, which is "0" for loads from saveLoadSheet, and tempLoadId carries the local
     * load_id that updateLoadSheet matches. Example: pending row 7 yields loadId "0" and
     * tempLoadId "7"; after updateLoadSheet with loadId "7" and savedId "120", that row is
     * complete and the next call skips it. Only JSONException is caught.
     */
    public JSONObject getPendingLoadSheet() {
        Log.d(EldHelper.logTag, "getLoadSheetListData");
        SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        JSONObject object = null;
        try {

            String table = "load_sheet";
            String[] columns = null;
            // load_id has INTEGER affinity, so the "0" argument is compared as the number 0 and
            // only positive ids pass. company_id, a TEXT column, is compared as text.
            String selection = "company_id>? AND sync_status =? AND load_id >?";
            String[] selectionArgs = {"0", "pending", "0"};
            String groupBy = null;
            String having = null;
            String orderBy = "load_id";
            String limit = "1";
            cursor = database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    object = new JSONObject();
                    object.put("userId", cursor.getString(cursor.getColumnIndex("user_id")));
                    object.put("companyId", cursor.getString(cursor.getColumnIndex("company_id")));
                    object.put("loadNumber", cursor.getString(cursor.getColumnIndex("load_no")));
                    object.put("loadSeqId", cursor.getString(cursor.getColumnIndex("load_SeqId")));
                    object.put("loadDate", cursor.getString(cursor.getColumnIndex("load_date")));
                    object.put("driverId", cursor.getString(cursor.getColumnIndex("driver_id")));
                    object.put("activeFlag", cursor.getString(cursor.getColumnIndex("active_status")));
                    object.put("createdAt", cursor.getString(cursor.getColumnIndex("created_at")));
                    object.put("createdBy", cursor.getString(cursor.getColumnIndex("created_by")));
                    object.put("modifiedAt", cursor.getString(cursor.getColumnIndex("modified_at")));
                    object.put("modifiedBy", cursor.getString(cursor.getColumnIndex("modified_by")));
                    object.put("loadId", cursor.getString(cursor.getColumnIndex("load_SeqId")));
                    object.put("source", cursor.getString(cursor.getColumnIndex("origin_state")));
                    object.put("destination", cursor.getString(cursor.getColumnIndex("destination_state")));
                    object.put("trailerNumber", cursor.getString(cursor.getColumnIndex("trailer_no")));
                    object.put("vehicleType", cursor.getString(cursor.getColumnIndex("vehicle_type")));
                    object.put("loadOdometerReading", cursor.getString(cursor.getColumnIndex("odometer_reading")));
                    object.put("originCity", cursor.getString(cursor.getColumnIndex("origin_city")));
                    object.put("destinationCity", cursor.getString(cursor.getColumnIndex("destination_city")));
                    object.put("consigmentBl", cursor.getString(cursor.getColumnIndex("consignee_bl")));
                    object.put("driversUserIdList", cursor.getString(cursor.getColumnIndex("co_drivers")));
                    object.put("startDate", cursor.getString(cursor.getColumnIndex("start_date")));
                    object.put("endDate", cursor.getString(cursor.getColumnIndex("end_date")));
                    object.put("loadType", "-");
                    object.put("tempLoadId", cursor.getString(cursor.getColumnIndex("load_id")));
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            database.close();
        }
        Log.d(EldHelper.logTag, "getLoadSheetListData: " + object);
        return object;
    }

    /**
     * Writes every column of the row with this load_id to the debug log as "name: value;" pairs,
     * for example "load_no: L1;trip_status: start;". Nothing is logged when no row matches.
     */
    private void logLoadSheet(String loadId) {
        Log.d(EldHelper.logTag, "getLoadSheet: " + loadId);
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = null;
        String CHECK_TABLE = "SELECT  * FROM " + "load_sheet" + " WHERE " + "load_id" + "=?";
        cursor = db.rawQuery(CHECK_TABLE, new String[]{loadId});
        if (cursor != null && cursor.moveToFirst()) {
            StringBuilder data = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                data.append(cursor.getColumnName(i)).append(": ").append(cursor.getString(i)).append(";");
            }
            Log.d(EldHelper.logTag, "Inserted LoadSheet: " + data);
            cursor.close();
            db.close();
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Deletes every load_sheet row for all users and companies and keeps the table; driver_list is
     * not touched. A failure such as a missing table is only logged.
     */
    public void clearAllLoadSheetData() {
        Log.i(EldHelper.logTag, "Entering " + TAG + " - TABLE clearAllLoadSheetData");
        try (SQLiteDatabase sqLiteDatabase = getWritableDatabase()) {
            sqLiteDatabase.delete("load_sheet", null, null);
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag, "Exiting " + TAG + " - TABLE clearAllLoadSheetData");
    }
}
