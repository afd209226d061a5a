/*
 * Stores fuel purchases and the list of fuel types in a local SQLite database, and creates each
 * table on demand with CREATE TABLE IF NOT EXISTS rather than in onCreate. Purchases are written
 * with sync_status "pending". getFuelPurchaseData hands out one pending row at a time,
 * updateFuelPurchase marks it "complete" once the caller has a saved id for it, and
 * getRemainingSyncCount counts what is still pending. Fuel types are bulk-written by
 * saveFuelTypes, checked with hasFuelTypeList and pushed into the purchase screen by
 * loadFuelTypes. Each public method closes the database when it finishes, so the next call reopens
 * it through the helper.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.FuelPurchaseActivity;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelDatabaseHelper extends SQLiteOpenHelper {
    private AppController appController;
    /**
     * Scratch object reused by loadFuelTypes and saveFuelTypes; getFuelPurchaseData declares its
     * own local of the same name instead.
     */
    private JSONObject jsonObj;
    /**
     * List built by loadFuelTypes and handed to the activity, replaced by a new list on each call;
     * the parameter of saveFuelTypes has the same name and hides it there.
     */
    private ArrayList<JSONObject> jsonArray;


    public FuelDatabaseHelper(AppController appController) {
        // Opens the database file "truckTaxEld" at schema version 26. Because onCreate and
        // onUpgrade are empty, neither a new install nor a version change creates tables, so each
        // method makes sure its own table exists.
        super(appController, "truckTaxEld", null, 26);
        this.appController = appController;
    }

    /**
     * Left empty because the methods that use a table create it themselves.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    /**
     * Adds one fuel type row with ivmr_Id "0" and active_status "true". A missing "fuelType" key
     * throws JSONException before anything is written.
     */
    private void insertFuelType(JSONObject jsonObj){
        SQLiteDatabase sql = this.getWritableDatabase();
        long retVal = 0;
        try{
            ContentValues contentValues = new ContentValues();
            contentValues.put("fuel_type", jsonObj.getString("fuelType"));
            contentValues.put("ivmr_Id", "0");
            contentValues.put("active_status", "true");
            // insert reports its own failures by returning -1 instead of throwing, so a failed
            // write usually shows up only in the log line below.
            retVal = sql.insert("fuel_type", null, contentValues);
        }catch (JSONException | SQLiteException e){
            // Only prepares the table for later calls; the row that failed is not inserted again.
            sql.execSQL("CREATE TABLE IF NOT EXISTS fuel_type(seq_id INTEGER PRIMARY KEY, fuel_type TEXT, ivmr_Id TEXT, active_status TEXT);");
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "insertFuelType Result: " + retVal);
    }

    /**
     * Turns a purchase JSON into one fuel_purchase row and returns its row id. Every key read
     * below must be present, because getString throws on a missing one; then nothing is inserted
     * and 0 is returned, while a failed insert returns -1.
     */
    public long saveFuelPurchase(final JSONObject fuelObj){
        long retVal = 0;

        final ContentValues contentValues = new ContentValues();
        SQLiteDatabase sql = this.getWritableDatabase();
        // Creating the table before the insert lets the very first purchase succeed without
        // onCreate.
        sql.execSQL("CREATE TABLE IF NOT EXISTS fuel_purchase(seq_id INTEGER PRIMARY KEY, company_id TEXT, user_id TEXT, trip_no TEXT, vin_no TEXT, odometer_reading TEXT, latitude TEXT, longitude TEXT, date_time TEXT, fuel_type TEXT, gallons_litres_filled TEXT, unit_of_measurement TEXT, amount TEXT, bill TEXT, location_description TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, active_status TEXT, sync_status TEXT );");
        try{
            contentValues.put("company_id", fuelObj.getString("companyId"));
            contentValues.put("user_id", fuelObj.getString("userId"));
            contentValues.put("vin_no", fuelObj.getString("vin"));
            contentValues.put("trip_no", fuelObj.getString("tripNo"));
            contentValues.put("odometer_reading", fuelObj.getString("odometerReading"));
            contentValues.put("date_time", fuelObj.getString("dateTime"));
            contentValues.put("latitude", fuelObj.getString("latitude"));
            contentValues.put("longitude", fuelObj.getString("longitude"));
            contentValues.put("fuel_type", fuelObj.getString("fuelType"));
            contentValues.put("gallons_litres_filled", fuelObj.getString("gallonsLitres"));
            contentValues.put("unit_of_measurement", fuelObj.getString("unitOfMeasurement"));
            contentValues.put("amount", fuelObj.getString("amount"));
            contentValues.put("location_description", fuelObj.getString("locDesc"));
            contentValues.put("bill", fuelObj.getString("bill"));
            // Both timestamps are epoch milliseconds stored as text, read one after the other, so
            // they can differ by a millisecond.
            contentValues.put("created_at", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            contentValues.put("modified_at", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            // Creator and modifier are both taken from the payload's userId.
            contentValues.put("created_by", fuelObj.getString("userId"));
            contentValues.put("modified_by", fuelObj.getString("userId"));
            contentValues.put("active_status", "true");
            // "pending" is what getRemainingSyncCount and getFuelPurchaseData select on, until
            // updateFuelPurchase sets "complete".
            contentValues.put("sync_status", "pending");

            retVal = sql.insert("fuel_purchase", null, contentValues);
        } catch(SQLiteException | JSONException e){
            sql.execSQL("CREATE TABLE IF NOT EXISTS fuel_purchase(seq_id INTEGER PRIMARY KEY, company_id TEXT, user_id TEXT, trip_no TEXT, vin_no TEXT, odometer_reading TEXT, latitude TEXT, longitude TEXT, date_time TEXT, fuel_type TEXT, gallons_litres_filled TEXT, unit_of_measurement TEXT, amount TEXT, bill TEXT, location_description TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, active_status TEXT, sync_status TEXT );");
            ErrorLogger.logError(e);
        } finally {
            // Runs on success and failure alike, so the database is closed after every save.
            sql.close();
            contentValues.clear();
        }
        Log.d(EldHelper.logTag, "saveFuelPurchase Result: " + retVal);

        return retVal;
    }

    /**
     * Reads every active fuel type and passes them to the activity as objects with a single
     * "fuelType" key. The activity is called only when at least one row exists, so an empty table
     * leaves it untouched; a missing table is only logged here, not created.
     */
    public void loadFuelTypes(FuelPurchaseActivity fuelPurchaseActivity){
        SQLiteDatabase sql = this.getReadableDatabase();
        long count = 0;
        Cursor c = null;
        try{
            c = sql.query("fuel_type", null, "active_status =? ", new String[]{"true"}, null, null, null);

            if (c != null && c.moveToFirst()){
                count = c.getCount();
                jsonArray = new ArrayList<JSONObject>();

                do{
                    jsonObj = new JSONObject();
                    jsonObj.put("fuelType", c.getString(c.getColumnIndex("fuel_type")));
                    jsonArray.add(jsonObj);
                }while(c.moveToNext());
                fuelPurchaseActivity.loadFuelTypes(jsonArray);
            }
        } catch (SQLiteException | JSONException e){
            ErrorLogger.logError(e);
        } finally {
            if (c != null){
                c.close();
            }
            sql.close();
        }
        // count stays 0 when there were no active rows or the query failed.
        Log.d(EldHelper.logTag, "getFuelType Result: " + count);
    }

    /**
     * Makes sure the table exists, then inserts each element through insertFuelType. An element
     * that is not an object is logged and skipped while the rest are still saved; an empty array
     * inserts nothing. Nothing is deduplicated: with this table definition, saving the same list
     * twice stores each type twice.
     */
    public void saveFuelTypes(JSONArray jsonArray){
        SQLiteDatabase sql = this.getWritableDatabase();
        sql.execSQL("CREATE TABLE IF NOT EXISTS fuel_type(seq_id INTEGER PRIMARY KEY, fuel_type TEXT, ivmr_Id TEXT, active_status TEXT);");

        int innerCount = jsonArray.length();

        if (innerCount != 0) {
            for (int j = 0; j < innerCount; j++) {
                try {
                    jsonObj = new JSONObject();
                    jsonObj = jsonArray.getJSONObject(j);
                    insertFuelType(jsonObj);
                } catch (JSONException e) {
                    ErrorLogger.logError(e);
                }
            }
        }
        // insertFuelType gets the database from this same helper, so this close also ends the
        // connection used for those inserts.
        sql.close();
    }
    /**
     * True when fuel_type holds at least one row, active or not; the limit "1" keeps the query to
     * a single row. The table is created first, so a fresh install answers false instead of
     * failing.
     */
    public boolean hasFuelTypeList(){
        boolean hasFuelTypes = false;
        SQLiteDatabase sql = this.getReadableDatabase();
        sql.execSQL("CREATE TABLE IF NOT EXISTS fuel_type(seq_id INTEGER PRIMARY KEY, fuel_type TEXT, ivmr_Id TEXT, active_status TEXT);");
        Cursor c = null;
        try{
            c = sql.query("fuel_type", null, null, null, null, null, null, "1");
            if (c.getCount() > 0) {
                hasFuelTypes = true;
            }
        }catch(SQLiteException e){
            sql.execSQL("CREATE TABLE IF NOT EXISTS fuel_type(seq_id INTEGER PRIMARY KEY, fuel_type TEXT, ivmr_Id TEXT, active_status TEXT);");
            ErrorLogger.logError(e);
        }finally {
            if( c != null){
                c.close();
            }
            sql.close();
        }
        Log.d(EldHelper.logTag, "hasFuelTypeList Result: " + hasFuelTypes);
        return hasFuelTypes;
    }

    /**
     * Marks the row found by local seqNo, companyId and userId as "complete" and replaces its
     * seq_id with savedId, returning true when a row changed. Example: pending row 7 with savedId
     * "1520" becomes row 1520, complete, and is no longer picked by getFuelPurchaseData. If
     * savedId already belongs to another row, the primary key conflict throws
     * SQLiteConstraintException, a SQLiteException, so the error is logged and false returned with
     * the row still pending.
     */
    public boolean updateFuelPurchase(String seqNo, String companyId, String userId, String savedId){
        long retVal = 0;
        boolean isOk = false;
        Log.d(EldHelper.logTag, "updateFuelPurchase: param--> seqNo: "+ seqNo + "; companyId: " + companyId + "; userId: " + userId + "; savedId: " + savedId);
        final ContentValues contentValues = new ContentValues();
        // try-with-resources closes the database on both the success and the exception path.
        try(SQLiteDatabase sql = this.getWritableDatabase()){
            contentValues.put("seq_id", savedId);
            contentValues.put("sync_status", "complete");
            retVal = sql.update("fuel_purchase", contentValues, "seq_id =? AND company_id =? AND user_id =?", new String[]{seqNo, companyId, userId});
            if( retVal > 0){
                isOk= true;
            }
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "updateFuelPurchase Result: " + isOk);
        return isOk;
    }

    /**
     * Counts pending rows whose company_id sorts after "0". Because company_id is TEXT and the
     * argument is bound as text, SQLite compares them as text, not numbers: "12" and "9" pass, "0"
     * and "" do not. If the table is missing, it is created and 0 is returned.
     */
    public long getRemainingSyncCount() {
        SQLiteDatabase sql = this.getReadableDatabase();
        long count = 0;
        Cursor c = null;
        try{
            // The seq_id ordering has no effect on the count.
            c = sql.query("fuel_purchase", null, "company_id>? AND sync_status=?", new String[]{"0", "pending"}, null, null, "seq_id", null);

            if (c != null && c.moveToFirst()){
                count = c.getCount();
                c.close();
            }
        } catch (SQLiteException e){
            sql.execSQL("CREATE TABLE IF NOT EXISTS fuel_purchase(seq_id INTEGER PRIMARY KEY, company_id TEXT, user_id TEXT, trip_no TEXT, vin_no TEXT, odometer_reading TEXT, latitude TEXT, longitude TEXT, date_time TEXT, fuel_type TEXT, gallons_litres_filled TEXT, unit_of_measurement TEXT, amount TEXT, bill TEXT, location_description TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, active_status TEXT, sync_status TEXT );");
            ErrorLogger.logError(e);
        } finally {
            if (c != null){
                c.close();
            }
            sql.close();
        }
        Log.d(EldHelper.logTag, "getRemainingSyncCount Result: " + count);
        return count;
    }

    /**
     * Returns the oldest pending row, lowest seq_id first. Its "seqNo" is the local id that
     * updateFuelPurchase expects back as seqNo. Returns null when no row is pending.
     */
    public JSONObject getFuelPurchaseData() {
        // Stays null when no row matches or the query fails, which is what callers see as nothing
        // to send.
        JSONObject jsonObj = null;
        SQLiteDatabase sql = this.getReadableDatabase();
        Cursor c = null;
        try{
            // The company_id filter follows the same text rule as getRemainingSyncCount. seq_id
            // has INTEGER affinity, so SQLite compares it with the bound "0" as a number and skips
            // ids of 0 or below.
            c = sql.query("fuel_purchase", null, "company_id>? AND sync_status =? AND seq_id >?", new String[]{"0", "pending", "0"}, null, null, "seq_id", "1");
            if (c != null && c.moveToFirst()){
                jsonObj = new JSONObject();
                // The keys are the same ones saveFuelPurchase reads, so a saved purchase comes
                // back in its input shape, without timestamps or status but with seqNo.
                jsonObj.put("companyId", c.getString(c.getColumnIndex("company_id")));
                jsonObj.put("userId", c.getString(c.getColumnIndex("user_id")));
                jsonObj.put("vin", c.getString(c.getColumnIndex("vin_no")));
                jsonObj.put("tripNo", c.getString(c.getColumnIndex("trip_no")));
                jsonObj.put("odometerReading", c.getString(c.getColumnIndex("odometer_reading")));
                jsonObj.put("dateTime", c.getString(c.getColumnIndex("date_time")));
                jsonObj.put("latitude", c.getString(c.getColumnIndex("latitude")));
                jsonObj.put("longitude", c.getString(c.getColumnIndex("longitude")));
                jsonObj.put("fuelType", c.getString(c.getColumnIndex("fuel_type")));
                jsonObj.put("gallonsLitres", c.getString(c.getColumnIndex("gallons_litres_filled")));
                jsonObj.put("unitOfMeasurement", c.getString(c.getColumnIndex("unit_of_measurement")));
                jsonObj.put("amount", c.getString(c.getColumnIndex("amount")));
                jsonObj.put("locDesc", c.getString(c.getColumnIndex("location_description")));
                jsonObj.put("bill", c.getString(c.getColumnIndex("bill")));
                // The integer id is read as text, so 7 becomes "7", ready to pass back as
                // updateFuelPurchase's String seqNo.
                jsonObj.put("seqNo", c.getString(c.getColumnIndex("seq_id")));
            }
        }catch (JSONException | SQLiteException e){
            ErrorLogger.logError(e);
        } finally {
            if (c != null){
                c.close();
            }
            sql.close();
        }
        Log.d(EldHelper.logTag, "getFuelPurchaseData: " + String.valueOf(jsonObj));
        return jsonObj;
    }
}
