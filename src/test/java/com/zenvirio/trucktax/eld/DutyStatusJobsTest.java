/*
 * Runs duty status and hours-of-service scenarios end to end. Each test resets the stub backend
 * and the static duty selection, starts a new app process, logs in as jsmith and drives the
 * dashboard through AppDriver. Helpers seed past duty events straight into the event table, read
 * back the newest stored duty event, and inspect view state such as text, icon tint and the
 * selected button background. Some tests read private fields and call private update methods by
 * reflection, passing a chosen "now" so limit thresholds can be checked at exact minutes. All
 * event times are home-terminal millis: UTC plus the Chicago offset.
 */
package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.stubs.server.EldServerStub;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.customResources.chart.PointSeries;
import com.zenvirio.trucktax.eld.customResources.chart.StyledXyChartView;
import com.zenvirio.trucktax.eld.database.DatabaseHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.UserDbHelper;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

/**
 * Duty status and hours of service jobs, driven from the app's start: log in as the seeded driver
 * jsmith and work on the dashboard's Home tab and header.
 */
@RunWith(AppRunner.class)
public class DutyStatusJobsTest {
    /**
     * Millisecond units for building event times and thresholds: MINUTE is 60,000 and HOUR is
     * 3,600,000. Both are long, so sums like now - 5 * HOUR stay long, which history() needs for
     * its casts.
     */
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE;
    private AppDriver driver;

    /**
     * The order matters here. The stub is reset before the app starts so login sees fresh data.
     * The static DosTouchListener fields outlive a single test in the JVM, so they are set back to
     * -1 before the new process starts. The test then waits up to 15 s for the login screen.
     */
    @Before
    public void setUp() throws Exception {
        AppRunner.server.reset();
        DosTouchListener.dutyMode = -1;
        DosTouchListener.selectedDutyIndex = -1;
        AppDriver.newProcess();
        driver = new AppDriver().start();
        assertTrue(driver.screen(), driver.waitFor("Forgot password?", 15000));
    }

    /**
     * Casts the running application to AppController, which gives access to preferences, the
     * reconnect timer and the database handlers.
     */
    private AppController app() {
        return (AppController) AppDriver.app();
    }

    /**
     * Uses the seeded driver's credentials, then blocks until the dashboard is in front.
     */
    private void login() {
        driver.type("login_id", "jsmith").type("login_password", "Truck2024").click("login_login");
        untilDashboard();
    }

    /** The app started again while logged in (a new process: singletons empty, config read from the database). */
    private void relaunch() throws Exception {
        driver.restart();
        untilDashboard();
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, for DashboardActivity, and fails with a screen
     * dump otherwise. The extra 1.5 s wait gives the dashboard time before tests read its views.
     */
    private void untilDashboard() {
        for (int i = 0; i < 100 && !(driver.current() instanceof DashboardActivity); i++) {
            driver.waitMs(100);
        }
        assertTrue(driver.screen(), driver.current() instanceof DashboardActivity);
        driver.waitMs(1500);
    }

    /** Home terminal millis (UTC + Chicago offset), as DutyStatusEvent stamps events. */
    private static long homeNow() {
        // getOffset(now) includes daylight saving time. For example, under a -5 h offset, home
        // millis equal UTC millis minus 18,000,000.
        long now = System.currentTimeMillis();
        return now + TimeZone.getTimeZone("America/Chicago").getOffset(now);
    }

    /** Stores earlier duty status events of jsmith the way the app stores events fetched at login. */
    private void history(Object... codeAndHomeTime) throws Exception {
        DatabaseHelper codes = new DatabaseHelper(app());
        JSONArray list = new JSONArray();
        // Steps by two over the pairs. An odd argument count makes the i + 1 read throw.
        for (int i = 0; i < codeAndHomeTime.length; i += 2) {
            // The cast needs a Long. An int literal passed as a time would throw
            // ClassCastException.
            long home = (Long) codeAndHomeTime[i + 1];
            // eventSeqId is 900000 + i with i = 0, 2, 4 and so on, so events in one call get
            // distinct ids. The UTC time is the home time minus the Chicago offset at that
            // instant.
            list.put(new JSONObject()
                    .put("eventSeqId", String.valueOf(900000 + i))
                    .put("user", "jsmith")
                    .put("eventType", String.valueOf(codes.getIdByCode("D", "eventType")))
                    .put("eventCode", String.valueOf(codes.getIdByCode((String) codeAndHomeTime[i], "eventCode")))
                    .put("recordStatus", String.valueOf(codes.getIdByCode("AC", "status")))
                    .put("recordOrigin", String.valueOf(codes.getIdByCode("ED", "origin")))
                    .put("homeTerminalString", String.valueOf(home))
                    .put("eventDateTimeString", String.valueOf(home - TimeZone.getTimeZone("America/Chicago").getOffset(home))));
        }
        // Saves through the same handler the app uses for events fetched at login, so the
        // dashboard computes hours from these rows.
        new EventDbHandler(app()).saveEventInfo(list, "3101");
    }

    /**
     * Reads a TextView's text by its id name, looked up through the driver.
     */
    private String text(String id) {
        return ((TextView) driver.view(id)).getText().toString();
    }

    /**
     * Resolves the icon by resource name and compares its color filter with MULTIPLY filters of
     * green, dark orange and red. It returns the matching color resource id, or 0 when there is no
     * filter or no color matches.
     */
    private int tint(String iconId) {
        PorterDuffColorFilter filter = (PorterDuffColorFilter) ((ImageView) driver.current().findViewById(
                AppDriver.app().getResources().getIdentifier(iconId, "id", AppDriver.app().getPackageName()))).getColorFilter();
        for (int color : new int[]{R.color.colorGreen, R.color.colorOrangeDark, R.color.colorRed}) {
            // The filters are compared with equals against one built the same way, so both the
            // color and the mode must match.
            if (filter != null && filter.equals(new PorterDuffColorFilter(ContextCompat.getColor(app(), color), PorterDuff.Mode.MULTIPLY))) {
                return color;
            }
        }
        return 0;
    }

    /** The newest duty status event (type 1) of jsmith: column name -> value. */
    private Map<String, String> lastDutyEvent() {
        Cursor c = new EventDbHandler(app()).getReadableDatabase().rawQuery(
                "select * from st_event_log_el where user=? and eventType=? order by homeTerminalTime desc limit 1",
                new String[]{"jsmith", "1"});
        Map<String, String> row = new java.util.HashMap<>();
        // Every column is read as a string, so numeric columns are compared after parsing.
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) row.put(c.getColumnName(i), c.getString(i));
        }
        c.close();
        return row;
    }

    /**
     * Maps an event code like "DOD" to its id in the eventCode table, the form stored in
     * st_event_log_el.
     */
    private long code(String code) {
        return new DatabaseHelper(app()).getIdByCode(code, "eventCode");
    }

    /**
     * getDeclaredField does not search superclasses, so type must be the class that declares the
     * field. That is why segmentDurations is read through ChartView.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(target);
    }

    /**
     * Looks the method up on the target's own runtime class with an (EventDbHandler, long)
     * signature, so it must be declared there. Each call gets a new handler. An exception thrown
     * inside the method arrives wrapped in InvocationTargetException.
     */
    private static void call(Object target, String method, long now) throws Exception {
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method, EventDbHandler.class, long.class);
        m.setAccessible(true);
        m.invoke(target, new EventDbHandler((AppController) AppDriver.app()), now);
    }

    /**
     * Drawables loaded from the same resource share one ConstantState. An identity match therefore
     * means the button currently shows the selected background.
     */
    private boolean selected(View button) {
        return button.getBackground().getConstantState()
                == driver.current().getResources().getDrawable(R.drawable.rounded_button_selected, driver.current().getTheme()).getConstantState();
    }

    /**
     * Looks views up by plain numeric ids such as 1001. It clicks directly and then idles the main
     * looper so posted work runs before the next assertion.
     */
    private void tap(int viewId) {
        driver.current().findViewById(viewId).performClick();
        driver.idle();
    }

    /**
     * Uses Robolectric's record of the most recent dialog. The result is false when no dialog was
     * created or the last one was dismissed.
     */
    private boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void changeDutyStatusWithComment() throws Exception {
        long now = homeNow();
        // Driving from 5 h ago to 3 h ago, then on duty not driving up to now.
        history("DDR", now - 5 * HOUR, "DND", now - 3 * HOUR);
        login();
        // remaining hours from the day so far: 11 h driving limit - 2 h driven, 70 h week - 5 h on duty
        assertEquals("09:00", dayLeft());
        // On duty continues up to now, so the remaining week time is just under 65 h and its hour
        // field shows 64. The day shows exactly 09:00 because driving ended 3 h ago.
        assertEquals("64", text("progress_bar_week_layout", "progress_bar_hour"));

        driver.click("duty_status_off_duty");
        assertTrue(driver.screen(), driver.screen().contains("Duty Status: Off Duty"));
        driver.type("spl_category_location_comment", "Dallas yard").type("spl_category_status", "ok").click("spl_category_submit");
        // "ok" has two characters, so the dialog stays open and no event is written. The newest
        // event is still the seeded DND.
        assertTrue("a comment under 4 characters is refused", dialogShowing());
        assertEquals(code("DND"), Long.parseLong(lastDutyEvent().get("eventCode")));

        // Captured before the submit, so the stored eventDateTime must fall between this and the
        // time after saving.
        long before = System.currentTimeMillis();
        driver.type("spl_category_status", "Done for today").click("spl_category_submit");
        assertFalse(dialogShowing());
        Map<String, String> event = lastDutyEvent();
        assertEquals(code("DOD"), Long.parseLong(event.get("eventCode")));
        assertEquals("Done for today", event.get("eventComments"));
        assertEquals("Dallas yard", event.get("locationDescription"));
        assertEquals("M", event.get("latitude"));
        long at = Long.parseLong(event.get("eventDateTime"));
        assertTrue(at >= before && at <= System.currentTimeMillis());
        // The home-terminal time minus the UTC time must equal the Chicago offset at that instant,
        // e.g. -18,000,000 under a -5 h offset.
        assertEquals(TimeZone.getTimeZone("America/Chicago").getOffset(at), Long.parseLong(event.get("homeTerminalTime")) - at);
        assertEquals("-1", event.get("vehicleMiles"));
        assertEquals("-1", event.get("accumEngineHours"));

        // Index 0 is the Off duty choice; only that button carries the selected background.
        assertEquals(0, DosTouchListener.selectedDutyIndex);
        assertTrue(selected(driver.current().findViewById(R.id.duty_status_off_duty)));
        assertFalse(selected(driver.current().findViewById(R.id.duty_status_on_duty_not_driving)));
        // the day's chart: the last step is in the Off duty row (top row 4), on duty 3 h before it
        StyledXyChartView chart = (StyledXyChartView) driver.view("hos_chart");
        ArrayList<PointSeries> series = field(StyledXyChartView.class, chart, "seriesList");
        // The last series is the duty line; its final point gives the row of the current status.
        PointSeries line = series.get(series.size() - 1);
        assertEquals(4, line.points.get(line.points.size() - 1).value);
        long[] totals = field(com.zenvirio.trucktax.eld.customResources.chart.ChartView.class, chart, "segmentDurations");
        // The total is checked only when the on-duty stretch began inside today's home day. The 5
        // minute margin allows for time passing during the test.
        if (now - 3 * HOUR >= com.zenvirio.trucktax.eld.util.DateTimeUtils.getHomeDayStartMillis(app())) {
            assertTrue(totals[0] >= 3 * HOUR && totals[0] < 3 * HOUR + 5 * MINUTE);
        }
        // Driving is taken only from a streaming ELD: without one the tap asks to connect and records nothing
        driver.click("duty_status_on_duty");
        assertTrue(dialogShowing());
        assertEquals(code("DOD"), Long.parseLong(lastDutyEvent().get("eventCode")));
        // pushed to the backend
        for (int i = 0; i < 200 && !AppRunner.server.storedJson(EldServerStub.EVENTS).toString().contains("Done for today"); i++) {
            driver.waitMs(100);
        }
        assertTrue(AppRunner.server.storedJson(EldServerStub.EVENTS).toString().contains("\"locationDescription\":\"Dallas yard\""));
    }

    @Test
    public void specialModesPersonalConveyanceAndYardMoves() throws Exception {
        // Company setting is made on the stub before login. The taps below use the numeric ids
        // 1001 to 1003.
        AppRunner.server.setCompany("specialCategories", "0,1,2");
        login();
        tap(1001);
        assertTrue(driver.screen(), driver.screen().contains("Mode of Driving: Personal Use"));
        driver.type("spl_category_location_comment", "Dallas yard").click("spl_category_submit");
        // Only a location was entered and the comment is empty, so the mode dialog stays open.
        assertTrue("a mode change needs a comment", dialogShowing());
        driver.type("spl_category_status", "To the motel").click("spl_category_submit");
        assertFalse(dialogShowing());
        // Personal use sets dutyMode 1 and records an Off duty (DOD) status event.
        assertEquals(1, DosTouchListener.dutyMode);
        assertEquals(code("DOD"), Long.parseLong(lastDutyEvent().get("eventCode")));
        assertTrue(selected(driver.current().findViewById(1001)));
        assertFalse("status buttons locked in a special mode", driver.current().findViewById(R.id.duty_status_on_duty_not_driving).isEnabled());

        // Yard move sets dutyMode 2 and records On duty not driving (DND).
        tap(1002);
        driver.type("spl_category_location_comment", "Dallas yard").type("spl_category_status", "Moving trailer").click("spl_category_submit");
        assertEquals(2, DosTouchListener.dutyMode);
        assertEquals(code("DND"), Long.parseLong(lastDutyEvent().get("eventCode")));
        assertTrue(selected(driver.current().findViewById(R.id.duty_status_on_duty_not_driving)));
        // Counts type A events with code AIC or AIY carrying either comment. Exactly 2 means one
        // event per mode change.
        Cursor c = new EventDbHandler(app()).getReadableDatabase().rawQuery(
                "select count(*) from st_event_log_el where eventType=? and eventCode in (?, ?) and eventComments in ('To the motel', 'Moving trailer')",
                new String[]{String.valueOf(new DatabaseHelper(app()).getIdByCode("A", "eventType")), String.valueOf(code("AIC")), String.valueOf(code("AIY"))});
        c.moveToFirst();
        assertEquals("personal use and yard move events recorded", 2, c.getInt(0));
        c.close();

        // back to personal use, then the engine powers up in that mode: ModChangeDialog offers the change
        tap(1001);
        driver.type("spl_category_location_comment", "Dallas yard").type("spl_category_status", "Going home").click("spl_category_submit");
        // Invoked directly in place of a real engine power-up, then idled so the dialog appears.
        app().getReconnectTimer().promptModChange();
        driver.idle();
        assertTrue(driver.screen(), dialogShowing());
        driver.click("mod_change");
        // Choosing the change clears the mode to 0 and writes a driving status.
        assertEquals(0, DosTouchListener.dutyMode);
        assertEquals("leaving personal use in motion records driving", code("DDR"), Long.parseLong(lastDutyEvent().get("eventCode")));
    }

    @Test
    public void exemptionAddsItsHoursToTheDrivingLimit() throws Exception {
        AppRunner.server.setCompany("specialCategories", "0,1,2");
        login();
        // The login reply has no field for exemption hours (the key codec has none), so the driver's
        // stored record is given 2 as UserDbHelper keeps them, and the app is started again (a new
        // process reads its config from that record).
        android.content.ContentValues hours = new android.content.ContentValues();
        // Stored as the string "2", the form the column holds. relaunch() then makes the new
        // process read it.
        hours.put("exemptionHours", "2");
        new UserDbHelper(app()).getWritableDatabase().update("users", hours, "loginId=?", new String[]{"jsmith"});
        relaunch();
        // Exemption is not enabled yet, so the day still shows the plain 11 h limit.
        assertEquals("11:00", dayLeft());

        tap(1003);
        // The dialog shows 11 + 2 = 13 h.
        assertTrue(driver.screen(), driver.screen().contains("Total driving hours: 13"));
        driver.click("btn_enable");
        driver.waitMs(500);
        assertFalse(dialogShowing());
        JSONObject user = new UserDbHelper(app()).getLoggedInUserJson();
        assertEquals("true", user.getString("isExemptionEnabled"));
        // Driving limit in minutes: 13 h × 60 = 780. After disabling it goes back to 11 × 60 =
        // 660.
        assertEquals("780", user.getString("maxDrivingHours"));
        assertEquals("13:00", dayLeft());
        assertTrue(selected(driver.current().findViewById(1003)));

        tap(1003);
        assertTrue(driver.screen(), driver.screen().contains("Total driving hours: 11"));
        driver.click("btn_disable");
        driver.waitMs(500);
        assertEquals("660", new UserDbHelper(app()).getLoggedInUserJson().getString("maxDrivingHours"));
        assertEquals("11:00", dayLeft());
    }

    /**
     * Joins the day bar's hour and minute fields, e.g. "09:00".
     */
    private String dayLeft() {
        return text("progress_bar_day_layout", "progress_bar_hour") + ":" + text("progress_bar_day_layout", "progress_bar_minutes");
    }

    @Test
    public void drivingDayPastLimitShowsViolations() throws Exception {
        long now = homeNow();
        // on duty 2 h 30 min, then driving for 11 h 15 min up to now
        history("DND", now - 13 * HOUR - 45 * MINUTE, "DDR", now - 11 * HOUR - 15 * MINUTE);
        login();
        // 11 h 15 min of driving is past the 11 h limit, while 13 h 45 min of on duty is far from
        // the 70 h week.
        assertEquals(R.color.colorRed, tint("violation_driving_icon"));
        assertEquals(R.color.colorGreen, tint("violation_weekly_icon"));
        assertEquals("00:00", dayLeft());

        driver.click("violation_driving_icon");
        assertEquals(View.VISIBLE, driver.view("dash_violation_description").getVisibility());
        assertEquals("Driving Hours", text("violation_description_header"));
        assertEquals("11", text("violation_details_max"));
        // The test accepts 16 minutes because a minute boundary can pass between login and this
        // read; the same holds for the 15 or 16 minutes over.
        assertTrue(text("violation_details_continuous"), text("violation_details_continuous").startsWith("11 H 15 M") || text("violation_details_continuous").startsWith("11 H 16 M"));
        assertTrue(text("violation_details_violated"), text("violation_details_violated").matches("0 H 1[56] M"));
        // while driving: 13 h 45 min on duty is within 30 min of the 14 h limit, 11 h 15 min unbroken driving is past 8 h
        driver.click("violation_duty_icon");
        assertEquals(R.color.colorOrangeDark, tint("violation_duty_icon"));
        assertEquals("14", text("violation_details_max"));
        driver.click("violation_continuous_icon");
        assertEquals(R.color.colorRed, tint("violation_continuous_icon"));
        assertEquals("8", text("violation_details_max"));
        // A second click on the same icon hides the description panel.
        driver.click("violation_continuous_icon");
        assertEquals(View.GONE, driver.view("dash_violation_description").getVisibility());
        // the Home tab's violation button (wired for named drivers, where it is looked up) opens its panel
        driver.click("home_show_violation_data");
        assertEquals(View.VISIBLE, driver.view("dash_pro_active_layout").getVisibility());
    }

    @Test
    public void changingTheRuleChangesTheLimits() throws Exception {
        login();
        // Before any change the week bar shows the 70 h limit.
        assertEquals("70", text("progress_bar_week_layout", "progress_bar_hour"));
        // nothing in the code sets this flag (the monitor then asks RuleApi for the rule list): set here,
        // again if a monitor left running by an earlier test took it
        for (int i = 0; i < 10 && !driver.screen().contains("Violation Rule"); i++) {
            com.zenvirio.trucktax.eld.monitor.VehicleMonitor.refreshPending = true;
            driver.waitFor("Violation Rule", 2000);
        }
        assertTrue(driver.screen(), driver.screen().contains("Violation Rule"));
        // Row 1 of the list is the 60 hour / 7 day rule confirmed on the next screen.
        driver.item("choose_rule_list", 1);
        assertTrue(driver.screen(), driver.screen().contains("USA Property 60 hour / 7 day"));
        driver.click("rule_confirm_confirm");
        // Polls up to 20 s until the stub has stored a rule change. The driver's record there must
        // then hold rule 2.
        for (int i = 0; i < 200 && AppRunner.server.stored(EldServerStub.RULE_CHANGES).isEmpty(); i++) {
            driver.waitMs(100);
        }
        assertEquals("2", String.valueOf(AppRunner.server.driver("jsmith").get("ruleId")));
        // the app's next login (here: the monitor's background login once the token is gone) brings the new limits
        app().getPreferences().remove("authToken");
        String key = "ruleDetails`1001";
        // Polls up to 25 s. 3600 minutes is 60 h, the same minute units as maxDrivingHours.
        for (int i = 0; i < 250 && !app().getPreferences().getString(key, "").contains("3600"); i++) {
            driver.waitMs(100);
        }
        assertEquals("3600", new JSONObject(app().getPreferences().getString(key, "")).getString("weekMaxDutyHours"));
        // started again, the Home tab counts the week against rule 2's 60 hours
        relaunch();
        assertEquals("60", text("progress_bar_week_layout", "progress_bar_hour"));
    }

    @Test
    public void hosRulesRemainingHoursAndThirtyMinuteWarning() throws Exception {
        // Driving began an hour ago. Every time below is measured from that start.
        long start = homeNow() - HOUR;
        history("DDR", start);
        login();
        DashboardActivity dashboard = (DashboardActivity) driver.current();
        Object home = com.zenvirio.trucktax.eld.activity.fragment.HomeFragment.getCurrentInstance();
        // Index 2 marks the driver as driving, which the continuous and on-duty checks below
        // depend on.
        DosTouchListener.selectedDutyIndex = 2;
        // driving limit 11 h: orange from 10 h 30 min up to the limit itself, red past it
        call(dashboard, "updateDrivingBalance", start + 10 * HOUR + 29 * MINUTE);
        assertEquals(R.color.colorGreen, tint("violation_driving_icon"));
        // The warning starts 30 minutes before the limit: 11 h − 30 min = 10 h 30 min is orange,
        // while 10 h 29 min is still green.
        call(dashboard, "updateDrivingBalance", start + 10 * HOUR + 30 * MINUTE);
        assertEquals(R.color.colorOrangeDark, tint("violation_driving_icon"));
        // At exactly 11 h the icon is still orange; red begins one minute later.
        call(dashboard, "updateDrivingBalance", start + 11 * HOUR);
        assertEquals(R.color.colorOrangeDark, tint("violation_driving_icon"));
        call(dashboard, "updateDrivingBalance", start + 11 * HOUR + MINUTE);
        assertEquals(R.color.colorRed, tint("violation_driving_icon"));
        // continuous driving 8 h, on-duty day 14 h (both while driving)
        call(dashboard, "updateContinuousDriving", start + 7 * HOUR + 29 * MINUTE);
        assertEquals(R.color.colorGreen, tint("violation_continuous_icon"));
        call(dashboard, "updateContinuousDriving", start + 7 * HOUR + 30 * MINUTE);
        assertEquals(R.color.colorOrangeDark, tint("violation_continuous_icon"));
        call(dashboard, "updateContinuousDriving", start + 8 * HOUR + MINUTE);
        assertEquals(R.color.colorRed, tint("violation_continuous_icon"));
        // 13 h 30 min is 30 minutes short of the 14 h day, so the duty icon turns orange. The
        // driving balance is updated at the same instant first.
        call(dashboard, "updateDrivingBalance", start + 13 * HOUR + 30 * MINUTE);
        call(dashboard, "updateDayDutyHours", start + 13 * HOUR + 30 * MINUTE);
        assertEquals(R.color.colorOrangeDark, tint("violation_duty_icon"));
        call(dashboard, "updateDrivingBalance", start + 14 * HOUR + MINUTE);
        call(dashboard, "updateDayDutyHours", start + 14 * HOUR + MINUTE);
        assertEquals(R.color.colorRed, tint("violation_duty_icon"));
        // week 70 h
        call(dashboard, "updateWeekDrivingBalance", start + 69 * HOUR + 29 * MINUTE);
        assertEquals(R.color.colorGreen, tint("violation_weekly_icon"));
        call(dashboard, "updateWeekDrivingBalance", start + 69 * HOUR + 30 * MINUTE);
        assertEquals(R.color.colorOrangeDark, tint("violation_weekly_icon"));
        call(dashboard, "updateWeekDrivingBalance", start + 70 * HOUR + MINUTE);
        assertEquals(R.color.colorRed, tint("violation_weekly_icon"));
        // remaining hours: limit minus driven, pinned at 00:00 once reached
        call(home, "updateDayHours", start + 7 * HOUR + 25 * MINUTE);
        call(home, "updateWeekHours", start + 7 * HOUR + 25 * MINUTE);
        assertEquals("03:35", dayLeft());
        assertEquals("62:35", text("progress_bar_week_layout", "progress_bar_hour") + ":" + text("progress_bar_week_layout", "progress_bar_minutes"));
        call(home, "updateDayHours", start + 11 * HOUR);
        assertEquals("00:00", dayLeft());
        // Beyond the limit (12 h day, 71 h week) both bars stay at 00:00 instead of going
        // negative.
        call(home, "updateDayHours", start + 12 * HOUR);
        call(home, "updateWeekHours", start + 71 * HOUR);
        assertEquals("00:00", dayLeft());
        assertEquals("00:00", text("progress_bar_week_layout", "progress_bar_hour") + ":" + text("progress_bar_week_layout", "progress_bar_minutes"));
    }

    /**
     * The day and week bars reuse the same child ids such as progress_bar_hour, so the child is
     * looked up inside the named layout.
     */
    private String text(String layoutId, String id) {
        View layout = driver.view(layoutId);
        return ((TextView) layout.findViewById(AppDriver.app().getResources().getIdentifier(id, "id", AppDriver.app().getPackageName()))).getText().toString();
    }
}
