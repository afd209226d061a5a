/*
 * Keeps a list of state names and codes in the ls_state_list table of the same truckTaxEld
 * database that GpsTrackingHelper uses. replaceStates creates the table if needed and refills it
 * from a list. saveStateInfo appends rows from a JSONArray through insertState, which upper-cases
 * each code. hasStates and getStates read the table back.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListHelper extends SQLiteOpenHelper {

    public StateListHelper(Context context) {
        // onCreate and onUpgrade are empty, so ls_state_list exists only after replaceStates has
        // run its CREATE TABLE IF NOT EXISTS.
        super(context, "truckTaxEld", null, 26);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, -1 if SQLite rejects the insert, or 0 if a key is missing or SQLite
     * throws. The try-with-resources closes the database after each row.
     */
    private long insertState(JSONObject state) {
        long result = 0;
        try (SQLiteDatabase database = this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("ls_state_name", state.getString("stateName"));
            values.put("ls_state_code", state.getString("stateCode").toUpperCase());
            result = database.insert("ls_state_list", null, values);
        } catch (JSONException | SQLiteException error) {
            ErrorLogger.logError(error);
        }
        Log.d(EldHelper.logTag, "insertState Result: " + result);
        return result;
    }

    private void insertStateRow(String state, String code) {
        SQLiteDatabase database = this.getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("ls_state_name", state);
            values.put("ls_state_code", code);
            database.insert("ls_state_list", null, values);
        } catch (Exception error) {
            ErrorLogger.logError(error);
        }
    }

    /**
     * Returns the result of the last insertState call only, so earlier failures are hidden. An
     * empty array returns 0.
     */
    public long saveStateInfo(JSONArray stateList) {
        SQLiteDatabase database = this.getWritableDatabase();
        long result = 0;
        if (stateList.length() != 0) {
            JSONObject state = null;
            for (int i = 0; i < stateList.length(); i++) {
                try {
                    state = new JSONObject();
                    // If getJSONObject throws, state stays the empty object from the line above.
                    // insertState then fails on getString and returns 0 for that entry.
                    state = stateList.getJSONObject(i);
                } catch (JSONException error) {
                    ErrorLogger.logError(error);
                }
                result = insertState(state);
            }
        }
        database.close();
        Log.d(EldHelper.logTag, "saveStateInfo Result: " + result);
        return result;
    }

    public boolean hasStates() {
        SQLiteDatabase database = this.getReadableDatabase();
        boolean result = false;
        Cursor states = null;
        try {
            states = database.query(
                "ls_state_list",
                new String[]{"ls_state_name", "ls_state_code"},
                null,
                null,
                null,
                null,
                null,
                "1"
            );
            result = states.getCount() > 0;
        } catch (Exception error) {
            ErrorLogger.logError(error);
        } finally {
            if (states != null) {
                states.close();
            }
        }
        return result;
    }

    /**
     * Clears all existing rows before inserting, so the table ends up holding exactly the given
     * states. Entries missing a key are logged and skipped. It returns true even then.
     */
    public boolean replaceStates(List<JSONObject> states) {
        String columns = "ls_state_name TEXT, ls_state_code TEXT ";
        SQLiteDatabase database = this.getWritableDatabase();

        database.execSQL("CREATE TABLE IF NOT EXISTS " + "ls_state_list" + "("
            + columns + ");");
        database.delete("ls_state_list", null, null);

        int arrayLength = states.size();
        if (arrayLength != 0) {
            JSONObject state;
            for (int i = 0; i < arrayLength; i++) {
                state = states.get(i);
                try {
                    // Unlike insertState, the code is stored as given, without upper-casing.
                    insertStateRow(state.getString("stateName"), state.getString("stateCode"));
                } catch (JSONException error) {
                    ErrorLogger.logError(error);
                }
            }
        }
        return true;
    }

    /**
     * Returns rows sorted by state name. An empty list comes back when the table is empty or the
     * query fails.
     */
    public ArrayList<JSONObject> getStates() {
        SQLiteDatabase database = this.getReadableDatabase();
        JSONObject state;
        ArrayList<JSONObject> stateList = new ArrayList<>();

        try {
            String[] columns = {"ls_state_name", "ls_state_code"};
            String selection = null;
            String groupBy = null;
            String having = null;
            String orderBy = "ls_state_name";
            String limit = null;

            Cursor states = database.query("ls_state_list", columns, selection, null, groupBy, having, orderBy, limit);
            if (states.getCount() > 0) {
                if (states.moveToFirst()) {
                    do {
                        state = new JSONObject();
                        // Both "key" and "value" are filled from ls_state_name, and ls_state_code
                        // is selected but not placed in the result.
                        state.put("key", states.getString(states.getColumnIndex("ls_state_name")));
                        state.put("value", states.getString(states.getColumnIndex("ls_state_name")));
                        stateList.add(state);
                    } while (states.moveToNext());
                }
            }
            states.close();
        } catch (Exception error) {
            ErrorLogger.logError(error);
        }
        return stateList;
    }

}
