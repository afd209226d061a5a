/*
 * Holds a driver's hours counters and a violation code for subclasses, backed by a
 * ViolationDatabase opened with the given name and version. load reads the row for driver id 0,
 * and logViolations writes each record's code, logTime and hours to the debug log.
 */
package com.galrobex.trucktax.violation2;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.galrobex.trucktax.core.logging.ErrorLogger;
import com.galrobex.trucktax.storage.ViolationDatabase;

public class ViolationBase {
    private final ViolationDatabase database;

    private final String tag = "ViolationVariables";

    private JSONObject cachedRecord;

    long continuousHours;
    long drivingHours;
    long dutyHours;
    long weeklyHours;
    long cycleHours;
    long breakHours;

    public int getCode() {
        // Throws NumberFormatException when code is null or not a decimal integer.
        return Integer.parseInt(code);
    }

    String code;

    public ViolationBase(Context context, String databaseName, int version) {
        database = new ViolationDatabase(context, databaseName, null, version);
    }

    public void load() {
        cachedRecord = database.queryByDriverId(0);

    }

    void logViolations(ArrayList<JSONObject> records) {
        try {
            for (int i = 0; i < records.size(); i++) {
                JSONObject record = records.get(i);

                // A record missing any of the three keys ends the loop there; earlier records are
                // already logged.
                Log.d("Violation", "Code: " + record.getString("code") + " Time: " + record.getString("logTime") + " Hours: " + record.getString("hours"));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    public long getCycleHours() {
        return cycleHours;
    }
}
