/*
 * Stores driver login records in a local SQLite users table and keeps the app's in-memory
 * configuration in step with whichever row is marked logged in. Login data arrives as JSON:
 * updateUser writes or refreshes a row and flips loginStatus so that row is "in". It then reloads
 * the configuration through getLoggedInUserJson and, when online, registers the push token with
 * the server. The table is not built in onCreate; instead most queries catch SQLiteException and
 * run the same CREATE TABLE IF NOT EXISTS, and updateUser adds newer columns with ALTER TABLE when
 * a write fails. An Unidentified profile row can be inserted and later made the logged-in row when
 * a driver is switched out.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.cloudMessage.MyFirebaseInstanceIDService;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Schema changes are handled by the catch blocks in the methods below, not by the open helper
 * callbacks, so raising the version number alone changes nothing in the table layout.
 */
public class UserDbHelper extends SQLiteOpenHelper {
    /**
     * Source of the current configuration JSON, the preferences store and the network request
     * queue; several methods both read and replace its configuration.
     */
    private AppController appController;
    private final String logTag = "UserDbHelper";
    public UserDbHelper(AppController applicationContext) {
        // Opens the database file "truckTaxEld" at version 26 with the default cursor factory.
        super(applicationContext, "truckTaxEld", null, 26);
        appController = applicationContext;
    }

    /**
     * Left empty, so a fresh database has no users table until a query fails and one of the catch
     * blocks creates it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
    }



    /**
     * Left empty, so a version change runs no migration; missing columns are added later by the
     * SQLiteException path in updateUser.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    /**
     * Returns the row marked "in" as JSON keyed by column name, else the row whose firstName is
     * "Unidentified", else every column name mapped to an empty string. If the first query throws
     * SQLiteException, for example because the table does not exist, the table is created and null
     * is returned; a JSONException returns whatever was built before it.
     */
    public JSONObject getLoggedInUserJson() {
        JSONObject json = null;
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // The limit of "1" caps getCount at one, so the check below only asks whether any
            // matching row exists.
            cursor = db.query("users", null, "loginStatus=?", new String[]{"in"}, null, null, null, "1");
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                json = new JSONObject();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // getString hands numeric columns back as text, so userId and companyId arrive
                    // as strings; a NULL column gives null, and org.json drops a key put with a
                    // null value, so NULL columns are absent from the result.
                    json.put(cursor.getColumnName(i), cursor.getString(i));
                }
            } else {
                cursor.close();
                // Fallback when no driver is logged in: the Unidentified profile stands in as the
                // current user.
                cursor = db.query("users", null, "firstName=?", new String[]{"Unidentified"}, null, null, null, "1");
                json = new JSONObject();
                if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                    json = new JSONObject();
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        json.put(cursor.getColumnName(i), cursor.getString(i));
                    }
                } else {
                    // With no row at all, each column name still gets a value, so callers that
                    // call getString on a known column find an empty string instead of a missing
                    // key.
                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        json.put(cursor.getColumnName(i), "");
                    }
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } catch (SQLiteException e) {
            // The same table definition is repeated in all six catch blocks; a column change has
            // to be made in every copy and in the ALTER TABLE list in updateUser.
            db.execSQL("CREATE TABLE IF NOT EXISTS users" +
                    "(" +
                    "userId BIGINT PRIMARY KEY" +
                    ", firstName TEXT" +
                    ", lastName TEXT" +
                    ", loginId TEXT" +
                    ", password TEXT" +
                    ", companyId BIGINT" +
                    ", companyName TEXT" +
                    ", companyAddress TEXT" +
                    ", modifiedAt BIGINT" +
                    ", exemptStatus TEXT" +
                    ", modStatus TEXT" +
                    ", gpsDuration TEXT" +
                    ", dvirMandatory TEXT" +
                    ",hosNotificationEmail TEXT" +
                    ",hosNotificationMandatory TEXT" +
                    ",baseLat TEXT" +
                    ",baseLon TEXT" +
                    ",ruleId TEXT" +
                    ",homeTerminal BIGINT" +
                    ",loginStatus TEXT" +
                    ",licenseNumber TEXT" +
                    ",licenseState TEXT" +
                    ",companyDOT TEXT" +
                    ",exemptionHours TEXT" +
                    ",isExemptionEnabled TEXT" +
                    ",maxDrivingHours TEXT" +
                    ");");
        } finally {
            // Closes whichever cursor is current; the first one was already closed before the
            // fallback query replaced it.
            if (cursor != null)
                cursor.close();
        }
        return json;
    }

    /**
     * Inserts the Unidentified profile row for the given userId and loginId, taking company name,
     * address, GPS duration and home terminal from the current app configuration, so it must be
     * called while that configuration holds the company. The row is stored as logged out.
     * SQLiteDatabase.insert returns -1 instead of throwing when the userId primary key already
     * exists, leaving the stored row as it was.
     */
    public void insertUnidentifiedUser(JSONObject data) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        try {
            values.put("userId", data.getLong("userId"));
            values.put("firstName", "Unidentified");
            values.put("lastName", "Profile");
            values.put("loginId", data.getString("loginId"));
            values.put("companyId", appController.getAppConfig().getLong("companyId"));
            values.put("companyName", appController.getAppConfig().getString("companyName"));
            values.put("companyAddress", appController.getAppConfig().getString("companyAddress"));
            values.put("gpsDuration", appController.getAppConfig().getString("gpsDuration"));
            // The configuration value is text, but the column is declared BIGINT, so SQLite's
            // numeric affinity stores numeric text as an integer.
            values.put("homeTerminal", appController.getAppConfig().getString("homeTerminal"));
            values.put("password", "");
            values.put("modifiedAt", 0L);
            values.put("exemptStatus", "");
            values.put("modStatus", "0");
            values.put("dvirMandatory", "false");
            values.put("loginStatus", "out");
            db.insert("users", null, values);
        } catch (JSONException e) {
            // A missing key in data or in the configuration stops the method before the insert,
            // which is the last statement in the try.
            ErrorLogger.logError(e);
        }
    }

    /**
     * Records a login: with mode "online", data is the server's login response and is written to
     * the table; otherwise data carries offline credentials under userName. isSqlError limits the
     * column-migration retry to one attempt.
     */
    public void updateUser(JSONObject data, boolean isSqlError) {
        Log.i(EldHelper.logTag, "Entering UserDbHelper - updateUser");
        // Intermediate object that renames server keys to column names and fills defaults before
        // the ContentValues are built.
        JSONObject json = new JSONObject();
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            /* Log out any user that is still marked as logged in */
            try {
                // Demotes any row still marked "in" before the new login is marked; the update
                // filters on loginStatus, so every such row changes, not only the one the query
                // returned.
                cursor = db.query("users", null, "loginStatus=?", new String[]{"in"}, null, null, null, "1");
                if (cursor.moveToFirst() && cursor.getCount() == 1) {
                    ContentValues values = new ContentValues();
                    values.put("loginStatus", "out");
                    db.update("users", values, "loginStatus=?", new String[]{"in"});
                }
            } catch (SQLiteException e) {
                // Creating the table here lets the writes below find it on a first run.
                db.execSQL("CREATE TABLE IF NOT EXISTS users" +
                        "(" +
                        "userId BIGINT PRIMARY KEY" +
                        ", firstName TEXT" +
                        ", lastName TEXT" +
                        ", loginId TEXT" +
                        ", password TEXT" +
                        ", companyId BIGINT" +
                        ", companyName TEXT" +
                        ", companyAddress TEXT" +
                        ", modifiedAt BIGINT" +
                        ", exemptStatus TEXT" +
                        ", modStatus TEXT" +
                        ", gpsDuration TEXT" +
                        ", dvirMandatory TEXT" +
                        ",hosNotificationEmail TEXT" +
                        ",hosNotificationMandatory TEXT" +
                        ",baseLat TEXT" +
                        ",baseLon TEXT" +
                        ",ruleId TEXT" +
                        ",homeTerminal BIGINT" +
                        ",loginStatus TEXT" +
                        ",licenseNumber TEXT" +
                        ",licenseState TEXT" +
                        ",companyDOT TEXT" +
                        ",exemptionHours TEXT" +
                        ",isExemptionEnabled TEXT" +
                        ",maxDrivingHours TEXT" +
                        ");");
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            // A missing mode key throws JSONException, which is logged; the logout step above has
            // already been applied by then.
            String mode = data.getString("mode");
            if (mode.equals("online")) {
                String firebaseToken = MyFirebaseInstanceIDService.getToken();
                long gpsTrackingDuration;
                // The server sends seconds, stored as milliseconds: 30 becomes 30000. A missing,
                // zero or negative value falls back to one of two constants chosen by
                // EnvironmentConfig.enableHomeTab.
                if (data.has("vehicleTrackingDuration") && data.getLong("vehicleTrackingDuration") > 0) {
                    gpsTrackingDuration = data.getLong("vehicleTrackingDuration") * 1000;
                } else if (EnvironmentConfig.enableHomeTab) {
                    gpsTrackingDuration = AppConstants.bleScanDelayMs;
                } else
                    gpsTrackingDuration = AppConstants.tripTimeoutMs;
                if (data.has("vehicleTrackingDuration"))
                    Log.d(EldHelper.logTag, "From Server: " + data.getString("vehicleTrackingDuration"));

                Log.d(EldHelper.logTag, "gpsTrackingDuration: " + gpsTrackingDuration);
                // Keys read with plain getString are required; any one missing throws
                // JSONException and aborts the online login after the logout step. Keys checked
                // with has() get defaults instead.
                json.put("userId", data.getString("userId"));
                json.put("firstName", data.getString("driverFirstName"));
                json.put("lastName", data.getString("driverLastName"));
                json.put("loginId", data.getString("driverId"));
                json.put("password", data.getString("password"));
                json.put("companyId", data.getString("companyId"));
                json.put("companyName", data.getString("companyName"));
                json.put("companyAddress", data.getString("companyAddress"));
                json.put("exemptStatus", data.getString("exemptStatus"));
                json.put("modStatus", data.getString("specialCategories"));
                json.put("gpsDuration", gpsTrackingDuration);
                // Stored as a boolean here; the later json.getString turns it into the text "true"
                // or "false".
                json.put("dvirMandatory", data.has("preTripPostTripMandatory") && data.getBoolean("preTripPostTripMandatory"));
                json.put("homeTerminal", data.getString("homeTerminalTimeZoneId"));
                json.put("hosNotificationEmailMandatory", data.getString("hosNotificationEmailMandatory"));
                json.put("hosNotificationEmail", data.getString("hosNotificationEmail"));
                json.put("baseLat", data.has("baseLat") ? data.getString("baseLat") : "");
                json.put("baseLon", data.has("baseLong") ? data.getString("baseLong") : "");
                json.put("ruleId", data.has("ruleId") ? data.getString("ruleId") : "");
                // Putting null removes the key in org.json, so an absent license number leaves no
                // key and the has() guards further down skip that column, keeping any stored value
                // on update.
                json.put("licenseNumber", data.has("licenseNumber") ? data.getString("licenseNumber") : null);
                json.put("licenseState", data.has("licenseState") ? data.getString("licenseState") : null);
                json.put("companyDOT", data.has("dotNumber") ? data.getString("dotNumber") : null);
                json.put("dayMaxDrivingHours", data.has("dayMaxDrivingHours") ? data.getString("dayMaxDrivingHours") : "0");
                json.put("isExemptionEnabled", data.has("isExemptionEnabled") ? data.getString("isExemptionEnabled") : "false");
                json.put("exemptionHours", data.has("exemptionHours") ? data.getString("exemptionHours") : "0");

                // The OAuth token is saved as an empty string when the response lacks it, and the
                // push token is saved next to it.
                appController.getPreferences().putString("authToken", data.has("OAuthtoken") ? data.getString("OAuthtoken") : "");
                appController.getPreferences().putString("firebaseToken", firebaseToken);

                ContentValues values = new ContentValues();
                // getLong parses the string userId; a non-numeric value throws JSONException and
                // nothing is written.
                values.put("userId", json.getLong("userId"));
                values.put("firstName", json.getString("firstName"));
                values.put("lastName", json.getString("lastName"));
                values.put("loginId", json.getString("loginId"));
                values.put("password", json.getString("password"));
                // The json object is never given a modifiedAt key above, so this writes 0.
                values.put("modifiedAt", json.has("modifiedAt") ? json.getLong("modifiedAt") : 0L);
                values.put("exemptStatus", json.getString("exemptStatus"));
                values.put("modStatus", json.getString("modStatus"));
                values.put("companyId", json.getLong("companyId"));
                // After the demotion above, this row becomes the one getLoggedInUserJson picks.
                values.put("loginStatus", "in");
                values.put("companyName", json.getString("companyName"));
                values.put("companyAddress", json.getString("companyAddress"));
                // The millisecond value goes to the column as text, such as "30000".
                values.put("gpsDuration", json.getString("gpsDuration"));
                values.put("dvirMandatory", json.getString("dvirMandatory"));
                values.put("homeTerminal", json.getString("homeTerminal"));
                values.put("hosNotificationEmail", json.getString("hosNotificationEmail"));
                values.put("hosNotificationMandatory", json.getString("hosNotificationEmailMandatory"));
                values.put("baseLat", json.getString("baseLat"));
                values.put("baseLon", json.getString("baseLon"));
                values.put("ruleId", json.getString("ruleId"));
                if (json.has("licenseNumber"))
                    values.put("licenseNumber", json.has("licenseNumber") ? json.getString("licenseNumber") : null);
                if (json.has("licenseState"))
                    values.put("licenseState", json.has("licenseState") ? json.getString("licenseState") : null);
                if (json.has("companyDOT"))
                    values.put("companyDOT", json.has("companyDOT") ? json.getString("companyDOT") : null);
                // The json key dayMaxDrivingHours maps to the column maxDrivingHours.
                values.put("maxDrivingHours", json.has("dayMaxDrivingHours") ? json.getString("dayMaxDrivingHours") : "0");
                values.put("isExemptionEnabled", json.has("isExemptionEnabled") ? json.getString("isExemptionEnabled") : "false");
                values.put("exemptionHours", json.has("exemptionHours") ? json.getString("exemptionHours") : "2");
                boolean userExists = false;
                try {
                    // Chooses update or insert by looking up the userId; if this query throws, the
                    // cursor is closed, userExists stays false and an insert is attempted.
                    cursor = db.query("users", null, "userId=?", new String[]{json.getString("userId")}, null, null, null, "1");
                    userExists = cursor.moveToFirst();
                } catch (SQLiteException e) {
                    if (cursor != null)
                        cursor.close();
                }
                if (userExists) {
                    db.update("users", values, "userId=?", new String[]{json.getString("userId")});
                } else {
                    // insertOrThrow throws on failure, such as a column missing from an older
                    // table; that SQLiteException reaches the outer catch, which adds the columns
                    // and retries.
                    db.insertOrThrow("users", null, values);
                }

                // Copies company-wide settings to every row sharing this companyId, including
                // other drivers and the Unidentified profile, so all of them match the latest
                // login.
                values = new ContentValues();
                values.put("companyName", json.getString("companyName"));
                values.put("companyAddress", json.getString("companyAddress"));
                values.put("homeTerminal", json.getString("homeTerminal"));
                values.put("gpsDuration", json.getString("gpsDuration"));
                values.put("dvirMandatory", json.getString("dvirMandatory"));
                values.put("hosNotificationEmail", json.getString("hosNotificationEmail"));
                values.put("hosNotificationMandatory", json.getString("hosNotificationEmailMandatory"));
                values.put("companyDOT", json.has("companyDOT") ? json.getString("companyDOT") : null);
                db.update("users", values, "companyId=?", new String[]{json.getString("companyId")});

                // Must come before sendRegistrationToServer, which reads userId from the
                // configuration this call installs.
                appController.setAppConfig(getLoggedInUserJson());
                sendRegistrationToServer();
            } else {
                // Offline login only marks the row whose loginId equals userName as "in"; if none
                // matches, zero rows change and, after the demotion above, getLoggedInUserJson
                // falls back to the Unidentified row.
                ContentValues values = new ContentValues();
                values.put("loginStatus", "in");
                db.update("users", values, "loginId=?", new String[]{data.getString("userName")});
            }
            // Runs for both modes so the configuration reflects the row now marked "in".
            appController.setAppConfig(getLoggedInUserJson());
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } catch (SQLiteException e) {
            // First failure only: checks which newer columns the table lacks, adds them, then
            // calls this method again.
            if (!isSqlError) {
                SQLiteDatabase dbLocal = getReadableDatabase();
                // The query is only used for its column names; no rows are read.
                Cursor c = dbLocal.query("users", null, null, null, null, null, null);
                String[] columns = c.getColumnNames();
                boolean isLicenseNumberAvailable = false, isLicenseStateAvailable = false, isExemptionHoursAvailable = false, isExemptionEnabledAvailable = false, isMaxDrivingHoursAvailable = false, isCompanyDOTAvailable = false;
                for (String column : columns) {
                    if (column.equals("licenseNumber"))
                        isLicenseNumberAvailable = true;
                    if (column.equals("licenseState"))
                        isLicenseStateAvailable = true;
                    if (column.equals("exemptionHours"))
                        isExemptionHoursAvailable = true;
                    if (column.equals("isExemptionEnabled"))
                        isExemptionEnabledAvailable = true;
                    if (column.equals("companyDOT"))
                        isCompanyDOTAvailable = true;
                    if (column.equals("maxDrivingHours"))
                        isMaxDrivingHoursAvailable = true;
                }
                if (!isLicenseNumberAvailable)
                    db.execSQL("ALTER TABLE users ADD COLUMN licenseNumber TEXT;");
                if (!isLicenseStateAvailable)
                    db.execSQL("ALTER TABLE users ADD COLUMN licenseState TEXT;");
                if (!isExemptionHoursAvailable)
                    db.execSQL("ALTER TABLE users ADD COLUMN exemptionHours TEXT;");
                if (!isExemptionEnabledAvailable)
                    db.execSQL("ALTER TABLE users ADD COLUMN isExemptionEnabled TEXT;");
                if (!isMaxDrivingHoursAvailable)
                    db.execSQL("ALTER TABLE users ADD COLUMN maxDrivingHours TEXT;");
                if (!isCompanyDOTAvailable)
                    db.execSQL("ALTER TABLE users ADD COLUMN companyDOT TEXT;");
                c.close();
                // The retry passes true, so a second SQLiteException skips this block and is only
                // logged; the retry repeats the logout step and the full write.
                updateUser(data, true);
            }
            // Logged whether or not the retry ran.
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        Log.i(EldHelper.logTag, "Exiting UserDbHelper - updateUser");

    }

    /**
     * Looks for a row whose loginId is the driverId with "D0" appended, so "123" is matched as
     * "123D0". Returns false if the table had to be created.
     */
    public boolean hasUnidentifiedUser(String driverId) {
        Log.d(EldHelper.logTag, "hasUnIdentifiedUser" + driverId);
        Cursor cursor = null;
        SQLiteDatabase db = getReadableDatabase();

        boolean has = false;
        try {
            cursor = db.query("users", null, "loginId =?", new String[]{driverId + "D0"}, null, null, null, "1");
            has = cursor.moveToFirst();
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS users" +
                    "(" +
                    "userId BIGINT PRIMARY KEY" +
                    ", firstName TEXT" +
                    ", lastName TEXT" +
                    ", loginId TEXT" +
                    ", password TEXT" +
                    ", companyId BIGINT" +
                    ", companyName TEXT" +
                    ", companyAddress TEXT" +
                    ", modifiedAt BIGINT" +
                    ", exemptStatus TEXT" +
                    ", modStatus TEXT" +
                    ", gpsDuration TEXT" +
                    ", dvirMandatory TEXT" +
                    ",hosNotificationEmail TEXT" +
                    ",hosNotificationMandatory TEXT" +
                    ",baseLat TEXT" +
                    ",baseLon TEXT" +
                    ",ruleId TEXT" +
                    ",homeTerminal BIGINT" +
                    ",loginStatus TEXT" +
                    ",licenseNumber TEXT" +
                    ",licenseState TEXT" +
                    ",companyDOT TEXT" +
                    ",exemptionHours TEXT" +
                    ",isExemptionEnabled TEXT" +
                    ",maxDrivingHours TEXT" +
                    ");");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return has;
    }

    /**
     * Sets the exemption flag as the text "true" or "false" and the maximum driving hours for one
     * userId. Returns true when at least one row changed, so an unknown userId gives false. The
     * database is closed afterwards and reopened by the helper on the next get call.
     */
    public boolean updateExemptionByUser(String userId,boolean isExemptionEnabled,String maxDrivingHours){
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("isExemptionEnabled", isExemptionEnabled+"");
        values.put("maxDrivingHours", maxDrivingHours);
        long value = db.update("users", values, "userId=?", new String[]{userId});
        values.clear();
        db.close();
        Log.d(EldHelper.logTag,"updateExemptionByUser: "+value);
        return value>0;
    }

    /**
     * Checks offline credentials: 1 means the stored password equals the given one, 2 a mismatch,
     * 3 no row for userName, 4 the table was missing and has been created, and 5 a missing
     * userName or password key in data.
     */
    public int checkLoginStatus(JSONObject data) {
        Cursor cursor = null;
        int status = 1;
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Only the password column is fetched; the comparison below is exact and
            // case-sensitive, and a NULL stored password never matches, giving 2.
            cursor = db.query("users", new String[]{"password"}, "loginId =?", new String[]{data.getString("userName")}, null, null, null, "1");
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                String password = cursor.getString(cursor.getColumnIndex("password"));
                if (!data.getString("password").equals(password))
                    status = 2;
            } else
                status = 3;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
            status = 5;
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS users" +
                    "(" +
                    "userId BIGINT PRIMARY KEY" +
                    ", firstName TEXT" +
                    ", lastName TEXT" +
                    ", loginId TEXT" +
                    ", password TEXT" +
                    ", companyId BIGINT" +
                    ", companyName TEXT" +
                    ", companyAddress TEXT" +
                    ", modifiedAt BIGINT" +
                    ", exemptStatus TEXT" +
                    ", modStatus TEXT" +
                    ", gpsDuration TEXT" +
                    ", dvirMandatory TEXT" +
                    ",hosNotificationEmail TEXT" +
                    ",hosNotificationMandatory TEXT" +
                    ",baseLat TEXT" +
                    ",baseLon TEXT" +
                    ",ruleId TEXT" +
                    ",homeTerminal BIGINT" +
                    ",loginStatus TEXT" +
                    ",licenseNumber TEXT" +
                    ",licenseState TEXT" +
                    ",companyDOT TEXT" +
                    ",exemptionHours TEXT" +
                    ",isExemptionEnabled TEXT" +
                    ",maxDrivingHours TEXT" +
                    ");");
            // The table was just created, so it cannot hold the user yet.
            status = 4;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return status;
    }

    /**
     * Posts the user's id and current Firebase token to the server so push messages reach this
     * device; it reads userId from the configuration, so that must already be set.
     */
    private void sendRegistrationToServer() {
        Log.i(EldHelper.logTag, "Entering UserDbHelper - sendRegistrationToServer");
        JSONObject request = new JSONObject();
        try {
            request.put("userId", appController.getAppConfig().getString("userId"));
            request.put("appId", MyFirebaseInstanceIDService.getToken());
            request.put("appType", "Android");
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, request.toString());
        String url = EnvironmentConfig.baseUrl + "saveMobileNotificationDetails";

        // prepare the Request
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                url, request,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(EldHelper.logTag, "Firebase Token updated successfully: " + response.toString());
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.i(EldHelper.logTag, "Firebase Token update error");
                        ErrorLogger.logError(error);
                    }
                }
        );
        // Volley runs the request asynchronously, so this method returns before either callback
        // fires, and both callbacks only log.
        appController.enqueueDefaultRequest(jsonObjReq,"sendRegistrationToServer");
        Log.i(EldHelper.logTag, "Exiting UserDbHelper - sendRegistrationToServer");
    }


    /**
     * Reads the driver_list table, which this class never creates, and has no SQLiteException
     * handling. Returns "" unless exactly one row matches the driver_id.
     */
    public String getDriverName(String driverId) {
        String name = "";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("driver_list",
                new String[]{"first_name", "last_name"},
                "driver_id =?",
                new String[]{driverId},
                null, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount() == 1) {
            name = cursor.getString(cursor.getColumnIndex("first_name"));
            String lname = cursor.getString(cursor.getColumnIndex("last_name"));
            // The last name is appended after a space only when it is non-blank, so a missing last
            // name leaves just the first name.
            if (lname != null && lname.trim().length() > 0) {
                name = name + " " + lname;
            }
        }
        cursor.close();
        // Closes the shared database; the next get call on this helper reopens it.
        db.close();
        return name;
    }

    /**
     * Returns true when the users table holds any row at all, whatever its loginStatus; false if
     * the table had to be created.
     */
    public boolean hasLoggedInUser() {
        Cursor cursor = null;
        boolean has = false;
        SQLiteDatabase db = getReadableDatabase();
        try {
            cursor = db.query("users", null, null, null, null, null, null, "1");
            has = cursor.moveToFirst();
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS users" +
                    "(" +
                    "userId BIGINT PRIMARY KEY" +
                    ", firstName TEXT" +
                    ", lastName TEXT" +
                    ", loginId TEXT" +
                    ", password TEXT" +
                    ", companyId BIGINT" +
                    ", companyName TEXT" +
                    ", companyAddress TEXT" +
                    ", modifiedAt BIGINT" +
                    ", exemptStatus TEXT" +
                    ", modStatus TEXT" +
                    ", gpsDuration TEXT" +
                    ", dvirMandatory TEXT" +
                    ",hosNotificationEmail TEXT" +
                    ",hosNotificationMandatory TEXT" +
                    ",baseLat TEXT" +
                    ",baseLon TEXT" +
                    ",ruleId TEXT" +
                    ",homeTerminal BIGINT" +
                    ",loginStatus TEXT" +
                    ",licenseNumber TEXT" +
                    ",licenseState TEXT" +
                    ",companyDOT TEXT" +
                    ",exemptionHours TEXT" +
                    ",isExemptionEnabled TEXT" +
                    ",maxDrivingHours TEXT" +
                    ");");
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return has;
    }


    /**
     * Logs out the current driver and marks the company's Unidentified profile as logged in, then
     * reloads the configuration.
     */
    public void switchToUnidentifiedUser() {
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            String companyId = "";
            cursor = db.query("users", new String[]{"userId", "companyId"}, "loginStatus=?", new String[]{"in"}, null, null, null, "1");
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                // The companyId is read before the cursor is closed, since it is needed to find
                // the profile row below.
                companyId = cursor.getString(cursor.getColumnIndex("companyId"));
                ContentValues values = new ContentValues();
                values.put("loginStatus", "out");
                // Updates by the userId from the same cursor, so only the found row is logged out.
                int status = db.update("users", values, "userId =?", new String[]{cursor.getString(cursor.getColumnIndex("userId"))});
                Log.d(EldHelper.logTag, "Status: " + status);
            }
            cursor.close();
            // The profile's loginId is the companyId with "D0" appended, the same suffix rule that
            // hasUnidentifiedUser applies.
            cursor = db.query("users", new String[]{"userId"}, "loginId =?", new String[]{companyId + "D0"}, null, null, null, "1");
            if (cursor.getCount() == 1 && cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("loginStatus", "in");
                int status = db.update("users", values, "userId =?", new String[]{cursor.getString(cursor.getColumnIndex("userId"))});
                Log.d(EldHelper.logTag, "Status: " + status);
            }
            // If no profile row was found, no row is "in" and getLoggedInUserJson falls back to
            // the row named Unidentified or to blank values.
            appController.setAppConfig(getLoggedInUserJson());
        } catch (SQLiteException e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS users" +
                    "(" +
                    "userId BIGINT PRIMARY KEY" +
                    ", firstName TEXT" +
                    ", lastName TEXT" +
                    ", loginId TEXT" +
                    ", password TEXT" +
                    ", companyId BIGINT" +
                    ", companyName TEXT" +
                    ", companyAddress TEXT" +
                    ", modifiedAt BIGINT" +
                    ", exemptStatus TEXT" +
                    ", modStatus TEXT" +
                    ", gpsDuration TEXT" +
                    ", dvirMandatory TEXT" +
                    ",hosNotificationEmail TEXT" +
                    ",hosNotificationMandatory TEXT" +
                    ",baseLat TEXT" +
                    ",baseLon TEXT" +
                    ",ruleId TEXT" +
                    ",homeTerminal BIGINT" +
                    ",loginStatus TEXT" +
                    ",licenseNumber TEXT" +
                    ",licenseState TEXT" +
                    ",companyDOT TEXT" +
                    ",exemptionHours TEXT" +
                    ",isExemptionEnabled TEXT" +
                    ",maxDrivingHours TEXT" +
                    ");");
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
}
