/*
 * Drives the app's account flows end to end through AppDriver, against the EldServerStub that
 * AppRunner shares with every test. The flows are login, failed login, remember-me, forgot
 * password, sign out, exit, a start without a token, and the update prompt. Each test first resets
 * the stub and starts a fresh app process, so records and statics from earlier tests do not leak
 * in. Results are read from three places: the screen text, the app's local stores (user table,
 * preferences, event log), and what the stub recorded.
 */
package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.CheckBox;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.stubs.server.EldServerStub;
import com.zenvirio.trucktax.eld.database.DatabaseHelper;
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.database.FuelDatabaseHelper;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.database.RuleMasterDbHelper;
import com.zenvirio.trucktax.eld.database.UserDbHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowProcess;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** The account jobs from the app's start, against the backend stand-in. */
@RunWith(AppRunner.class)
public class AccountJobsTest {
    /**
     * This is a single static stub shared by all tests, which is why setUp resets it before each
     * one.
     */
    private static final EldServerStub server = AppRunner.server;

    @Before
    public void setUp() throws Exception {
        // Tests below read stored(...).get(0) and expect exactly one password reset, so they rely
        // on the stub starting each test empty and up.
        server.reset();
        // Robolectric keeps the Application and statics between tests, so without this a previous
        // test's user caches, timers and BLE state would carry over.
        AppDriver.newProcess();
    }

    private static AppController app() {
        return (AppController) AppDriver.app();
    }

    private static String text(int id) {
        return app().getString(id);
    }

    /** Launches the app and lets the splash (3 s) and the login form's delay (1 s) pass. */
    private static AppDriver launch() {
        // The wait adds 500 ms of slack to the 3000 + 1000 ms of delays, so the login form is on
        // screen by the time it ends.
        return new AppDriver().start().waitMs(4500);
    }

    private static AppDriver login(AppDriver d, String user, String password) {
        d.type("login_id", user).type("login_password", password).click("login_login");
        return d;
    }

    private static AppDriver loggedIn() {
        // These are the credentials the stub accepts. A different password is rejected, as the
        // failure test shows.
        AppDriver d = login(launch(), "jsmith", "Truck2024");
        // Passing screen() as the message makes a failure print what was on screen. waitFor
        // matches the activity name because screen() begins with it.
        assertTrue(d.screen(), d.waitFor("DashboardActivity", 15000));
        return d;
    }

    /**
     * Polls at most 200 times, each after 100 ms of app time and real sleep, so a check gets about
     * 20 s. The final call asserts, so a check that is still false fails with the screen as its
     * message.
     */
    private static void until(AppDriver d, Callable<Boolean> check) throws Exception {
        for (int i = 0; i < 200 && !check.call(); i++) {
            d.waitMs(100);
        }
        assertTrue(d.screen(), check.call());
    }

    @Test
    public void splashWithNoUserOpensLoginAndLoginStoresTheDriver() throws Exception {
        AppDriver d = launch();
        assertTrue(d.screen(), d.screen().startsWith("LoginActivity"));

        login(d, "jsmith", "Truck2024");
        // Polls for up to 15 s because the login reply arrives on the app's network thread, not
        // within a single idle pass.
        assertTrue(d.screen(), d.waitFor("John", 15000));
        assertTrue(d.screen(), d.screen().startsWith("DashboardActivity"));
        assertTrue(d.screen().contains("Harbor Line Freight"));

        JSONObject user = new UserDbHelper(app()).getLoggedInUserJson();
        assertEquals("jsmith", user.getString("loginId"));
        assertEquals("1001", user.getString("userId"));
        assertFalse(app().getPreferences().getString("authToken", "").isEmpty());
        // The rule details key joins the name to userId 1001 with a backtick. The "{}" default
        // makes a missing entry fail at getString rather than while parsing.
        assertEquals("1", new JSONObject(app().getPreferences().getString("ruleDetails`1001", "{}")).getString("ruleId"));
        // These lists are fetched after the dashboard opens. The test therefore polls until all of
        // them are stored instead of asserting once.
        until(d, () -> new RuleMasterDbHelper(app()).hasRuleMasterList()
                && new FuelDatabaseHelper(app()).hasFuelTypeList()
                && new DvirDbHelper(app()).hasFleetList("3101")
                && new DvirDbHelper(app()).hasAccessoryList("3101")
                && new LoadSheetDbHelper(app()).hasDriverList("3101"));

        DatabaseHelper db = new DatabaseHelper(app());
        // Counts event-log rows whose type and code are the stored ids of "L" and "LIN". Exactly
        // one must exist, so one login writes one such event. try-with-resources closes the
        // cursor.
        try (Cursor c = db.getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM st_event_log_el WHERE eventType = ? AND eventCode = ?",
                new String[]{String.valueOf(db.getIdByCode("L", "eventType")), String.valueOf(db.getIdByCode("LIN", "eventCode"))})) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
        List<Map<String, Object>> logins = server.stored(EldServerStub.LOGINS);
        // The last record is this test's own login.
        assertEquals("accepted", logins.get(logins.size() - 1).get("result"));

        // next start: the splash opens the dashboard for the logged-in driver
        AppDriver.newProcess();
        assertTrue(launch().screen().startsWith("DashboardActivity"));
    }

    @Test
    public void loginFailuresShowTheAppsMessagesAndStay() {
        AppDriver d = launch();
        d.type("login_id", "jsmith").click("login_login");
        assertTrue(d.screen().contains(text(R.string.fill_credentials)));

        login(d, "jsmith", "wrong");
        assertTrue(d.screen(), d.waitFor(text(R.string.invalid_user), 10000));
        assertTrue(d.screen().startsWith("LoginActivity"));
        // A rejected login must not leave a user stored locally.
        assertFalse(new UserDbHelper(app()).hasLoggedInUser());
        assertEquals("rejected", server.stored(EldServerStub.LOGINS).get(0).get("result"));
    }

    @Test
    public void rememberMePrefillsNextTimeAndOffClearsIt() throws Exception {
        AppDriver d = launch();
        // Remember-me is ticked before logging in, so this login is the one whose credentials get
        // saved.
        d.click("login_remember_check");
        login(d, "jsmith", "Truck2024");
        assertTrue(d.waitFor("DashboardActivity", 15000));
        assertEquals("jsmith", app().getPreferences().getString("loginId", ""));

        // signed out, the next start shows the unidentified screen; Sign In opens the login form filled in
        signOut(d);
        // Sign-out killed the process, so restart clears the activity stack as well as the statics
        // before launching again.
        d.restart().waitMs(4500);
        d.nav("nav_sign_in");
        assertEquals("jsmith", ((android.widget.EditText) d.view("login_id")).getText().toString());
        assertEquals("Truck2024", ((android.widget.EditText) d.view("login_password")).getText().toString());
        CheckBox remember = (CheckBox) d.view("login_remember_check");
        assertTrue(remember.isChecked());

        // Unticking remember-me on this login must remove the saved keys entirely, not just blank
        // them, which is why contains() is checked.
        d.click("login_remember_check").click("login_login");
        assertTrue(d.waitFor("DashboardActivity", 15000));
        assertFalse(app().getPreferences().getPrefs().contains("loginId"));
        assertFalse(app().getPreferences().getPrefs().contains("password"));
    }

    @Test
    public void forgotPasswordSetsANewPasswordThatLogsIn() throws Exception {
        AppDriver d = launch();
        d.click("login_forgot_password");
        d.type("forgot_pass_email", "jsmith").type("forgot_pass_licence", "S530-4127-8891");
        // The date is given as month/day/year. AppDriver subtracts 1 for the picker's zero-based
        // month, so 6 shows as 06.
        d.click("forgot_pass_lis_expiry_date").date(6, 30, 2028);
        assertTrue(d.screen().contains("06/30/2028"));

        // The 1500 ms wait lets the server request start before polling for the reset button.
        d.click("forgot_pass_next").waitMs(1500);
        until(d, () -> d.view("forgot_pass_reset").isShown()); // shown once the server's reply is in
        d.type("forgot_pass_new_password", "Fresh2026").type("forgot_pass_confirm_password", "Fresh2026");
        d.click("forgot_pass_reset");
        assertTrue(d.screen(), d.waitFor(text(R.string.update_password_success_text), 10000));
        // The stub's own driver record holds the new password, so the reset went through the
        // server, not just the app.
        assertEquals("Fresh2026", server.driver("jsmith").get("password"));
        assertEquals(1, server.stored(EldServerStub.PASSWORD_RESETS).size());

        // the app then logs in with the new password
        assertTrue(d.screen(), d.waitFor("DashboardActivity", 15000));
        // optString returns "" when no user is logged in, so a missing user fails the equality
        // check instead of throwing.
        assertEquals("jsmith", new UserDbHelper(app()).getLoggedInUserJson().optString("loginId"));
    }

    @Test
    public void forgotPasswordWithWrongLicenceIsRefused() {
        AppDriver d = launch();
        d.click("login_forgot_password");
        d.type("forgot_pass_email", "jsmith").type("forgot_pass_licence", "X000");
        d.click("forgot_pass_next");
        assertTrue(d.screen(), d.waitFor(text(R.string.user_not_exist), 10000));
        // The refused request must leave the stub's password unchanged.
        assertEquals("Truck2024", server.driver("jsmith").get("password"));
    }

    private static void signOut(AppDriver d) throws Exception {
        d.nav("nav_sign_out");
        d.click("logout_ok").waitMs(1500);
        // Confirming sign-out kills the process only once the logout reply is handled, so this
        // polls instead of checking right away.
        until(d, () -> ShadowProcess.wasKilled(android.os.Process.myPid())); // after the server's reply
    }

    @Test
    public void signOutLogsOutOnTheServerAndNextStartIsUnidentified() throws Exception {
        AppDriver d = loggedIn();
        signOut(d);
        until(d, () -> !server.stored(EldServerStub.LOGOUTS).isEmpty());
        // Sign-out from the drawer uses path v5. The token-less start below logs out through v1,
        // which is how the two routes are told apart.
        assertEquals("v5", server.stored(EldServerStub.LOGOUTS).get(0).get("path"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // After logout the stored user is replaced by the "Unidentified" placeholder, not removed;
        // getString would throw if it were missing.
        assertEquals("Unidentified", new UserDbHelper(app()).getLoggedInUserJson().getString("firstName"));
        assertEquals("", app().getPreferences().getString("authToken", ""));

        AppDriver.newProcess();
        assertTrue(launch().screen().startsWith("UnidentifiedActivity"));
    }

    @Test
    public void exitClosesTheAppWithoutLoggingOut() throws Exception {
        AppDriver d = loggedIn();
        d.nav("nav_exit");
        assertTrue(d.screen().contains(text(R.string.close_application)));
        d.click("logout_ok").waitMs(1500);
        // Exit finishes the activity and kills the process, but the empty logout list shows the
        // server session is left alone.
        assertTrue(d.current().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertTrue(server.stored(EldServerStub.LOGOUTS).isEmpty());
    }

    @Test
    public void splashWithoutTokenLogsOutThroughTheServer() throws Exception {
        loggedIn();
        // an empty token, as an offline login stores it (a missing one VehicleMonitor fetches again)
        app().getPreferences().putString("authToken", "");
        AppDriver.newProcess();
        AppDriver d = launch();
        until(d, () -> d.screen().startsWith("UnidentifiedActivity"));
        // The first logout recorded is the token-less start's, made through path v1.
        assertEquals("v1", server.stored(EldServerStub.LOGOUTS).get(0).get("path"));
    }

    @Test
    public void splashWithoutTokenLeavesWhenTheServerFails() throws Exception {
        loggedIn();
        app().getPreferences().putString("authToken", "");
        // With the stub down the logout call fails, yet the app must still reach the unidentified
        // screen.
        server.setDown(true);
        AppDriver.newProcess();
        AppDriver d = launch();
        until(d, () -> d.screen().startsWith("UnidentifiedActivity"));
    }

    @Test
    public void newerVersionOnTheServerShowsTheUpdatePrompt() {
        server.setLatestVersion(500, "9.0");
        AppDriver d = loggedIn();
        // The prompt appears only after login, once the version check answers, so it is polled for
        // up to 10 s.
        assertTrue(d.screen(), d.waitFor(text(R.string.app_update_available), 10000));
        assertNotNull(d.view("btn_update"));
    }

    @Test
    public void sameVersionOnTheServerShowsNoPrompt() {
        AppDriver d = loggedIn();
        // An absence cannot be polled for, so a fixed 2 s wait gives the version check time to
        // answer before checking that no prompt appeared.
        d.waitMs(2000);
        assertFalse(d.screen().contains(text(R.string.app_update_available)));
    }
}
