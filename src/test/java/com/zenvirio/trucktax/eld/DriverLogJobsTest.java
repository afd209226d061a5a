package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvirio.payload.codec.JsonKeyCodes;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.dialog.EditLogConfirmDialog;
import com.zenvirio.trucktax.eld.activity.fragment.ReportFragment;
import com.zenvirio.trucktax.eld.activity.fragment.SelfCertificationFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Scanner;

/**
 * The driver's log jobs, each driven through the app from its start against the
 * backend stand-in: daily log with its edits, unidentified events, certification, log report and
 * sending logs.
 */
@RunWith(AppRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriverLogJobsTest {
    private static final ZoneId HOME = ZoneId.of("America/Chicago");
    private AppDriver app;
    /** Home-terminal millis (wall clock as UTC) of 08:00 yesterday at the home terminal. */
    private long yesterday8;

    @Before
    public void setUp() throws Exception {
        AppRunner.server.reset();
        AppDriver.newProcess();
        LocalDate day = LocalDate.now(HOME).minusDays(1);
        yesterday8 = day.atTime(8, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    @After
    public void tearDown() {
        AppController.lastJson = null;
        EditLogConfirmDialog.requestId = 0;
    }

    // ------------------------------------------------------------------ jobs

    /** Pick a day, see its events, edit one's duty status with a comment: confirmed, saved, synced, applied. */
    @Test
    public void dailyLogEditDutyStatus() throws Exception {
        openYesterdayLog();
        assertEquals(2, logRows());
        app.item("exp_lv", 0).waitMs(200);
        quiet((Spinner) app.view("spinner_ds"));
        app.click("btn_duty_status");
        ((Spinner) app.view("spinner_ds")).setSelection(1);
        app.type("et_ds_comments", "Was in the berth");
        app.click("btn_save");
        assertTrue(app.screen().contains("Confirm Edit"));
        assertTrue(app.screen().contains("Sleeper Berth"));
        app.click("btn_save");
        assertTrue(app.waitFor("Refresh", 10000));
        settle(() -> "complete".equals(one("select syncStatus from event_log_edit_history where eventCode=2 and eventComments='Was in the berth'"))
                && "2".equals(one("select eventCode from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"))
                && !AppRunner.server.storedJson("eventEdits").isEmpty());
        assertEquals("complete", one("select syncStatus from event_log_edit_history where eventCode=2 and eventComments='Was in the berth'"));
        assertEquals("2", one("select eventCode from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"));
        assertTrue(AppRunner.server.storedJson("eventEdits").get(0).contains("\"result\":\"applied\""));
        app.click("iv_refresh");
        assertTrue(app.screen().contains("Sleeper Berth"));
    }

    /** Split an event into two parts at a picked time: confirmed, saved as split edit, synced; the parts replace it. */
    @Test
    public void dailyLogSplitEvent() throws Exception {
        openYesterdayLog();
        app.item("exp_lv", 0).waitMs(200);
        app.click("btn_split_hours");
        app.type("et_split_numbers", "2");
        View rows = splitRows();
        tap(rows.findViewById(1));
        pickTime(9, 0);
        ((Spinner) rows.findViewById(7)).setSelection(1);
        ((EditText) rows.findViewById(9)).setText("Slept after unloading");
        app.click("btn_save");
        assertTrue(app.screen().contains("Confirm Edit"));
        app.click("btn_save");
        assertTrue(app.waitFor("Refresh", 10000));
        settle(() -> "0".equals(one("select activeStatus from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"))
                && "1".equals(one("select count(*) from st_event_log_el where activeStatus='1' and eventCode=2 and homeTerminalTime='" + (yesterday8 + 3600_000L) + "'"))
                && !AppRunner.server.storedJson("eventEdits").isEmpty());
        assertEquals("0", one("select activeStatus from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"));
        assertEquals("1", one("select count(*) from st_event_log_el where activeStatus='1' and eventCode=2 and homeTerminalTime='" + (yesterday8 + 3600_000L) + "'"));
        assertTrue(AppRunner.server.storedJson("eventEdits").get(0).contains("\"type\":\"split\""));
        app.click("iv_refresh");
        assertEquals(3, logRows());
    }

    /** Delete an event: Yes in the confirmation saves a delete edit, synced; the event leaves the log. */
    @Test
    public void dailyLogDeleteEvent() throws Exception {
        openYesterdayLog();
        app.item("exp_lv", 0).waitMs(200);
        app.click("btn_delete");
        assertTrue(app.screen().contains("Yes"));
        app.click("btn_save");
        assertTrue(app.waitFor("Refresh", 10000));
        settle(() -> "complete".equals(one("select syncStatus from event_log_edit_history where editType like 'delete-%'"))
                && "0".equals(one("select activeStatus from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"))
                && !AppRunner.server.storedJson("eventEdits").isEmpty());
        assertEquals("complete", one("select syncStatus from event_log_edit_history where editType like 'delete-%'"));
        assertEquals("0", one("select activeStatus from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"));
        assertTrue(AppRunner.server.storedJson("eventEdits").get(0).contains("\"type\":\"delete\""));
        app.click("iv_refresh");
        assertEquals(1, logRows());
    }

    /** Edit rules: each refused edit shows its message and saves nothing; a valid location edit is saved and synced. */
    @Test
    public void dailyLogEditRules() throws Exception {
        openYesterdayLog();
        app.item("exp_lv", 0).waitMs(200);
        quiet((Spinner) app.view("spinner_ds"));
        app.click("btn_duty_status");
        app.type("et_ds_comments", "ok");
        app.click("btn_save");
        assertTrue(app.screen().contains(app.current().getString(R.string.edit_comments_length_info)));
        ((Spinner) app.view("spinner_ds")).setSelection(3);
        app.type("et_ds_comments", "Status fixed");
        app.click("btn_save");
        assertTrue(app.screen().contains("Please choose different Duty status than the original Duty Status!"));
        app.click("btn_cancel");
        app.click("btn_loc_desc");
        app.type("et_ld_comments", "Yard"); // 4 characters: one short of the rule
        app.type("et_ds_comments", "Moved trailer");
        app.click("btn_save");
        assertTrue(app.screen().contains("Location comments must be 5 to 60 characters."));
        app.click("btn_cancel");
        app.click("btn_split_hours");
        app.type("et_split_numbers", "1");
        app.click("btn_save");
        assertTrue(app.screen().contains("Please enter number of splits. Range 2 to 9."));
        app.type("et_split_numbers", "10");
        app.click("btn_save");
        assertEquals("no rows for 10 splits", 0, ((ViewGroup) app.view("lLayout_split_time")).getChildCount());
        app.type("et_split_numbers", "2");
        View rows = splitRows();
        tap(rows.findViewById(1));
        pickTime(7, 0);
        app.click("btn_save");
        assertTrue(app.screen().contains("The time and date should be from"));
        tap(rows.findViewById(1));
        pickTime(9, 0);
        app.click("btn_save");
        assertTrue(app.screen().contains("The previous duty status should not be same as next duty status!"));
        assertEquals("0", one("select count(*) from event_log_edit_history"));

        app.click("btn_cancel");
        app.click("btn_loc_desc");
        app.type("et_ld_comments", "Joliet north gate");
        app.type("et_ds_comments", "Gate was wrong");
        app.click("btn_save");
        assertTrue(app.screen().contains("Joliet north gate"));
        app.click("btn_save");
        assertTrue(app.waitFor("Refresh", 10000));
        settle(() -> "Joliet north gate".equals(one("select locationDescription from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"))
                && !AppRunner.server.storedJson("eventEdits").isEmpty());
        assertEquals("Joliet north gate", one("select locationDescription from st_event_log_el where homeTerminalTime='" + yesterday8 + "'"));
        assertTrue(AppRunner.server.storedJson("eventEdits").get(0).contains("Joliet north gate"));
    }

    /** Events recorded in the no-login screen are listed for the driver who signs in, claimed with a comment and moved to him. */
    @Test
    public void unidentifiedEventsClaimed() throws Exception {
        login("jsmith", "Truck2024");
        app.nav("nav_sign_out").click("logout_ok").waitMs(1500);
        settle(() -> org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid())); // after the server's reply
        app.restart().waitMs(3500);
        assertTrue(app.screen().startsWith("UnidentifiedActivity"));
        changeStatus("duty_status_on_duty_not_driving", "Joliet yard");
        assertEquals("3101D0", one("select user from st_event_log_el where eventType=1"));

        app.nav("nav_sign_in").waitMs(1500);
        app.type("login_id", "jsmith").type("login_password", "Truck2024").click("login_login");
        assertTrue(app.waitFor("Mode of driving", 15000));
        app.waitMs(2000);
        tab(1);
        app.click("btn_unidentified");
        app.item("lv_unidentified", 0);
        app.click("fab_ok");
        assertTrue(app.screen().contains(app.current().getString(R.string.assign_unidentified_logs)));
        app.click("logout_ok");
        app.type("spl_category_status", "ok");
        app.click("spl_category_submit");
        assertEquals("0", one("select count(*) from event_log_edit_history"));
        app.type("spl_category_status", "Drove the yard truck");
        app.click("spl_category_submit");
        app.waitMs(4000);
        settle(() -> "jsmith".equals(one("select user from st_event_log_el where eventType=1"))
                && "complete".equals(one("select syncStatus from event_log_edit_history where eventComments='Drove the yard truck' and user='jsmith'"))
                && AppRunner.server.storedJson("events").stream().anyMatch(e -> e.contains("\"eventSeqId\":" + one("select eventSeqId from st_event_log_el where eventType=1"))
                        && e.contains("\"userName\":\"jsmith\"")));
        assertEquals("jsmith", one("select user from st_event_log_el where eventType=1"));
        assertEquals("complete", one("select syncStatus from event_log_edit_history where eventComments='Drove the yard truck' and user='jsmith'"));
        String claimed = one("select eventSeqId from st_event_log_el where eventType=1");
        assertTrue(AppRunner.server.storedJson("events").stream().anyMatch(e -> e.contains("\"eventSeqId\":" + claimed) && e.contains("\"userName\":\"jsmith\"")));
    }

    /** Certify: pending dates from the stand-in, agree with a comment, recorded and pushed; after an edit the day is pending again and re-submitted. */
    @Test
    public void certifyLogs() throws Exception {
        recordedEarlier("jsmith", "Truck2024", new long[]{yesterday8, yesterday8 + 2 * 3600_000L}, new String[]{"4", "1"});
        login("jsmith", "Truck2024");
        tab(2);
        String day = java.time.format.DateTimeFormatter.ofPattern("MMM dd, yyyy", java.util.Locale.US).format(LocalDate.now(HOME).minusDays(1));
        certify(day, "0", "Logs are correct");
        settle(() -> "1".equals(one("select count(*) from st_event_log_el where eventType=4 and eventCode=1 and syncStatus='complete'"))
                && AppRunner.server.storedJson("events").stream().anyMatch(e -> e.contains("\"eventType\":\"4\"") && e.contains("\"eventComments\":\"Logs are correct\"")));
        assertEquals("1", one("select count(*) from st_event_log_el where eventType=4 and eventCode=1 and syncStatus='complete'"));
        assertTrue(AppRunner.server.storedJson("events").stream().anyMatch(e -> e.contains("\"eventType\":\"4\"") && e.contains("\"eventComments\":\"Logs are correct\"")));
        tap(cert("btn_pending"));
        app.waitMs(2000);
        settle(() -> rowOf(day) == -1);
        assertEquals(-1, rowOf(day));
        tap(cert("btn_certified"));
        app.waitMs(2000);
        settle(() -> rowOf(day) >= 0);
        assertTrue(rowOf(day) >= 0);

        // an edit of that day makes it pending again, with the times it was certified
        tab(1);
        app.click("btn_status_log").click("iv_previous");
        app.item("exp_lv", 0).waitMs(200);
        app.click("btn_loc_desc");
        app.type("et_ld_comments", "Joliet north gate");
        app.type("et_ds_comments", "Gate was wrong");
        app.click("btn_save").click("btn_save");
        app.waitMs(3000);
        settle(() -> "complete".equals(one("select syncStatus from event_log_edit_history where eventComments='Gate was wrong'")));
        tab(2);
        certify(day, "1", "Corrected the gate");
        settle(() -> "complete".equals(one("select syncStatus from st_event_log_el where eventType=4 and eventCode<>1 and eventComments='Corrected the gate'"))
                && AppRunner.server.storedJson("events").stream().anyMatch(e -> e.contains("\"eventComments\":\"Corrected the gate\"")));
        assertEquals("complete", one("select syncStatus from st_event_log_el where eventType=4 and eventCode<>1 and eventComments='Corrected the gate'"));
        assertTrue(AppRunner.server.storedJson("events").stream().anyMatch(e -> e.contains("\"eventComments\":\"Corrected the gate\"")));
        // the status log kept beside the Certify tab keeps its rows' own dates: the Report tab's refresh doesn't reach them
        String rowDate = ((TextView) app.view("exp_lv").findViewById(R.id.tv_date_val)).getText().toString();
        assertTrue(rowDate, rowDate.matches("\\d\\d/\\d\\d \\d\\d:\\d\\d"));
    }

    /** Drawer -> Log Report: the driver's events of a day through LogReportAdapter. */
    @Test
    public void logReport() throws Exception {
        recordedEarlier("jsmith", "Truck2024", new long[]{yesterday8, yesterday8 + 2 * 3600_000L}, new String[]{"4", "1"});
        login("jsmith", "Truck2024");
        settleHistory();
        app.nav("nav_log_report").waitMs(500);
        assertTrue(app.screen().startsWith("LogReportActivity"));
        app.click("log_report_previous");
        android.widget.ListView list = (android.widget.ListView) app.view("log_report_list");
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(app.screen().contains("Joliet yard"));
    }

    /** Report tab: comment, location and web sent through TransferFilesApi; the stand-in's reply is shown. */
    @Test
    public void sendLogs() throws Exception {
        login("jsmith", "Truck2024");
        tab(3);
        View report = ReportFragment.getInstance().getView();
        tap(report.findViewById(R.id.btn_send));
        assertTrue(((TextView) report.findViewById(R.id.et_comments)).getError() != null);
        tap(report.findViewById(R.id.btn_web));
        ((EditText) report.findViewById(R.id.et_comments)).setText("Roadside inspection");
        ((EditText) report.findViewById(R.id.et_location_desc)).setText("I-80 Joliet weigh station");
        tap(report.findViewById(R.id.btn_send));
        app.waitMs(3000);
        settle(() -> app.current().getString(R.string.scc_msg).equals(((TextView) report.findViewById(R.id.tv_err_msg)).getText().toString())
                && !AppRunner.server.storedJson("transfers").isEmpty());
        assertEquals(app.current().getString(R.string.scc_msg), ((TextView) report.findViewById(R.id.tv_err_msg)).getText().toString());
        String sent = AppRunner.server.storedJson("transfers").get(0);
        assertTrue(sent, sent.contains("Roadside inspection") && sent.contains("I-80 Joliet weigh station") && sent.contains("\"web\""));
    }

    /** Co-driver tab: the driver's loads with their events and co-drivers, in its own list (not the status log's). */
    @Test
    public void coDriverTab() throws Exception {
        JSONObject trip = post("v1/saveTripInfo", null, new JSONObject().put("companyId", "3101").put("userId", "1001")
                .put("loadNumber", "L-77").put("loadDate", LocalDate.now(HOME).minusDays(1).toString()).put("driversUserIdList", "1002")
                .put("startDate", String.valueOf(yesterday8)).put("endDate", "")
                .put("source", "IL").put("destination", "IN").put("trailerNumber", "TR-9").put("vehicleType", "Truck")
                .put("loadOdometerReading", "0").put("originCity", "Joliet").put("destinationCity", "Gary").put("consigmentBl", "BL-1"), null);
        shipping = trip.getString("loadId");
        recordedEarlier("jsmith", "Truck2024", new long[]{yesterday8, yesterday8 + 2 * 3600_000L}, new String[]{"4", "1"});
        login("jsmith", "Truck2024");
        settleHistory();
        tab(1);
        app.click("btn_co_driver");
        assertTrue(app.view("co_driver_ex_list").isShown());
        assertTrue(!app.view("exp_lv").isShown());
        assertEquals(1, ((android.widget.ExpandableListView) app.view("co_driver_ex_list")).getExpandableListAdapter().getGroupCount());
        app.item("co_driver_ex_list", 0).waitMs(200);
        assertTrue(app.screen().contains(java.time.format.DateTimeFormatter.ofPattern("MM/dd").format(LocalDate.now(HOME).minusDays(1)) + " 10:00"));
        tap(app.view("co_driver_ex_list").findViewWithTag("0`0"));
        app.waitMs(300);
        assertTrue(app.screen().contains("Co-Drivers"));
        assertTrue(app.screen().contains("Maria Garcia"));
    }

    /** The re-assign request popup, opened by the push receiver: the request and a 10 s countdown, then it closes; without a requestId, the no-longer-valid notice. */
    @Test
    public void reassignRequestDialog() throws Exception {
        login("jsmith", "Truck2024");
        app.push("requestId=5,userName=mgarcia,driverId=G620,loadNumber=L-77").waitMs(1500);
        assertTrue(app.screen().startsWith("EditLogConfirmDialog"));
        assertTrue(app.screen().contains("mgarcia (G620)  requests to re-assign to you a log event of the trip number L-77."));
        int shown = Integer.parseInt(((TextView) app.view("dialog_edit_confirmation_countdown")).getText().toString());
        assertTrue(String.valueOf(shown), shown < 10 && shown > 0);
        app.waitMs(10000);
        assertTrue(app.screen().startsWith("DashboardActivity"));
        app.push("userName=mgarcia").waitMs(500);
        assertTrue(app.screen().contains("This request is no longer valid.") && app.view("dialog_edit_confirmation_close").isShown());
    }

    // ------------------------------------------------------------------ helpers

    /** Home tab: a duty status change with a location (no GPS fix here) and a comment. */
    private void changeStatus(String id, String location) {
        app.click(id);
        app.type("spl_category_location_comment", location);
        app.type("spl_category_status", "Status note");
        app.click("spl_category_submit");
        app.waitMs(1500);
    }

    /** Two duty status events of yesterday recorded on the driver's earlier device, then log in and open that day. */
    private void openYesterdayLog() throws Exception {
        recordedEarlier("jsmith", "Truck2024", new long[]{yesterday8, yesterday8 + 2 * 3600_000L}, new String[]{"4", "1"});
        login("jsmith", "Truck2024");
        settleHistory();
        tab(1);
        app.click("btn_status_log");
        app.click("iv_previous");
    }

    private void login(String user, String password) {
        app = AppDriver.startLoggedIn(user, password);
        app.waitMs(2000);
    }

    /** Lets time pass until the condition holds, 20 s at most: the app acts on the stand-in's reply a moment after it stores. */
    private void settle(java.util.function.BooleanSupplier done) {
        for (int spent = 0; spent < 20000 && !done.getAsBoolean(); spent += 250) {
            app.waitMs(250);
        }
    }

    /** Waits until the login's history download has brought in the two events recorded earlier. */
    private void settleHistory() {
        settle(() -> Integer.parseInt(one("select count(*) from st_event_log_el where homeTerminalTime in ('" + yesterday8 + "', '" + (yesterday8 + 2 * 3600_000L) + "')")) >= 2);
    }

    /** Saves the split count (step 1 of a split) and returns the rows it built, spinners quieted. */
    private View splitRows() {
        app.view("btn_save").performClick();
        View rows = app.view("lLayout_split_time");
        for (int id = 2; rows.findViewById(id) != null; id += 5) quiet((Spinner) rows.findViewById(id));
        app.waitMs(200);
        return rows;
    }

    private View cert(String idName) {
        return SelfCertificationFragment.getInstance().getView().findViewById(
                app.current().getResources().getIdentifier(idName, "id", app.current().getPackageName()));
    }

    /** Position of the day in the certification list shown, or -1. */
    private int rowOf(String day) {
        android.widget.ListView list = (android.widget.ListView) cert("lv_pending");
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().contains(day)) return i;
        }
        return -1;
    }

    /** Pending list, the day's row (with the times it was certified before), comment, confirm box, Agree. */
    private void certify(String day, String count, String comment) {
        tap(cert("btn_pending"));
        app.waitMs(2000);
        settle(() -> rowOf(day) >= 0); // the pending dates come from the stand-in
        int row = rowOf(day);
        assertTrue("no pending row for " + day, row >= 0);
        android.widget.ListView list = (android.widget.ListView) cert("lv_pending");
        View rowView = list.getAdapter().getView(row, null, list);
        assertEquals(count, ((TextView) rowView.findViewById(R.id.pending_date_count)).getText().toString());
        list.performItemClick(rowView, row, row);
        app.idle();
        assertTrue(((TextView) cert("tv_comment_date")).getText().toString().contains(count.equals("0") ? day : "(resubmission " + count + ")"));
        ((EditText) cert("et_comments")).setText(comment);
        tap(cert("cb_conf"));
        tap(cert("btn_agree"));
        app.waitMs(3000);
    }

    /** Taps a view that has no id name (split rows get numeric ids), as AppDriver.click does. */
    private void tap(View target) {
        long now = android.os.SystemClock.uptimeMillis();
        target.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        target.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        app.idle();
    }

    private int logRows() {
        return ((android.widget.ExpandableListView) app.view("exp_lv")).getExpandableListAdapter().getGroupCount();
    }

    private void tab(int position) {
        ((TabLayout) app.current().findViewById(R.id.tabs)).getTabAt(position).select();
        app.idle();
    }

    /**
     * Robolectric's spinner shadow calls the selection listener from setSelection itself, and the
     * app's listeners call setSelection(position) (no new event on a device): that loops here. Such
     * a spinner is given no listener in tests.
     */
    private static void quiet(Spinner spinner) {
        spinner.setOnItemSelectedListener(null);
    }

    /** Takes the date shown and the given time in the date-then-time picker the app opened. */
    private void pickTime(int hour, int minute) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle().time(hour, minute);
    }

    /** First column of the first row of the app's database query, or null. */
    static String one(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(AppDriver.app().getDatabasePath("truckTaxEld").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    /**
     * Duty status events the driver recorded on another device earlier: pushed to the stand-in as
     * that device's app does (log in, v5/saveEventLog), so this device's login downloads them.
     */
    /** The load (trip) the earlier device's events were recorded under, or "0". */
    private String shipping = "0";

    private void recordedEarlier(String user, String password, long[] homeTimes, String[] codes) throws Exception {
        JSONObject login = post("v6/checkUserExist", null, new JSONObject().put("userName", user).put("password", password), true);
        String token = login.getString("OAuthtoken");
        for (int i = 0; i < homeTimes.length; i++) {
            long utc = java.time.Instant.ofEpochMilli(homeTimes[i]).atOffset(ZoneOffset.UTC).toLocalDateTime().atZone(HOME).toInstant().toEpochMilli();
            JSONObject event = new JSONObject().put("eventSeqTempId", String.valueOf(i + 1)).put("eventSeqId", "0")
                    .put("userName", user).put("eventType", "1").put("eventCode", codes[i]).put("recordStatus", "1")
                    .put("recordOrigin", "2").put("activeStatus", "1").put("homeTerminalTime", String.valueOf(homeTimes[i]))
                    .put("eventDateTime", String.valueOf(utc)).put("createdAt", String.valueOf(utc))
                    .put("latitude", "M").put("longitude", "M").put("locationDescription", "Joliet yard")
                    .put("eventComments", "-").put("timeZoneId", "America/Chicago").put("shippingNumber", shipping);
            post("v5/saveEventLog", token, event, false);
        }
    }

    /** POSTs to the stand-in: coded keys (decoded reply, flat or nested), or plain keys when flat is null. */
    private static JSONObject post(String path, String token, JSONObject body, Boolean flat) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(AppRunner.server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("User-MAC", "earlier-device");
        if (token != null) c.setRequestProperty("Auth_Token", token);
        try (OutputStream out = c.getOutputStream()) {
            out.write((flat == null ? body : JsonKeyCodes.encodeKeys(body)).toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
            JSONObject reply = new JSONObject(in.next());
            return flat == null ? reply : flat ? JsonKeyCodes.decodeFlatKeys(reply) : JsonKeyCodes.decodeKeys(reply);
        }
    }
}
