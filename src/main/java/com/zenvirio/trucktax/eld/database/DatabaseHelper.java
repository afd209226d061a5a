/*
 * Owns the app's SQLite database file at schema version 26. On the first construction it creates
 * every table and view, fills the fixed lookup tables and, when
 * EnvironmentConfig.dataCollectionEnabled is set, writes a run of generated event-log rows; on
 * later constructions it only opens the file so that SQLiteOpenHelper can run onUpgrade. The
 * "tablesAvailable" preference tells the two cases apart, and seedReferenceData stores it only as
 * its last step, which is why onCreate stays empty. onUpgrade walks a fall-through switch from the
 * stored version up to 26, repeating for later-added tables the same CREATE statements that
 * createTables uses. getIdByCode and getEventCodeDescription read the seeded event lookup tables
 * in opposite directions, and getSpecialCategories turns the special-category rows into JSON
 * objects.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLiteOpenHelper for the file "truckTaxEld"; any getWritableDatabase or getReadableDatabase call
 * made here may be the one that first opens the file and so runs onCreate or onUpgrade before it
 * returns.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{

    /**
     * Serves as the Context given to the superclass and as the source of preferences and app
     * config; it is also passed to EventDbHandler and LoadSheetDbHelper during the last onUpgrade
     * step.
     */
    private AppController appController;

    /**
     * Does all of its work synchronously. On a first run it creates the schema, seeds the lookups
     * and may generate event rows; afterwards it just opens the file.
     */
    public DatabaseHelper(AppController appController)
    {
        // onUpgrade compares against this version 26, so raising it needs a matching case added at
        // the end of the onUpgrade switch; closeDatabase logs the same number as fixed text.
        super(appController, "truckTaxEld", null, 26);

        // Stored before any database call below, because createTables and seedReferenceData reach
        // the preferences through this field.
        this.appController = appController;

        // Only whether the key holds any value is tested. It is still null when seedReferenceData
        // has never reached its last step on this install, so creation and seeding run again.
        if (appController.getPreferences().getString("tablesAvailable", null) == null)
        {
            // Its getWritableDatabase call runs the helper's create-or-upgrade check first. On a
            // new file onCreate does nothing and the file is stamped with version 26, so the
            // tables come from createTables alone.
            createTables();

            // Must run after createTables, because it inserts into the tables created there. If
            // the preference was lost while the file survived, the same primary keys are inserted
            // again and each insert returns -1 instead of adding a row.
            seedReferenceData();

            //Adding Dummy Data
            if (EnvironmentConfig.dataCollectionEnabled)
            {
                // Start of the generated history, maxRecordCount days before now. A value of 3,
                // for example, places it 3 × 86,400,000 = 259,200,000 ms back; the L suffix makes
                // the multiplication use long arithmetic.
                Date stopTimeDate = new Date(System.currentTimeMillis() - EnvironmentConfig.maxRecordCount * 86400000L);

                // Moves the start back to local midnight of that day, so the first row is stamped
                // 00:00:00 on the clock, plus whatever milliseconds the current time had, since
                // those are not cleared.
                stopTimeDate.setHours(0);
                stopTimeDate.setMinutes(0);
                stopTimeDate.setSeconds(0);

                // Paired by position with eventType on the next line. buildEventLogValues takes
                // pair number resequenceId % 8, so the rows cycle through these eight (type, code)
                // pairs in order. eventType is passed in as the parameter emotCode and is what
                // lands in the eventType column.
                int eventCode[] = {1,1,4,3,1,2,3,2};
                int eventType[] = {5,6,1,1,1,1,6,5};

                // sequenceIndex and resequenceId both start at 0 and rise by one per row, so they
                // stay equal. The first gives eventSeqId as 40000 + sequenceIndex, and the second
                // chooses the pair and the time step.
                int sequenceIndex = 0;
                int resequenceId = 0;
                int cycle = 0;
                long captureTime = stopTimeDate.getTime();

                // One writable handle serves every insert and read-back in the loop and the final
                // row after it.
                SQLiteDatabase db = this.getWritableDatabase();

                // The current time is read again on each pass, so rows keep being generated up to
                // the moment the loop finishes, not just to when it started.
                while (captureTime <= new Date().getTime())
                {
                    // The user id "2801" goes into user, createdBy and modifiedBy. eventSeqId is
                    // the table's primary key, so if these ids already exist the insert returns -1
                    // and nothing is added.
                    ContentValues cValues = buildEventLogValues(captureTime, "2801", 40000 + sequenceIndex, resequenceId, eventType, eventCode);

                    // The return value of insert is not checked; the read-back below shows
                    // whichever row currently has the highest eventSeqId.
                    db.insert("st_event_log_el", null, cValues);

                    // Ordering by eventSeqId descending with a limit of 1 returns the row just
                    // inserted, as long as no row with a larger id is already in the table.
                    Cursor cursor = db.query("st_event_log_el", null, null, null, null, null,
                            "eventSeqId desc", "1");

                    // With at most one row, moving to the last row lands on that same row;
                    // dumpCursorToString prints every row of the cursor regardless of its
                    // position.
                    cursor.moveToLast();

                    Log.d("Event Data-->", DatabaseUtils.dumpCursorToString(cursor));

                    // Closed on every pass, so only one cursor is open at a time however many rows
                    // are generated.
                    cursor.close();

                    resequenceId++;

                    // Computed after the increment, so cycle runs 1, 2, 3, 4, 0 and then repeats.
                    cycle = resequenceId % 5;

                    // The step is cycle² × 580,000 ms: 580,000 ms (9 min 40 s) for cycle 1,
                    // 2,320,000 for 2, 5,220,000 for 3, 9,280,000 for 4 and 0 for cycle 0. Every
                    // fifth row therefore shares its time with the row before it, and one full
                    // round of five advances 17,400,000 ms (4 h 50 min). The largest step fits in
                    // an int, so the int product cannot overflow before it is added to the long.
                    captureTime += cycle * 1000 * 58 * cycle * 10;

                    sequenceIndex++;
                }

                // Adds one final row stamped with the current time, using the next sequence and
                // resequence values, so the generated history always ends at the moment of
                // creation.
                ContentValues cValues = buildEventLogValues(new Date().getTime(), "2801", 40000 + sequenceIndex, resequenceId, eventType, eventCode);

                // Same insert as inside the loop; this row takes eventSeqId 40000 plus the number
                // of rows the loop wrote.
                db.insert("st_event_log_el", null, cValues);

                // Reads the new last row back with the same query used in the loop and writes it
                // to the debug log.
                Cursor cursor = db.query("st_event_log_el", null, null, null, null, null,
                        "eventSeqId desc", "1");

                cursor.moveToLast();

                Log.d("Event Data-->", DatabaseUtils.dumpCursorToString(cursor));

                cursor.close();
            }

        } else
        {
            // Opening the file triggers SQLiteOpenHelper's version check, so on an existing
            // install onUpgrade runs here, before any other method of this class uses the
            // database.
            this.getReadableDatabase();
        }
    }

    /**
     * Builds one row for st_event_log_el. The (type, code) pair comes from position index % 8 of
     * the two arrays, so both must hold at least eight elements. captureTime fills eventDateTime,
     * engineTime, createdAt, modifiedAt and certificationDate, and index is written into the
     * resequence id and two text columns; the other columns get fixed values or values taken from
     * AppConstants.
     */
    private ContentValues buildEventLogValues(long captureTime, String userId, int sequenceIndex, int index, int emotCode[], int eventCode[])
    {
        ContentValues cValues = new ContentValues();

        // Defaults to "2"; the check below switches it to "1" only for pairs of type 1 with code 3
        // or 4. With the arrays the constructor passes, that means index % 8 equal to 2 (type 1,
        // code 4) or 3 (type 1, code 3). Position 6 (type 6, code 3) keeps "2" because its type is
        // not 1.
        String originCode = "2";

        // index is never negative when called from the constructor, so the remainder is always a
        // valid position from 0 to 7.
        int test = index % 8;

        if(emotCode[test] == 1 && (eventCode[test] == 3 || eventCode[test] == 4))
            originCode = "1";

        // The primary key of st_event_log_el; a repeated value makes the caller's insert fail.
        cValues.put("eventSeqId", sequenceIndex); // EventSequenceId
        cValues.put("user", userId);
        cValues.put("ssid", "2194219"); //SSId
        cValues.put("vin", "1D2F3G4A2D4G3AN82"); //VIN
        // Always equal to sequenceIndex − 40000 for rows built by the constructor, because both
        // counters rise together.
        cValues.put("eventResequenceId", index); //Event Resequence Id
        cValues.put("recordStatus", "1"); //Record Status
        cValues.put("recordOrigin", originCode); //Record Origin
        // The value taken from the emotCode array is the one stored as eventType; the eventCode
        // array supplies the code at the same position.
        cValues.put("eventType", emotCode[test]); // Event Type
        cValues.put("eventCode", eventCode[test]); // Event Code
        cValues.put("eventDateTime", captureTime); // Event Date Time
        // Stored as the value returned by DateTimeUtils.getHomeTerminalOffset added to
        // captureTime. The views built in createTables order and subtract on this column, not on
        // eventDateTime.
        cValues.put("homeTerminalTime", DateTimeUtils.getHomeTerminalOffset(appController) + captureTime); // Home Terminal Time
        cValues.put("vehicleMiles", "0"); // Vehicle Mile
        cValues.put("vehicleSpeed", "1"); // Vehicle Speed
        cValues.put("vehicleHours", "1"); // Vehicle Hours
        cValues.put("engineTime", captureTime); // Engine Time
        cValues.put("latitude", "13.02"); //LAt
        cValues.put("longitude", "80.21"); //Lng

        cValues.put("distanceCordinates", "0.0"); // Distance Coordinate
        cValues.put("malFuncIndicator", "false"); // MAL Indicator
        cValues.put("malFunctionDiagnoseStat", "");

        cValues.put("ddeIndicator", "false"); //DDE Indicator
        // The comment and location text end with index, so each generated row can be told apart in
        // the logged dump.
        cValues.put("eventComments", "Dummy Record " + index); //Comments
        cValues.put("locationDescription", "Dummy Location " + index); // Location Description

        cValues.put("checkSumValue", "123"); // Event Check sum
        cValues.put("shippingNumber", "3052"); // Event shipping Number
        cValues.put("activeStatus", "true");  // Event active Status
        cValues.put("createdAt", captureTime); // Event Created At
        cValues.put("createdBy", userId); // Event Created By
        cValues.put("modifiedAt", captureTime); // Event Modified At
        cValues.put("modifiedBy", userId); // Event Modified By
        cValues.put("companyId", "305"); // Event Company Id
        cValues.put("modelnmake", "Dummy");
        cValues.put("osversion", "305");
        cValues.put("firmwareVersion", "1");

        // Copied from AppConstants when the row is built, so these columns hold whatever those
        // fields contain at that moment.
        cValues.put("timeZone", AppConstants.timeZoneName);
        cValues.put("timeZoneId", AppConstants.timeZoneId);
        cValues.put("accumEngineMiles", "0");
        cValues.put("accumEngineHours", "0");
        cValues.put("malFuncDesc", "");


        cValues.put("certificationDate", captureTime);
        // Every generated row is marked "complete".
        cValues.put("syncStatus", "complete");

        return cValues;
    }

    /**
     * Creates every table and view the app uses. Each statement uses IF NOT EXISTS, so a repeat
     * run leaves existing objects and their rows untouched. All statements share one try block:
     * the first one that throws stops the rest, and the error is only logged.
     */
    private void createTables()
    {
      SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // Status lookup seeded with ids 1 to 4 and read by getIdByCode under the key "status".
            db.execSQL("CREATE TABLE IF NOT EXISTS st_event_record_status_ers(ersRecordId BIGINT PRIMARY KEY, ersStatusCharacterCode TEXT, ersStatusCharacter TEXT, ersActiveFlag TEXT);");
            // Its active-flag column is named etmActiveFlag, the same name as in the event-type
            // table, and getIdByCode's origin case relies on that name.
            db.execSQL("CREATE TABLE IF NOT EXISTS st_event_record_origin_ero(ersEOriginId BIGINT PRIMARY KEY, eroStatusCode TEXT, status TEXT, etmActiveFlag TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS st_event_type_master_etm(etmTypeId BIGINT PRIMARY KEY, etmEventShortName TEXT, etmEventName TEXT, etmActiveFlag TEXT);");
            // ecCodeId is the running row id given by seedReferenceData, while ecEventId and
            // ecEventCode hold the event type and the code within it.
            db.execSQL("CREATE TABLE IF NOT EXISTS st_event_code_ec(ecCodeId BIGINT PRIMARY KEY, ecEventId BIGINT, ecEventCode TEXT, ecEventCodeD TEXT, ecEventCodeDescription TEXT, ecActiveFlag TEXT);");
            // The central event table, keyed by eventSeqId; its columns match the keys written by
            // buildEventLogValues. event_log_edit_history repeats the same list with an id and
            // editType added, so the two must change together.
            db.execSQL("CREATE TABLE IF NOT EXISTS st_event_log_el(eventSeqId BIGINT PRIMARY KEY, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS st_special_category_sc(SPCodeId BIGINT PRIMARY KEY, SPDisplayName TEXT, SPEventDescription TEXT, SPActiveFlag TEXT);");
            // Keyed by the text malFunctionCode, a letter or digit from the seeded list, not by a
            // number.
            db.execSQL("CREATE TABLE IF NOT EXISTS st_event_malfunction_diagnose_md(malFunctionCode TEXT PRIMARY KEY, malFunctionStatus TEXT, malFunctionDescription TEXT, MDActiveFlag TEXT);");
            // The column list is the same as the one used by onUpgrade's step for versions 6 and
            // 7, which rebuilds this table; both statements must change together.
            db.execSQL("CREATE TABLE IF NOT EXISTS gps_tracking(gps_track_id INTEGER PRIMARY KEY, gps_user_id INTEGER, gps_latitude TEXT, gps_longitude TEXT, gps_vin TEXT, trackTime TEXT, company_id TEXT, gps_vehicleRPM TEXT, gps_vehicleSpeed TEXT, gps_vehicleMiles TEXT, gps_vehicleHours TEXT, timeZoneId TEXT, tripDistance TEXT, tripHours TEXT, voltage TEXT, utcDate TEXT, utcTime TEXT, gpsSpeed TEXT, courseDegree TEXT, numStat TEXT, altitude TEXT, dop TEXT, seqNo TEXT, firmwareVersion TEXT, ssid TEXT, engineStatus TEXT, syncStatus TEXT );");
            // Same definition as onUpgrade's step for version 8.
            db.execSQL("CREATE TABLE IF NOT EXISTS debug_data(debugId BIGINT PRIMARY KEY, appVersion TEXT, companyId BIGINT, dateTime BIGINT, debugText TEXT, firmwareVersion BIGINT, latitude TEXT, longitude TEXT, userId BIGINT, vin TEXT, mobileMake TEXT, mobileModel TEXT, oSVersion TEXT, syncStatus TEXT);");
            // Same definition as onUpgrade's step for version 9.
            db.execSQL("CREATE TABLE IF NOT EXISTS violation_log(violationLogId BIGINT PRIMARY KEY, companyId BIGINT, createdAt TEXT, violationType TEXT, violationReading TEXT, ruleId TEXT, userId BIGINT, vin TEXT, logType TEXT, syncStatus TEXT);");
            // Has no primary key, so nothing prevents duplicate rows.
            db.execSQL("CREATE TABLE IF NOT EXISTS ls_state_list(ls_state_name TEXT, ls_state_code TEXT );");
            // Same definition as onUpgrade's step for version 16, which includes the baseLat,
            // baseLon and ruleId columns that the step for version 24 adds when they are missing.
            db.execSQL("CREATE TABLE IF NOT EXISTS users(userId BIGINT PRIMARY KEY, firstName TEXT, lastName TEXT, loginId TEXT, password TEXT, companyId BIGINT, companyName TEXT, companyAddress TEXT, modifiedAt BIGINT, exemptStatus TEXT, modStatus TEXT, gpsDuration TEXT, dvirMandatory TEXT,hosNotificationEmail TEXT,hosNotificationMandatory TEXT,baseLat TEXT,baseLon TEXT,ruleId TEXT,homeTerminal BIGINT,loginStatus TEXT,licenseNumber TEXT,licenseState TEXT,companyDOT TEXT,exemptionHours TEXT,isExemptionEnabled TEXT,maxDrivingHours TEXT);");

            // Create Views
            db.execSQL("create view if not exists st_event_log_view as SELECT *, log_end_time-log_start_time as log_duration from ( SELECT user, vin, eventType,eventCode, slog.eventSeqId, slog.homeTerminalTime as log_start_time, (SELECT elog.homeTerminalTime FROM st_event_log_el elog where elog.activeStatus = '1' and slog.user = elog.user and  slog.homeTerminalTime < elog.homeTerminalTime and eventType = 1 ORDER BY  elog.homeTerminalTime LIMIT 1) AS log_end_time FROM st_event_log_el slog where slog.activeStatus = '1' and eventType = 1 order by homeTerminalTime );");
            // fleet_info and accessory_list match onUpgrade's step for version 21.
            db.execSQL("CREATE TABLE IF NOT EXISTS fleet_info(fleet_id INTEGER PRIMARY KEY, vin TEXT, plate_no TEXT, truck_no TEXT, company_id TEXT, active_status TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS accessory_list(accessory_id INTEGER PRIMARY KEY, company_id TEXT, accessory_name TEXT, accessory_type TEXT,active_status TEXT );");
            // Matches onUpgrade's step for version 22, which creates the log snapshot and views
            // that follow here too.
            db.execSQL("CREATE TABLE IF NOT EXISTS dvir_form(dvir_id INTEGER PRIMARY KEY, user_id TEXT, company_id TEXT, fleet_id TEXT, trip_type TEXT, odometer_reading TEXT, latitude TEXT, longitude TEXT, truck_no TEXT, trailer_no TEXT, remarks TEXT, driver_signature TEXT, created_at TEXT, created_by TEXT, modified_at TEXT, modified_by TEXT, active_status TEXT, dvir_date TEXT, home_terminal_date TEXT, accessories_name TEXT, defect_status TEXT, sync_status TEXT );");

            // create table based on access time which grouped i.e same eventCode clubbed
            db.execSQL("CREATE TABLE IF NOT EXISTS st_temp_user_logs AS  SELECT user, eventCode, homeTerminalTime AS log_start_time FROM st_event_log_el WHERE eventType=1 AND activeStatus=1  ORDER BY homeTerminalTime;");
            // Reads st_temp_user_logs. CREATE TABLE ... AS fills that table once, with the active
            // type-1 rows present at that moment, so this view and every view stacked on it
            // reflect that copy, not later inserts into st_event_log_el. With rowid as rn, a row
            // is dropped when the row just before it has the same eventCode, or when both codes
            // are 1 or 2, because AND binds tighter than OR. For example, codes 1, 2, 3, 3, 1 keep
            // the first 1, the first 3 and the last 1.
            db.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_base_view AS  WITH x  AS (  SELECT rowid AS rn, * FROM st_temp_user_logs )  SELECT x.*  FROM x  WHERE NOT (EXISTS ( SELECT *  FROM x x1  WHERE (x1.eventCode = x.eventCode OR (x1.eventCode IN (1,2)) AND (x.eventCode IN (1,2)))  AND x1.rn = (x.rn - 1)))  ORDER BY x.log_start_time;");
            // Same collapsing, except that only identical neighbouring codes merge: codes 1, 2, 3,
            // 3, 1 keep 1, 2, the first 3 and 1.
            db.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_base_view_sb AS  WITH x AS ( SELECT rowid AS rn, * FROM st_temp_user_logs) SELECT x.*  FROM x  WHERE NOT (EXISTS ( SELECT *  FROM x x1  WHERE (x1.eventCode = x.eventCode )  AND x1.rn = (x.rn - 1)))  ORDER BY x.log_start_time;");
            // For each kept row, log_end_time is the earliest later log_start_time of the same
            // user in the base view, and log_duration is the gap between the two. Start times of
            // 1,000,000 and 4,600,000 give a duration of 3,600,000 ms. The latest row per user has
            // no successor, so both values are NULL there.
            db.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view AS  SELECT *, log_end_time-log_start_time AS log_duration FROM (  SELECT user, eventCode, log_start_time, ( SELECT e_log.log_start_time FROM st_event_log_base_view e_log WHERE s_log.log_start_time < e_log.log_start_time and s_log.user = e_log.user ORDER BY e_log.log_start_time LIMIT 1)  AS log_end_time FROM st_event_log_base_view s_log ORDER BY log_start_time );");
            // Same calculation over the _sb base view, where codes 1 and 2 are not merged, so a
            // code-2 stretch ends at the next change of code even when that code is 1.
            db.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view_sb AS  SELECT *, log_end_time-log_start_time AS log_duration FROM (  SELECT user, eventCode, log_start_time, ( SELECT e_log.log_start_time FROM st_event_log_base_view_sb e_log WHERE s_log.log_start_time < e_log.log_start_time and s_log.user = e_log.user ORDER BY e_log.log_start_time LIMIT 1)  AS log_end_time FROM st_event_log_base_view_sb s_log ORDER BY log_start_time)");
            // Code-2 stretches lasting at least 8 × 60 × 60 × 1000 = 28,800,000 ms, taken from the
            // _sb durations; a NULL duration never satisfies the comparison.
            db.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view_8_hrs_sb AS  SELECT * FROM st_event_log_duration_view_sb WHERE log_duration >=(8*60*60*1000) AND eventCode=2;");
            // Stretches of code 1 or 2 from the merged durations lasting from 7,200,000 ms up to,
            // but not including, 28,800,000 ms.
            db.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view_2_hrs_sb_or_od AS  SELECT * FROM st_event_log_duration_view WHERE log_duration >= (2*60*60*1000) AND log_duration<(8*60*60*1000) AND eventCode IN (1,2);");
            // Stretches of code 1, 2 or 5 from the merged durations lasting at least 1,800,000 ms
            // (30 minutes). There is no upper bound, so these rows include those of the 2-hour
            // view.
            db.execSQL("CREATE VIEW IF NOT EXISTS event_log_duration_view_30_min_sb_or_od AS  SELECT * FROM st_event_log_duration_view WHERE log_duration >= (30*60*1000) AND eventCode IN (1,2,5);");

            // driver_list and load_sheet match onUpgrade's step for version 22.
            db.execSQL("CREATE TABLE IF NOT EXISTS driver_list(id INTEGER PRIMARY KEY, seq_no TEXT, driver_id TEXT, driver_login TEXT, first_name TEXT, last_name TEXT, hos_email_mandate TEXT, company_id TEXT, active_status TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS load_sheet(load_id INTEGER PRIMARY KEY, load_SeqId TEXT, load_no TEXT, driver_id TEXT, user_id TEXT, company_id TEXT, trailer_no TEXT, odometer_reading TEXT, destination_state TEXT, load_date TEXT, start_date TEXT, end_date TEXT, origin_city TEXT, origin_state TEXT, destination_city TEXT, consignee_bl TEXT, vehicle_type TEXT, co_drivers TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, trip_status TEXT, active_status TEXT, sync_status TEXT );");
            // fuel_purchase and fuel_type match onUpgrade's step for version 23.
            db.execSQL("CREATE TABLE IF NOT EXISTS fuel_purchase(seq_id INTEGER PRIMARY KEY, company_id TEXT, user_id TEXT, trip_no TEXT, vin_no TEXT, odometer_reading TEXT, latitude TEXT, longitude TEXT, date_time TEXT, fuel_type TEXT, gallons_litres_filled TEXT, unit_of_measurement TEXT, amount TEXT, bill TEXT, location_description TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, active_status TEXT, sync_status TEXT );");
            db.execSQL("CREATE TABLE IF NOT EXISTS fuel_type(seq_id INTEGER PRIMARY KEY, fuel_type TEXT, ivmr_Id TEXT, active_status TEXT);");
            // AUTOINCREMENT keeps SQLite from reusing ids of deleted rows; the definition matches
            // onUpgrade's step for version 24.
            db.execSQL("CREATE TABLE IF NOT EXISTS rule_master(id INTEGER PRIMARY KEY AUTOINCREMENT, country_id TEXT, rule_id TEXT, rule_desc TEXT, duty_hours TEXT, off_duty_hours TEXT, driving_hours TEXT, odnd_hours TEXT, continuous_driving_hours TEXT, minimum_break_hours TEXT, week_days TEXT, week_hours TEXT, restart_cycle_hours TEXT, adverse_driving_hours TEXT, driving_radius TEXT, same_day_return TEXT, exp_driving_allowed_days TEXT, exp_driving_hours TEXT, week_mid_continuous_hours TEXT, rule_max_duty_time_from_day_start TEXT, rule_two_days_max_duty_hours TEXT, rule_two_days_min_off_duty_hours TEXT, week_min_break_hours_for_continuous_hours TEXT, continuous_duty_days TEXT, continuous_duty_days_break TEXT, excempt_continuous_hours TEXT, excempt_distance TEXT, is_agriculture TEXT, created_by TEXT, modified_by TEXT, created_at TEXT, modified_at TEXT, active_flag TEXT );");
            // Same columns as st_event_log_el, with its own autoincrement id in front and editType
            // added after eventSeqId.
            db.execSQL("CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");
            db.execSQL("CREATE TABLE IF NOT EXISTS delete_history(seq_id INTEGER PRIMARY KEY, company_id TEXT, driver_id TEXT, user_id TEXT, l_current_date TEXT, current_date TEXT, l_last_day TEXT, last_day TEXT, event_log TEXT, load_sheet TEXT, dvir TEXT, fuel_purchase TEXT, day_cycle TEXT );");

        } catch (Exception error)
        {
            // A failure is only logged, so the constructor still goes on to seedReferenceData even
            // when some tables or views were not created.
            ErrorLogger.logError(error);
        }
    }

    private void dropTable(String tableName)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try
        {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (Exception error)
        {
            ErrorLogger.logError(error);
        }
    }

    /**
     * Reports whether tableName currently has a column named columnName. onUpgrade uses it so that
     * ADD COLUMN steps run only when the column is missing and can be repeated without error.
     */
    private boolean hasColumn(SQLiteDatabase db, String tableName, String columnName)
    {
        // LIMIT 0 returns no rows, but the cursor still carries the table's column names, which is
        // all that getColumnIndex needs. A missing table makes rawQuery throw an SQLiteException,
        // a RuntimeException that the calling onUpgrade step catches.
        Cursor cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
        try
        {
            // getColumnIndex returns -1 only when the name is not among the cursor's columns.
            return cursor.getColumnIndex(columnName) != -1;
        } finally
        {
            // The cursor is closed whether the lookup returns or throws.
            cursor.close();
        }
    }

    /**
     * Fills a 78-slot array with form entries, each a backtick-separated string holding a label, a
     * widget kind (EditText, Checkbox or empty) and two numbers, and then logs only the array's
     * length. Nothing is written to the database.
     */
    private void logFormItemCount()
    {
        try
        {
            // The entries below fill exactly these 78 slots. One more would raise
            // ArrayIndexOutOfBoundsException, which the catch at the end logs, and the log line
            // prints this length whether or not every slot was filled.
            String formItemList[] = new String[78];
            int itemIndex = 0;

            formItemList[itemIndex++] = "CARRIER`EditText`30`1";
            formItemList[itemIndex++] = "ADDRESS`EditText`100`2";
            formItemList[itemIndex++] = "DATE`EditText`20`3";
            formItemList[itemIndex++] = "TIME/AM`EditText`20`3";
            formItemList[itemIndex++] = "TIME/PM`EditText`20`3";
            formItemList[itemIndex++] = "TRACTOR/TRUCK NO.`EditText`20`4";
            formItemList[itemIndex++] = "ODOMETER READING`EditText`20`5";

            formItemList[itemIndex++] = "Air Compressor`Checkbox`0`6";
            formItemList[itemIndex++] = "Air Lines`Checkbox`0`6";

            formItemList[itemIndex++] = "Battery`Checkbox`0`6";

            formItemList[itemIndex++] = "Belts and Hoses`Checkbox`0`6";
            formItemList[itemIndex++] = "Body`Checkbox`0`6";
            formItemList[itemIndex++] = "Brake Accessories`Checkbox`0`6";
            formItemList[itemIndex++] = "Brakes, Parking`Checkbox`0`6";
            formItemList[itemIndex++] = "Brakes, Service`Checkbox`0`6";
            formItemList[itemIndex++] = "Clutch`Checkbox`0`6";
            formItemList[itemIndex++] = "Coupling Devices`Checkbox`0`6";
            formItemList[itemIndex++] = "Defroster/Heater`Checkbox`0`6";
            formItemList[itemIndex++] = "Drive Line`Checkbox`0`6";
            formItemList[itemIndex++] = "Engine`Checkbox`0`6";
            formItemList[itemIndex++] = "Exhaust`Checkbox`0`6";
            formItemList[itemIndex++] = "Fifth Wheel`Checkbox`0`6";
            formItemList[itemIndex++] = "Fluid Levels`Checkbox`0`6";
            formItemList[itemIndex++] = "Frame and Assembly`Checkbox`0`6";
            formItemList[itemIndex++] = "Front Axle`Checkbox`0`6";
            formItemList[itemIndex++] = "Fuel Tanks`Checkbox`0`6";
            formItemList[itemIndex++] = "Horn`Checkbox`0`6";

            formItemList[itemIndex++] = "Lights`Checkbox`0`7";  // CB + 4 more items
            // The entries grouped under Lights and under Safety Equipment leave the widget field
            // empty, so splitting them on the backtick gives an empty second field.
            formItemList[itemIndex++] = "Head/Stop``0`7";
            formItemList[itemIndex++] = "Tail/Dash``0`7";
            formItemList[itemIndex++] = "Turn Indicators``0`7";
            formItemList[itemIndex++] = "Clearance/Marker``0`7";

            formItemList[itemIndex++] = "Mirrors`Checkbox`0`6";
            formItemList[itemIndex++] = "Muffler`Checkbox`0`6";
            formItemList[itemIndex++] = "Oil Pressure`Checkbox`0`6";
            formItemList[itemIndex++] = "Radiator`Checkbox`0`6";
            formItemList[itemIndex++] = "Rear End`Checkbox`0`6";
            formItemList[itemIndex++] = "Reflectors`Checkbox`0`6";

            formItemList[itemIndex++] = "Safety Equipment`Checkbox`0`8"; //CB + 3 more items
            formItemList[itemIndex++] = "Fire Extinguisher``0`8";
            formItemList[itemIndex++] = "Flags/Flares/Fuses``0`8";
            formItemList[itemIndex++] = "Spare Seal Beam``0`8";

            formItemList[itemIndex++] = "Starter`Checkbox`0`6";
            formItemList[itemIndex++] = "Steering`Checkbox`0`6";
            formItemList[itemIndex++] = "Suspension System`Checkbox`0`6";
            formItemList[itemIndex++] = "Tire Chains`Checkbox`0`6";
            formItemList[itemIndex++] = "Tires`Checkbox`0`6";
            formItemList[itemIndex++] = "Transmission`Checkbox`0`6";
            formItemList[itemIndex++] = "Trip Recorder`Checkbox`0`6";
            formItemList[itemIndex++] = "Wheels and Rims`Checkbox`0`6";
            formItemList[itemIndex++] = "Windows`Checkbox`0`6";
            formItemList[itemIndex++] = "Windshield Wipers`Checkbox`0`6";
            formItemList[itemIndex++] = "Other`Checkbox`0`6";

            formItemList[itemIndex++] = "TRAILER(S) NO.(S)`EditText`0`9";

            formItemList[itemIndex++] = "Brake Connections`Checkbox`0`10";  // Trailer Related
            formItemList[itemIndex++] = "Brakes`Checkbox`0`10";
            formItemList[itemIndex++] = "Coupling Devices`Checkbox`0`10";
            formItemList[itemIndex++] = "Coupling(King)Pin`Checkbox`0`10";
            formItemList[itemIndex++] = "Doors`Checkbox`0`10";
            formItemList[itemIndex++] = "Hitch`Checkbox`0`10";
            formItemList[itemIndex++] = "Landing Gear`Checkbox`0`10";
            formItemList[itemIndex++] = "Lights - All`Checkbox`0`10";
            formItemList[itemIndex++] = "Reflectors/Reflective Tape`Checkbox`0`10";
            formItemList[itemIndex++] = "Roof`Checkbox`0`10";
            formItemList[itemIndex++] = "Suspension System`Checkbox`0`10";
            formItemList[itemIndex++] = "Tarpaulin`Checkbox`0`10";
            formItemList[itemIndex++] = "Tires`Checkbox`0`10";
            formItemList[itemIndex++] = "Wheels and Rims`Checkbox`0`10";
            formItemList[itemIndex++] = "Other`Checkbox`0`10";

            //New  row

            formItemList[itemIndex++] = "Remarks`EditText`0`11";

            //New Row
            formItemList[itemIndex++] = "CONDITION OF THE ABOVE VEHICLE IS SATISFACTORY`Checkbox`0`12";

            formItemList[itemIndex++] = "DRIVER'S SIGNATURE`EditText`20`13";

            formItemList[itemIndex++] = "ABOVE DEFECTS CORRECTED`Checkbox`0`14";
            formItemList[itemIndex++] = "ABOVE DEFECTS NEED NOT TO BE CORRECTED FOR SAFE OPERATION OF VEHICLE`Checkbox`0`15";

            formItemList[itemIndex++] = "MECHANIC'S SIGNATURE`EditText`20`16";
            // A tilde appears inside the label text of these date entries; the backtick is still
            // the only field separator.
            formItemList[itemIndex++] = "MECHANIC'S~DATE`EditText`0`16";

            formItemList[itemIndex++] = "DRIVER'S SIGNATURE`EditText`20`17";
            formItemList[itemIndex++] = "DRIVER'S~DATE`EditText`20`17";

            Log.d(EldHelper.logTag, "Size: " + formItemList.length);
        } catch (Exception ex)
        {
            ErrorLogger.logError(ex);
        }
    }

    /**
     * Fills the six lookup tables from backtick-separated strings and then stores the
     * "tablesAvailable" key that lets the constructor skip creation next time. An exception
     * anywhere in the try skips that last step, so the key stays unset and the next construction
     * runs createTables and this method again.
     */
    private void seedReferenceData()
    {
        // The same writable handle is used for every lookup insert below.
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {
            // Index only fills the slots of each array and is reset before the next one; the
            // insert loops use their own counter.
            int Index = 0;
            String recordStatus[] = new String[4];

            recordStatus[Index++] = "AC`Active";
            recordStatus[Index++] = "IC`Inactive – Changed";
            recordStatus[Index++] = "IR`Inactive – Change Requested";
            recordStatus[Index++] = "IQ`Inactive – Change Rejected";

            // The loop bound is the array length, so every slot must be filled before the loop or
            // split would be called on null.
            for (int iCount = 0; iCount < recordStatus.length; iCount++)
            {
                ContentValues cValues = new ContentValues();
                String status[] = recordStatus[iCount].split("`");
                // Ids are position + 1, so AC is 1, IC 2, IR 3 and IQ 4; getIdByCode("IC",
                // "status") therefore returns 2.
                cValues.put("ersRecordId", iCount + 1);
                cValues.put("ersStatusCharacterCode", status[0]);
                cValues.put("ersStatusCharacter", status[1]);
                cValues.put("ersActiveFlag", "true");

                // insert catches SQL errors and returns -1, so a duplicate id on a reseed skips
                // the row without reaching the catch below.
                db.insert("st_event_record_status_ers", null, cValues);
            }

            Index = 0;
            String recordOrigin[] = new String[4];

            recordOrigin[Index++] = "AE`Automatically recorded by ELD";
            recordOrigin[Index++] = "ED`Edited or entered by the Driver";
            recordOrigin[Index++] = "EO`Edit requested by an Authenticated User other than the Driver";
            recordOrigin[Index++] = "UD`Assumed from Unidentified Driver profile";

            for (int iCount = 0; iCount < recordOrigin.length; iCount++)
            {
                ContentValues cValues = new ContentValues();
                String origin[] = recordOrigin[iCount].split("`");

                // AE gets 1, ED 2, EO 3 and UD 4; getIdByCode("ED", "origin") returns 2.
                cValues.put("ersEOriginId", iCount + 1);
                cValues.put("eroStatusCode", origin[0]);
                cValues.put("status", origin[1]);
                cValues.put("etmActiveFlag", "true");

                db.insert("st_event_record_origin_ero", null, cValues);
            }

            Index = 0;
            String eventType[] = new String[7];

            eventType[Index++] = "D`A change in driver’s duty-status";
            eventType[Index++] = "I`An intermediate log";
            eventType[Index++] = "A`A change in driver’s indication of authorized personal use of CMV or yard moves";
            eventType[Index++] = "C`A driver’s certification/re-certification of records";
            eventType[Index++] = "L`A driver’s login/logout activity";
            eventType[Index++] = "E`CMV’s engine power up / shut down activity";
            eventType[Index++] = "M`A malfunction or data diagnostic detection occurrence";

            for (int iCount = 0; iCount < eventType.length; iCount++)
            {
                ContentValues cValues = new ContentValues();
                String event[] = eventType[iCount].split("`");
                // D is 1 through M is 7, in the order listed; getIdByCode("L", "eventType")
                // returns 5.
                cValues.put("etmTypeId", iCount + 1);
                cValues.put("etmEventShortName", event[0]);
                cValues.put("etmEventName", event[1]);
                cValues.put("etmActiveFlag", "true");

                db.insert("st_event_type_master_etm", null, cValues);
            }

            Index = 0;
            // Each entry holds ecEventId, ecEventCode, a short code and a description. ecCodeId is
            // the running position + 1, from 1 to 22, and is separate from ecEventCode, which
            // restarts for each ecEventId: DDR gets ecCodeId 3 and ecEventCode 3, while ILC gets
            // ecCodeId 6 and ecEventCode 1.
            String eventCode[] = new String[22];

            eventCode[Index++] = "1`1`DOD`Driver's duty status changed to 'Off-Duty'";
            eventCode[Index++] = "1`2`DSB`Driver's duty status changed to 'Sleeper Berth'";
            eventCode[Index++] = "1`3`DDR`Driver's duty status changed to 'Driving'";
            eventCode[Index++] = "1`4`DND`Driver's duty status changed to 'On-duty not driving'";
            eventCode[Index++] = "1`5`DWT`Driver's duty status changed to 'Waiting'";
            eventCode[Index++] = "2`1`ILC`Intermediate log with conventional location precision";
            eventCode[Index++] = "2`2`ILR`Intermediate log with reduced location precision";
            eventCode[Index++] = "3`1`AIC`Driver indicates 'Authorized Personal Use of CMV";
            eventCode[Index++] = "3`2`AIY`Driver indicates 'Yard Moves";
            // ecEventCode is 0 for this entry, so it sorts and compares below the other two codes
            // of event type 3.
            eventCode[Index++] = "3`0`AIP`Driver indicates for PC, YM and WT cleared";
            eventCode[Index++] = "4`1`C1C`Driver's first certification of a daily record";
            // ecEventCode for this entry is the letter n rather than a digit, and the column
            // stores it as text.
            eventCode[Index++] = "4`n`CNC`Driver's n'th certification of a daily record";
            eventCode[Index++] = "5`1`LIN`Authenticated driver's ELD login activity";
            eventCode[Index++] = "5`2`LOU`Authenticated driver's ELD logout activity";
            eventCode[Index++] = "6`1`EPC`Engine power-up with conventional location precision";
            eventCode[Index++] = "6`2`EPR`Engine power-up with reduced location precision";
            eventCode[Index++] = "6`3`ESC`Engine shutdown with conventional location precision";
            eventCode[Index++] = "6`4`ESR`Engine shutdown with reduced location precision";
            eventCode[Index++] = "7`1`MEL`An ELD malfunction logged";
            eventCode[Index++] = "7`2`MEC`An ELD malfunction cleared";
            eventCode[Index++] = "7`3`MDL`A data diagnostic event logged";
            eventCode[Index++] = "7`4`MDC`A data diagnostic event cleared";

            for (int iCount = 0; iCount < eventCode.length; iCount++)
            {
                ContentValues cValues = new ContentValues();

                // Four fields are expected; an entry with fewer would throw
                // ArrayIndexOutOfBoundsException and skip every later seeding step, including the
                // preference.
                String code[] = eventCode[iCount].split("`");

                cValues.put("ecCodeId", iCount + 1); //ecCodeId
                cValues.put("ecEventId", code[0]); //ecEventId
                cValues.put("ecEventCode", code[1]); //ecEventCode
                cValues.put("ecEventCodeD", code[2]); //ecEventCodeD
                cValues.put("ecEventCodeDescription", code[3]); // ecEventCodeDescription
                cValues.put("ecActiveFlag", "true"); // ecActiveFlag

                db.insert("st_event_code_ec", null, cValues);
            }

            Index = 0;
            String specialCategory[] = new String[3];

            // SPCodeId comes from the first field, not from the position, so Default gets id 0 and
            // the ids are 1, 2, 0 in insertion order; getSpecialCategories sorts them back by id.
            specialCategory[Index++] = "1`Personal Use`Authorize Personal Use";
            specialCategory[Index++] = "2`Yard Moves`Yard Moves";
            specialCategory[Index++] = "0`Default`Default none";

            for (String aSpecialCategory : specialCategory)
            {
                ContentValues cValues = new ContentValues();
                String category[] = aSpecialCategory.split("`");
                cValues.put("SPCodeId", category[0]); //SPCodeId
                cValues.put("SPDisplayName", category[1]); //SPDisplayName
                cValues.put("SPEventDescription", category[2]); //SPEventDescription
                cValues.put("SPActiveFlag", "true"); //SPActiveFlag

                db.insert("st_special_category_sc", null, cValues);
            }

            Index = 0;
            String malFunctionList[] = new String[13];

            // The first field becomes the primary key malFunctionCode: a letter for the seven
            // malfunction entries and a digit from 1 to 6 for the six diagnostic ones. The second
            // field is the value getIdByCode matches under "diagnoseEvent".
            malFunctionList[Index++] = "P`PC`Power compliance malfunction";
            malFunctionList[Index++] = "E`ES`Engine synchronization compliance malfunction";
            malFunctionList[Index++] = "T`TC`Timing compliance malfunction";
            malFunctionList[Index++] = "L`PTC`Positioning compliance malfunction";
            malFunctionList[Index++] = "R`DR`Data recording compliance malfunction";
            malFunctionList[Index++] = "S`DT`Data transfer compliance malfunction";
            malFunctionList[Index++] = "O`O`Other ELD detected malfunction";
            malFunctionList[Index++] = "1`PD`Power data diagnostic";
            malFunctionList[Index++] = "2`ESD`Engine synchronization data diagnostic";
            malFunctionList[Index++] = "3`MD`Missing required data elements data diagnostic";
            malFunctionList[Index++] = "4`DTA`Data transfer data diagnostic";
            malFunctionList[Index++] = "5`UD`Unidentified driving records data diagnostic";
            malFunctionList[Index++] = "6`OD`Other ELD identified diagnostic";

            for (String aMalFunctionList : malFunctionList)
            {
                ContentValues cValues = new ContentValues();
                String malFunction[] = aMalFunctionList.split("`");
                cValues.put("malFunctionCode", malFunction[0]); //MalFunctionCode
                cValues.put("malFunctionStatus", malFunction[1]); //MalFunctionStatus
                cValues.put("malFunctionDescription", malFunction[2]); //MalFunctionDescription
                cValues.put("MDActiveFlag", "true"); //MDActiveFlag

                db.insert("st_event_malfunction_diagnose_md", null, cValues);
            }

            // Runs inside the same try, before the flag is stored. Its own catch stops a failure
            // there from reaching the catch below.
            logFormItemCount();

            // Written last, so the key exists only once every lookup insert above has been
            // attempted. The stored value is never read; only its presence matters.
            appController.getPreferences().putString("tablesAvailable", "");

        } catch (Exception error)
        {
            ErrorLogger.logError(error);
        }
    }

    /**
     * Maps a short code to a number from one of five lookup tables chosen by key: "status",
     * "origin", "eventType", "eventCode" or "diagnoseEvent". It returns the id column of the first
     * active row whose code matches, or 0 when nothing matches, the key is unknown or the query
     * fails. For example, ("ED", "origin") returns 2 and ("DDR", "eventCode") returns 3.
     */
    public long getIdByCode(String code, String key)
    {
        // Stays 0 unless a matching row is found, so 0 stands for both "no match" and "error".
        long Id = 0;
        SQLiteDatabase db = this.getWritableDatabase();

        try
        {

            int keyNumber = -1;
            String tableName = null;
            String colId = null;
            String codeValue = null;
            String activeStatus = null;

            // A String switch throws NullPointerException for a null key; the catch below logs it
            // and 0 is returned.
            switch (key)
            {
                case "status":
                    keyNumber = 0;
                    break;
                case "origin":
                    keyNumber = 1;
                    break;
                case "eventType":
                    keyNumber = 2;
                    break;
                case "eventCode":
                    keyNumber = 3;
                    break;
                case "diagnoseEvent":
                    keyNumber = 4;
                    break;
            }

            // For an unrecognised key, keyNumber stays -1 and no case matches, so all four names
            // stay null. The query text built below then names a null table and null columns,
            // rawQuery throws, and the method returns 0 from the catch.
            switch (keyNumber)
            {

                case 0:
                    tableName = "st_event_record_status_ers";
                    colId = "ersRecordId";
                    codeValue = "ersStatusCharacterCode";
                    activeStatus = "ersActiveFlag";
                    break;
                case 1:
                    tableName = "st_event_record_origin_ero";
                    colId = "ersEOriginId";
                    codeValue = "eroStatusCode";
                    activeStatus = "etmActiveFlag";
                    break;
                case 2:
                    tableName = "st_event_type_master_etm";
                    colId = "etmTypeId";
                    codeValue = "etmEventShortName";
                    activeStatus = "etmActiveFlag";
                    break;
                case 3:
                    tableName = "st_event_code_ec";
                    // For event codes the column read is ecEventCode, not the row id ecCodeId, so
                    // the result is the code within its event type, and different types can give
                    // the same number: DOD and ILC both return 1.
                    colId = "ecEventCode";
                    codeValue = "ecEventCodeD";
                    activeStatus = "ecActiveFlag";
                    break;
                case 4:
                    tableName = "st_event_malfunction_diagnose_md";
                    colId = "malFunctionCode";
                    codeValue = "malFunctionStatus";
                    activeStatus = "MDActiveFlag";
                    break;
            }

            // Only table and column names are concatenated into the text, and they come from the
            // fixed cases above; the code and the active flag "true" are bound as arguments.
            String Query = "select " + colId + " from " + tableName + " where " + codeValue + " =? and " + activeStatus + " =?";


                // Matches only rows whose active flag is the text "true", which is what
                // seedReferenceData and the DWT insert in onUpgrade write.
                Cursor cursor = db.rawQuery(Query, new String[]{code, "true"});
                cursor.moveToFirst();

                // getCount is checked after moveToFirst, so an empty result leaves Id at 0 without
                // reading a column. When several rows match, the first one returned wins; the two
                // DWT rows both carry ecEventCode 5, so they give the same answer.
                if (cursor.getCount() > 0)
                    Id = cursor.getLong(0);

                // Skipped if getLong throws, in which case the exception goes straight to the
                // catch.
                cursor.close();


        } catch (Exception error)
        {
            ErrorLogger.logError(error);
        }
        return Id;
    }


    /**
     * Reverse lookup that returns the short code ecEventCodeD for an event type and a row id, or
     * null when nothing matches or the query fails. The second argument is compared with ecCodeId,
     * the running row id, not with ecEventCode: (1, 3) returns "DDR", (2, 6) returns "ILC", and
     * (2, 1) returns null because row 1 belongs to event type 1.
     */
    String getEventCodeDescription(long eventId, long codeId)
    {
        SQLiteDatabase db = this.getReadableDatabase();

        try
        {
            // Both ids are bound as text; ecCodeId is the primary key, so at most one row can
            // match.
            Cursor cursor = db.query("st_event_code_ec",
                    new String[]{"ecEventCodeD", "ecEventId", "ecCodeId"}
                    , "ecEventId =? and ecCodeId =?",
                    new String[]{String.valueOf(eventId), String.valueOf(codeId)}, null, null, null, null);

            cursor.moveToFirst();

            // An empty result skips the read, closes the cursor below and returns null.
            if (cursor.getCount() > 0)
            {
                String codeDescription = cursor.getString(0);
                // Closed before returning, because the return leaves the method before the close
                // that follows the if block.
                cursor.close();
                return codeDescription;
            }

            cursor.close();

        } catch (Exception error)
        {
            ErrorLogger.logError(error);
        }
        return null;
    }


    /**
     * Returns one JSON object per active special category whose SPCodeId is in id, ordered by
     * SPCodeId, each holding "id", "value" (the display name) and "selectedValue". id must be a
     * comma-separated list of codes: "1,2" yields Personal Use and then Yard Moves, and "0,1" puts
     * Default first. On an exception the list built up to that point is returned.
     */
    public ArrayList<JSONObject> getSpecialCategories(String id)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<JSONObject> categories = new ArrayList<>();

        try
        {
            Log.i(EldHelper.logTag, "id" + id);


            // id is pasted into the SQL text as it stands, while the active flag is bound. A null
            // id becomes the text null inside the parentheses, which matches no row.
            Cursor cursor = db.query("st_special_category_sc", new String[]{"SPCodeId", "SPDisplayName"},
                    "SPActiveFlag =? and SPCodeId in (" + id + ")",
                    new String[]{"true"}, null, null, "SPCodeId");

            cursor.moveToFirst();

            // Walks the rows by count and calls moveToNext at the end of each pass, so the loop
            // runs exactly getCount times and an empty cursor adds nothing.
            for (int iCount = 0; iCount < cursor.getCount(); iCount++)
            {

                cursor.getString(cursor.getColumnIndex("SPCodeId"));

                JSONObject jObject = new JSONObject();

                // The values are read as strings, so "id" holds text such as "1" even though the
                // column is declared BIGINT.
                jObject.put("id", cursor.getString(cursor.getColumnIndex("SPCodeId")));
                jObject.put("value", cursor.getString(cursor.getColumnIndex("SPDisplayName")));

                // Every object gets the same value: the stored "modeOfDriving" preference, or 0
                // when it is unset.
                jObject.put("selectedValue", appController.getPreferences().getLong("modeOfDriving", 0L));

                categories.add(jObject);

                cursor.moveToNext();
            }

            // Skipped if JSONObject.put throws, in which case the exception goes straight to the
            // catch.
            cursor.close();

        } catch (Exception error)
        {
            ErrorLogger.logError(error);
        }

        return categories;
    }

    /**
     * Opens the writable handle if it is not already open and then closes it. The logged version
     * is fixed text and is not taken from the value passed to super.
     */
    public void closeDatabase()
    {
        Log.i(EldHelper.logTag, "Db Version: 26");
        this.getWritableDatabase().close();
    }


    /**
     * Creation happens in createTables, gated by the "tablesAvailable" preference rather than by
     * the file being new. SQLiteOpenHelper still stamps a new file with version 26 after this
     * returns, so onUpgrade never runs for that file.
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {

    }

    /**
     * Brings an existing file from oldVersion to 26 through one switch whose cases fall through:
     * entering at the case for oldVersion runs that step and every later one, in order. A step
     * that throws a RuntimeException is logged and breaks out of the switch, skipping all later
     * steps. Because the exception is caught, the method returns normally and SQLiteOpenHelper
     * records version 26, so the skipped steps are not attempted again on a later open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        Log.d(EldHelper.logTag, "Old version:" + oldVersion + " : New Version:" + newVersion);

        if(oldVersion < 26)
        {

            // Every case header is an entry point; only the break inside each catch leaves the
            // switch early.
            switch (oldVersion)
            {
                // A version-1 file enters here and runs every step below.
                case 1:
                    try
                    {
                        // An ADD COLUMN without a hasColumn check throws if the column already
                        // exists, which takes the break path and skips every later step; the same
                        // holds for the other unchecked ADD COLUMN steps below.
                        sqLiteDatabase.execSQL("ALTER TABLE st_event_log_el ADD COLUMN firmwareVersion TEXT DEFAULT \"1\"");
                        Log.d(EldHelper.logTag, "Update for DB Version 2 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                // Versions 2 and 3 share one step. Each log text names the version the file has
                // reached after its step, here 4.
                case 2:
                case 3:
                    try
                    {
                        sqLiteDatabase.execSQL("ALTER TABLE st_event_log_el ADD COLUMN malFuncDesc TEXT DEFAULT \"Desc\"");
                        Log.d(EldHelper.logTag, "Update for DB Version 4 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 4:
                    try
                    {
                        // Adds certificationDate unconditionally; existing rows get an empty
                        // string.
                        sqLiteDatabase.execSQL("ALTER TABLE st_event_log_el ADD COLUMN certificationDate TEXT DEFAULT ''");
                        Log.d(EldHelper.logTag, "Update for DB Version 5 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 5:
                    try
                    {
                        // Repeats the add only when hasColumn finds the column missing, so a file
                        // that entered at 4 already has it and passes through, while a file that
                        // entered at 5 gets it if it lacks it.
                        if (!hasColumn(sqLiteDatabase, "st_event_log_el", "certificationDate"))
                            sqLiteDatabase.execSQL("ALTER TABLE st_event_log_el ADD COLUMN certificationDate TEXT DEFAULT ''");
                        Log.d(EldHelper.logTag, "Update for DB Version 6 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 6:
                case 7:
                    try
                    {
                        // Drops gps_tracking together with all its rows and recreates it empty,
                        // with the same column list as createTables; versions 6 and 7 share this
                        // step.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS gps_tracking");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS gps_tracking(gps_track_id INTEGER PRIMARY KEY, gps_user_id INTEGER, gps_latitude TEXT, gps_longitude TEXT, gps_vin TEXT, trackTime TEXT, company_id TEXT, gps_vehicleRPM TEXT, gps_vehicleSpeed TEXT, gps_vehicleMiles TEXT, gps_vehicleHours TEXT, timeZoneId TEXT, tripDistance TEXT, tripHours TEXT, voltage TEXT, utcDate TEXT, utcTime TEXT, gpsSpeed TEXT, courseDegree TEXT, numStat TEXT, altitude TEXT, dop TEXT, seqNo TEXT, firmwareVersion TEXT, ssid TEXT, engineStatus TEXT, syncStatus TEXT );");
                        Log.d(EldHelper.logTag, "Update for DB Version 8 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 8:
                    try
                    {
                        // Drops and recreates debug_data the same way, so its rows do not survive
                        // this step.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS debug_data");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS debug_data(debugId BIGINT PRIMARY KEY, appVersion TEXT, companyId BIGINT, dateTime BIGINT, debugText TEXT, firmwareVersion BIGINT, latitude TEXT, longitude TEXT, userId BIGINT, vin TEXT, mobileMake TEXT, mobileModel TEXT, oSVersion TEXT, syncStatus TEXT);");
                        Log.d(EldHelper.logTag, "Update for DB Version 9 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 9:
                    try
                    {
                        // Drops and recreates violation_log empty.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS violation_log");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS violation_log(violationLogId BIGINT PRIMARY KEY, companyId BIGINT, createdAt TEXT, violationType TEXT, violationReading TEXT, ruleId TEXT, userId BIGINT, vin TEXT, logType TEXT, syncStatus TEXT);");
                        Log.d(EldHelper.logTag, "Update for DB Version 10 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 10:
                    try
                    {
                        // Drops and recreates ls_state_list empty.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS ls_state_list");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS ls_state_list(ls_state_name TEXT, ls_state_code TEXT );");
                        Log.d(EldHelper.logTag, "Update for DB Version 11 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 11:
                    try
                    {
                        // Each column is added only if it is missing. A file whose gps_tracking
                        // was just rebuilt by the step for versions 6 and 7 already has these
                        // columns and passes through without an error.
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "gps_vehicleRPM"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN gps_vehicleRPM TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "gps_vehicleSpeed"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN gps_vehicleSpeed TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "gps_vehicleMiles"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN gps_vehicleMiles TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "gps_vehicleHours"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN gps_vehicleHours TEXT DEFAULT ''");
                        Log.d(EldHelper.logTag, "Update for DB Version 12 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 12:
                    try
                    {
                        // Checked like the step above, since the rebuilt table already includes
                        // timeZoneId.
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "timeZoneId"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN timeZoneId TEXT DEFAULT ''");
                        Log.d(EldHelper.logTag, "Update for DB Version 13 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 13:
                    try
                    {
                        // Existing rows take the default given here; the check is not guarded, so
                        // a table that already has syncStatus breaks out at this point.
                        sqLiteDatabase.execSQL("ALTER TABLE st_event_log_el ADD COLUMN syncStatus TEXT DEFAULT \"pending\"");
                        Log.d(EldHelper.logTag, "Update for DB Version 14 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 14:
                    try
                    {
                        // The table rebuilt by the step for versions 6 and 7 already holds every
                        // column checked here, so for such files each check finds the column and
                        // adds nothing.
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "tripDistance"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN tripDistance TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "tripHours"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN tripHours TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "voltage"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN voltage TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "utcDate"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN utcDate TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "utcTime"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN utcTime TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "gps_latitude"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN gps_latitude TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "gps_longitude"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN gps_longitude TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "gpsSpeed"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN gpsSpeed TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "courseDegree"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN courseDegree TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "numStat"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN numStat TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "altitude"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN altitude TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "dop"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN dop TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "seqNo"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN seqNo TEXT DEFAULT ''");
                        if (!hasColumn(sqLiteDatabase, "gps_tracking", "firmwareVersion"))
                            sqLiteDatabase.execSQL("ALTER TABLE gps_tracking ADD COLUMN firmwareVersion TEXT DEFAULT ''");
                        Log.d(EldHelper.logTag, "Update for DB Version 15 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 15:
                    try
                    {
                        // Adds the Waiting duty-status code under ecCodeId 23, past the 22 ids
                        // that seedReferenceData uses; the current seed list also holds the same
                        // code as id 5. If id 23 already exists, insert returns -1 instead of
                        // throwing, so this step never breaks out because of a duplicate.
                        String[] arrStrings = "1`5`DWT`Driver's duty status changed to 'Waiting'".split("`");
                        ContentValues cValues = new ContentValues();

                        cValues.put("ecCodeId", 23); //ecCodeId
                        cValues.put("ecEventId", arrStrings[0]); //ecEventId
                        cValues.put("ecEventCode", arrStrings[1]); //ecEventCode
                        cValues.put("ecEventCodeD", arrStrings[2]); //ecEventCodeD
                        cValues.put("ecEventCodeDescription", arrStrings[3]); // ecEventCodeDescription
                        cValues.put("ecActiveFlag", "true"); // ecActiveFlag

                        sqLiteDatabase.insert("st_event_code_ec", null, cValues);

                        Log.d(EldHelper.logTag, "Update for DB Version 16 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 16:
                    try
                    {
                        // IF NOT EXISTS leaves an existing users table as it is, which is why the
                        // step for version 24 adds baseLat, baseLon and ruleId only when they are
                        // missing.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS users(userId BIGINT PRIMARY KEY, firstName TEXT, lastName TEXT, loginId TEXT, password TEXT, companyId BIGINT, companyName TEXT, companyAddress TEXT, modifiedAt BIGINT, exemptStatus TEXT, modStatus TEXT, gpsDuration TEXT, dvirMandatory TEXT,hosNotificationEmail TEXT,hosNotificationMandatory TEXT,baseLat TEXT,baseLon TEXT,ruleId TEXT,homeTerminal BIGINT,loginStatus TEXT,licenseNumber TEXT,licenseState TEXT,companyDOT TEXT,exemptionHours TEXT,isExemptionEnabled TEXT,maxDrivingHours TEXT);");
                        Log.d(EldHelper.logTag,
                                "Update for DB Version 17 Complete");

                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 17:
                    try
                    {
                        // For each active duty-status row (eventType 1 and activeStatus '1'),
                        // log_end_time is the homeTerminalTime of the next later such row of the
                        // same user, and log_duration is the difference; the last row per user
                        // gets NULL for both. createTables uses the same statement, and the steps
                        // for versions 19–20 and 24 rebuild it.
                        sqLiteDatabase.execSQL("create view if not exists st_event_log_view as SELECT *, log_end_time-log_start_time as log_duration from ( SELECT user, vin, eventType,eventCode, slog.eventSeqId, slog.homeTerminalTime as log_start_time, (SELECT elog.homeTerminalTime FROM st_event_log_el elog where elog.activeStatus = '1' and slog.user = elog.user and  slog.homeTerminalTime < elog.homeTerminalTime and eventType = 1 ORDER BY  elog.homeTerminalTime LIMIT 1) AS log_end_time FROM st_event_log_el slog where slog.activeStatus = '1' and eventType = 1 order by homeTerminalTime );");
                        Log.d(EldHelper.logTag,
                                "Update for DB Version 18 Complete");
                    } catch (RuntimeException ex)
                    {

                        ErrorLogger.logError(ex);
                        break;
                    }

                case 18:
                    try
                    {
                        // Existing rows get '0' for homeTerminalTime. The add is not checked
                        // first, so a table that already has the column breaks out here.
                        sqLiteDatabase.execSQL("ALTER TABLE st_event_log_el ADD COLUMN homeTerminalTime TEXT DEFAULT '0'");
                        Log.d(EldHelper.logTag,
                                "Update for DB Version 19 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }

                case 19:
                case 20:
                    try
                    {
                        // Dropped before being created because CREATE VIEW IF NOT EXISTS alone
                        // would keep whatever definition is already stored; versions 19 and 20
                        // share this step.
                        sqLiteDatabase.execSQL("drop view if exists st_event_log_view");
                        sqLiteDatabase.execSQL("create view if not exists st_event_log_view as SELECT *, log_end_time-log_start_time as log_duration from ( SELECT user, vin, eventType,eventCode, slog.eventSeqId, slog.homeTerminalTime as log_start_time, (SELECT elog.homeTerminalTime FROM st_event_log_el elog where elog.activeStatus = '1' and slog.user = elog.user and  slog.homeTerminalTime < elog.homeTerminalTime and eventType = 1 ORDER BY  elog.homeTerminalTime LIMIT 1) AS log_end_time FROM st_event_log_el slog where slog.activeStatus = '1' and eventType = 1 order by homeTerminalTime );");
                        Log.d(EldHelper.logTag,
                                "Update for DB Version 20 && 21 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }

                case 21:
                    try
                    {
                        // Both tables are created only if absent, so existing fleet and accessory
                        // rows are kept.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS fleet_info(fleet_id INTEGER PRIMARY KEY, vin TEXT, plate_no TEXT, truck_no TEXT, company_id TEXT, active_status TEXT );");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS accessory_list(accessory_id INTEGER PRIMARY KEY, company_id TEXT, accessory_name TEXT, accessory_type TEXT,active_status TEXT );");

                        Log.d(EldHelper.logTag,
                                "Update for DB Version 22 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }

                case 22:
                    try
                    {
                        // dvir_form is created only if absent, while the log tables and views
                        // below are dropped and rebuilt. st_temp_user_logs is refilled from the
                        // event rows present at this moment, and the views are recreated in
                        // dependency order: base views, then duration views, then the threshold
                        // views that read them.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS dvir_form(dvir_id INTEGER PRIMARY KEY, user_id TEXT, company_id TEXT, fleet_id TEXT, trip_type TEXT, odometer_reading TEXT, latitude TEXT, longitude TEXT, truck_no TEXT, trailer_no TEXT, remarks TEXT, driver_signature TEXT, created_at TEXT, created_by TEXT, modified_at TEXT, modified_by TEXT, active_status TEXT, dvir_date TEXT, home_terminal_date TEXT, accessories_name TEXT, defect_status TEXT, sync_status TEXT );");

                        // create table based on access time which grouped i.e same eventCode clubbed
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS st_temp_user_logs;");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS st_temp_user_logs AS  SELECT user, eventCode, homeTerminalTime AS log_start_time FROM st_event_log_el WHERE eventType=1 AND activeStatus=1  ORDER BY homeTerminalTime;");
                        // Each view is dropped before it is recreated so that the new definition
                        // replaces the stored one; the definitions match createTables.
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS st_event_log_base_view;");
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_base_view AS  WITH x  AS (  SELECT rowid AS rn, * FROM st_temp_user_logs )  SELECT x.*  FROM x  WHERE NOT (EXISTS ( SELECT *  FROM x x1  WHERE (x1.eventCode = x.eventCode OR (x1.eventCode IN (1,2)) AND (x.eventCode IN (1,2)))  AND x1.rn = (x.rn - 1)))  ORDER BY x.log_start_time;");
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS st_event_log_base_view_sb;");
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_base_view_sb AS  WITH x AS ( SELECT rowid AS rn, * FROM st_temp_user_logs) SELECT x.*  FROM x  WHERE NOT (EXISTS ( SELECT *  FROM x x1  WHERE (x1.eventCode = x.eventCode )  AND x1.rn = (x.rn - 1)))  ORDER BY x.log_start_time;");
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS st_event_log_duration_view;");
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view AS  SELECT *, log_end_time-log_start_time AS log_duration FROM (  SELECT user, eventCode, log_start_time, ( SELECT e_log.log_start_time FROM st_event_log_base_view e_log WHERE s_log.log_start_time < e_log.log_start_time and s_log.user = e_log.user ORDER BY e_log.log_start_time LIMIT 1)  AS log_end_time FROM st_event_log_base_view s_log ORDER BY log_start_time );");
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS st_event_log_duration_view_sb;");
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view_sb AS  SELECT *, log_end_time-log_start_time AS log_duration FROM (  SELECT user, eventCode, log_start_time, ( SELECT e_log.log_start_time FROM st_event_log_base_view_sb e_log WHERE s_log.log_start_time < e_log.log_start_time and s_log.user = e_log.user ORDER BY e_log.log_start_time LIMIT 1)  AS log_end_time FROM st_event_log_base_view_sb s_log ORDER BY log_start_time)");
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS st_event_log_duration_view_8_hrs_sb;");
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view_8_hrs_sb AS  SELECT * FROM st_event_log_duration_view_sb WHERE log_duration >=(8*60*60*1000) AND eventCode=2;");
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS st_event_log_duration_view_2_hrs_sb_or_od;");
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS st_event_log_duration_view_2_hrs_sb_or_od AS  SELECT * FROM st_event_log_duration_view WHERE log_duration >= (2*60*60*1000) AND log_duration<(8*60*60*1000) AND eventCode IN (1,2);");
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS event_log_duration_view_30_min_sb_or_od;");
                        sqLiteDatabase.execSQL("CREATE VIEW IF NOT EXISTS event_log_duration_view_30_min_sb_or_od AS  SELECT * FROM st_event_log_duration_view WHERE log_duration >= (30*60*1000) AND eventCode IN (1,2,5);");

                        // driver_list and load_sheet are dropped together with their rows. The
                        // rebuilt driver_list already has driver_login, so the check in the step
                        // for version 25 finds it.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS driver_list");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS driver_list(id INTEGER PRIMARY KEY, seq_no TEXT, driver_id TEXT, driver_login TEXT, first_name TEXT, last_name TEXT, hos_email_mandate TEXT, company_id TEXT, active_status TEXT );");

                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS load_sheet");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS load_sheet(load_id INTEGER PRIMARY KEY, load_SeqId TEXT, load_no TEXT, driver_id TEXT, user_id TEXT, company_id TEXT, trailer_no TEXT, odometer_reading TEXT, destination_state TEXT, load_date TEXT, start_date TEXT, end_date TEXT, origin_city TEXT, origin_state TEXT, destination_city TEXT, consignee_bl TEXT, vehicle_type TEXT, co_drivers TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, trip_status TEXT, active_status TEXT, sync_status TEXT );");

                        Log.d(EldHelper.logTag, "Update for DB Version 23 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }

                case 23:
                    try
                    {
                        // fuel_purchase and fuel_type are dropped and recreated empty, matching
                        // createTables.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS fuel_purchase");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS fuel_purchase(seq_id INTEGER PRIMARY KEY, company_id TEXT, user_id TEXT, trip_no TEXT, vin_no TEXT, odometer_reading TEXT, latitude TEXT, longitude TEXT, date_time TEXT, fuel_type TEXT, gallons_litres_filled TEXT, unit_of_measurement TEXT, amount TEXT, bill TEXT, location_description TEXT, created_at TEXT, modified_at TEXT, created_by TEXT, modified_by TEXT, active_status TEXT, sync_status TEXT );");

                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS fuel_type");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS fuel_type(seq_id INTEGER PRIMARY KEY, fuel_type TEXT, ivmr_Id TEXT, active_status TEXT);");

                        Log.d(EldHelper.logTag, "Update for DB Version 24 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }

                case 24:
                    try
                    {
                        // rule_master loses its rows here; AUTOINCREMENT in the new definition
                        // keeps deleted ids from being reused afterwards.
                        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS rule_master");
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS rule_master(id INTEGER PRIMARY KEY AUTOINCREMENT, country_id TEXT, rule_id TEXT, rule_desc TEXT, duty_hours TEXT, off_duty_hours TEXT, driving_hours TEXT, odnd_hours TEXT, continuous_driving_hours TEXT, minimum_break_hours TEXT, week_days TEXT, week_hours TEXT, restart_cycle_hours TEXT, adverse_driving_hours TEXT, driving_radius TEXT, same_day_return TEXT, exp_driving_allowed_days TEXT, exp_driving_hours TEXT, week_mid_continuous_hours TEXT, rule_max_duty_time_from_day_start TEXT, rule_two_days_max_duty_hours TEXT, rule_two_days_min_off_duty_hours TEXT, week_min_break_hours_for_continuous_hours TEXT, continuous_duty_days TEXT, continuous_duty_days_break TEXT, excempt_continuous_hours TEXT, excempt_distance TEXT, is_agriculture TEXT, created_by TEXT, modified_by TEXT, created_at TEXT, modified_at TEXT, active_flag TEXT );");

                        // Rebuilt once more so that files passing this step end up with the same
                        // st_event_log_view definition as createTables.
                        sqLiteDatabase.execSQL("DROP VIEW IF EXISTS st_event_log_view;");
                        sqLiteDatabase.execSQL("create view if not exists st_event_log_view as SELECT *, log_end_time-log_start_time as log_duration from ( SELECT user, vin, eventType,eventCode, slog.eventSeqId, slog.homeTerminalTime as log_start_time, (SELECT elog.homeTerminalTime FROM st_event_log_el elog where elog.activeStatus = '1' and slog.user = elog.user and  slog.homeTerminalTime < elog.homeTerminalTime and eventType = 1 ORDER BY  elog.homeTerminalTime LIMIT 1) AS log_end_time FROM st_event_log_el slog where slog.activeStatus = '1' and eventType = 1 order by homeTerminalTime );");

                        // Created only if absent, with the columns of st_event_log_el plus an id
                        // and editType.
                        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");

                        // Each users column is added only when missing, because a users table
                        // created by the step for version 16 already has all three.
                        if (!hasColumn(sqLiteDatabase, "users", "baseLat"))
                            sqLiteDatabase.execSQL("ALTER TABLE users ADD COLUMN baseLat TEXT;");
                        if (!hasColumn(sqLiteDatabase, "users", "baseLon"))
                            sqLiteDatabase.execSQL("ALTER TABLE users ADD COLUMN baseLon TEXT;");
                        if (!hasColumn(sqLiteDatabase, "users", "ruleId"))
                            sqLiteDatabase.execSQL("ALTER TABLE users ADD COLUMN ruleId TEXT;");

                        Log.d(EldHelper.logTag, "Update for DB Version 25 Complete");
                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
                case 25:

                    try
                    {
                        // The first action of this step. A RuntimeException from it, or from
                        // constructing the handler, breaks out before driver_login is checked.
                        EventDbHandler eventDbHandler = new EventDbHandler(appController);

                        eventDbHandler.deleteUnSyncEditHistory();

                        // Added only when missing, since a driver_list rebuilt by the step for
                        // version 22 already has the column.
                        if (!hasColumn(sqLiteDatabase, "driver_list", "driver_login"))
                            sqLiteDatabase.execSQL("ALTER TABLE driver_list ADD COLUMN driver_login TEXT;");

                        LoadSheetDbHelper loadSheetDbHelper = new LoadSheetDbHelper(appController);

                        JSONObject obj = appController.getAppConfig();

                        try
                        {
                            // getString throws JSONException when companyId is missing. The inner
                            // catch logs it, the step still finishes and logs completion, and
                            // driverIdUpdate is left as it was.
                            String companyId = obj.getString( "companyId" );
                            if (loadSheetDbHelper.hasDriverList(companyId))
                            {
                                // Set only when hasDriverList returns true for this company;
                                // otherwise the preference is not touched.
                                appController.getPreferences().putBoolean( "driverIdUpdate", true );
                            }
                        }
                        catch (JSONException ex)
                        {
                            ErrorLogger.logError(ex);
                        }
                        Log.d(EldHelper.logTag, "Update for DB Version 26 Complete");

                    } catch (RuntimeException ex)
                    {
                        ErrorLogger.logError(ex);
                        break;
                    }
            }
        }
    }
}
