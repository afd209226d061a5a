/*
 * Reports the inherited counters as a JSONObject: summarize first logs each violation record, then
 * puts continuous, driving, duty, weekly and break hours under keys of the same names. cycleHours
 * is left out and stays available through getCycleHours.
 */
package com.galrobex.trucktax.violation2;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import com.galrobex.trucktax.core.logging.ErrorLogger;

public class ViolationSummary extends ViolationBase {
    private long getContinuousHours() {
        return continuousHours;
    }

    private long getDrivingHours() {
        return drivingHours;
    }

    private long getDutyHours() {
        return dutyHours;
    }
    private long getWeeklyHours() {
        return weeklyHours;
    }
    private long getBreakHours() {
        return breakHours;
    }

    public JSONObject summarize(ArrayList<JSONObject> records) {
        logViolations(records);

        JSONObject summary = new JSONObject();

        try {
            summary.put("continuousHours", getContinuousHours());
            summary.put("drivingHours", getDrivingHours());
            summary.put("dutyHours", getDutyHours());
            summary.put("weeklyHours", getWeeklyHours());
            summary.put("breakHours", getBreakHours());
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        return summary;
    }

    /**
     * With a null name the SQLiteOpenHelper uses an in-memory database, and nothing is opened
     * until load queries it.
     */
    protected ViolationSummary() {
        super(null, null, 1);
    }
}
