/*
 * Runs the app from login against the shared EldServerStub and checks record syncing in both
 * directions: pending local rows pushed and marked complete, rows kept while the server is down,
 * history downloaded after a local wipe, GPS points pushed and violations pushed. Each test logs
 * in through the UI with login(), adds rows through the app's own database helpers, starts a sync
 * with initiateSyncProcess(), then polls with waitUntil() until the server's stored lists and the
 * local tables agree. column() reads local tables and config() reads the app config; both need
 * login() to have set app first.
 */
package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrobex.trucktax.obd.ObdStream;
import com.zenvirio.stubs.server.EldServerStub;
import com.zenvirio.trucktax.eld.api.LoginApi;
import com.zenvirio.trucktax.eld.database.DebugDbHelper;
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.FuelDatabaseHelper;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.database.PushLogDbHelper;
import com.zenvirio.trucktax.eld.database.ViolationDbHelper;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Background sync (AppController's timer and the Push*Api chain), the history download at login,
 * the GPS trail and the violation log, driven from the app's start against the backend stand-in.
 */
@RunWith(AppRunner.class)
public class SyncJobsTest {
    /**
     * One server object is shared by every test through AppRunner, so its stored lists carry over
     * between tests unless cleared; the size()==1 checks depend on the reset in setUp.
     */
    private static final EldServerStub server = AppRunner.server;
    /**
     * Both fields are null until login() runs; column(), config() and the add helpers dereference
     * app, so every test calls login() before them.
     */
    private AppDriver driver;
    private AppController app;

    @Before
    public void setUp() throws Exception {
        // Without the reset, records from an earlier test would still be in server.stored() and
        // the "== 1" counts would fail.
        server.reset();
        AppDriver.newProcess();
    }

    /**
     * Starts the app, gives it 4 s to show the login screen, then signs in. app is read only after
     * the dashboard appears, within 20 s, so later helpers see the logged-in controller and its
     * config.
     */
    private void login() {
        driver = new AppDriver().start().waitMs(4000);
        driver.type("login_id", "jsmith").type("login_password", "Truck2024").click("login_login");
        assertTrue(driver.waitFor("DashboardActivity", 20000));
        app = (AppController) AppDriver.app();
    }

    /**
     * Polls every 250 ms until done is true or maxMillis has passed. For example, 20000 ms allows
     * at most 80 waits. done is checked once more after the loop, so a state reached on the last
     * wait still passes. Because done runs on every pass, it should only read state. On failure
     * the message lists the requests the server received.
     */
    private void waitUntil(String what, long maxMillis, BooleanSupplier done) {
        for (long spent = 0; spent < maxMillis && !done.getAsBoolean(); spent += 250) {
            driver.waitMs(250);
        }
        assertTrue(what + ": stand-in served " + server.requests(), done.getAsBoolean());
    }

    /**
     * Returns the first column of each row as a string, or an empty list when no row matches.
     * Every query in these tests goes through this helper's readable database, so each table it
     * names must be reachable from there. The cursor is closed by try-with-resources; the database
     * handle is left open.
     */
    private List<String> column(String sql, String... args) {
        SQLiteDatabase db = new PushLogDbHelper(app).getReadableDatabase();
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /**
     * getString throws when the key is absent, so a missing userId, companyId or ruleId fails the
     * calling test at once.
     */
    private String config(String key) throws Exception {
        return app.getAppConfig().getString(key);
    }

    /**
     * Saves one DVIR row for the logged-in user. It is marked "pending" in value21 so the next
     * sync pushes it. saveDvirForm must return a positive row id.
     */
    private void addDvir() throws Exception {
        com.zenvirio.trucktax.eld.events.EventData bean = new com.zenvirio.trucktax.eld.events.EventData();
        // Captured once so value12 and value14 hold the same instant.
        String now = String.valueOf(System.currentTimeMillis());
        bean.setValue2(config("userId"));
        bean.setValue22(config("companyId"));
        bean.setValue3("1");
        bean.setValue4("Pre Trip");
        bean.setValue5("120450");
        bean.setValue6("41.52");
        bean.setValue7("-88.08");
        bean.setValue8("T-101");
        bean.setValue9("TR-77");
        bean.setValue10("brakes checked");
        bean.setValue11("");
        bean.setValue12(now);
        bean.setValue13(config("userId"));
        bean.setValue14(now);
        bean.setValue15(config("userId"));
        bean.setValue16("true");
        // value17 and value18 use home-terminal time: the current instant shifted by
        // getHomeTerminalOffset. value17 is formatted as MM-dd-yyyy; value18 is the shifted
        // millisecond value.
        bean.setValue17(DateTimeUtils.formatLocalTime(System.currentTimeMillis() + DateTimeUtils.getHomeTerminalOffset(app), "MM-dd-yyyy"));
        bean.setValue18(String.valueOf(System.currentTimeMillis() + DateTimeUtils.getHomeTerminalOffset(app)));
        bean.setValue19("");
        bean.setValue20("0");
        bean.setValue21("pending");
        assertTrue(new DvirDbHelper(app).saveDvirForm(bean) > 0);
    }

    /**
     * Uses the fixed load number LD-5521. The history test reads it back from load_no, and
     * addFuelPurchase uses the same value as its tripNo.
     */
    private void addLoadSheet() throws Exception {
        JSONObject load = new JSONObject();
        load.put("loadNumber", "LD-5521").put("loadDate", "12-16-2026").put("trailerNumber", "TR-77")
                .put("loadOdometerReading", "120450").put("originCity", "Joliet").put("source", "IL")
                .put("destination", "IN").put("destinationCity", "Gary").put("consigneeBl", "BL-9")
                .put("vehicleType", "Truck").put("driversUserIdList", "");
        assertTrue(new LoadSheetDbHelper(app).saveLoadSheet(load) > 0);
    }

    private void addFuelPurchase() throws Exception {
        JSONObject fuel = new JSONObject();
        fuel.put("companyId", config("companyId")).put("userId", config("userId")).put("vin", "1HGBH41JXMN109186")
                .put("tripNo", "LD-5521").put("odometerReading", "120460").put("dateTime", String.valueOf(System.currentTimeMillis()))
                .put("latitude", "41.52").put("longitude", "-88.08").put("fuelType", "Diesel").put("gallonsLitres", "80")
                .put("unitOfMeasurement", "Gallons").put("amount", "312.40").put("locDesc", "Joliet, IL").put("bill", "");
        assertTrue(new FuelDatabaseHelper(app).saveFuelPurchase(fuel) > 0);
    }

    @Test
    public void eachPendingRecordReachesTheStandInAndIsMarkedSynced() throws Exception {
        login();
        String userId = config("userId");
        addDvir();
        addLoadSheet();
        addFuelPurchase();
        // Adds one line of debug text. The pushed copy is later expected with "\r\n" appended.
        new DebugDbHelper(app).addDebugData(new ArrayList<>(Collections.singletonList("ble: connected")));
        assertTrue(new ViolationDbHelper(app).insertViolationLog(config("companyId"), String.valueOf(System.currentTimeMillis()),
                "driving", "672", config("ruleId"), userId, "1HGBH41JXMN109186", "violation") > 0);
        // Starts a sync directly instead of waiting for the controller's timer.
        app.initiateSyncProcess();

        // Waits for every record type to arrive on the server and for each matching local row to
        // leave pending. The login event alone is enough to make the EVENTS list non-empty.
        waitUntil("all pushed", 30000, () -> server.stored(EldServerStub.EVENTS).size() > 0
                && server.stored(EldServerStub.DVIRS).size() == 1 && server.stored(EldServerStub.LOAD_SHEETS).size() == 1
                && server.stored(EldServerStub.FUEL_PURCHASES).size() == 1 && server.stored(EldServerStub.DEBUG_DATA).size() == 1
                && server.stored(EldServerStub.VIOLATIONS).size() == 1
                && column("select eventSeqId from st_event_log_el where syncStatus='pending'").isEmpty()
                && !column("select dvir_id from dvir_form where sync_status='complete'").isEmpty()
                && !column("select load_id from load_sheet where sync_status='complete'").isEmpty()
                && !column("select seq_id from fuel_purchase where sync_status='complete'").isEmpty()
                && column("select syncStatus from debug_data").contains("complete")
                && column("select syncStatus from violation_log").contains("complete"));

        // each row carries the id the stand-in gave it
        List<String> eventIds = column("select eventSeqId from st_event_log_el where user=? and syncStatus='complete'", "jsmith");
        // Every event the server stored must exist locally under its server-assigned eventSeqId
        // with status complete.
        for (Map<String, Object> e : server.stored(EldServerStub.EVENTS)) {
            assertTrue(eventIds.contains(String.valueOf(e.get("eventSeqId"))));
        }
        // The local dvir_id, load_id and seq_id must equal the ids the server returned
        // (dvirSavedId, loadId, fuelPurchaseId). This shows the sync writes the returned id back
        // into each row.
        assertEquals(String.valueOf(server.stored(EldServerStub.DVIRS).get(0).get("dvirSavedId")),
                column("select dvir_id from dvir_form where sync_status='complete'").get(0));
        assertEquals(String.valueOf(server.stored(EldServerStub.LOAD_SHEETS).get(0).get("loadId")),
                column("select load_id from load_sheet where sync_status='complete'").get(0));
        assertEquals(String.valueOf(server.stored(EldServerStub.FUEL_PURCHASES).get(0).get("fuelPurchaseId")),
                column("select seq_id from fuel_purchase where sync_status='complete'").get(0));
        assertEquals("ble: connected\r\n", server.stored(EldServerStub.DEBUG_DATA).get(0).get("debugText"));
        assertEquals(Collections.singletonList("complete"), column("select syncStatus from debug_data"));
        assertEquals("driving", server.stored(EldServerStub.VIOLATIONS).get(0).get("violationType"));
        assertEquals(Collections.singletonList("complete"), column("select syncStatus from violation_log"));

        // an edit of a synced event goes with the next tick
        JSONObject edit = new JSONObject();
        // The edit targets the first already-synced event, so it goes out through the separate
        // edit-history push.
        edit.put("eventSeqId", eventIds.get(0)).put("editType", "dutyStatus").put("eventCode", "1").put("user", "jsmith")
                .put("eventComments", "was off duty").put("companyId", config("companyId"));
        assertTrue(new EventDbHandler(app).saveEditHistory(edit));
        app.initiateSyncProcess();
        waitUntil("edit pushed", 20000, () -> server.stored(EldServerStub.EVENT_EDITS).size() == 1
                && column("select id from event_log_edit_history where syncStatus='pending'").isEmpty());
        // The server marks the edit "applied", and the only edit-history row is then complete.
        assertEquals("applied", server.stored(EldServerStub.EVENT_EDITS).get(0).get("result"));
        assertEquals(Collections.singletonList("complete"), column("select syncStatus from event_log_edit_history"));
    }

    @Test
    public void withTheStandInDownNothingIsLostAndTheNextTickRetries() throws Exception {
        // Location permission is granted before login so the dashboard can take the positions that
        // driver.location sets.
        shadowOf(AppDriver.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        login();
        // Waits until the login's own events are synced, so any pending event later on can only
        // come from the duty changes made while the server is down.
        waitUntil("login event synced", 20000, () -> column("select eventSeqId from st_event_log_el where syncStatus='pending'").isEmpty());
        server.setDown(true);
        // two duty changes with a position, a fuel purchase and a load sheet while the stand-in is down
        driver.location(41.5250, -88.0817);
        // Waits for 41.525 to show on screen before changing duty status, so the first change
        // records that position rather than an earlier one.
        assertTrue(driver.screen(), driver.waitFor("41.525", 5000));
        driver.click("duty_status_on_duty_not_driving").type("spl_category_status", "Loading at dock").click("spl_category_submit");
        driver.location(41.6000, -87.5000); // the dashboard, already listening, takes it at its next 2 s update
        assertTrue(driver.screen(), driver.waitFor("41.6", 5000));
        driver.click("duty_status_sleeper_berth").type("spl_category_status", "Resting in cab").click("spl_category_submit");
        addFuelPurchase();
        addLoadSheet();
        app.initiateSyncProcess();
        // Gives the pushes time to be sent and to fail against the down server.
        driver.waitMs(3000);
        // the flags are set once each push's failure comes back
        waitUntil("failures back", 20000, () -> "true".equals(EldHelper.timeoutFlag) && "true".equals(EldHelper.warnFlag)
                && "true".equals(EldHelper.alertFlag));
        // Selects the two duty-change events by their comments; both must still be pending after
        // the failed pushes.
        String dutySql = "select syncStatus from st_event_log_el where eventComments in ('Loading at dock', 'Resting in cab')";
        assertEquals(Arrays.asList("pending", "pending"), column(dutySql));
        assertEquals(Collections.singletonList("pending"), column("select sync_status from fuel_purchase"));
        assertEquals(Collections.singletonList("pending"), column("select sync_status from load_sheet"));
        // each type's flag is its own and is free for the next tick
        assertEquals("true", EldHelper.timeoutFlag);
        assertEquals("true", EldHelper.warnFlag);
        assertEquals("true", EldHelper.alertFlag);

        // With the server back up, one more tick must push every held record. warnFlag returning
        // to "empty" shows that its type was released after success.
        server.setDown(false);
        app.initiateSyncProcess();
        waitUntil("pushed after the stand-in is back", 15000, () -> server.stored(EldServerStub.FUEL_PURCHASES).size() == 1
                && server.stored(EldServerStub.LOAD_SHEETS).size() == 1 && column(dutySql).equals(Arrays.asList("complete", "complete"))
                && column("select seq_id from fuel_purchase where sync_status='pending'").isEmpty()
                && column("select load_id from load_sheet where sync_status='pending'").isEmpty()
                && "empty".equals(EldHelper.warnFlag));
        assertEquals("empty", EldHelper.warnFlag);
        // each duty change is stored with the position that the phone had at it
        for (String[] change : new String[][]{{"Loading at dock", "41.525/-88.0817"}, {"Resting in cab", "41.6/-87.5"}}) {
            Map<String, Object> event = server.stored(EldServerStub.EVENTS).stream().filter(e -> change[0].equals(e.get("eventComments"))).findFirst().get();
            assertEquals(change[1], event.get("latitude") + "/" + event.get("longitude"));
        }

        // the next tick looks up the place of each synced event with a position, one lookup chaining the next
        List<String> placed = column(dutySql.replace("syncStatus", "eventSeqId"));
        app.initiateSyncProcess();
        // Waits until neither of the two rows has an empty locationDescription. This shows the
        // lookups ran on a tick after the events were synced.
        waitUntil("places looked up", 15000, () -> !column("select locationDescription from st_event_log_el where eventSeqId in (?, ?)",
                placed.get(0), placed.get(1)).contains(""));
        // The description saved locally must match the one the server holds for the same
        // eventSeqId.
        for (String id : placed) {
            Object place = server.stored(EldServerStub.EVENTS).stream().filter(e -> id.equals(String.valueOf(e.get("eventSeqId"))))
                    .findFirst().get().get("locationDescription");
            assertEquals(place, column("select locationDescription from st_event_log_el where eventSeqId=?", id).get(0));
        }
    }

    @Test
    public void historyTheStandInHoldsComesInAtLogin() throws Exception {
        login();
        addDvir();
        addLoadSheet();
        app.initiateSyncProcess();
        waitUntil("records on the stand-in", 20000, () -> server.stored(EldServerStub.DVIRS).size() == 1
                && server.stored(EldServerStub.LOAD_SHEETS).size() == 1 && server.stored(EldServerStub.EVENTS).size() > 0
                && column("select eventSeqId from st_event_log_el where syncStatus='pending'").isEmpty()
                && !column("select dvir_id from dvir_form where sync_status='complete'").isEmpty()
                && !column("select load_id from load_sheet where sync_status='complete'").isEmpty());
        // Keeps one server-held event id, so that after the local wipe its return proves it was
        // downloaded.
        String eventId = String.valueOf(server.stored(EldServerStub.EVENTS).get(0).get("eventSeqId"));

        // Settings' "clear data", then the app's background login
        new DvirDbHelper(app).clearAllDvirData();
        new LoadSheetDbHelper(app).clearAllLoadSheetData();
        assertTrue(new EventDbHandler(app).clearAllEventData());
        // Confirms the wipe took effect, so any event row found later must have come from the
        // download.
        assertTrue(column("select eventSeqId from st_event_log_el").isEmpty());
        // Calls the login check directly, outside the login screen. The history download must
        // follow from this call alone.
        new LoginApi(app).checkUserExist(new JSONObject().put("userName", "jsmith").put("password", "Truck2024"));

        // Waits for the kept event, one DVIR and one load sheet to come back into the emptied
        // tables.
        waitUntil("history downloaded", 20000, () -> column("select eventSeqId from st_event_log_el where eventSeqId=?", eventId).size() == 1
                && column("select dvir_id from dvir_form").size() == 1 && column("select load_id from load_sheet").size() == 1);
        // The restored DVIR keeps the server's dvirSavedId as its local id.
        assertEquals(String.valueOf(server.stored(EldServerStub.DVIRS).get(0).get("dvirSavedId")), column("select dvir_id from dvir_form").get(0));
        assertEquals("LD-5521", column("select load_no from load_sheet").get(0));
        // A downloaded event comes in marked complete, so the next tick does not push it back.
        assertEquals("complete", column("select syncStatus from st_event_log_el where eventSeqId=?", eventId).get(0));
    }

    @Test
    public void gpsTrailRecordsThePositionAndPushesIt() throws Exception {
        shadowOf(AppDriver.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        login();
        // a device record without its own fix (fields as VehicleMonitor.bindStreamViews shows them)
        ObdStream.setData(new ArrayList<>(Arrays.asList("1,1FUJGLDR9CLBP8834,1520,0,182340.4,12.0,5120.25,0.50,13.8,12-16-26,05:00:01,,,3.5,0,9,185,1.1,140,74".split(",", -1))));
        // Sets the phone position after the device record, then waits 300 ms for the dashboard to
        // take it.
        driver.location(41.8781, -87.6298).waitMs(300);
        // the dashboard's GPS timer records at once, then at the set interval (vehicleTrackingDuration)
        waitUntil("GPS point pushed", 20000, () -> server.stored(EldServerStub.GPS_TRACKS).stream()
                .anyMatch(g -> "41.8781".equals(String.valueOf(g.get("gps_latitude")))));
        Map<String, Object> point = server.stored(EldServerStub.GPS_TRACKS).stream()
                .filter(g -> "41.8781".equals(String.valueOf(g.get("gps_latitude")))).findFirst().get();
        assertEquals("-87.6298", String.valueOf(point.get("gps_longitude")));
        // The values come from the record by position: 2 gives 1520 rpm, 3 gives speed "0" (sent
        // as 0.0), 4 gives 182340.4 miles, 6 gives 5120.25 hours, 8 gives 13.8 volts and 13 gives
        // 3.5 gpsSpeed.
        assertEquals("1520 0.0 182340.4 5120.25 13.8 3.5", point.get("gps_vehicleRPM") + " " + point.get("gps_vehicleSpeed") + " "
                + point.get("gps_vehicleMiles") + " " + point.get("gps_vehicleHours") + " " + point.get("voltage") + " " + point.get("gpsSpeed"));
        // ObdStream holds its data statically, so the record is cleared once the point is found to
        // keep it out of later readings.
        ObdStream.getData().clear();
        // The pushed point's id matches the local gps_track_id of the row that should become
        // complete.
        waitUntil("marked synced", 5000, () -> column("select syncStatus from gps_tracking where gps_track_id=?",
                String.valueOf(point.get("id"))).contains("complete"));
    }

    @Test
    public void drivingPastTheLimitWritesAViolationThatSyncPushes() throws Exception {
        login();
        // The driving event is built in home-terminal time: start is 12 h (43,200,000 ms) before
        // the home-terminal "now".
        long homeNow = System.currentTimeMillis() + DateTimeUtils.getHomeTerminalOffset(app);
        long start = homeNow - 12L * 60 * 60 * 1000;
        JSONObject driving = new JSONObject();
        // eventType 1 = duty status, eventCode 3 = driving (DatabaseHelper codes)
        driving.put("eventSeqId", "900001").put("user", "jsmith").put("companyId", config("companyId")).put("eventType", "1")
                .put("eventCode", "3").put("recordStatus", "1").put("recordOrigin", "1").put("vin", "1HGBH41JXMN109186")
                .put("homeTerminalString", String.valueOf(start)).put("eventDateTimeString", String.valueOf(start - DateTimeUtils.getHomeTerminalOffset(app)))
                .put("latitude", "41.52").put("longitude", "-88.08").put("locationDescription", "Joliet, IL");
        // Saves one driving event with the fixed eventSeqId 900001. Its driving time has lasted
        // since start, 12 hours ago.
        new EventDbHandler(app).saveEventInfo(new JSONArray().put(driving), "jsmith");

        // the violation timer's run (VehicleMonitor.startCheckViolation)
        app.getReconnectTimer().getDOSViolation();
        // The violation check writes to violation_log before it returns, so the row is read
        // straight away, with no polling.
        assertTrue(column("select violationType from violation_log").contains("driving"));
        waitUntil("violation pushed", 20000, () -> server.stored(EldServerStub.VIOLATIONS).stream()
                .anyMatch(v -> "driving".equals(v.get("violationType")))
                && !column("select syncStatus from violation_log where violationType='driving'").contains("pending"));
        // Checked again after the wait: no driving violation row may still be pending once the
        // push has been stored.
        assertFalse(column("select syncStatus from violation_log where violationType='driving'").contains("pending"));
    }
}
