/*
 * Stores rule definitions received as JSON in the rule_master table of the shared truckTaxEld
 * database and reads them back by rule id. insertRuleDetailsList walks a JSONArray and hands each
 * element to insertRuleDetails, which maps camel-case JSON keys onto snake_case columns.
 * hasRuleMasterList tells whether any rule is stored, and getRuleDetails returns one rule as a
 * JSON object of column strings. The helper's onCreate and onUpgrade are empty. Instead,
 * rule_master is created with CREATE TABLE IF NOT EXISTS when an insert or a query on it throws.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleMasterDbHelper extends SQLiteOpenHelper {
    private AppController appController;

    public RuleMasterDbHelper(AppController baseContext) {
        // Uses the same database name and version 26 as PushLogDbHelper, so both helpers open the
        // same file.
        super(baseContext, "truckTaxEld", null, 26);
        appController = baseContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Holds the rule object that insertRuleDetailsList most recently passed to insertRuleDetails.
     * It is shared instance state, not a local variable.
     */
    JSONObject currentRule;

    /**
     * insert rule Details data
     *
     * @param ruleObject rule to insert
     */
    private void insertRuleDetails(JSONObject ruleObject) {

        // This database is not closed here; insertRuleDetailsList calls close once after its whole
        // loop.
        SQLiteDatabase database = getWritableDatabase();
        long c;
        try {
            ContentValues values = new ContentValues();
            // Each column takes the JSON value for its key, converted to a string by getString, so
            // a number 14 under dayMaxDutyHours becomes duty_hours "14". A missing key stores an
            // empty string, so a misspelt key silently yields a blank column. Keys and columns do
            // not always match by name: dayResetHours fills off_duty_hours, dayContinuosDutyHours
            // fills continuous_driving_hours, and exceptContinuousHours fills
            // excempt_continuous_hours.
            values.put("country_id", ruleObject.has("countryId") ? ruleObject.getString("countryId") : "");
            values.put("rule_id", ruleObject.has("ruleId") ? ruleObject.getString("ruleId") : "");
            values.put("rule_desc", ruleObject.has("ruleDesc") ? ruleObject.getString("ruleDesc") : "");
            values.put("duty_hours", ruleObject.has("dayMaxDutyHours") ? ruleObject.getString("dayMaxDutyHours") : "");
            values.put("off_duty_hours", ruleObject.has("dayResetHours") ? ruleObject.getString("dayResetHours") : "");
            values.put("driving_hours", ruleObject.has("dayMaxDrivingHours") ? ruleObject.getString("dayMaxDrivingHours") : "");
            values.put("odnd_hours", ruleObject.has("odndHours") ? ruleObject.getString("odndHours") : "");
            values.put("continuous_driving_hours", ruleObject.has("dayContinuosDutyHours") ? ruleObject.getString("dayContinuosDutyHours") : "");
            values.put("minimum_break_hours", ruleObject.has("dayMinBreakHours") ? ruleObject.getString("dayMinBreakHours") : "");
            values.put("week_days", ruleObject.has("weekDays") ? ruleObject.getString("weekDays") : "");
            values.put("week_hours", ruleObject.has("weekMaxDutyHours") ? ruleObject.getString("weekMaxDutyHours") : "");
            values.put("restart_cycle_hours", ruleObject.has("weekResetHours") ? ruleObject.getString("weekResetHours") : "");
            values.put("adverse_driving_hours", ruleObject.has("adverseDrivingHours") ? ruleObject.getString("adverseDrivingHours") : "");
            values.put("driving_radius", ruleObject.has("drivingRadius") ? ruleObject.getString("drivingRadius") : "");
            values.put("same_day_return", ruleObject.has("sameDayReturn") ? ruleObject.getString("sameDayReturn") : "");
            values.put("exp_driving_allowed_days", ruleObject.has("expDrivingAllowedDays") ? ruleObject.getString("expDrivingAllowedDays") : "");
            values.put("exp_driving_hours", ruleObject.has("expDrivingHours") ? ruleObject.getString("expDrivingHours") : "");
            values.put("week_mid_continuous_hours", ruleObject.has("weekMidContinuousHours") ? ruleObject.getString("weekMidContinuousHours") : "");
            values.put("rule_max_duty_time_from_day_start", ruleObject.has("ruleMaxDutyTimeFromDayStart") ? ruleObject.getString("ruleMaxDutyTimeFromDayStart") : "");
            values.put("rule_two_days_max_duty_hours", ruleObject.has("ruleTwoDaysMaxDutyHours") ? ruleObject.getString("ruleTwoDaysMaxDutyHours") : "");
            values.put("rule_two_days_min_off_duty_hours", ruleObject.has("ruleTwoDaysMinOffDutyHours") ? ruleObject.getString("ruleTwoDaysMinOffDutyHours") : "");
            values.put("week_min_break_hours_for_continuous_hours", ruleObject.has("weekMinBreakHoursForContinuousHours") ? ruleObject.getString("weekMinBreakHoursForContinuousHours") : "");
            values.put("continuous_duty_days", ruleObject.has("continuousDutyDays") ? ruleObject.getString("continuousDutyDays") : "");
            values.put("continuous_duty_days_break", ruleObject.has("continuousDutyDaysBreak") ? ruleObject.getString("continuousDutyDaysBreak") : "");
            values.put("excempt_continuous_hours", ruleObject.has("exceptContinuousHours") ? ruleObject.getString("exceptContinuousHours") : "");
            values.put("excempt_distance", ruleObject.has("excemptDistance") ? ruleObject.getString("excemptDistance") : "");
            values.put("is_agriculture", ruleObject.has("isAgricultural") ? ruleObject.getString("isAgricultural") : "");
            values.put("created_by", ruleObject.has("createdBy") ? ruleObject.getString("createdBy") : "");
            values.put("modified_by", ruleObject.has("modifiedBy") ? ruleObject.getString("modifiedBy") : "");
            values.put("created_at", ruleObject.has("createdAt") ? ruleObject.getString("createdAt") : "");
            values.put("modified_at", ruleObject.has("modifiedAt") ? ruleObject.getString("modifiedAt") : "");
            values.put("active_flag", ruleObject.has("activeFlag") ? ruleObject.getString("activeFlag") : "");

            // insert reports its own failures by returning -1 instead of throwing, so c holds
            // either the new row id or -1 here.
            c = database.insert("rule_master", null, values);
        } catch (JSONException | SQLiteException e) {
            // The table may be missing; create it so later inserts succeed
            String createTable = "CREATE TABLE IF NOT EXISTS rule_master(id INTEGER PRIMARY KEY AUTOINCREMENT, country_id TEXT, rule_id TEXT, rule_desc TEXT, duty_hours TEXT, off_duty_hours TEXT, driving_hours TEXT, odnd_hours TEXT, continuous_driving_hours TEXT, minimum_break_hours TEXT, week_days TEXT, week_hours TEXT, restart_cycle_hours TEXT, adverse_driving_hours TEXT, driving_radius TEXT, same_day_return TEXT, exp_driving_allowed_days TEXT, exp_driving_hours TEXT, week_mid_continuous_hours TEXT, rule_max_duty_time_from_day_start TEXT, rule_two_days_max_duty_hours TEXT, rule_two_days_min_off_duty_hours TEXT, week_min_break_hours_for_continuous_hours TEXT, continuous_duty_days TEXT, continuous_duty_days_break TEXT, excempt_continuous_hours TEXT, excempt_distance TEXT, is_agriculture TEXT, created_by TEXT, modified_by TEXT, created_at TEXT, modified_at TEXT, active_flag TEXT );";
            // Both a bad JSON value and a database error lead here, and both run the CREATE TABLE,
            // which has no effect when rule_master already exists.
            database.execSQL(createTable);
            // The value 0 marks this path in the log line below. The table gets created, but this
            // rule's row is not written.
            c = 0;
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "insertRuleDetails Result: " + c);
    }

    /**
     * Get Rule Details
     *
     * @param ruleId id of the rule to look up
     * @return the rule row as JSON, empty if not found
     */
    public JSONObject getRuleDetails(String ruleId) {
        Log.d(EldHelper.logTag, "Rule Id: " + ruleId);
        // Starts as an empty object, which is what callers receive for a null ruleId, for no
        // matching row, or after an error.
        JSONObject ruleList = new JSONObject();
        SQLiteDatabase database = this.getReadableDatabase();
        try {
            if (ruleId != null) {
                // try-with-resources closes the cursor. If several rows share the rule_id, only
                // the first row returned is read.
                try (Cursor res = database.query("rule_master", null,
                        "rule_id=?", new String[]{ruleId}, null, null, null)) {
                    if (res != null) {
                        if (res.moveToFirst()) {
                            ruleList = new JSONObject();
                            // Copies every column, including the autoincrement id, as a string
                            // under its column name.
                            for (int i = 0; i < res.getColumnCount(); i++)
                                ruleList.put(res.getColumnName(i), res.getString(i));
                        }
                    }
                }
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "Rule Details: " + ruleList.toString());
        return ruleList;
    }

    /**
     * Insert rule Details
     *
     * @param ruleArray rules to insert
     */
    public void insertRuleDetailsList(JSONArray ruleArray) {
        SQLiteDatabase database = this.getWritableDatabase();
        // ruleArray must be non-null. An empty array inserts nothing but still reaches the close
        // below.
        int arrayLength = ruleArray.length();
        if (arrayLength != 0)
            for (int index = 0; index < arrayLength; index++) {
                try {
                    currentRule = new JSONObject();
                    // An element that is not an object throws JSONException, which is logged so
                    // the loop continues with the next element.
                    currentRule = ruleArray.getJSONObject(index);
                    insertRuleDetails(currentRule);
                } catch (JSONException jsonEx) {
                    ErrorLogger.logError(jsonEx);
                }
            }
        // Closes the database once after all inserts rather than after each one.
        database.close();

    }

    /**
     * Check whether the rule master table has any rows
     *
     * @return true if at least one rule is stored
     */
    public boolean hasRuleMasterList() {
        boolean result = false;
        // try-with-resources closes the database after the check, whether or not the query failed.
        try (SQLiteDatabase database = this.getReadableDatabase()) {
            Cursor cursor = null;
            try {
                // Limit 1 makes the count either 0 or 1, which is enough to tell whether the table
                // holds any row.
                cursor = database.query("rule_master", null, null, null, null, null, null, "1");
                if (cursor.getCount() > 0)
                    result = true;
                if (cursor != null) {
                    cursor.close();
                }
            } catch (SQLiteException se) {
                // A query failure, such as a missing rule_master table, leads here. The table is
                // created and result stays false, so the first call on a fresh database reports no
                // rules.
                String createTable = "CREATE TABLE IF NOT EXISTS rule_master(id INTEGER PRIMARY KEY AUTOINCREMENT, country_id TEXT, rule_id TEXT, rule_desc TEXT, duty_hours TEXT, off_duty_hours TEXT, driving_hours TEXT, odnd_hours TEXT, continuous_driving_hours TEXT, minimum_break_hours TEXT, week_days TEXT, week_hours TEXT, restart_cycle_hours TEXT, adverse_driving_hours TEXT, driving_radius TEXT, same_day_return TEXT, exp_driving_allowed_days TEXT, exp_driving_hours TEXT, week_mid_continuous_hours TEXT, rule_max_duty_time_from_day_start TEXT, rule_two_days_max_duty_hours TEXT, rule_two_days_min_off_duty_hours TEXT, week_min_break_hours_for_continuous_hours TEXT, continuous_duty_days TEXT, continuous_duty_days_break TEXT, excempt_continuous_hours TEXT, excempt_distance TEXT, is_agriculture TEXT, created_by TEXT, modified_by TEXT, created_at TEXT, modified_at TEXT, active_flag TEXT );";
                database.execSQL(createTable);
                ErrorLogger.logError(se);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        Log.d(EldHelper.logTag, "hasRuleMasterList Result: " + result);
        return result;
    }

}
