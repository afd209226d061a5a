package com.galrobex.trucktax.violation;

import android.app.Activity;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.database.ViolationDbHelper;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hours-of-service violation check, run by VehicleMonitor once a minute. It is handed the duty
 * periods of the last getLastEventTime() days (rows of st_event_log_view: user, vin, eventCode,
 * log_start_time, log_end_time; the open period has no end) and stores in violation_log one
 * pending row for each limit of the driver's rule that the driver's periods go beyond: driving
 * and duty time since the day start, driving since the last break ("continuous") and on-duty time
 * of the week ("weekly"). Each limit is logged once per day start (break end, week start); the
 * sync then pushes the rows (ViolationApi). Rule values are minutes, as the dashboard reads them.
 */
public class ViolationController {
    private static final long DAY_MILLIS = 86400000L;
    private final String name;
    private AppController app;
    private ViolationDbHelper violationStore;

    /**
     * @param activity the screen current when the check was first asked for (the check itself
     *                 needs no screen)
     * @param name     name the check logs under
     */
    public ViolationController(Activity activity, String name) {
        this.name = name;
    }

    /**
     * Binds the check to the app; the violation log lives in the app's database (databaseName,
     * version).
     */
    public void start(AppController app, String databaseName, String version) {
        this.app = app;
        violationStore = new ViolationDbHelper(app);
        Log.d(EldHelper.logTag, name + " started on " + databaseName + " v" + version);
    }

    /**
     * Number of days of events the check needs: the rule's cycle (weekDays) and the day before
     * it, 8 while no rule is known.
     */
    public long getLastEventTime() {
        JSONObject rule = loadRule();
        long weekDays = rule != null ? parseNumber(rule.optString("weekDays")) : 0;
        return weekDays > 0 ? weekDays + 1 : 8;
    }

    /**
     * Checks the logged-in driver's periods among the given events against the rule and stores a
     * violation for each limit newly gone beyond.
     */
    public void sendEvents(ArrayList<JSONObject> events) {
        if (app == null || events == null) {
            return;
        }
        try {
            JSONObject appConfig = app.getAppConfig();
            String loginId = appConfig.getString("loginId");
            String userId = appConfig.getString("userId");
            JSONObject rule = loadRule();
            if (rule == null) {
                return;
            }
            long now = System.currentTimeMillis() + DateTimeUtils.getHomeTerminalOffset(app);

            // The driver's periods as {start, end, eventCode}, oldest first; the open one ends now.
            List<long[]> periods = new ArrayList<>();
            List<String> vins = new ArrayList<>();
            for (JSONObject event : events) {
                if (!loginId.equals(event.optString("user"))) {
                    continue;
                }
                long start = parseNumber(event.optString("log_start_time"));
                long end = event.has("log_end_time") ? parseNumber(event.optString("log_end_time")) : now;
                periods.add(new long[]{start, Math.min(end, now), parseNumber(event.optString("eventCode")), vins.size()});
                vins.add(event.optString("vin", ""));
            }
            if (periods.isEmpty()) {
                return;
            }
            Collections.sort(periods, new Comparator<long[]>() {
                @Override
                public int compare(long[] a, long[] b) {
                    return Long.compare(a[0], b[0]);
                }
            });
            String vin = vins.get((int) periods.get(periods.size() - 1)[3]);

            // The driving limit comes from the user record (it follows the exemption), the others
            // from the rule stored at login.
            long drivingLimit = parseNumber(new UserDbHelper(app).getLoggedInUserJson().optString("maxDrivingHours"));
            String dayReset = rule.optString("dayResetHours");
            long dayStart = restEnd(periods, DateTimeUtils.minutesToMillis(parseNumber(dayReset)));
            long breakEnd = restEnd(periods, DateTimeUtils.minutesToMillis(parseNumber(rule.optString("dayMinBreakHours"))));
            long weekDays = parseNumber(rule.optString("weekDays"));
            long windowStart = now - Math.max(weekDays - 1, 0) * DAY_MILLIS;
            windowStart = windowStart - (windowStart % DAY_MILLIS);
            long weekStart = Math.max(windowStart, restEnd(periods, DateTimeUtils.minutesToMillis(parseNumber(rule.optString("weekResetHours")))));

            String ruleId = rule.optString("ruleId", appConfig.optString("ruleId"));
            String companyId = appConfig.optString("companyId");
            boolean logged = false;
            logged |= check("driving", drivingLimit, total(periods, dayStart, 3), dayStart, userId, companyId, ruleId, vin, now);
            // A "PS" day reset counts only driving and on duty time, otherwise every hour since
            // the day start counts (as the dashboard's duty balance).
            long dutyMillis = dayReset.startsWith("PS") ? total(periods, dayStart, 3, 4) : total(periods, dayStart, 1, 2, 3, 4);
            logged |= check("duty", parseNumber(rule.optString("dayMaxDutyHours")), dutyMillis, dayStart, userId, companyId, ruleId, vin, now);
            logged |= check("continuous", parseNumber(rule.optString("dayContinuousDutyHours")), total(periods, breakEnd, 3), breakEnd, userId, companyId, ruleId, vin, now);
            logged |= check("weekly", parseNumber(rule.optString("weekMaxDutyHours")), total(periods, weekStart, 3, 4), weekStart, userId, companyId, ruleId, vin, now);
            if (logged) {
                app.initiateSyncProcess();
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    // Stores a violation when the limit (minutes, 0 = none) is gone beyond and none of this type
    // was stored since the given start.
    private boolean check(String type, long limitMinutes, long millis, long since, String userId, String companyId,
                          String ruleId, String vin, long now) {
        Log.d(EldHelper.logTag, name + " " + type + ": " + DateTimeUtils.millisToMinutes(millis) + " of " + limitMinutes + " min since " + since);
        if (limitMinutes <= 0 || millis <= DateTimeUtils.minutesToMillis(limitMinutes)
                || violationStore.hasViolationLog(userId, type, since)) {
            return false;
        }
        return violationStore.insertViolationLog(companyId, String.valueOf(now), type,
                String.valueOf(DateTimeUtils.millisToMinutes(millis)), ruleId, userId, vin, "violation") > 0;
    }

    // End of the latest off duty or sleeper berth period (codes 1, 2) lasting at least restMillis,
    // or the start of the oldest period when there is none.
    private long restEnd(List<long[]> periods, long restMillis) {
        long end = periods.get(0)[0];
        for (long[] period : periods) {
            if ((period[2] == 1 || period[2] == 2) && period[1] - period[0] >= restMillis && period[1] > end) {
                end = period[1];
            }
        }
        return end;
    }

    // Time spent in the given event codes from the given start on
    private long total(List<long[]> periods, long from, long... codes) {
        long millis = 0;
        for (long[] period : periods) {
            for (long code : codes) {
                if (period[2] == code && period[1] > from) {
                    millis += period[1] - Math.max(period[0], from);
                }
            }
        }
        return millis;
    }

    // The rule stored at login under "ruleDetails`" + userId, or null when there is none.
    private JSONObject loadRule() {
        try {
            String stored = app.getPreferences().getString("ruleDetails`" + app.getAppConfig().getString("userId"), null);
            return stored != null ? new JSONObject(stored) : null;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
            return null;
        }
    }

    private static long parseNumber(String value) {
        try {
            return (long) Double.parseDouble(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
