/*
 * Drives the maintenance screens end to end under AppRunner. Each test resets AppRunner.server,
 * starts a new app process and logs in through AppDriver, then opens a screen from the drawer.
 * Helpers open the app's truckTaxEld SQLite database directly to seed rows, count results and dump
 * event rows. Others read the figures from the Settings sync list and the lines from the analysis
 * log list. Assertions compare what the screens show with the database and with what
 * AppRunner.server has stored, polling in fixed steps wherever the app works asynchronously.
 */
package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.zenvirio.trucktax.eld.util.EldHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Maintenance jobs through the app from its start, logged in as a seeded driver, each screen
 * opened from the drawer: Settings (sync figures, re-sync, clear data), About, Send analysis data
 * (upload, preferences only, export and its permission answer) and Download data (import).
 */
@RunWith(AppRunner.class)
public class MaintenanceJobsTest {
    /**
     * Must match the app's own database name, since every helper opens this file; a different name
     * would create an empty database and the queries would fail on missing tables.
     */
    private static final String DB = "truckTaxEld";
    /**
     * Counts events the app has marked complete; tests that need the sync after login to have
     * finished wait until this count is non-zero.
     */
    private static final String COMPLETE_EVENTS = "SELECT count(*) FROM st_event_log_el WHERE syncStatus = 'complete'";
    private AppDriver driver;

    /**
     * The server is reset before the new process starts, so requests and stored data from an
     * earlier test cannot show up in this one; logging in comes last so that it runs against the
     * clean server.
     */
    @Before
    public void logIn() throws Exception {
        AppRunner.server.reset();
        AppDriver.newProcess();
        driver = AppDriver.startLoggedIn("jsmith", "Truck2024");
    }

    /**
     * Each call opens a new handle on the app's database, and callers close it with
     * try-with-resources.
     */
    private static SQLiteDatabase db() {
        return AppDriver.app().openOrCreateDatabase(DB, 0, null);
    }

    /**
     * Returns the first column of the first row, so the query must yield a row; aggregate queries
     * such as count(*) always do.
     */
    private static long count(String sql) {
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /**
     * Used only to build failure messages: each event row as seq|status|type|code|user,
     * comma-joined, followed by EldHelper.timeoutFlag.
     */
    private static String rows() {
        StringBuilder out = new StringBuilder();
        try (SQLiteDatabase db = db(); Cursor c = db.rawQuery("select eventSeqId||'|'||syncStatus||'|'||eventType||'|'||eventCode||'|'||user from st_event_log_el", null)) {
            while (c.moveToNext()) out.append(c.getString(0)).append(", ");
        }
        return out.toString() + "push flag " + EldHelper.timeoutFlag;
    }

    private static void exec(String sql, Object... args) {
        try (SQLiteDatabase db = db()) {
            db.execSQL(sql, args);
        }
    }

    /** Lets the app run until the query counts at least one row (the app's own sync after login). */
    private void waitForRow(String sql, long maxMillis) {
        // Polls in 250 ms steps and advances the app's time through driver.waitMs; with maxMillis
        // 15000 that is at most 60 polls, and it stops as soon as the count is non-zero.
        for (long spent = 0; spent < maxMillis && count(sql) == 0; spent += 250) {
            driver.waitMs(250);
        }
        // The count is checked again after the loop, so a timeout fails with the server's requests
        // and the local event rows in its message.
        assertTrue(sql + ": stand-in served " + AppRunner.server.requests() + "; local events " + rows(), count(sql) > 0);
    }

    /** The figures of one row of the data sync list: total, complete, pending, error. */
    private String syncRow(String type) {
        // The list is treated as a ViewGroup, and its rows are matched by the text of their
        // data_sync_type label.
        View list = driver.view("settings_data_sync_list_body");
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            View row = ((android.view.ViewGroup) list).getChildAt(i);
            if (text(row, "data_sync_type").equals(type)) {
                // For example, 9 total, 0 complete, 9 pending and 0 in error gives "9/0/9/0".
                return text(row, "tv_data_sync_total") + "/" + text(row, "tv_data_sync_complete") + "/"
                        + text(row, "tv_data_sync_pending") + "/" + text(row, "tv_data_sync_error");
            }
        }
        // Returns text instead of throwing, so a missing row shows up as a plain mismatch in
        // assertEquals.
        return "no row " + type;
    }

    /** The lines SendAnalysisDataActivity has written to its log list. */
    private String log() {
        // The log is read through the ListView's adapter, so lines scrolled off screen are
        // included too.
        android.widget.ListAdapter lines = ((android.widget.ListView) driver.view("tv_msg")).getAdapter();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < lines.getCount(); i++) {
            out.append(lines.getItem(i)).append('\n');
        }
        return out.toString();
    }

    private static String text(View parent, String id) {
        // Resolves a view id from its resource name at run time; getIdentifier returns 0 for an
        // unknown name.
        int resId = AppDriver.app().getResources().getIdentifier(id, "id", AppDriver.app().getPackageName());
        return ((TextView) parent.findViewById(resId)).getText().toString();
    }

    @Test
    public void settingsShowsSyncFiguresAndReSyncPushesPending() {
        // All events are first set back to pending, so the Event row shows everything as pending.
        waitForRow(COMPLETE_EVENTS, 15000);
        exec("UPDATE st_event_log_el SET syncStatus = 'pending'");
        // The Event row's total counts both the event log and its edit history.
        long events = count("SELECT count(*) FROM st_event_log_el") + count("SELECT count(*) FROM event_log_edit_history");
        driver.nav("nav_settings").waitMs(1000).click("settings_data_sync");
        assertTrue(events > 0);
        // For example, 7 events and 2 history rows must read "9/0/9/0".
        assertEquals(events + "/0/" + events + "/0", syncRow("Event"));

        driver.click("settings_resync");
        assertEquals("Sync process initiated!", ShadowToast.getTextOfLatestToast());
        // The query yields 1 only once no pending row is left, so waitForRow waits until the push
        // has completed.
        waitForRow("SELECT count(*) = 0 FROM st_event_log_el WHERE syncStatus = 'pending'", 15000);
        // The list keeps its earlier figures until it is refreshed.
        driver.click("settings_refresh");
        assertEquals(events + "/" + events + "/0/0", syncRow("Event"));
        assertEquals(0, count("SELECT count(*) FROM st_event_log_el WHERE syncStatus = 'pending'"));
    }

    @Test
    public void settingsClearsDvirLoadsAndGpsAfterConfirming() {
        // Seeds three completed GPS points, one DVIR and one load sheet for company 3101.
        for (int i = 0; i < 3; i++) {
            exec("INSERT INTO gps_tracking (company_id, syncStatus) VALUES (?, ?)", "3101", "complete");
        }
        exec("INSERT INTO dvir_form (company_id, sync_status) VALUES (?, ?)", "3101", "complete");
        exec("INSERT INTO load_sheet (company_id, sync_status) VALUES (?, ?)", "3101", "complete");
        // The newest completed GPS id is recorded to check which point survives the clearing.
        long newestGps = count("SELECT max(gps_track_id) FROM gps_tracking WHERE syncStatus = 'complete'");
        long eventsBefore = count("SELECT count(*) FROM st_event_log_el");

        driver.nav("nav_settings").waitMs(1000).click("settings_data_sync");
        assertEquals("1/1/0/0", syncRow("DVIR"));
        assertEquals("1/1/0/0", syncRow("Load Sheet"));
        // Ticks three of the kinds and leaves events unticked.
        driver.click("settings_clear_data").click("clear_dvir_checkbox").click("clear_load_checkbox").click("clear_gps_checkbox")
                .click("settings_clear_button");
        String warning = driver.screen();
        // The warning names only the kinds that were ticked.
        assertTrue(warning, warning.contains("DVIR entries") && warning.contains("Load Sheets") && warning.contains("GPS Track Logs"));
        assertFalse(warning, warning.contains("Event Logs"));
        // Allows 4 s for the clearing; after that the progress text must be gone.
        driver.click("clear_data_ok").waitMs(4000);
        assertFalse(driver.screen(), driver.screen().contains("Clearing data"));

        assertEquals(0, count("SELECT count(*) FROM dvir_form"));
        assertEquals(0, count("SELECT count(*) FROM load_sheet"));
        // the newest completed GPS point is kept (deleteOldRecords(1)); events untouched
        assertEquals(0, count("SELECT count(*) FROM gps_tracking WHERE syncStatus = 'complete' AND gps_track_id < " + newestGps));
        assertEquals(1, count("SELECT count(*) FROM gps_tracking WHERE gps_track_id = " + newestGps));
        assertEquals(eventsBefore, count("SELECT count(*) FROM st_event_log_el"));
        // Clearing these kinds keeps the driver on Settings, unlike clearing events.
        assertEquals("Settings", driver.current().getClass().getSimpleName());
        driver.click("settings_data_sync");
        assertEquals("0/0/0/0", syncRow("DVIR"));
    }

    @Test
    public void settingsClearingEventsSignsTheDriverOut() {
        // Waits for completed events so there is something to clear.
        waitForRow(COMPLETE_EVENTS, 15000);
        driver.nav("nav_settings").waitMs(1000).click("settings_clear_data").click("clear_event_checkbox").click("settings_clear_button");
        assertTrue(driver.screen(), driver.screen().contains("you will be signed out"));
        driver.click("clear_data_ok").waitMs(6000);
        // Polls up to 20 s in 250 ms steps until all three results of signing out are seen: no
        // completed events, exactly one stored logout and no authToken in the preferences.
        for (int spent = 0; spent < 20000 && !(count(COMPLETE_EVENTS) == 0 && AppRunner.server.stored("logouts").size() == 1
                && ((AppController) AppDriver.app()).getPreferences().getString("authToken", null) == null); spent += 250) {
            driver.waitMs(250); // the token goes once the stand-in's logout reply is in
        }

        assertEquals(0, count(COMPLETE_EVENTS));
        assertEquals(1, AppRunner.server.stored("logouts").size());
        assertEquals(null, ((AppController) AppDriver.app()).getPreferences().getString("authToken", null));
        // Signing out lands on UnidentifiedActivity within 8 s.
        assertTrue(driver.screen(), driver.waitFor("UnidentifiedActivity", 8000));
        // a status recorded there, in the same process, is the unidentified driver's (company 3101)
        driver.click("duty_status_on_duty_not_driving").type("spl_category_location_comment", "Joliet yard")
                .type("spl_category_status", "Status note").click("spl_category_submit").waitMs(1500);
        // The match covers the type, code and user fields of the row format that rows() prints.
        assertTrue(rows(), rows().contains("|1|4|3101D0"));
    }

    @Test
    public void aboutShowsVersionsAndOpensAppSettings() {
        driver.nav("nav_about").waitMs(1500);
        String about = driver.screen();
        // driver.screen() starts with the current activity's class name.
        assertTrue(about, about.startsWith("AboutActivity"));
        assertEquals(com.zenvirio.trucktax.eld.util.DeviceInfo.getAppVersion(), text(driver.current().getWindow().getDecorView(), "appVersion"));
        // For example, release "9" with SDK 28 must read "9 (28)".
        assertEquals(android.os.Build.VERSION.RELEASE + " (" + android.os.Build.VERSION.SDK_INT + ")",
                text(driver.current().getWindow().getDecorView(), "androidVersion"));
        assertTrue(about, about.contains("Firmware version not available"));

        driver.view("tv_settings").performClick();
        // Robolectric records the started intent instead of launching it, so the intent is read
        // back here.
        Intent settings = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + AppDriver.app().getPackageName(), settings.getDataString());
    }

    @Test
    public void sendAnalysisUploadsDatabaseAndPreferences() throws Exception {
        driver.nav("nav_data_analysis").waitMs(1500).click("send_analysis_send");
        // Waits up to 200 steps of 100 ms for the second set to be reported.
        for (int i = 0; i < 200 && !log().contains("set 2 sent successfully"); i++) {
            driver.waitMs(100);
        }
        assertTrue(log(), log().contains("Send analysis data set 1 sent successfully!\nSend analysis data set 2 sent successfully!"));
        // Two payloads: the database first, then the preferences.
        List<String> sent = AppRunner.server.storedJson("mobileData");
        assertEquals(2, sent.size());
        JSONObject db = new JSONObject(sent.get(0));
        assertEquals("requestDb", db.getString("requestType"));
        assertEquals("jsmith", db.getString("driverId"));
        // The database travels as Base64, and the decoded bytes must open with the SQLite file
        // header.
        byte[] file = Base64.decode(db.getString("data"), 0);
        assertTrue(new String(file, 0, 15, "US-ASCII").equals("SQLite format 3"));
        JSONObject sp = new JSONObject(sent.get(1));
        assertEquals("requestSp", sp.getString("requestType"));
        // The preferences payload carries the authToken key.
        assertTrue(sp.getJSONObject("data").has("authToken"));

        // This button sends only the preferences, so a third payload of type requestSp is
        // expected.
        driver.click("send_analysis_send_sp");
        driver.waitMs(3000);
        for (int spent = 0; spent < 20000 && AppRunner.server.storedJson("mobileData").size() < 3; spent += 250) {
            driver.waitMs(250);
        }
        sent = AppRunner.server.storedJson("mobileData");
        assertEquals(3, sent.size());
        assertEquals("requestSp", new JSONObject(sent.get(2)).getString("requestType"));
    }

    @Test
    public void sendAnalysisExportsDatabaseAndHonoursPermissionAnswer() throws Exception {
        // The export copies the database file to Truck ELD/steld.sqlite on external storage, and
        // the two files are compared byte for byte.
        driver.nav("nav_data_analysis").waitMs(1500).click("send_analysis_export");
        assertTrue(log(), log().contains("Export complete"));
        File exported = new File(Environment.getExternalStorageDirectory(), "Truck ELD/steld.sqlite");
        assertArrayEquals(Files.readAllBytes(AppDriver.app().getDatabasePath(DB).toPath()), Files.readAllBytes(exported.toPath()));

        // the write permission withheld: the package no longer holds it
        android.content.pm.PackageInfo self = shadowOf(AppDriver.app().getPackageManager()).getInternalMutablePackageInfo(AppDriver.app().getPackageName());
        // Removes WRITE_EXTERNAL_STORAGE from the package's requested permissions, so the next
        // export has to ask for it.
        self.requestedPermissions = java.util.Arrays.stream(self.requestedPermissions)
                .filter(p -> !p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)).toArray(String[]::new);
        driver.click("send_analysis_export");
        Activity screen = driver.current();
        assertTrue(log(), log().contains("Requesting permission"));
        // The permission request is made with request code 200.
        assertEquals(200, shadowOf(screen).getLastRequestedPermission().requestCode);
        String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The answer is delivered straight to the activity; driver.idle runs the queued work
        // before the log is read.
        screen.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_DENIED});
        driver.idle();
        assertTrue(log(), log().endsWith("Write permission not granted\n"));
        // Granting adds only the prompt to export again, as the log's last line shows.
        screen.onRequestPermissionsResult(200, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        driver.idle();
        assertTrue(log(), log().endsWith("Write permission granted. Click 'Export' again\n"));
    }

    @Test
    public void downloadDataImportsDatabaseFromDownloads() throws Exception {
        // The import reads a file named 971D1.sqlite from the public Downloads folder.
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        File source = new File(downloads, "971D1.sqlite");
        // The copy starts from the app's live database; its dvir_form table is then replaced with
        // a single 'imported' row, so the import can be told apart from the app's own data.
        Files.copy(AppDriver.app().getDatabasePath(DB).toPath(), source.toPath());
        try (SQLiteDatabase copy = SQLiteDatabase.openDatabase(source.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            copy.execSQL("DELETE FROM dvir_form");
            copy.execSQL("INSERT INTO dvir_form (company_id, sync_status) VALUES ('3101', 'imported')");
        }

        // Opening the screen is enough to run the import, and its toast is checked right away.
        driver.nav("nav_download_data");
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Import complete."));
        // what the import brought: the copy's inspections in place of the app's own
        assertEquals(1, count("SELECT count(*) FROM dvir_form WHERE sync_status = 'imported'"));
        assertEquals(1, count("SELECT count(*) FROM dvir_form"));
    }
}
