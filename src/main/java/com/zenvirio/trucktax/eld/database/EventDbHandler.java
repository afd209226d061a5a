/*
 * Stores and reads an electronic logging device's event records in one SQLite file. Rows live in
 * st_event_log_el, and change requests live in event_log_edit_history with editType values of the
 * form "dutyStatus-", "split-" or "delete-" followed by an eventSeqId. Locally created rows and
 * requests start as pending and call appController.initiateSyncProcess. Server results come back
 * through updateEventLog, completeEventEdit, updateDeletedEventLog and processEditRequest, which
 * mark requests complete or error and apply them to the event rows. Read methods build day
 * timelines as backtick-joined strings or JSON lists, and sum durations from views over the event
 * table. SQLiteOpenHelper hands every method the same database object, so a helper that closes it
 * also closes it for its caller; several methods reopen it for that reason.
 */
package com.zenvirio.trucktax.eld.database;

import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.events.DutyStatusEvent;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Handles the event log tables: saving, splitting and reading event records.
public class EventDbHandler extends SQLiteOpenHelper {


	/**
	 * Passed to SQLiteOpenHelper. Because onCreate and onUpgrade below do no work, changing this
	 * number creates, alters or drops no table.
	 */
	private final static int DATABASE_VERSION = 26;
	private final String databaseName = "EventDbHandler"; // handler name for logging purpose
	/**
	 * Static, so every EventDbHandler instance shares it. insertDutyStatusEvent keeps the last
	 * eventSeqId it handed out here, seeds it from the table when it is 0, and resets it to 0
	 * before returning. Only a retry inside one call therefore sees a nonzero value.
	 */
	private static int instanceCount;
	/**
	 * Scratch list that initHoursOfServiceLog fills and getHoursOfService replaces on each call.
	 * Each entry has eight backtick-separated fields: eventType, eventCode, start millis, code
	 * description, Date text, editType, event syncStatus and history syncStatus.
	 */
	private ArrayList<String> columnNames = new ArrayList<>();
	private ArrayList<Long> pendingIds = new ArrayList<Long>();
	private ArrayList<String> editIds = new ArrayList<>();
	private long[] durations = new long[2];
	/**
	 * Acts as the Context for the open helper. It is also the source of the app config (loginId,
	 * companyId, userId), the preferences, the home time zone and offset, and the sync trigger.
	 */
	private AppController appController;
	/**
	 * File name of the SQLite database that holds every table and view this class reads or writes.
	 */
	private final static String DATABASE_NAME = "truckTaxEld";

	/**
	 * The database file is not opened here; SQLiteOpenHelper opens it on the first
	 * getReadableDatabase or getWritableDatabase call.
	 */
	public EventDbHandler(AppController appController) {
		super(appController, DATABASE_NAME, null, DATABASE_VERSION);
		this.appController = appController;
	}

	/**
	 * Turns one server JSON event into an st_event_log_el row marked complete and active. A
	 * missing or empty key gets the placeholder "-", which getEventLogsByDate later shows as "0"
	 * for miles and hours. Returns the new row id, -1 when SQLite rejects the row, or 0 when an
	 * exception is thrown before the insert.
	 */
	private long insertEventInfo(JSONObject eventObject, String companyIdVal) {
		Log.i(EldHelper.logTag, "Entering EventDbHandler - insertEventInfo");
		long returnStatus = 0;
		SQLiteDatabase database = getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			// has() is checked before getString, so a missing key yields "-" instead of a
			// JSONException. A key that is present but holds an empty string also yields "-".
			cv.put("eventSeqId", eventObject.has("eventSeqId") && !eventObject.getString("eventSeqId").isEmpty() ? eventObject.getString("eventSeqId") : "-");
			cv.put("eventResequenceId", eventObject.has("eventResequenceId") && !eventObject.getString("eventResequenceId").isEmpty() ? eventObject.getString("eventResequenceId") : "-");
			cv.put("user", eventObject.has("user") && !eventObject.getString("user").isEmpty() ? eventObject.getString("user") : "-");
			// saveEventInfo passes its loginId argument as companyIdVal, so that value is stored
			// whenever the event carries no usable companyId.
			if (eventObject.has("companyId") && !eventObject.getString("companyId").isEmpty())
				cv.put("companyId", eventObject.getString("companyId"));
			else
				cv.put("companyId", companyIdVal);
			cv.put("recordStatus", eventObject.has("recordStatus") && !eventObject.getString("recordStatus").isEmpty() ? eventObject.getString("recordStatus") : "-");
			cv.put("recordOrigin", eventObject.has("recordOrigin") && !eventObject.getString("recordOrigin").isEmpty() ? eventObject.getString("recordOrigin") : "-");
			cv.put("eventType", eventObject.has("eventType") && !eventObject.getString("eventType").isEmpty() ? eventObject.getString("eventType") : "-");
			cv.put("eventCode", eventObject.has("eventCode") && !eventObject.getString("eventCode").isEmpty() ? eventObject.getString("eventCode") : "-");
			// One source value, read from the key eventDateTimeString, fills eventDateTime,
			// createdAt and modifiedAt alike. When it is absent, all three get "-".
			if (eventObject.has("eventDateTimeString") && !eventObject.getString("eventDateTimeString").isEmpty()) {
				cv.put("eventDateTime", eventObject.getString("eventDateTimeString"));
				cv.put("createdAt", eventObject.getString("eventDateTimeString"));
				cv.put("modifiedAt", eventObject.getString("eventDateTimeString"));
			} else {
				cv.put("eventDateTime", "-");
				cv.put("createdAt", "-");
				cv.put("modifiedAt", "-");
			}
			cv.put("vehicleMiles", eventObject.has("vehicleMiles") && !eventObject.getString("vehicleMiles").isEmpty() ? eventObject.getString("vehicleMiles") : "-");
			cv.put("vehicleHours", eventObject.has("vehicleHours") && !eventObject.getString("vehicleHours").isEmpty() ? eventObject.getString("vehicleHours") : "-");
			cv.put("latitude", eventObject.has("latitude") && !eventObject.getString("latitude").isEmpty() ? eventObject.getString("latitude") : "-");
			cv.put("longitude", eventObject.has("longitude") && !eventObject.getString("longitude").isEmpty() ? eventObject.getString("longitude") : "-");
			cv.put("eventComments", eventObject.has("eventComments") && !eventObject.getString("eventComments").isEmpty() ? eventObject.getString("eventComments") : "-");
			// Unlike the other text columns, an absent location is stored as an empty string
			// rather than "-".
			cv.put("locationDescription", eventObject.has("locationDescription") && !eventObject.getString("locationDescription").isEmpty() ? eventObject.getString("locationDescription") : "");
			cv.put("createdBy", eventObject.has("createdBy") && !eventObject.getString("createdBy").isEmpty() ? eventObject.getString("createdBy") : "-");
			cv.put("modifiedBy", eventObject.has("modifiedBy") && !eventObject.getString("modifiedBy").isEmpty() ? eventObject.getString("modifiedBy") : "-");
			cv.put("firmwareVersion", eventObject.has("firmwareVersion") && !eventObject.getString("firmwareVersion").isEmpty() ? eventObject.getString("firmwareVersion") : "-");
			cv.put("timeZone", eventObject.has("timeZone") && !eventObject.getString("timeZone").isEmpty() ? eventObject.getString("timeZone") : "-");
			cv.put("timeZoneId", eventObject.has("timeZoneId") && !eventObject.getString("timeZoneId").isEmpty() ? eventObject.getString("timeZoneId") : "-");
			// The column homeTerminalTime is fed from the JSON key homeTerminalString. This is the
			// value every time-range query in this class compares against, so a "-" here keeps the
			// row out of those ranges.
			cv.put("homeTerminalTime", eventObject.has("homeTerminalString") && !eventObject.getString("homeTerminalString").isEmpty() ? eventObject.getString("homeTerminalString") : "-");
			// ssid and vin are trimmed before the emptiness test, so a whitespace-only value also
			// becomes "-".
			cv.put("ssid", eventObject.has("ssid") && !eventObject.getString("ssid").trim().isEmpty() ? eventObject.getString("ssid") : "-");
			cv.put("vin", eventObject.has("vin") && !eventObject.getString("vin").trim().isEmpty() ? eventObject.getString("vin") : "-");
			cv.put("shippingNumber", eventObject.has("shippingNumber") && !eventObject.getString("shippingNumber").isEmpty() ? eventObject.getString("shippingNumber") : "-");
			// Repeats the timeZoneId rule from above. ContentValues keeps the last put for a key,
			// and here that is the same value.
			if (eventObject.has("timeZoneId") && !eventObject.getString("timeZoneId").isEmpty()) {
				cv.put("timeZoneId", eventObject.getString("timeZoneId"));
			} else {
				cv.put("timeZoneId", "-");
			}
			cv.put("activeStatus", "1");
			// Server events arrive already synced, so they are stored as complete.
			// clearAllEventData may therefore delete them, while locally created pending or error
			// rows are kept.
			cv.put("syncStatus", "complete");
			// insert reports a rejected row as -1 instead of throwing, so that value reaches the
			// caller unchanged.
			returnStatus = database.insert("st_event_log_el", null, cv);
			// Closes the shared handle only when no exception was thrown. For the next event,
			// saveEventInfo's call to this method reopens it through getWritableDatabase.
			database.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		Log.d(EldHelper.logTag, "insertEventInfo Result: " + returnStatus);
		Log.i(EldHelper.logTag, "Exiting EventDbHandler - insertEventInfo");
		return returnStatus;
	}

	/**
	 * Turns start-only entries into start and end points. For each entry after the first, it adds
	 * a closing entry that carries the previous entry's type and code at this entry's start time,
	 * then the entry itself. A final closing entry ends the last status. Example: [1`1 at 00:00,
	 * 1`3 at 05:00] becomes [1`1@00:00, 1`1@05:00, 1`3@05:00, 1`3@end]. An empty list stays empty,
	 * and an exception returns the input list unchanged.
	 */
	private ArrayList<String> splitLogsByDay(ArrayList<String> duration, long dayTime) {
		try {
			ArrayList<String> daTempytList = new ArrayList<>();
			// Stays 0, so every start time passes through without a shift.
			long endMillies = 0;
			int curDutyStatus = -1, prevDutyStatus = -1;
			String endDate = "0";
			String logDate = "", logDateMillies  = "";
			for (int i = 0; i < duration.size(); i++) {
				final String[] statusDetails = duration.get(i).split("`");

				// Both markers are -1 only while the first entry is handled, so no closing entry
				// comes before it.
				if (prevDutyStatus != -1 && curDutyStatus != -1) {
					// The closing entry mixes sources. Fields 2, 4 and 5 come from the current
					// entry; fields 3, 6 and 7 come from the previous one, held in endDate,
					// logDate and logDateMillies.
					daTempytList.add((prevDutyStatus + "`" + curDutyStatus + "`" + ((Long.parseLong(statusDetails[2]) + endMillies)) + "`" + endDate + "`" +statusDetails[4]+"`" + statusDetails[5]+"`" + logDate + "`" + logDateMillies));
				}

				daTempytList.add(statusDetails[0] + "`" + statusDetails[1] + "`" + (Long.parseLong(statusDetails[2]) + endMillies) + "`" + statusDetails[3] + "`" + statusDetails[4] + "`" + statusDetails[5] + "`" + statusDetails[6] + "`" + statusDetails[7]);

				prevDutyStatus = Integer.parseInt(statusDetails[0]);
				curDutyStatus = Integer.parseInt(statusDetails[1]);
				endDate = statusDetails[3];
				logDate = statusDetails[6];
				logDateMillies = statusDetails[7];
			}

			// True whenever the input had at least one entry, since the loop has then set both
			// markers.
			if (prevDutyStatus != -1 && curDutyStatus != -1) {
				String[] statusDetails = duration.get(duration.size() - 1).split("`");
				Calendar tempLastHtCal = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
				// Shifts the current instant by the home terminal offset, so it is on the same
				// scale as the stored homeTerminalTime values.
				tempLastHtCal.setTimeInMillis((tempLastHtCal.getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController)));
				Calendar tempCal = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
				tempCal.setTimeInMillis(dayTime);

				// The last status ends now if now falls on the given day, else at the end of that day
				long newStartLogDate = (tempLastHtCal.getTimeInMillis() >= tempCal.getTimeInMillis() && tempLastHtCal.getTimeInMillis() <= tempCal.getTimeInMillis() + (24 * 60 * 60 * 1000) - 1) ? (tempLastHtCal.getTimeInMillis()) : (dayTime + 24 * 60 * 60 * 1000 - 1);
				tempLastHtCal.setTimeInMillis(newStartLogDate);
				// Field 4 here is the Date text of the chosen end, not of a stored start. Fields 5
				// to 7 come from the last input entry.
				daTempytList.add((prevDutyStatus + "`" + curDutyStatus + "`" + (newStartLogDate) + "`" + endDate + "`" + tempLastHtCal.getTime() + "`"+statusDetails[5]+"`" +statusDetails[6]+"`" + statusDetails[7]));
			}
			// The result replaces the parameter only after the whole list is built, so a parse
			// failure part-way returns the original list.
			duration = new ArrayList<>();
			duration.addAll(daTempytList);
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return duration;
	}

	/**
	 * Appends one entry per type-1 row to columnNames, in cursor order, and resolves any pending
	 * edit joined in by getHoursOfService's query. A row with no edit or with a dutyStatus edit
	 * keeps its code, which may already be the edited one. A split edit is replaced by its pending
	 * pieces. Any other edit type, such as delete, drops the row. The cursor is closed at the end.
	 */
	private void initHoursOfServiceLog(Cursor cursor) {
		Log.i(EldHelper.logTag, "Entering EventDbHandler - initHoursOfServiceLog");
		// On an empty cursor this returns false, and the loop below runs zero times because
		// getCount is 0.
		cursor.moveToFirst();
		// DatabaseHelper supplies the description placed in field 3. When it returns null, the
		// field becomes "0".
		DatabaseHelper databaseHelper = new DatabaseHelper(appController);
		for (int i = 0; i < cursor.getCount(); i++) {
			long eventType = cursor.getLong(cursor.getColumnIndex("eventType"));
			long eventCode = cursor.getLong(cursor.getColumnIndex("eventCode"));
			// Only duty status events (type 1) are collected
			if (eventType == 1L) {
				String eventCodeDescription = databaseHelper.getEventCodeDescription(eventType, eventCode);
				long startTime = cursor.getLong(cursor.getColumnIndex("homeTerminalTime"));
				String ddsEdiStatus = cursor.getString(cursor.getColumnIndex("editType"));
				String dlSyncStatus = cursor.getString(cursor.getColumnIndex("eventSyncStatus"));
				String logSyncStatus = cursor.getString(cursor.getColumnIndex("historySyncStatus"));
				// editType can arrive as the text "null" as well as a real NULL; both forms mean
				// the row has no edit.
				if (ddsEdiStatus != null && !ddsEdiStatus.equals("null") && !ddsEdiStatus.startsWith("dutyStatus")) {
					if (ddsEdiStatus.startsWith("split")) {
						// getEditHistoryLogDataById returns the newest request of any type for
						// this event. When that request is not a split, the object has no eventLog
						// key, the get below throws a JSONException, and the row adds nothing. The
						// same call closes the shared database, which getHoursOfService checks for
						// afterwards.
						JSONObject editLogObject = getEditHistoryLogDataById(cursor.getLong(cursor.getColumnIndex("eventSeqId")));
						try {
							// getSplitList stores eventLog as JSON text, so it has to be parsed
							// again here.
							JSONArray eventLogArray = new JSONArray(editLogObject.get("eventLog").toString());
							for (int j = 0; j < eventLogArray.length(); j++) {

								JSONObject eventObject = new JSONObject(eventLogArray.get(j).toString());
								eventCode = eventObject.getLong("eventCode");
								// homeTerminalDate is the key under which getSplitList stores each
								// piece's homeTerminalTime column.
								startTime = eventObject.getLong("homeTerminalDate");
								eventCodeDescription = databaseHelper.getEventCodeDescription(eventType, eventCode);
								// Each piece becomes its own entry, with type fixed to 1 and its
								// own code and start. The edit and sync fields are shared with the
								// parent row.
								columnNames.add("1" + "`" + eventCode + "`" + (startTime) + "`" + (eventCodeDescription != null ? eventCodeDescription : "0") + "`" + (new Date(startTime)) + "`" + ddsEdiStatus + "`" + dlSyncStatus + "`" + logSyncStatus);
							}
						} catch (JSONException e) {
							ErrorLogger.logError(e);
						}
					}
				} else
					columnNames.add(eventType + "`" + eventCode + "`" + (startTime) + "`" + (eventCodeDescription != null ? eventCodeDescription : "0") + "`" + (new Date(startTime)) + "`" + ddsEdiStatus + "`" + dlSyncStatus + "`" + logSyncStatus);
			}
			cursor.moveToNext();
		}
		cursor.close();
		Log.i(EldHelper.logTag, "Exiting EventDbHandler - initHoursOfServiceLog");
	}


	/**
	 * For each value, looks for an st_event_log_el row with that eventSeqId whose syncStatus is
	 * neither pending nor error. When none exists, it deletes the event_log_edit_history row whose
	 * id equals the value. The try-with-resources closes the database at the end; until then,
	 * deleteEditedEventHistory reuses the same open handle.
	 */
	private void checkEventsExist(ArrayList<String> eventSeqIds) {
		Cursor cursor = null;
		try (SQLiteDatabase db = getReadableDatabase()) {
			for (int i = 0; i < eventSeqIds.size(); i++) {
				// The same cursor variable is reused on each pass and closed inside the loop. The
				// finally block covers a query that throws part-way through.
				cursor = db.query("st_event_log_el", new String[]{"eventSeqId"}, "eventSeqId=? AND syncStatus NOT IN(?,?)", new String[]{eventSeqIds.get(i), "pending", "error"}, null, null, null);
				// Both tests are true only for an empty result, so a single matching row keeps the
				// history row.
				if (cursor.getCount() <= 0 && !cursor.moveToFirst()) {
					deleteEditedEventHistory(eventSeqIds.get(i));
				}
				cursor.close();
			}
		} catch (SQLException e) {
			ErrorLogger.logError(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Inserts one pending history row per split piece. It does this by overwriting fields of the
	 * same eventObject and handing it to insertSplitInfo each time. eventSeqId is forced to "0",
	 * which is how getSplitList and getRemainingSyncCount tell pieces apart from their parent row.
	 * The result reflects only the last piece, and an empty array returns false.
	 */
	private boolean saveSplitDetails(JSONArray splitArray, JSONObject eventObject) {
		boolean result = false;
		if (splitArray.length() != 0) {
			for (int i = 0; i < splitArray.length(); i++) {
				try {
					JSONObject splitObject = splitArray.getJSONObject(i);
					eventObject.put("eventSeqId", "0");
					eventObject.put("eventCode", splitObject.getString("eventCode"));
					eventObject.put("eventDateTime", splitObject.getString("eventDateTime"));
					eventObject.put("homeTerminalTime", splitObject.getString("homeTerminalTime"));
					// Putting null removes the key in org.json. A piece without a location
					// therefore stores NULL instead of the previous piece's value.
					eventObject.put("locationDescription", splitObject.has("locationDescription") ? splitObject.getString("locationDescription") : null);
					eventObject.put("eventComments", splitObject.has("eventComments") ? splitObject.getString("eventComments") : null);
					// Each successful insert also starts a sync inside insertSplitInfo, so n
					// pieces can trigger n syncs.
					result = insertSplitInfo(eventObject) > 0;
				} catch (JSONException e) {
					ErrorLogger.logError(e);
					result = false;
				}
			}
		}
		Log.d(EldHelper.logTag, "saveSplitDetails Result: " + result);
		return result;
	}

	/**
	 * Confirms one uploaded split piece. The history row named by eventSeqTempId is marked
	 * complete and given the server's eventSeqId. Then the newest complete history row for that id
	 * is copied into st_event_log_el. Returns the insert result, or the update result when no
	 * history row could be read back.
	 */
	private boolean updateSplitEventLog(JSONObject splitObject, int index) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("syncStatus", "complete");
			cv.put("eventSeqId", splitObject.getString("eventSeqId"));
			// eventSeqTempId carries the history row's own id, as getSplitList and
			// getEditHistoryLogData set it.
			boolean updated = database.update("event_log_edit_history", cv, "id=?", new String[]{splitObject.getString("eventSeqTempId")}) > 0;
			Log.d(EldHelper.logTag, "Split event log " + index + " update in history table Result: " + updated);
			if (updated) {
				// This read closes the shared handle through its try-with-resources;
				// insertEventLog opens it again before writing.
				JSONObject eventDetails = getEventDetailsByEventSeqId(splitObject.getString("eventSeqId"));
				if (eventDetails != null) {
					Log.d(EldHelper.logTag, "getEventDetailsByEventSeqId " + index + " Result: " + eventDetails.toString());
					boolean inserted = insertEventLog(eventDetails);
					Log.d(EldHelper.logTag, "Split event log " + index + " insert in event table Result: " + inserted);
					return inserted;
				}
			}
			return updated;
		} catch (JSONException | SQLiteException e) {
			ErrorLogger.logError(e);
			return false;
		}
	}

	/**
	 * Adds to eventObject an eventLog JSON text listing the pending split pieces (eventSeqId 0,
	 * editType "split-" + splitId), ordered by homeTerminalTime. Each piece carries
	 * eventSeqTempId, its history id. eventComments is removed from the object first. The same
	 * object is returned, mutated; when no piece matches, it has no eventLog key. The database is
	 * closed in finally, which also closes it for the caller.
	 */
	private JSONObject getSplitList(JSONObject eventObject, String splitId) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = null;
		try {
			eventObject.remove("eventComments");
			// This formatted text is only written to the log; the query that runs below matches
			// editType exactly.
			String query = String.format("SELECT * FROM %s WHERE %s=? AND %s=? AND %s LIKE%s ORDER BY %s",
					"event_log_edit_history", "eventSeqId", "syncStatus", "editType",
					"%split-" + splitId + "%", "homeTerminalTime");
			Log.d(EldHelper.logTag, "getSplitList query: " + query);
			cursor = database.query("event_log_edit_history", null, "eventSeqId=? AND syncStatus=? AND editType=? ",
					new String[]{"0", "pending", "split-" + splitId}, null, null, "homeTerminalTime");
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				JSONArray eventLogArray = new JSONArray();
				do {
					JSONObject splitObject = new JSONObject();
					// Row ids are read as strings, matching how processEditRequest and
					// updateSplitEventLog later look them up with "id=?".
					splitObject.put("eventSeqTempId", cursor.getString(cursor.getColumnIndex("id")));
					splitObject.put("eventDateTime", cursor.getString(cursor.getColumnIndex("eventDateTime")));
					splitObject.put("homeTerminalDate", cursor.getString(cursor.getColumnIndex("homeTerminalTime")));
					splitObject.put("eventCode", cursor.getString(cursor.getColumnIndex("eventCode")));
					splitObject.put("locationDescription", cursor.getString(cursor.getColumnIndex("locationDescription")));
					splitObject.put("eventComments", cursor.getString(cursor.getColumnIndex("eventComments")));
					eventLogArray.put(splitObject);
				} while (cursor.moveToNext());
				// The list is stored as text rather than as a nested array, which is why
				// initHoursOfServiceLog and processEditRequest parse it again.
				eventObject.put("eventLog", eventLogArray.toString());
			}
		} catch (JSONException | SQLiteException e) {
			// The history table may be missing; create it before logging the error
			database.execSQL("CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");
			ErrorLogger.logError(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			database.close();
		}
		Log.d(EldHelper.logTag, "getSplitList Result: " + eventObject.toString());
		return eventObject;
	}

    /**
     * Marks one history row as error. The pending-only queries (getEditHistoryLogData,
     * hasAnyEditHistory, getRemainingSyncCount) then no longer pick it up, while clearAllEventData
     * still keeps it. logPrefix only labels the log line.
     */
    private void updateEditHistorySyncError(String id, String logPrefix) {
        ContentValues values = new ContentValues();
        try (SQLiteDatabase sqLiteDatabase = this.getWritableDatabase()) {
            values.put("syncStatus", "error");

            long i = sqLiteDatabase.update("event_log_edit_history", values, "id=?",
                    new String[]{id});
            Log.d(EldHelper.logTag, logPrefix + "-->updateEditHistoryData-->" + i);
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Reassigns an event row that has not been synced yet. The user becomes the current loginId,
     * modifiedBy and modifiedAt are stamped, the comment is stored, and the row stays pending, so
     * the pending sync picks it up. Returns true when a row with the given eventSeqId was updated.
     */
    private boolean assignUnidentifiedLog(JSONObject eventObject, String eventComments) {
        ContentValues values = new ContentValues();
        boolean result = false;
        try (SQLiteDatabase sqLiteDatabase = this.getWritableDatabase()) {
            Calendar calendar = Calendar.getInstance();
            values.put("user", appController.getAppConfig().getString("loginId"));
            values.put("modifiedBy", appController.getAppConfig().getString("loginId"));
            // Stored as a millisecond number from the device clock, not shifted by the home
            // terminal offset.
            values.put("modifiedAt", calendar.getTimeInMillis());
            values.put("eventComments", eventComments);
            values.put("syncStatus", "pending");

            long d = sqLiteDatabase.update("st_event_log_el", values, "eventSeqId =?"
                    , new String[]{eventObject.getString("eventSeqId")});
            if (d > 0) result = true;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "assignUnidentifiedLogs::Result-->" + result);
        return result;
    }

    /**
     * Writes one pending event_log_edit_history row from the JSON keys that exist; an absent key
     * becomes NULL. createdBy and modifiedBy both take the user value. Returns the new row id, or
     * 0 on a JSON or SQLite error, and starts a sync when the id is positive.
     */
    private long insertSplitInfo(JSONObject jsonObject) {

        long i = 0;

        try (SQLiteDatabase sqLiteDatabase = this.getWritableDatabase()) {

            ContentValues values = new ContentValues();

            values.put("eventSeqId", jsonObject.has("eventSeqId") ? jsonObject.getString("eventSeqId") : null);
            values.put("user", jsonObject.has("user") ? jsonObject.getString("user") : null);
            values.put("ssid", jsonObject.has("ssid") ? jsonObject.getString("ssid") : null);
            values.put("vin", jsonObject.has("vin") ? jsonObject.getString("vin") : null);
            values.put("eventResequenceId", jsonObject.has("eventResequenceId") ? jsonObject.getString("eventResequenceId") : null);
            values.put("recordStatus", jsonObject.has("recordStatus") ? jsonObject.getString("recordStatus") : null);
            values.put("recordOrigin", jsonObject.has("recordOrigin") ? jsonObject.getString("recordOrigin") : null);
            values.put("eventType", jsonObject.has("eventType") ? jsonObject.getString("eventType") : null);
            values.put("eventDateTime", jsonObject.has("eventDateTime") ? jsonObject.getString("eventDateTime") : null);
            values.put("homeTerminalTime", jsonObject.has("homeTerminalTime") ? jsonObject.getString("homeTerminalTime") : null);
            values.put("vehicleMiles", jsonObject.has("vehicleMiles") ? jsonObject.getString("vehicleMiles") : null);
            values.put("vehicleSpeed", jsonObject.has("vehicleSpeed") ? jsonObject.getString("vehicleSpeed") : null);
            values.put("vehicleHours", jsonObject.has("vehicleHours") ? jsonObject.getString("vehicleHours") : null);
            values.put("engineTime", jsonObject.has("engineTime") ? jsonObject.getString("engineTime") : null);
            values.put("latitude", jsonObject.has("latitude") ? jsonObject.getString("latitude") : null);
            values.put("longitude", jsonObject.has("longitude") ? jsonObject.getString("longitude") : null);
            values.put("distanceCordinates", jsonObject.has("distanceCordinates") ? jsonObject.getString("distanceCordinates") : null);
            values.put("malFuncIndicator", jsonObject.has("malFuncIndicator") ? jsonObject.getString("malFuncIndicator") : null);
            values.put("malFunctionDiagnoseStat", jsonObject.has("malFunctionDiagnoseStat") ? jsonObject.getString("malFunctionDiagnoseStat") : null);
            values.put("ddeIndicator", jsonObject.has("ddeIndicator") ? jsonObject.getString("ddeIndicator") : null);
            values.put("locationDescription", jsonObject.has("locationDescription") ? jsonObject.getString("locationDescription") : null);
            values.put("checkSumValue", jsonObject.has("checkSumValue") ? jsonObject.getString("checkSumValue") : null);
            values.put("shippingNumber", jsonObject.has("shippingNumber") ? jsonObject.getString("shippingNumber") : null);
            values.put("activeStatus", jsonObject.has("activeStatus") ? jsonObject.getString("activeStatus") : null);
            values.put("createdAt", jsonObject.has("createdAt") ? jsonObject.getString("createdAt") : null);
            values.put("modifiedAt", jsonObject.has("modifiedAt") ? jsonObject.getString("modifiedAt") : null);
            values.put("createdBy", jsonObject.has("user") ? jsonObject.getString("user") : null);
            values.put("modifiedBy", jsonObject.has("user") ? jsonObject.getString("user") : null);
            values.put("companyId", jsonObject.has("companyId") ? jsonObject.getString("companyId") : null);
            values.put("modelnmake", jsonObject.has("modelnmake") ? jsonObject.getString("modelnmake") : null);
            values.put("osversion", jsonObject.has("osversion") ? jsonObject.getString("osversion") : null);
            values.put("firmwareVersion", jsonObject.has("firmwareVersion") ? jsonObject.getString("firmwareVersion") : null);
            values.put("timeZone", jsonObject.has("timeZone") ? jsonObject.getString("timeZone") : null);
            values.put("timeZoneId", jsonObject.has("timeZoneId") ? jsonObject.getString("timeZoneId") : null);
            values.put("accumEngineHours", jsonObject.has("accumEngineHours") ? jsonObject.getString("accumEngineHours") : null);
            values.put("accumEngineMiles", jsonObject.has("accumEngineMiles") ? jsonObject.getString("accumEngineMiles") : null);
            values.put("malFuncDesc", jsonObject.has("malFuncDesc") ? jsonObject.getString("malFuncDesc") : null);
            values.put("certificationDate", jsonObject.has("certificationDate") ? jsonObject.getString("certificationDate") : null);
            values.put("eventCode", jsonObject.has("eventCode") ? jsonObject.getString("eventCode") : null);
            values.put("eventComments", jsonObject.has("eventComments") ? jsonObject.getString("eventComments") : null);
            // editType links the row to its parent. For split pieces it is "split-" plus the
            // parent's eventSeqId, which getSplitList searches for.
            values.put("editType", jsonObject.has("editType") ? jsonObject.getString("editType") : null);
            // Every history row starts as pending; the sync outcome later turns it into complete
            // or error.
            values.put("syncStatus", "pending");

            // insert returns -1 on failure, and the i > 0 check below treats that like the error
            // case.
            i = sqLiteDatabase.insert("event_log_edit_history", null, values);
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
            i = 0;
        }
        if (i > 0)
            appController.initiateSyncProcess();
        Log.d(EldHelper.logTag, "insertSplitInfo Result: " + i);
        return i;
    }

    /**
     * Hides an event by setting activeStatus to "0". The hours-of-service, day-start, event-list
     * and load-sheet queries read only rows with activeStatus 1. Returns true when a row matched,
     * and leaves the database open.
     */
    private boolean deactivateEventLog(String eventSeqId) {

        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("activeStatus", "0");

        long i = sqLiteDatabase.update("st_event_log_el", values, "eventSeqId=?",
                new String[]{eventSeqId});


        return i > 0;
    }

    // Latest completed edit-history row of the event; blank and "null" columns are skipped
    private JSONObject getEventDetailsByEventSeqId(String eventSeqId) {
        JSONObject jsonObject = null;
        Cursor cursor = null;
        try (SQLiteDatabase db = getReadableDatabase()) {
            // Only complete history rows count, and of those the one with the greatest modifiedAt.
            // updateEventLog and updateDeletedEventLog stamp modifiedAt just before calling this,
            // so their own row is the one picked.
            cursor = db.query("event_log_edit_history", null,
                    "eventSeqId=? AND syncStatus=?", new String[]{eventSeqId, "complete"}, null, null,
                    "modifiedAt desc", "1");

            JSONObject rowObject = null;
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    rowObject = new JSONObject();

                    for (int i = 0; i < cursor.getColumnCount(); i++) {
                        // Each column is read back by name through getColumnIndex, and every value
                        // is taken as a string.
                        String columnValue = cursor.getString(cursor.getColumnIndex(cursor.getColumnName(i)));

                        // Dropping empty and "null" values keeps them from overwriting real data.
                        // insertEventLog and updateDsInEventLog treat a missing key as NULL or as
                        // no change.
                        if (columnValue != null && !columnValue.equals("null") && !columnValue.isEmpty()
                                && !columnValue.equals("") && columnValue.trim().length() > 0)
                            rowObject.put(cursor.getColumnName(i), columnValue);
                    }
                }
            }
            // Stays null when no row matched, and also when an exception was thrown during the
            // read.
            jsonObject = rowObject;
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Log.d(EldHelper.logTag, "getEventDetailsByEventSeqId--> " + (jsonObject != null ? jsonObject.toString() : "null"));
        return jsonObject;
    }

    /**
     * Applies a completed edit to its event row. Only eventCode, locationDescription and user are
     * copied, and each only when non-empty. A user change also stamps modifiedBy and modifiedAt.
     * Returns true when the row with the object's eventSeqId was updated, and leaves the database
     * open.
     */
    private boolean updateDsInEventLog(JSONObject object) {
        SQLiteDatabase sqLiteDatabase = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        boolean result = false;
        try {
            if (object.has("eventCode")
                    && object.getString("eventCode") != null
                    && !object.getString("eventCode").equals("")
                    && !object.getString("eventCode").isEmpty()) {
                Log.d(EldHelper.logTag, "Entering eventCode: " + object.getString("eventCode"));
                values.put("eventCode", object.getString("eventCode"));
            }

            if (object.has("locationDescription")
                    && object.getString("locationDescription") != null
                    && !object.getString("locationDescription").equals("")
                    && !object.getString("locationDescription").isEmpty()) {
                Log.d(EldHelper.logTag, "Entering locationDescription: " + object.getString("locationDescription"));
                values.put("locationDescription", object.getString("locationDescription"));
            }

            if (object.has("user")
                    && object.getString("user") != null
                    && !object.getString("user").equals("")
                    && !object.getString("user").isEmpty()) {
                Log.d(EldHelper.logTag, "Entering userName: " + object.getString("user"));
                values.put("user", object.getString("user"));
                values.put("modifiedBy", object.getString("user"));
                Calendar calendar = Calendar.getInstance();
                values.put("modifiedAt", calendar.getTimeInMillis());
            }
            // eventSeqId must be present; without it getString throws, the catch logs the error,
            // and false is returned.
            if (sqLiteDatabase.update("st_event_log_el", values, "eventSeqId=?", new String[]{object.getString("eventSeqId")}) > 0)
                result = true;
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
        Log.d(EldHelper.logTag, "updateDsInEventLog Result: " + result);
        return result;
    }

    /**
     * True when an unsent edit of this event is waiting. For example, eventSeqId 3
     * matches editType "dutyStatus-3".
     */
    private boolean hasEditHistory(long eventSeqId) {
        // The readable handle is closed in finally, which also closes it for any caller holding
        // the same shared database.
        SQLiteDatabase sqLiteDatabase = this.getReadableDatabase();
        boolean result = false;


        // Kept for the catch below. A failing query is taken to mean the history table is missing,
        // so the table is created and false is returned.
        String tableCreateQuery = "CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);";

        Cursor cursor = null;

        try {
            cursor = sqLiteDatabase.query("event_log_edit_history", null,
                    "syncStatus=? AND editType =? ", new String[]{"pending", "dutyStatus-" + eventSeqId},
                    null, null, null);

            // Any count above zero means true; the rows themselves are not read.
            if (cursor.getCount() > 0) result = true;
        } catch (SQLiteException sqLiteException) {
            sqLiteDatabase.execSQL(tableCreateQuery);
            ErrorLogger.logError(sqLiteException);
        } finally {
            if (cursor != null)
                cursor.close();
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "hasEditHistory Result: " + result);
        return result;
    }

    /**
     * Maps event codes "1" to "4" to display names. Any other code gives null, and a null code
     * throws NullPointerException because the switch is on a String.
     */
    private String getDutyStatusName(String code) {

        String dutyName = null;

        switch (code) {
            case "1":
                dutyName = "Off Duty";
                break;
            case "2":
                dutyName = "Sleeper Berth";
                break;
            case "3":
                dutyName = "Driving";
                break;
            case "4":
                dutyName = "ODND";
                break;
        }
        return dutyName;
    }


// Database helper for event logs and their edit history.
    /**
     * Inserts the event log in database
     *
     * @param singleEvent JSONObject
     * @return boolean True-If success. False-If failure
     */
    private boolean insertEventLog(JSONObject singleEvent) {
        // The result starts as true and turns false only when the insert returns -1 or an
        // exception is thrown.
        boolean isSuccess = true;
        try (SQLiteDatabase database = EventDbHandler.this.getWritableDatabase()) {
            ContentValues values = new ContentValues();
            values.put("eventSeqId", singleEvent.has("eventSeqId") ? singleEvent.getString("eventSeqId") : null);
            values.put("user", singleEvent.has("user") ? singleEvent.getString("user") : null);
            values.put("ssid", singleEvent.has("ssid") ? singleEvent.getString("ssid") : null);
            values.put("vin", singleEvent.has("vin") ? singleEvent.getString("vin") : null);
            values.put("eventResequenceId", singleEvent.has("eventResequenceId") ? singleEvent.getString("eventResequenceId") : null);
            values.put("recordStatus", singleEvent.has("recordStatus") ? singleEvent.getString("recordStatus") : null);
            values.put("recordOrigin", singleEvent.has("recordOrigin") ? singleEvent.getString("recordOrigin") : null);
            values.put("eventType", singleEvent.has("eventType") ? singleEvent.getString("eventType") : null);
            values.put("eventCode", singleEvent.has("eventCode") ? singleEvent.getString("eventCode") : null);
            values.put("eventDateTime", singleEvent.has("eventDateTime") ? singleEvent.getString("eventDateTime") : null);
            values.put("homeTerminalTime", singleEvent.has("homeTerminalTime") ? singleEvent.getString("homeTerminalTime") : null);
            values.put("vehicleMiles", singleEvent.has("vehicleMiles") ? singleEvent.getString("vehicleMiles") : null);
            values.put("vehicleSpeed", singleEvent.has("vehicleSpeed") ? singleEvent.getString("vehicleSpeed") : null);
            values.put("vehicleHours", singleEvent.has("vehicleHours") ? singleEvent.getString("vehicleHours") : null);
            values.put("engineTime", singleEvent.has("engineTime") ? singleEvent.getString("engineTime") : null);
            values.put("latitude", singleEvent.has("latitude") ? singleEvent.getString("latitude") : null);
            values.put("longitude", singleEvent.has("longitude") ? singleEvent.getString("longitude") : null);
            values.put("distanceCordinates", singleEvent.has("distanceCordinates") ? singleEvent.getString("distanceCordinates") : null);
            values.put("malFuncIndicator", singleEvent.has("malFuncIndicator") ? singleEvent.getString("malFuncIndicator") : null);
            values.put("malFunctionDiagnoseStat", singleEvent.has("malFunctionDiagnoseStat") ? singleEvent.getString("malFunctionDiagnoseStat") : null);
            values.put("ddeIndicator", singleEvent.has("ddeIndicator") ? singleEvent.getString("ddeIndicator") : null);
            values.put("eventComments", singleEvent.has("eventComments") ? singleEvent.getString("eventComments") : null);
            values.put("locationDescription", singleEvent.has("locationDescription") ? singleEvent.getString("locationDescription") : null);
            values.put("checkSumValue", singleEvent.has("checkSumValue") ? singleEvent.getString("checkSumValue") : null);
            values.put("shippingNumber", singleEvent.has("shippingNumber") ? singleEvent.getString("shippingNumber") : null);
            values.put("activeStatus", singleEvent.has("activeStatus") ? singleEvent.getString("activeStatus") : null);
            values.put("createdAt", singleEvent.has("createdAt") ? singleEvent.getString("createdAt") : null);
            values.put("modifiedAt", singleEvent.has("modifiedAt") ? singleEvent.getString("modifiedAt") : null);
            // createdBy and modifiedBy are both taken from the user key; the event's own createdBy
            // and modifiedBy keys are not read.
            values.put("createdBy", singleEvent.has("user") ? singleEvent.getString("user") : null);
            values.put("modifiedBy", singleEvent.has("user") ? singleEvent.getString("user") : null);
            values.put("companyId", singleEvent.has("companyId") ? singleEvent.getString("companyId") : null);
            values.put("modelnmake", singleEvent.has("modelnmake") ? singleEvent.getString("modelnmake") : null);
            values.put("osversion", singleEvent.has("osversion") ? singleEvent.getString("osversion") : null);
            values.put("firmwareVersion", singleEvent.has("firmwareVersion") ? singleEvent.getString("firmwareVersion") : null);
            values.put("timeZone", singleEvent.has("timeZone") ? singleEvent.getString("timeZone") : null);
            values.put("timeZoneId", singleEvent.has("timeZoneId") ? singleEvent.getString("timeZoneId") : null);
            values.put("accumEngineHours", singleEvent.has("accumEngineHours") ? singleEvent.getString("accumEngineHours") : null);
            values.put("accumEngineMiles", singleEvent.has("accumEngineMiles") ? singleEvent.getString("accumEngineMiles") : null);
            values.put("malFuncDesc", singleEvent.has("malFuncDesc") ? singleEvent.getString("malFuncDesc") : null);
            values.put("certificationDate", singleEvent.has("certificationDate") ? singleEvent.getString("certificationDate") : null);
            // Stored as complete, so the pending lookups in this class, such as
            // insertDutyStatusEvent's maximum and isSynced, skip this row.
            values.put("syncStatus", "complete");
            long id = database.insert("st_event_log_el", null, values);
            // insert returns -1 when SQLite rejects the row, for example on a duplicate key, and
            // that counts as failure.
            if (id <= 0)
                isSuccess = false;
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * get duty status name from its value
     *
     * @param statusValue String
     * @return String
     */
    private String getShortDutyStatusName(String statusValue) {
        String returnValue = null;
        // Same mapping as getDutyStatusName, except that code 2 is shortened to "SB". Other codes
        // give null, and a null value throws in the switch.
        switch (statusValue) {
            case "1":
                returnValue = "Off Duty";
                break;
            case "2":
                returnValue = "SB";
                break;
            case "3":
                returnValue = "Driving";
                break;
            case "4":
                returnValue = "ODND";
                break;
        }
        return returnValue;
    }

    /**
     * @param homeTerminalTime long
     * @return boolean
     */
    private boolean hasNextEventLog(long homeTerminalTime) {
        boolean result = false;
        Cursor cursor = null;
        SQLiteDatabase database = this.getReadableDatabase();
        try {
            String userId = appController.getAppConfig().getString("loginId");
            // Looks for at least one active type-1 event of the current user at or after the given
            // time. getEventLogList passes the start of the next day to learn whether the day's
            // last status is followed by a later one. The database is left open.
            cursor = database.query(
                    "st_event_log_el", null,
                    "homeTerminalTime" + ">=? AND activeStatus=? AND eventType=? AND user=?",
                    new String[]{String.valueOf(homeTerminalTime), "1", "1", userId},
                    null, null, "homeTerminalTime ASC ", "1");
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        Log.d(EldHelper.logTag, "hasNextEventLog-->Param: " + homeTerminalTime + "; Result: " + result);
        return result;
    }

    /**
     * Checks whether the current status is synced to server or not
     *
     * @return boolean True - If any status details is pending
     * False - If all the status details is synced to server
     */
    private boolean isSynced(JSONObject data) {
        boolean result = true;
        Cursor cursor = null;
        SQLiteDatabase database = null;
        try {
            database = this.getReadableDatabase();
            // Returns true only while the event row is still pending. saveUnidentifiedLogs uses
            // that to choose between changing the row in place and filing an edit request.
            cursor = database.query("st_event_log_el", null,
                    "eventSeqId" + "=? AND syncStatus=?",
                    new String[]{data.getString("eventSeqId"), "pending"},
                    null, null, null, "1");
            if (cursor.getCount() <= 0) {
                result = false;
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
            // A failed query or a missing eventSeqId also gives false, which sends
            // saveUnidentifiedLogs down the edit-request path.
            result = false;
        } finally {
            if (database != null)
                database.close();
            if (cursor != null && !cursor.isClosed())
                cursor.close();
        }
        Log.d(EldHelper.logTag, "isSynced::Result-->" + result);
        return result;
    }

    /**
     * get origin name from its value
     *
     * @param originValue String
     * @return String
     */
    private String getRecordOriginName(String originValue) {
        String result = null;
        // Returns null for any code outside "1" to "4"; a null code throws inside the switch.
        switch (originValue) {
            case "1":
                result = "Automatic";
                break;
            case "2":
                result = "Driver";
                break;
            case "3":
                result = "Edited By Driver";
                break;
            case "4":
                result = "Unidentified Profile";
                break;
        }
        return result;
    }

    /**
     * Returns the newest request for one event by createdAt, whatever its syncStatus, shaped like
     * the sync payload. "type" comes from the editType prefix, so "split-42" gives "split";
     * eventSeqId, eventSeqTempId and eventComments are added. A split adds its pending pieces
     * through getSplitList, a dutyStatus adds a non-blank code and location, and a delete adds a
     * message. Returns null when the event has no request. The database is closed in finally.
     */
    private JSONObject getEditHistoryLogDataById(long eventId) {
        JSONObject result = null;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "event_log_edit_history", null, "(editType=? OR editType=? OR editType=? )",
                    new String[]{
                            "split-" + eventId,
                            "dutyStatus-" + eventId,
                            "delete-" + eventId
                    },
                    null, null, "createdAt desc");
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = new JSONObject();
                // Splitting on "-" and taking the first part keeps only the prefix; the number
                // after it is the eventSeqId.
                String editType = cursor.getString(cursor.getColumnIndex("editType")).split("-")[0];
                result.put("type", editType);
                switch (editType) {
                    case "split":
                        // getSplitList removes eventComments, but the puts below run after it and
                        // restore the key on the returned object.
                        result = getSplitList(result, cursor.getString(cursor.getColumnIndex("eventSeqId")));
                        break;
                    case "dutyStatus":
                        String eventCode = cursor.getString(cursor.getColumnIndex("eventCode"));
                        if (eventCode != null && eventCode.trim().length() > 0)
                            result.put("eventCode", eventCode);
                        String lDesc = cursor.getString(cursor.getColumnIndex("locationDescription"));
                        if (lDesc != null && lDesc.trim().length() > 0)
                            result.put("locationDescription", lDesc);
                        break;
                    case "delete":
                        result.put("delete", "This log has been deleted.");
                        break;
                }
                // Added for every type, so the object carries the history row id that
                // processEditRequest needs to mark it on failure.
                result.put("eventSeqId", cursor.getString(cursor.getColumnIndex("eventSeqId")));
                result.put("eventSeqTempId", cursor.getString(cursor.getColumnIndex("id")));
                result.put("eventComments", cursor.getString(cursor.getColumnIndex("eventComments")));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            database.close();
        }
        Log.d(EldHelper.logTag, "getEditHistoryLogDataById Result: " + result);
        return result;
    }

    /**
     * Deletes one history row by id without closing the database, so checkEventsExist can keep
     * using its open handle.
     */
    private void deleteEditedEventHistory(String recordId) {
        try {
            SQLiteDatabase database = getReadableDatabase();
            long result = database.delete("event_log_edit_history", "id=?", new String[]{recordId});
            Log.d(EldHelper.logTag, "deleteEditedEventHistory-->Result: " + result);
        } catch (SQLException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Like hasEditHistory, but it also counts pending split and delete requests. Returns true when
     * any pending history row has editType split-, dutyStatus- or delete- followed by the id. On a
     * query error, the table is created and false is returned. The database is closed in finally.
     */
    private boolean hasAnyEditHistory(long id) {
        boolean hasValue = false;
        SQLiteDatabase database = getReadableDatabase();
        Cursor cursor = null;
        String query = "CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, " +
                "eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, " +
                "vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, " +
                "malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, " +
                "checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, " +
                "companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, " +
                "accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);";
        try {
            cursor = database.query(
                    "event_log_edit_history", null,
                    "syncStatus=? AND (editType =? OR editType =? OR editType=? )",
                    new String[]{
                            "pending",
                            "split-" + id,
                            "dutyStatus-" + id,
                            "delete-" + id
                    },
                    null, null, null);
            if (cursor.getCount() > 0)
                hasValue = true;
        } catch (SQLiteException e) {
            database.execSQL(query);
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            database.close();
        }
        Log.d(EldHelper.logTag, "hasEditHistory Result: " + hasValue);
        return hasValue;
    }

    /**
     * Marks every history row whose eventSeqId equals the id as error. Split pieces carry
     * eventSeqId 0, so they are left alone here; processEditRequest marks each of them by its own
     * id.
     */
    private void updateParentLog(String id) {
        ContentValues values = new ContentValues();
        try (SQLiteDatabase database = getWritableDatabase()) {
            values.put("syncStatus", "error");
            long result = database.update(
                    "event_log_edit_history",
                    values,
                    "eventSeqId=?", new String[]{id}
            );
            Log.d(EldHelper.logTag,
                    "Split-->updateParentLog-->" + result
            );
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Writes the pending row with the highest eventSeqId to the log, for tracing after
     * insertDutyStatusEvent. dumpCursorToString prints every row regardless of cursor position, so
     * moveToLast only moves within the single row. The database is left open.
     */
    private void logLastPendingEvent() {
        SQLiteDatabase db1 = getReadableDatabase();
        Cursor cEl = db1.query(
                "st_event_log_el",
                null,
                "syncStatus =?",
                new String[]{"pending"},
                null,
                null,
                "eventSeqId desc",
                "1");
        cEl.moveToLast();
        Log.d(EldHelper.logTag, "Event Data-->" + DatabaseUtils.dumpCursorToString(cEl));
        cEl.close();
    }


    /**
     * Returns the event code of the current user's latest type-1 event by homeTerminalTime,
     * including inactive rows. Returns 0 when there is no such event or a query fails. Closing the
     * cursor twice has no further effect.
     */
    public int getLastDutyStatus() {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - getLastDutyStatus");
        SQLiteDatabase db1 = getReadableDatabase();
        JSONObject configObj = appController.getAppConfig();
        int eventCode = 0;
        Cursor mCursor = null;
        try {
            mCursor = db1.query("st_event_log_el",
                    new String[]{"eventCode", "homeTerminalTime"},
                    "eventType =? and user =?",
                    new String[]{String.valueOf(1), configObj.getString("loginId")},
                    null, null,
                    "homeTerminalTime DESC",
                    "1");
            if (mCursor.getCount() > 0 && mCursor.moveToFirst()) {
                eventCode = mCursor.getInt(mCursor.getColumnIndex("eventCode"));
                mCursor.close();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } finally {
            if (mCursor != null) {
                mCursor.close();
            }
        }
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - getLastDutyStatus");
        return eventCode;
    }

    // Counts the diagnose states that were raised (code 1 or 3) and not cleared afterwards.
    public int countMalfunctionDiagnoses(boolean isMalfunction) {
        int count = 0;
        Cursor cursor = null;
        ArrayList<String> codeAL = null;
        SQLiteDatabase checkConnectionSqLiteDB = getReadableDatabase();
        try {
            // Type-7 rows with codes 1 and 2 when isMalfunction is set, otherwise codes 3 and 4.
            // They are read oldest first, so a later row overrides an earlier one for the same
            // status.
            cursor = checkConnectionSqLiteDB.query("st_event_log_el", new String[]{"eventCode", "malFunctionDiagnoseStat"},
                    "eventType =? and (eventCode =? or eventCode =?)",
                    new String[]{"7", (isMalfunction ? "1" : "3"), (isMalfunction ? "2" : "4")},
                    null, null, "homeTerminalTime", null);
            // From the before-first position this lands on the first row, the same as moveToFirst.
            cursor.moveToNext();
            if (cursor.getCount() > 0) {
                codeAL = new ArrayList<>();
                for (int i = 0; i < cursor.getCount(); i++) {
                    // A raise adds the row's diagnose status once, and a clearing row removes it.
                    // Example: raise "A", raise "B", clear "A" leaves {"B"}, so 1 is returned. A
                    // second raise of "B" would not be counted twice.
                    if (cursor.getString(0).equals("1") || cursor.getString(0).equals("3")) {
                        if (!codeAL.contains(cursor.getString(1))) {
                            codeAL.add(cursor.getString(1));
                        }
                    } else if (codeAL.contains(cursor.getString(1))) {
                        codeAL.remove(cursor.getString(1));
                    }

                    cursor.moveToNext();
                }
                // Stays 0 when no rows match or the query fails.
                count = codeAL.size();
            }
        } catch (Exception ex) {
            ErrorLogger.logError(ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;

    }


    // Midnight (UTC) of the day that lies numOfDays - 1 days before the given time.
    public long getStartOfDayMillis(long timestamp, int numOfDays) {
        // Example: timestamp 190,800,000 (two days and five hours) with numOfDays 2 goes back one
        // day to 104,400,000, then rounds down to 86,400,000. numOfDays 1 keeps the same day, and
        // 0 moves forward one day.
        long timestampLocal = timestamp - ((numOfDays - 1) * 86400000L);
        return timestampLocal - (timestampLocal % 86400000L);
    }

    /**
     * Sums, in milliseconds, the current user's periods with event code 3 whose start is at or
     * after startTime; getDutyStatusName names that code Driving. A period without a log_duration
     * is still open and counts up to endTime. Example: closed periods of 2 h and 1 h plus an open
     * one started 30 min before endTime give 12,600,000. The database is closed in finally.
     */
    public long getTotalMillisForDay(long startTime, long endTime) {
        Log.d(EldHelper.logTag, "getTotalHoursForDay: startTime " + startTime);
        SQLiteDatabase db = getReadableDatabase();
        long totalHours = 0L;
        Cursor totalDutyCursor = null;
        JSONObject configObj = appController.getAppConfig();
        // endTime is formatted into the SQL text, while user and startTime are bound as arguments.
        String selectQuery = String.format("SELECT  SUM(CASE WHEN (%s IS NOT NULL) THEN %s ELSE (%s - %s) END) AS %s FROM %s WHERE %s=? AND %s >=? AND %s IN(3) ", "log_duration", "log_duration", endTime, "log_start_time", "totalMillis", "st_event_log_duration_view", "user", "log_start_time", "eventCode");
        Log.d(EldHelper.logTag, "selectQuery: " + selectQuery);
        try {
            Log.d(EldHelper.logTag, "Param: startTime: " + startTime + "; loginId : " + configObj.getString("loginId"));
            totalDutyCursor = db.rawQuery(selectQuery, new String[]{configObj.getString("loginId"), String.valueOf(startTime)});
            if (totalDutyCursor != null) {
                if (totalDutyCursor.moveToFirst()) {
                    totalHours = totalDutyCursor.getLong(totalDutyCursor.getColumnIndex("totalMillis"));
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (totalDutyCursor != null) {
                totalDutyCursor.close();
            }
            db.close();
        }
        Log.d(EldHelper.logTag, "getTotalHoursForDay: " + "totalMillis " + totalHours);
        return totalHours;
    }

    /**
     * Finds the latest end of a current-user period with codes 1 or 2 (Off Duty and Sleeper Berth
     * in getDutyStatusName). The period must have lasted at least weekBreakTime and either ended
     * at or after weekStartTime or still be open. An open period counts until currTime and is
     * ranked first. Returns weekStartTime when nothing qualifies, and 0 when the query or config
     * read fails. Example: with a 34 h break, a 36 h off-duty stretch ending at T returns T.
     */
    public long getWeekStartTime(long weekStartTime, long weekBreakTime, long currTime) {
        long fWeekStart = 0;
        Cursor cursor = null;
        Log.d(EldHelper.logTag, "weekStartTime: " + weekStartTime + "; weekBreakTime : " + weekBreakTime);
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();

        try {
            // The millisecond values are concatenated into the SQL, and only the user is bound;
            // all three come from long parameters.
            String query = "SELECT CASE WHEN ( log_end_time IS NOT NULL) THEN log_end_time ELSE " + currTime + " END AS log_end_time FROM st_event_log_duration_view WHERE user=? AND eventCode IN(1,2) AND(log_end_time>=" + weekStartTime + " OR log_end_time IS NULL) AND (CASE WHEN log_duration IS NOT NULL THEN (log_duration >= " + weekBreakTime + ") ELSE (" + currTime + "-log_start_time >= " + weekBreakTime + ") END) ORDER BY CASE WHEN (log_end_time IS NULL) THEN 0 ELSE 1 END, log_end_time DESC LIMIT 1";
            cursor = sqLiteDatabase.rawQuery(query, new String[]{appController.getAppConfig().getString("loginId")});
            Log.d(EldHelper.logTag, "query : " + query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    fWeekStart = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                    cursor.close();
                } else {
                    fWeekStart = 0;
                }
            }
            // A found end time of 0 is treated like no result, so the week start falls back to the
            // caller's value.
            if (fWeekStart == 0)
                fWeekStart = weekStartTime;
        } catch (SQLiteException | JSONException sqle) {
            ErrorLogger.logError(sqle);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "fWeekStart: " + fWeekStart);
        return fWeekStart;
    }

    /**
     * Finds the start of the current duty day in up to four steps. Step two takes the latest
     * qualifying code 1 or 2 break before startTime. Step three may move that to a later end found
     * in the sleeper-berth and on-duty views. Step four takes the earliest period start when
     * nothing was found. Returns 0 when all steps find nothing. The database is closed in finally.
     */
    public long getDayStartTime(long weekOffBreakTime, String startTime) {
        long dayStart = 0;
        String stepOne, stepTwo, stepThree;
        Cursor cursor = null;

        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            // Drops and rebuilds st_temp_user_logs on every call, so the snapshot always reflects
            // the current rows.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS st_temp_user_logs;");
            /*
             * STEP-ONE
             * Temporary table with user, eventCode and start time of the login user's active
             * events of type 1, ordered by home terminal time.
             * */
            String loginId = appController.getAppConfig().getString("loginId");
            // loginId is quoted by sqlEscapeString because it is inlined into the statement text
            // instead of bound.
            stepOne = String.format("CREATE TABLE IF NOT EXISTS %s AS SELECT %s, %s, %s AS %s FROM %s WHERE %s=1 AND %s=1 AND %s=%s ORDER BY %s;", "st_temp_user_logs", "user", "eventCode", "homeTerminalTime", "log_start_time", "st_event_log_el", "eventType", "activeStatus", "user", DatabaseUtils.sqlEscapeString(loginId), "homeTerminalTime");
            Log.d(EldHelper.logTag, "Step One: " + stepOne);
            sqLiteDatabase.execSQL(stepOne);

            /*
             * STEP-TWO
             * End time of the latest period with event code 1 or 2, ending at or before startTime
             * (an open period ends at startTime), that lasted at least weekOffBreakTime.
             * */
            stepTwo = "SELECT CASE WHEN (log_end_time IS NOT NULL ) THEN log_end_time ELSE " + startTime + " END log_end_time FROM st_event_log_duration_view WHERE user=? AND eventCode IN (1,2) AND (log_end_time<=" + startTime + " OR log_end_time IS NULL)  AND (CASE WHEN log_duration IS NOT NULL THEN (log_duration>=" + weekOffBreakTime + ") ELSE (" + startTime + "-log_start_time>=" + weekOffBreakTime + ") END) ORDER BY CASE WHEN (log_end_time IS NULL) THEN 0 ELSE 1 END, log_end_time DESC LIMIT 1";
            Log.d(EldHelper.logTag, "StepTWo : " + stepTwo);
            cursor = sqLiteDatabase.rawQuery(stepTwo, new String[]{loginId});
            if (cursor != null && cursor.moveToFirst()) {
                // Stays 0 when no break qualifies, so step three then scans periods starting from
                // time zero.
                dayStart = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                Log.d(EldHelper.logTag, "dayStart1: " + dayStart);
                cursor.close();
            } else
                dayStart = 0;

            /*
             * STEP-THREE
             * Second latest end time among the 8 hrs sleeper berth periods and the user's
             * 2 hrs sleeper berth or on duty periods that start at or after dayStart.
             * */
            stepThree = "SELECT log_end_time FROM st_event_log_duration_view_8_hrs_sb WHERE log_start_time >= " + String.valueOf(dayStart) + " UNION SELECT log_end_time FROM st_event_log_duration_view_2_hrs_sb_or_od WHERE user=? AND log_start_time >= " + String.valueOf(dayStart) + " ORDER BY log_end_time DESC LIMIT 1 OFFSET 1;";

            Log.d(EldHelper.logTag, "StepThree : " + stepThree);
            // UNION removes duplicate end times, and OFFSET 1 skips the newest, leaving the second
            // latest. Example: ends at 10:00, 14:00 and 20:00 give 14:00. The 8-hour view is not
            // filtered by user. When nothing is found, dayStart keeps step two's value.
            cursor = sqLiteDatabase.rawQuery(stepThree, new String[]{loginId});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dayStart = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                    Log.d(EldHelper.logTag, "dayStart2: " + dayStart);
                    cursor.close();
                }
            }
            if (dayStart == 0) {
                /*
                 * STEP-FOUR
                 * Falls back to the earliest log_start_time in the duration view.
                 * */
                String stepFour = "SELECT log_start_time FROM st_event_log_duration_view ORDER BY log_start_time ASC LIMIT 1;";
                Log.d(EldHelper.logTag, "StepFour : " + stepFour);
                // Takes the earliest start in the whole view; this query has no user filter.
                cursor = sqLiteDatabase.rawQuery(stepFour, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        dayStart = cursor.getLong(cursor.getColumnIndex("log_start_time"));
                        Log.d(EldHelper.logTag, "dayStart3: " + dayStart);
                        cursor.close();
                    }
                }
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            sqLiteDatabase.close();
        }
        Log.d(EldHelper.logTag, "dayStart4 : " + dayStart);
        return dayStart;
    }


    /**
     * Gives the next row a sequence id one above the highest pending or error row, logs it, and
     * starts a sync when a row was written. Returns true only for event types 1 and 3 once written
     * (after a retry when the sequence id was taken). Blocks the calling thread for at least one second.
     */
    public Boolean insertDutyStatusEvent(DutyStatusEvent dutyStatusEvent) throws JSONException {
        // The writable handle opened here is shared with logLastPendingEvent and with any retry,
        // and this method does not close it.
        Log.i(EldHelper.logTag, "Entering EventDbHandler - insertEventDutyStatusEds");
        SQLiteDatabase db = getWritableDatabase();

        // MAX returns exactly one row even when no pending or error row exists, and its value is
        // then NULL.
        Cursor pCursor = db.rawQuery("select max(eventSeqId) from st_event_log_el where syncStatus ='pending' or syncStatus ='error'", null);
        pCursor.moveToFirst();
        if (pCursor.getCount() == 1) {
            // Seeded only when 0. The retry below runs while the counter is still raised, so it
            // continues from the last id tried instead of reading the table again.
            if (instanceCount == 0) {
                instanceCount = pCursor.getInt(0);
            }
        }
        pCursor.close();
        String userLogin;
        // The event's own login wins unless it is null or "0"; otherwise the config's loginId is
        // used.
        if (dutyStatusEvent.getUserLogin() != null && !dutyStatusEvent.getUserLogin().equals("0")) {
            userLogin = dutyStatusEvent.getUserLogin();
        } else {
            JSONObject configObj = appController.getAppConfig();
            userLogin = configObj.getString("loginId");
        }

        ContentValues contentValues = new ContentValues();
        // Pre-increment: with a current maximum of 41, the row gets eventSeqId 42.
        contentValues.put("eventSeqId", ++instanceCount);
        contentValues.put("user", userLogin);
        contentValues.put("ssid", DutyStatusEvent.ssid);
        contentValues.put("vin", DutyStatusEvent.unusedText);
        contentValues.put("eventResequenceId", dutyStatusEvent.getEventSeqId());
        contentValues.put("recordStatus", dutyStatusEvent.getRecordStatus());
        contentValues.put("recordOrigin", dutyStatusEvent.getRecordOrigin());
        contentValues.put("eventType", dutyStatusEvent.getEventType());
        contentValues.put("eventCode", dutyStatusEvent.getEventCode());
        contentValues.put("eventDateTime", dutyStatusEvent.getEventTime());
        // Several columns are fed by getters with other names: homeTerminalTime from getEventId,
        // latitude from getLocationCode and longitude from getLocationStatus. Readers of these
        // columns depend on this pairing.
        contentValues.put("homeTerminalTime", dutyStatusEvent.getEventId());
        contentValues.put("vehicleMiles", dutyStatusEvent.getFormattedReading());
        contentValues.put("vehicleSpeed", dutyStatusEvent.getIgnitionState());
        contentValues.put("vehicleHours", dutyStatusEvent.getFormattedRpm());
        contentValues.put("engineTime", dutyStatusEvent.getEpochSeconds());
        contentValues.put("latitude", dutyStatusEvent.getLocationCode());
        contentValues.put("longitude", dutyStatusEvent.getLocationStatus());
        contentValues.put("distanceCordinates", dutyStatusEvent.getVehicleId());
        contentValues.put("malFuncIndicator", dutyStatusEvent.isMalfunctionIndicator());
        contentValues.put("malFunctionDiagnoseStat", dutyStatusEvent.getDiagnosticStatus());
        contentValues.put("ddeIndicator", dutyStatusEvent.isDdeIndicator());
        contentValues.put("eventComments", dutyStatusEvent.getEventComments());
        contentValues.put("locationDescription", dutyStatusEvent.getLocationDescription());
        contentValues.put("checkSumValue", dutyStatusEvent.getCheckSum());
        contentValues.put("shippingNumber", dutyStatusEvent.getLoadId());
        // activeStatus comes from isValid, so an event reported as not valid is hidden from every
        // activeStatus=1 query.
        contentValues.put("activeStatus", dutyStatusEvent.isValid());
        contentValues.put("createdAt", String.valueOf(dutyStatusEvent.getEventTimeText()));
        contentValues.put("createdBy", userLogin);
        contentValues.put("modifiedAt", String.valueOf(dutyStatusEvent.getTimeStamp()));
        contentValues.put("modifiedBy", userLogin);
        contentValues.put("companyId", dutyStatusEvent.getCompanyId());
        contentValues.put("modelnmake", AppConstants.deviceDescription);
        contentValues.put("osversion", AppConstants.osVersion);
        contentValues.put("firmwareVersion", DutyStatusEvent.appVersion);
        contentValues.put("timeZone", AppConstants.timeZoneName);
        contentValues.put("timeZoneId", AppConstants.timeZoneId);
        contentValues.put("accumEngineMiles", dutyStatusEvent.getFormattedMiles());
        contentValues.put("accumEngineHours", dutyStatusEvent.getFormattedHours());
        contentValues.put("syncStatus", "pending");
        // Only type-7 rows take a description from the connection store; all other types store an
        // empty string.
        contentValues.put("malFuncDesc", dutyStatusEvent.getEventType() == 7 ? appController.getConnectionStore().getDutyStatusStore().description : "");
        contentValues.put("certificationDate", dutyStatusEvent.getCertificationDate());
        long rowCount = 0;
        boolean newEntry = true;
        try {
            // insertOrThrow throws on a constraint failure instead of returning -1, which lets the
            // catch below recognise a duplicate sequence id.
            rowCount = db.insertOrThrow("st_event_log_el", null, contentValues);
            Log.d(EldHelper.logTag, "Inserted Status: " + rowCount);
            // Reached only when the row was written; a failed insert throws.
            newEntry = dutyStatusEvent.getEventType() == 1 || dutyStatusEvent.getEventType() == 3;
        } catch (SQLiteConstraintException sqlce) {
            newEntry = false;
            // Sequence id already taken: retry with the next one
            if (sqlce.getLocalizedMessage() != null && sqlce.getLocalizedMessage().contains("UNIQUE constraint failed")) {
                // The retry inserts and syncs on its own; this call returns the retry's result and
                // does not sync again, because its rowCount stays 0.
                newEntry = insertDutyStatusEvent(dutyStatusEvent);
            }
        }

        contentValues.clear();
        // Reset so that the next top-level call reads the table maximum again.
        instanceCount = 0;
        try {
            // Every call, including the inner retry, blocks here for one second, so a retried
            // insert keeps the caller waiting at least two seconds.
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ErrorLogger.logError(ex);
        }
        logLastPendingEvent();
        // Only the call that wrote the row starts a sync.
        if (rowCount > 0) {
            appController.initiateSyncProcess();
        }
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - insertEventDutyStatusEds");
        return newEntry;
    }


/**
 * A database helper class to handle insert, delete, and select operations
 * related to event log information.
 */
  /**
   * This method is used to fetch the event log details for a given date.
   * @param dayTimeMillis This application will fetch event log details for the given date (dayTimeMillis).
   * @return An array list of event logs for the given date.
   */
  public ArrayList<String> getHoursOfService(final long dayTimeMillis) {
    Log.i(EldHelper.logTag, "Entering EventDbHandler - getHoursOfService");
    SQLiteDatabase db = getReadableDatabase();
    JSONObject appConfig = appController.getAppConfig();
    // Last millisecond of the day: for dayTimeMillis D this is D + 86,399,999. The query below
    // uses "<", so an event at exactly that instant is left out.
    long midnightTimeMillis
        = 86400000L + dayTimeMillis - 1L;
    ArrayList<String> hosList = new ArrayList<>();
    try {
      // Replaced rather than cleared, so entries from an earlier call never leak into this one.
      columnNames = new ArrayList<String>();
      Calendar cal = Calendar.getInstance(DateTimeUtils
          .getHomeTimeZone(appController));
      cal.setTimeInMillis(dayTimeMillis);
      String dayStartStr = String.valueOf(dayTimeMillis);
      String dayEndStr = String.valueOf(midnightTimeMillis);
      String userInfo = appConfig.getString("loginId");
      // The left join adds only pending requests. When one exists with a non-empty code, that code
      // replaces the event's. An event with several pending requests yields one row per request.
      final String logSelectQuery = "SELECT a.eventSeqId as eventSeqId, a.eventType as eventType, "
          + "case when b.eventCode is not null and b.eventCode <> '' then b.eventCode else a.eventCode end as eventCode, "
          + "a.homeTerminalTime as homeTerminalTime, editType, a.syncStatus as eventSyncStatus, "
          + "b.syncStatus as historySyncStatus FROM st_event_log_el a left join event_log_edit_history b "
          + "on (a.eventSeqId=b.eventSeqId and b.syncStatus='pending') ";
      String selectQuery = logSelectQuery
          + " WHERE "
          + "a.homeTerminalTime >=? and a.homeTerminalTime <? and a.user =? and a.eventType=? and a.activeStatus=?"
          + " order by " + "homeTerminalTime";
      Cursor cursor = db.rawQuery(selectQuery,
                           new String[] {
                               dayStartStr,
                               dayEndStr,
                               userInfo,
                               "1",
                               "1"});
      initHoursOfServiceLog(cursor);
      cursor.close();
      // initHoursOfServiceLog appends in ascending time order. Reversing puts the newest first, so
      // the earlier event appended next lands at the end.
      Collections.reverse(columnNames);

      // The latest active type-1 event before the day; it gives the status the day starts in.
      String selectPreviousQuery = logSelectQuery
          + " WHERE "
          + "a.homeTerminalTime <? and a.user =? and (a.eventType =?)  and a.activeStatus=?"
          + " order by " + "homeTerminalTime DESC"
          + " limit 1 ";
      // Reopened because initHoursOfServiceLog may have closed the shared handle through
      // getEditHistoryLogDataById.
      if (!db.isOpen()) {
        db = getReadableDatabase();
      }
      cursor = db.rawQuery(selectPreviousQuery,
          new String[] {
              dayStartStr,
              userInfo,
              "1",
              "1"});

      initHoursOfServiceLog(cursor);
      // Restores ascending order, now with the earlier event at the front. Example: day events B
      // and C give [C, B], then [C, B, A], then [A, B, C].
      Collections.reverse(columnNames);

      // Keep only entries whose log type or duty status differs from the previous one.
      for (int i = 0; i < columnNames.size(); i++) {
        // Placeholder only; for i == 0 the condition short-circuits before it is read.
        String[] entryPrev = "0`0".split("`");
        if (i != 0) {
          entryPrev = columnNames.get(i - 1).split("`");
        }
        String[] entryNew = columnNames.get(i).split("`");
        // Example: codes 1, 1 and 3 in a row keep the first and third entries, so a repeated
        // status does not start a new segment.
        if (i == 0
            || Integer.parseInt(entryNew[0])
            != Integer.parseInt(entryPrev[0])
            || Integer.parseInt(entryNew[1])
            != Integer.parseInt(entryPrev[1])) {
          hosList.add(columnNames.get(i));
        }
      }

      // Move the start of an entry that began before the given day to the day start.
      if (hosList.size() > 0) {
        long firstLogTime = Long.parseLong(hosList.get(0).split("`")[2]);
        // Only the earlier-day event can start before the day. Its start and Date text are moved
        // to dayTimeMillis, and its other fields are kept.
        if (firstLogTime < dayTimeMillis) {
          String[] firstEntry = hosList.get(0).split("`");
          String updatedEntry = firstEntry[0]
              + "`" + firstEntry[1]
              + "`" + dayTimeMillis
              + "`" + firstEntry[3]
              + "`" + new Timestamp(dayTimeMillis)
              + "`" + firstEntry[5]
              + "`" + firstEntry[6]
              + "`" + firstEntry[7];
          hosList.remove(0);
          hosList.add(0, updatedEntry);
        }
      }

      // Adds the closing points after the clamp, so the first segment runs from the day start.
      hosList = splitLogsByDay(hosList, dayTimeMillis);

    } catch (Exception parseException) {
      ErrorLogger.logError(parseException);
    }
    return hosList;
  }

  /**
   * This method is used to save the event information(event id, event sequence id, etc..) into ST event log table.
   * @param eventObjList This method accepts the list of event as input parameter.
   * @param loginId      This method accepts the login id as input parameter.
   */
  public void saveEventInfo(final JSONArray eventObjList, final String loginId) {
    // loginId is passed to insertEventInfo as the companyId fallback; it is not used as the user.
    Log.i(EldHelper.logTag, "Entering EventDbHandler - saveEventInfo");
    SQLiteDatabase database = getWritableDatabase();
    int numOfEvents = eventObjList.length();
    long resultStatus = 0;
    if (numOfEvents != 0) {
      JSONObject eventObj = null;
      for (int i = 0; i < numOfEvents; i++) {
        try {
          // When getJSONObject fails, eventObj remains this empty object, and insertEventInfo
          // stores a row made of placeholders.
          eventObj = new JSONObject();
          eventObj = eventObjList.getJSONObject(i);
        } catch (JSONException e) {
          ErrorLogger.logError(e);
        }
        // Only the last insert's result is kept, and it is used for the log line only.
        resultStatus = insertEventInfo(eventObj, loginId);
      }
    }
    // Closes the shared handle once all events have been handled.
    database.close();
    Log.d(EldHelper.logTag, "saveEventInfo Result: " + resultStatus);
    Log.i(EldHelper.logTag, "Exiting EventDbHandler - saveEventInfo");
  }

  /**
   * This method is used to check whether any event log is available at or after the
   * given timestamp.
   * @param lastFetchedTimeStr This will check whether any event log is available
   *                           at or after this timestamp.
   * @return <code>true</code> if there is such an event log.
   *         <code>false</code> otherwise.
   */
  public boolean hasEventsSince(final String lastFetchedTimeStr) {
    SQLiteDatabase db = getReadableDatabase();
    Cursor cursor = null;
    boolean status = false;

    try {
      final String[] columns = {"homeTerminalTime"};
      String whereClause = "homeTerminalTime>=?";

      // Any user and any activeStatus count, and LIMIT 1 stops at the first match. The database is
      // closed in finally.
      cursor = db.query("st_event_log_el",
                        columns,
                        whereClause,
                        new String[]{lastFetchedTimeStr},
                        null,
                        null,
                        null,
                        "1");
      if (cursor.getCount() > 0) {
        status = true;
      }
    } catch (SQLiteException e) {
      ErrorLogger.logError(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      db.close();
    }
    return status;
  }

  /**
   * This method is used to complete pending details of the edited(child) record and say that in event edit history table.
   * @param editSeqIdStr This method accepts the edit seq id as input parameter.
   * @param eventSeqIdStr This method accepts the event seq id as input parameter.
   * @return <code>true</code> if the update is successful.
   *         <code>false</code> otherwise.
   */
  public boolean updateEventLog(final String editSeqIdStr,
                                final String eventSeqIdStr) {
    // Called once the server has accepted a dutyStatus request. editSeqIdStr is the history row
    // id, and eventSeqIdStr the event it changes.
    SQLiteDatabase db = getWritableDatabase();
    boolean status = false;
    ContentValues rec = new ContentValues();
    rec.put("syncStatus", "complete");
    // Stamping modifiedAt now makes this row the newest complete one, which
    // getEventDetailsByEventSeqId then picks.
    rec.put("modifiedAt", Calendar.getInstance().getTimeInMillis());
    long rowCount = db.update("event_log_edit_history",
                             rec,
                             "id=?",
                             new String[]{editSeqIdStr});
    if (rowCount > 0) {
      status = true;
    }

    // The event row is touched only when the history row existed. When its details cannot be read
    // back, true is still returned.
    if (status) {
      final JSONObject eventInfo = getEventDetailsByEventSeqId(eventSeqIdStr);
      if (eventInfo != null) {
        Log.d(EldHelper.logTag, "updateEventLog-->getEventDetailsByEventSeqId Result: " + eventInfo.toString());
        status = updateDsInEventLog(eventInfo);
        Log.d(EldHelper.logTag, "updateEventLog-->updateDsInEventLog Result: " + status);
      }
    }

    Log.d(EldHelper.logTag, "updateEventLog Result: " + status);
    return status;
  }

  /**
   * This method is used to deactivate the event log (parent) and insert the child event logs.
   * @param eventSeqIdStr       This method accepts the parent event seq id as input parameter.
   * @param currentDsLogEntries This method accepts the list of event as input parameter.
   * @return <code>true</code> if it completes all the process successfully. <code>false</code> otherwise.
   */
  public boolean completeEventEdit(final String eventSeqIdStr,
                                   final JSONArray currentDsLogEntries) {
    // The flow is strictly ordered. Parent requests are completed, then the parent event is
    // deactivated, then each piece is confirmed; each step runs only if the one before it
    // succeeded.
    SQLiteDatabase database = getWritableDatabase();
    ContentValues rec = new ContentValues();
    //First make the record in history table as "complete"
    rec.put("syncStatus", "complete");
    boolean status = false;
    // Complete the edit history
    long resultStatus = database.update("event_log_edit_history",
                                        rec,
                                        "eventSeqId=?",
                                        new String[]{eventSeqIdStr});
    // Matches every history row carrying the parent's eventSeqId. Split pieces carry 0 and are
    // confirmed one by one below.
    if (resultStatus > 0) {
      status = true;
    }

    Log.d(EldHelper.logTag, "Parent event log update in history table Result: " + status);

    if (status) {
      // DeActivate the record in st_event_log table
      status = deactivateEventLog(eventSeqIdStr);
      Log.d(EldHelper.logTag, "Parent event log update in event table Result: " + status);
      if (status) {
        // Each entry needs eventSeqTempId and the server's eventSeqId. status ends as the last
        // piece's result, and an empty array leaves the deactivation result.
        int numSplits = currentDsLogEntries.length();
        if (numSplits > 0) {
          for (int i = 0; i < numSplits; i++) {
            try {
              JSONObject eventDetailsObj = currentDsLogEntries.getJSONObject(i);
              status = updateSplitEventLog(eventDetailsObj, i);
            } catch (JSONException e) {
              ErrorLogger.logError(e);
              status = false;
            }
          }
        }
      }
    }
    rec.clear();
    // Closes the shared handle that the helpers above reopened as needed.
    database.close();
    return status;
  }

  /**
   * This method is used to save event edit details to the event edit log table.
   * @param eventInfo This method accepts the child event detail as input parameter.
   * @return <code>true</code> if it save event edit details successfully.
   *         <code>false</code> otherwise.
   */
  public boolean saveEditHistory(final JSONObject eventInfo) {
    // The input's keys are copied as they are, so a request needs at least eventSeqId and editType
    // to be found later by the lookups that match on them.
    Log.d(EldHelper.logTag, "saveEditHistory-->" + eventInfo.toString());
    SQLiteDatabase database = getWritableDatabase();
    boolean status = false;
    try {
      ContentValues rec = new ContentValues();
      rec.put("eventSeqId", eventInfo.has("eventSeqId")
          ? eventInfo.getString("eventSeqId") : null);
      rec.put("user", eventInfo.has("user") ? eventInfo.getString("user") : null);
      rec.put("ssid", eventInfo.has("ssid") ? eventInfo.getString("ssid") : null);
      rec.put("vin", eventInfo.has("vin") ? eventInfo.getString("vin") : null);
      rec.put("eventResequenceId", eventInfo.has("eventResequenceId")
          ? eventInfo.getString("eventResequenceId")
          : null);
      rec.put("recordStatus", eventInfo.has("recordStatus")
          ? eventInfo.getString("recordStatus") : null);
      rec.put("recordOrigin", eventInfo.has("recordOrigin")
          ? eventInfo.getString("recordOrigin") : null);
      rec.put("eventType", eventInfo.has("eventType")
          ? eventInfo.getString("eventType") : null);
      rec.put("eventCode", eventInfo.has("eventCode")
          ? eventInfo.getString("eventCode") : null);
      rec.put("eventDateTime", eventInfo.has("eventDateTime")
          ? eventInfo.getString("eventDateTime") : null);
      rec.put("homeTerminalTime", eventInfo.has("homeTerminalTime")
          ? eventInfo.getString("homeTerminalTime") : null);
      rec.put("vehicleMiles", eventInfo.has("vehicleMiles")
          ? eventInfo.getString("vehicleMiles") : null);
      rec.put("vehicleSpeed", eventInfo.has("vehicleSpeed")
          ? eventInfo.getString("vehicleSpeed"): null);
      rec.put("vehicleHours", eventInfo.has("vehicleHours")
          ? eventInfo.getString("vehicleHours") : null);
      rec.put("engineTime", eventInfo.has("engineTime")
          ? eventInfo.getString("engineTime") : null);
      rec.put("latitude", eventInfo.has("latitude")
          ? eventInfo.getString("latitude") : null);
      rec.put("longitude", eventInfo.has("longitude")
          ? eventInfo.getString("longitude") : null);
      rec.put("distanceCordinates", eventInfo.has("distanceCordinates")
          ? eventInfo.getString("distanceCordinates") : null);
      rec.put("malFuncIndicator", eventInfo.has("malFuncIndicator")
          ? eventInfo.getString("malFuncIndicator") : null);
      rec.put("malFunctionDiagnoseStat", eventInfo.has("malFunctionDiagnoseStat")
          ? eventInfo.getString("malFunctionDiagnoseStat") : null);
      rec.put("ddeIndicator", eventInfo.has("ddeIndicator")
          ? eventInfo.getString("ddeIndicator") : null);
      rec.put("eventComments", eventInfo.has("eventComments")
          ? eventInfo.getString("eventComments") : null);
      rec.put("locationDescription", eventInfo.has("locationDescription")
          ? eventInfo.getString("locationDescription") : null);
      rec.put("checkSumValue", eventInfo.has("checkSumValue")
          ? eventInfo.getString("checkSumValue") : null);
      rec.put("shippingNumber", eventInfo.has("shippingNumber")
          ? eventInfo.getString("shippingNumber") : null);
      rec.put("activeStatus", eventInfo.has("activeStatus")
          ? eventInfo.getString("activeStatus") : null);
      // modifiedAt takes this time, while createdAt comes from the input and stays NULL when the
      // input has none.
      long currentMillis = Calendar.getInstance().getTimeInMillis();
      rec.put("createdAt", eventInfo.has("createdAt")
          ? eventInfo.getString("createdAt") : null);
      rec.put("createdBy", eventInfo.has("user")
          ? eventInfo.getString("user") : null);
      rec.put("modifiedAt", String.valueOf(currentMillis));
      rec.put("modifiedBy", eventInfo.has("user")
          ? eventInfo.getString("user") : null);
      rec.put("companyId", eventInfo.has("companyId")
          ? eventInfo.getString("companyId") : null);
      rec.put("modelnmake", eventInfo.has("modelnmake")
          ? eventInfo.getString("modelnmake") : null);
      rec.put("osversion", eventInfo.has("osversion")
          ? eventInfo.getString("osversion") : null);
      rec.put("firmwareVersion", eventInfo.has("firmwareVersion")
          ? eventInfo.getString("firmwareVersion") : null);
      rec.put("timeZone", eventInfo.has("timeZone")
          ? eventInfo.getString("timeZone") : null);
      rec.put("timeZoneId", eventInfo.has("timeZoneId")
          ? eventInfo.getString("timeZoneId") : null);
      rec.put("accumEngineHours", eventInfo.has("accumEngineHours")
          ? eventInfo.getString("accumEngineHours") : null);
      rec.put("accumEngineMiles", eventInfo.has("accumEngineMiles")
          ? eventInfo.getString("accumEngineMiles") : null);
      rec.put("malFuncDesc", eventInfo.has("malFuncDesc")
          ? eventInfo.getString("malFuncDesc") : null);
      rec.put("certificationDate", eventInfo.has("certificationDate")
          ? eventInfo.getString("certificationDate") : null);
      rec.put("editType", eventInfo.has("editType")
          ? eventInfo.getString("editType") : null);
      rec.put("syncStatus", "pending");
      // A returned id above 0 counts as saved; -1 means SQLite rejected the row.
      long insetStatus
          = database.insert("event_log_edit_history", null, rec);

      if (insetStatus > 0) {
        status = true;
      }
    } catch (JSONException | SQLiteException e) {
      String createSql = "CREATE TABLE IF NOT EXISTS event_log_edit_history("
          + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
          + "eventSeqId BIGINT, "
          + "editType TEXT, "
          + "user BIGINT, "
          + "ssid BIGINT, "
          + "vin TEXT, "
          + "eventResequenceId TEXT, "
          + "recordStatus BIGINT, "
          + "recordOrigin BIGINT, "
          + "eventType BIGINT, "
          + "eventCode BIGINT, "
          + "eventDateTime TEXT, "
          + "homeTerminalTime TEXT, "
          + "vehicleMiles TEXT, "
          + "vehicleSpeed TEXT, "
          + "vehicleHours TEXT, "
          + "engineTime TEXT, "
          + "latitude TEXT, "
          + "longitude TEXT, "
          + "distanceCordinates TEXT, "
          + "malFuncIndicator TEXT, "
          + "malFunctionDiagnoseStat TEXT, "
          + "ddeIndicator TEXT, "
          + "eventComments TEXT, "
          + "locationDescription TEXT, "
          + "checkSumValue TEXT, "
          + "shippingNumber TEXT, "
          + "activeStatus TEXT, "
          + "createdAt TEXT, "
          + "createdBy TEXT, "
          + "modifiedAt TEXT, "
          + "modifiedBy TEXT, "
          + "companyId BIGINT, "
          + "modelnmake TEXT, "
          + "osversion TEXT, "
          + "firmwareVersion TEXT, "
          + "timeZone TEXT, "
          + "timeZoneId TEXT, "
          + "accumEngineHours TEXT, "
          + "accumEngineMiles TEXT, "
          + "malFuncDesc TEXT, "
          + "certificationDate TEXT, "
          + "syncStatus TEXT"
          + ");";
      // The failure is taken to mean the table is missing. The request itself is not saved, which
      // is why saveUnidentifiedLogs tries a second time.
      database.execSQL(createSql);
      ErrorLogger.logError(e);
    } finally {
      database.close();
    }
    if (status) {
      // A sync starts only when the request was stored.
      appController.initiateSyncProcess();
    }
    Log.d(EldHelper.logTag, "saveEditHistory Result: " + status);
    return status;
  }

  /**
   * This method is used to check whether the latest malfunction/diagnostic event
   * of this device has the expected event code.
   * @param isActive           If this is parameter is set to <code>true</code>,
   *                           the expected event code is "2", otherwise "4".
   * @param androidIdStr       This method accepts the device id as input parameter.
   * @return <code>false</code> if the latest event has another non-null event code,
   *         <code>true</code> otherwise.
   */
  public boolean hasMatchingDiagnosticCode(final boolean isActive,
                                           final String androidIdStr) {
    SQLiteDatabase database = getReadableDatabase();
    Cursor cursor = null;
    String eventTypeStr = "7";
    boolean status = true;
    String oli1 = "2";
    String oli2 = "4";
    try {
      String selection = "eventType =? and malFunctionDiagnoseStat =?";
      // Newest type-7 event whose malFunctionDiagnoseStat equals androidIdStr, read by
      // homeTerminalTime.
      cursor = database.query("st_event_log_el", new String[]{"eventCode"},
                               selection,
                               new String[]{eventTypeStr, androidIdStr},
                               null, null,
                               "homeTerminalTime DESC",
                               "1");
      if (cursor.getCount() > 0 && cursor.moveToFirst()) {
        int eventCodeIndex = cursor.getColumnIndex("eventCode");
        String eventCode = cursor.getString(eventCodeIndex);
        // A null code or no matching row leaves the result true, and so does a failed query.
        if (eventCode != null) {
          if (!eventCode.equals(isActive ? oli1 : oli2)) {
            status = false;
          }
        }
      }
    } catch (Exception e) {
      ErrorLogger.logError(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return status;
  }

  /**
   * Yields total hours of service within the said week.
   *
   * @param startTime: Week start millis.
   * @param endTime: End millis used for logs without a duration.
   * @return total hours of service for the given week.
   */
  public long getTotalHoursForWeek(final long startTime,  final long endTime) {
    Log.d(EldHelper.logTag, "getTotalHoursForWeek: weekStartMillis " + startTime);
    SQLiteDatabase myDataBase = getReadableDatabase();
    Cursor cursor = null;
    JSONObject appConfig = appController.getAppConfig();
    long totalMillis = 0;
    final String totalMillisStr = "totalMillis";

    // Same sum as getTotalMillisForDay, but over codes 3 and 4. The result is in milliseconds, and
    // endTime is inlined into the SQL while user and startTime are bound.
    String selectQueryStr = String.format(
        "SELECT  SUM(CASE WHEN (%s IS NOT NULL) THEN "
            + "%s ELSE (%s - %s) END ) AS %s FROM %s "
            + "WHERE %s=? AND %s >=? AND %s IN(3,4) ",
                "log_duration", "log_duration",
                endTime, "log_start_time", totalMillisStr,
                "st_event_log_duration_view", "user", "log_start_time", "eventCode");
    Log.d(EldHelper.logTag, "selectQuery: " + selectQueryStr);
    try {
      Log.d(EldHelper.logTag, "Param: startTime: " + startTime
          + "; loginId : " + appConfig.getString("loginId"));
      Log.d(EldHelper.logTag, "getTotalHoursForWeek: " + selectQueryStr);
      cursor = myDataBase.rawQuery(selectQueryStr,
          new String[]{
              appConfig.getString("loginId"),
              String.valueOf(startTime)
          });
      if (cursor != null && cursor.moveToFirst()) {
        totalMillis = cursor.getLong(cursor.getColumnIndex(totalMillisStr));
      }
    } catch (JSONException jsonException) {
      ErrorLogger.logError(jsonException);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      myDataBase.close();
    }
    Log.d(EldHelper.logTag, "getTotalHoursForWeek: totalMillis " + totalMillis);
    return totalMillis;
  }

  /**
   * This method is used to get the first or the last event time of the current user.
   *
   * @param isFirst if the passed value is <code>true</code>.
   *                        It returns the first event time.
   *                        Otherwise, it returns the last event time.
   * @return the first or last event time for the current user, or -1 if there is none.
   */
  public long getEventTimeBoundary(final boolean isFirst) {
    SQLiteDatabase database = getReadableDatabase();
    JSONObject appConfig = appController.getAppConfig();
    long eventTime = 0;
    Cursor cursor = null;
    try {
      String selection = "user =?";
      // Any event type and activeStatus of the current user are considered. Ascending order gives
      // the first event and DESC the last. -1 means no event; 0 means a failure or a missing
      // column.
      cursor = database.query("st_event_log_el", new String[]{"homeTerminalTime"},
          selection,
                               new String[]{appConfig.getString("loginId")},
          null, null,
          "homeTerminalTime" + (isFirst ? "" : " DESC"),
          "1");
      if (cursor.getCount() > 0 && cursor.moveToFirst()) {
        int columnIndex = cursor.getColumnIndex("homeTerminalTime");
        eventTime = columnIndex > -1 ? cursor.getLong(columnIndex) : 0;
      } else {
        eventTime = -1;
      }
    } catch (Exception e) {
      ErrorLogger.logError(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return eventTime;
  }


    /**
     * Returns the homeTerminalTime of the latest type-7 event with code 1 when diagErr is set
     * (otherwise code 3) and with the given diagnose status. Returns -1 when none exists and 0
     * when the query fails.
     */
    public long getEventTimeBoundary(boolean diagErr, String statusCode) {
        long eventTime = -1;
        SQLiteDatabase db = this.getReadableDatabase();
        String[] args = new String[]{"7", (diagErr) ? "1" : "3", statusCode};

        Cursor cursor = null;
        try {
            // fetch the latest event log by status (eventType='7', eventCode='1/3', given diagnose status)
            cursor = db.query("st_event_log_el", new String[]{"homeTerminalTime"}, "eventType =? and eventCode =? and malFunctionDiagnoseStat =?", args, null, null, "homeTerminalTime DESC", "1");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                int timeIndex = cursor.getColumnIndex("homeTerminalTime");
                if (timeIndex > -1) {
                    eventTime = cursor.getLong(timeIndex);
                    Timestamp ts = new Timestamp(eventTime);
                    Log.d(EldHelper.logTag, "last unidentified diagnostic logged time " + ts);
                } else {
                    eventTime = 0;
                }
            }
        } catch (Exception e) {
            eventTime = 0;
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return eventTime;
    }

    /**
     * Method to get last logged mode of driving from the database
     *
     * @return event code of the last mode of driving event if found. Else "0"
     */
    public String getLastModeOfDriving() {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - getLastModeOfDriving");
        String mod = "0";
        JSONObject appConfig = appController.getAppConfig();
        Cursor cursor = null;

        try {
            SQLiteDatabase db = this.getReadableDatabase();
            // Newest type-3 event of the current user; its code is returned as text, and "0" means
            // none was found.
            cursor = db.query("st_event_log_el", new String[]{"eventCode", "homeTerminalTime"}, "eventType =? and user =?", new String[]{"3", appConfig.getString("loginId")}, null, null, "homeTerminalTime DESC", "1");
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                mod = cursor.getString(cursor.getColumnIndex("eventCode"));
                cursor.close();
            }
        } catch (SQLException err) {
            ErrorLogger.logError(err);
        } catch (Exception e) {
            ErrorLogger.logError(e);
            mod = "0";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - getLastModeOfDriving");
        return mod;
    }


    /**
     * Method to get unidentified data
     *
     * @param user  userid in a long value
     * @return list of json objects with unidentified data, null if the query fails
     */
    public List<JSONObject> getUnidentifiedLogs(long user) {
        List<JSONObject> resultArray = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = null;
        Log.d(EldHelper.logTag, "getUnidentifiedLogs : param-->" + user);
        try {
            // fetch all unidentified event logs of user
            cursor = db.query("st_event_log_el", new String[]{"eventSeqId", "eventCode", "homeTerminalTime", "locationDescription", "vehicleMiles", "vehicleHours",
                    "recordOrigin", "syncStatus"}, "user=? AND syncStatus IN(?,?) ", new String[]{user + "D0", "pending", "complete"}, null, null, "homeTerminalTime", null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("eventSeqId", cursor.getString(cursor.getColumnIndex("eventSeqId")));
                        // get status name by defined code.
                        json.put("status", getShortDutyStatusName(cursor.getString(cursor.getColumnIndex("eventCode"))));
                        json.put("location", cursor.getString(cursor.getColumnIndex("locationDescription")));
                        // The stored home-terminal millis are formatted as month, day, hour and
                        // minute for display.
                        json.put("time", DateTimeUtils.formatLocalTime(cursor.getLong(cursor.getColumnIndex("homeTerminalTime")), "MM/dd/yyyy HH:mm"));
                        // get record origin name by defined code.
                        json.put("origin", getRecordOriginName(cursor.getString(cursor.getColumnIndex("recordOrigin"))));
                        json.put("syncStatus", cursor.getString(cursor.getColumnIndex("syncStatus")));
                        json.put("isChecked", false);
                        // hasEditHistory runs its own query for each row, looking for a pending
                        // dutyStatus request on that event.
                        json.put("hasHistory", hasEditHistory(cursor.getLong(cursor.getColumnIndex("eventSeqId"))));
                        Log.d(EldHelper.logTag, "getUnidentifiedLogs : " + json.toString());
                        resultArray.add(json);
                    } catch (JSONException e) {
                        ErrorLogger.logError(e);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
            // null signals a failed query, as opposed to an empty list when there are no rows.
            return null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            db.close();
        }
        return resultArray;
    }

    /**
     * Method to find whether the user has any synced event log of event type 1
     *
     * @param user      userId as String
     * @return true if finds any such log for the user. else false
     */
    public boolean hasSyncedEventLogs(String user) {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - hasSyncedEventLogs");
        boolean result = false;
        try (SQLiteDatabase db = this.getReadableDatabase()) {
            // execute select query to get event logs with event type '1', user id and sync status 'complete'
            try (Cursor cursor = db.query("st_event_log_el", new String[]{"eventSeqId"}, "user = ? and eventType =? and syncStatus =?", new String[]{user, "1", "complete"}, null, null, null, "1")) {
                if (cursor != null) {
                    // if count of logs greater than 0 get true else get false
                    result = cursor.getCount() > 0;
                }
            }
            catch (SQLException err) {
                ErrorLogger.logError(err);
            }
        } catch (SQLException err) {
            ErrorLogger.logError(err);
        }
        Log.d(EldHelper.logTag, "hasSyncedEventLogs Result: " + result);
        Log.i(EldHelper.logTag, "Exiting EventDbHandler - hasSyncedEventLogs");
        return result;
    }

    /**
     * Method to mark an entry of the event_log_edit_history table as complete and update the
     * respective event log.
     *
     * @param id,        is row id of an entry to event_log_edit_history table
     * @param eventSeqId is an eventSeqId of the deleted eventlog
     * @return true if successfully reset values, false for otherwise.
     */
    public boolean updateDeletedEventLog(String id, String eventSeqId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("syncStatus", "complete");
        values.put("modifiedAt", Calendar.getInstance().getTimeInMillis());
        // Marks the delete request complete and stamps modifiedAt now, so
        // getEventDetailsByEventSeqId picks this row.
        boolean result = db.update("event_log_edit_history", values, "id=?", new String[]{id}) > 0;
        if (result) {
            JSONObject eventLog = this.getEventDetailsByEventSeqId(eventSeqId);
            // Deactivation happens only when a complete history row for the event can be read
            // back. Otherwise the history update alone decides the result.
            if (eventLog != null) {
                Log.d(EldHelper.logTag, "updateDeletedEventLog-->getEventDetailsByEventSeqId Result: " + eventLog.toString());
                // update the event log itself
                result = this.deactivateEventLog(eventSeqId);
                Log.d(EldHelper.logTag, "updateEventLog-->updateDsInEventLog Result: " + result);
            }
        }
        Log.d(EldHelper.logTag, "updateDeletedEventLog Result: " + result);
        return result;
    }

    /**
     * Method to assign unidentified logs to the driver based on their sync status
     *
     * @param logs       array of json objects with details of unidentified logs
     * @param msg, message for edit
     * @return result of the last save attempt
     */
    public boolean saveUnidentifiedLogs(JSONArray logs, String msg) {
        // Each entry needs syncStatus and eventSeqId. Entries whose status is neither complete nor
        // pending are skipped and leave the result unchanged.
        boolean result = false;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject object;
            try {
                object = logs.getJSONObject(i);
                // if sync status of a log is 'complete', add a request to the edit history, retrying once on failure
                if (object.getString("syncStatus").equals("complete")) {
                    // The request names the event with a dutyStatus editType and the current login
                    // as user. When the server accepts it, updateDsInEventLog copies that user
                    // onto the event row.
                    JSONObject history = new JSONObject();
                    history.put("eventSeqId", object.getString("eventSeqId"));
                    history.put("editType", "dutyStatus" + "-" + object.getString("eventSeqId"));
                    history.put("user", appController.getAppConfig().getString("loginId"));
                    history.put("eventComments", msg);
                    result = this.saveEditHistory(history);
                    Log.d(EldHelper.logTag, "1saveUnidentifiedLogs::complete-->" + result);
                    if (!result) {
                        // A second attempt can succeed after saveEditHistory's failure path has
                        // created the table.
                        result = this.saveEditHistory(history);
                        Log.d(EldHelper.logTag, "1saveUnidentifiedLogs::complete-->" + result);
                    }
                }
                // if sync status of a log is 'pending', assign it directly or add a request to the edit history
                if (object.getString("syncStatus").equals("pending")) {
                    // isSynced is true while the row is still pending, so the row can be changed
                    // in place and sent with its next sync. Otherwise the row is no longer
                    // pending, and an edit request is filed instead.
                    if (this.isSynced(object)) {
                        result = this.assignUnidentifiedLog(object, msg);
                        Log.d(EldHelper.logTag, "saveUnidentifiedLogs::pending-->" + result);
                        if (!result) {
                            result = this.assignUnidentifiedLog(object, msg);
                            Log.d(EldHelper.logTag, "saveUnidentifiedLogs::pending-->" + result);
                        }
                    } else {
                        JSONObject history = new JSONObject();
                        history.put("eventSeqId", object.getString("eventSeqId"));
                        history.put("editType", "dutyStatus" + "-" + object.getString("eventSeqId"));
                        history.put("user", appController.getAppConfig().getString("loginId"));
                        history.put("eventComments", msg);
                        result = this.saveEditHistory(history);
                        Log.d(EldHelper.logTag, "2saveUnidentifiedLogs::complete-->" + result);
                        if (!result) {
                            result = this.saveEditHistory(history);
                            Log.d(EldHelper.logTag, "2saveUnidentifiedLogs::complete-->" + result);
                        }
                    }
                }
            } catch (JSONException e) {
                // A bad entry is skipped and the loop continues; result keeps the value from the
                // last entry handled.
                e.printStackTrace();
            }
        }
        Log.d(EldHelper.logTag, "saveUnidentifiedLogs::Result-->" + result);
        return result;
    }

    /**
     * Method add event split data to database
     *
     * @param object of JSONObject
     * @return true for successfully added, else false
     */
    public boolean saveSplitHistory(JSONObject object) {
        Log.d(EldHelper.logTag, "saveSplitHistory-->" + object.toString());
        boolean result = false;
        try {
            // The request must also carry editType, eventComments and splitList; a missing one
            // throws and leads to the catch below.
            if (object.has("eventSeqId") && object.getString("eventSeqId") != null) {
                // fetch event log by event id
                ContentValues values = new ContentValues();
                // This read closes the shared handle, so the writable handle is fetched after it.
                JSONObject eventObj = this.getEventDetailsBySeqId(object.getString("eventSeqId"));
                SQLiteDatabase db = this.getWritableDatabase();
                // insert event log details to event_log_edit_history table
                if (eventObj != null) {
                    values.put("eventSeqId", eventObj.has("eventSeqId") ? eventObj.getString("eventSeqId") : null);
                    values.put("user", eventObj.has("user") ? eventObj.getString("user") : null);
                    values.put("ssid", eventObj.has("ssid") ? eventObj.getString("ssid") : null);
                    values.put("vin", eventObj.has("vin") ? eventObj.getString("vin") : null);
                    values.put("eventResequenceId", eventObj.has("eventResequenceId") ? eventObj.getString("eventResequenceId") : null);
                    values.put("recordStatus", eventObj.has("recordStatus") ? eventObj.getString("recordStatus") : null);
                    values.put("recordOrigin", eventObj.has("recordOrigin") ? eventObj.getString("recordOrigin") : null);
                    values.put("eventType", eventObj.has("eventType") ? eventObj.getString("eventType") : null);
                    values.put("eventDateTime", eventObj.has("eventDateTime") ? eventObj.getString("eventDateTime") : null);
                    values.put("homeTerminalTime", eventObj.has("homeTerminalTime") ? eventObj.getString("homeTerminalTime") : null);
                    values.put("vehicleMiles", eventObj.has("vehicleMiles") ? eventObj.getString("vehicleMiles") : null);
                    values.put("vehicleSpeed", eventObj.has("vehicleSpeed") ? eventObj.getString("vehicleSpeed") : null);
                    values.put("vehicleHours", eventObj.has("vehicleHours") ? eventObj.getString("vehicleHours") : null);
                    values.put("engineTime", eventObj.has("engineTime") ? eventObj.getString("engineTime") : null);
                    values.put("latitude", eventObj.has("latitude") ? eventObj.getString("latitude") : null);
                    values.put("longitude", eventObj.has("longitude") ? eventObj.getString("longitude") : null);
                    values.put("distanceCordinates", eventObj.has("distanceCordinates") ? eventObj.getString("distanceCordinates") : null);
                    values.put("malFuncIndicator", eventObj.has("malFuncIndicator") ? eventObj.getString("malFuncIndicator") : null);
                    values.put("malFunctionDiagnoseStat", eventObj.has("malFunctionDiagnoseStat") ? eventObj.getString("malFunctionDiagnoseStat") : null);
                    values.put("ddeIndicator", eventObj.has("ddeIndicator") ? eventObj.getString("ddeIndicator") : null);
                    values.put("locationDescription", eventObj.has("locationDescription") ? eventObj.getString("locationDescription") : null);
                    values.put("checkSumValue", eventObj.has("checkSumValue") ? eventObj.getString("checkSumValue") : null);
                    values.put("shippingNumber", eventObj.has("shippingNumber") ? eventObj.getString("shippingNumber") : null);
                    values.put("activeStatus", eventObj.has("activeStatus") ? eventObj.getString("activeStatus") : null);
                    // One timestamp serves as createdAt and modifiedAt of the parent copy and,
                    // below, of every piece.
                    long time = Calendar.getInstance().getTimeInMillis();
                    values.put("createdAt", String.valueOf(time));
                    values.put("modifiedAt", String.valueOf(time));
                    values.put("createdBy", eventObj.has("user") ? eventObj.getString("user") : null);
                    values.put("modifiedBy", eventObj.has("user") ? eventObj.getString("user") : null);
                    values.put("companyId", eventObj.has("companyId") ? eventObj.getString("companyId") : null);
                    values.put("modelnmake", eventObj.has("modelnmake") ? eventObj.getString("modelnmake") : null);
                    values.put("osversion", eventObj.has("osversion") ? eventObj.getString("osversion") : null);
                    values.put("firmwareVersion", eventObj.has("firmwareVersion") ? eventObj.getString("firmwareVersion") : null);
                    values.put("timeZone", eventObj.has("timeZone") ? eventObj.getString("timeZone") : null);
                    values.put("timeZoneId", eventObj.has("timeZoneId") ? eventObj.getString("timeZoneId") : null);
                    values.put("accumEngineHours", eventObj.has("accumEngineHours") ? eventObj.getString("accumEngineHours") : null);
                    values.put("accumEngineMiles", eventObj.has("accumEngineMiles") ? eventObj.getString("accumEngineMiles") : null);
                    values.put("malFuncDesc", eventObj.has("malFuncDesc") ? eventObj.getString("malFuncDesc") : null);
                    values.put("certificationDate", eventObj.has("certificationDate") ? eventObj.getString("certificationDate") : null);
                    values.put("eventCode", eventObj.has("eventCode") ? eventObj.getString("eventCode") : null);
                    values.put("editType", object.getString("editType"));
                    values.put("eventComments", object.getString("eventComments"));
                    values.put("syncStatus", "pending");
                    // call insert method with valid key pair values and get result of execution
                    result = db.insert("event_log_edit_history", null, values) > 0;
                    // if successfully add event log into edit history table, insert split event.
                    if (result) {
                        JSONArray splitList = new JSONArray(object.getString("splitList"));
                        // Fields that each piece supplies are removed, so no piece inherits the
                        // parent's values. saveSplitDetails sets eventSeqId to "0" for every
                        // piece.
                        eventObj.remove("eventSeqId");
                        eventObj.remove("eventCode");
                        eventObj.remove("eventDateTime");
                        eventObj.remove("homeTerminalTime");
                        eventObj.remove("eventComments");
                        eventObj.remove("locationDescription");
                        eventObj.remove("latitude");
                        // latitude and longitude of the pieces are set to "X" instead of the
                        // parent's coordinates.
                        eventObj.put("latitude", "X");
                        eventObj.remove("longitude");
                        eventObj.put("longitude", "X");
                        eventObj.remove("createdAt");
                        eventObj.put("createdAt", time);
                        eventObj.remove("modifiedAt");
                        eventObj.put("modifiedAt", time);
                        // The pieces share the parent copy's editType, which is how getSplitList
                        // finds them.
                        eventObj.put("editType", object.getString("editType"));
                        // result becomes the last piece's insert result, so an earlier failed
                        // piece is not reflected.
                        result = this.saveSplitDetails(splitList, eventObj);
                    }
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
            SQLiteDatabase db = this.getWritableDatabase();
            // create event_log_edit_history table if not found in DB storage
            db.execSQL("CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");
            db.close();
        }
        if (result) {
            appController.initiateSyncProcess();
        }
        Log.d(EldHelper.logTag, "saveSplitHistory Result: " + result);
        return result;
    }


/**
 * Read queries over the event log tables, filtered by the login id from the app config. Each
 * method closes its cursor in finally, and all but getOffDutyStartTime also close the database.
 */
    public long getOffDutyStartTime() {
        Log.i(EldHelper.logTag, "Entering EventDbHandler - getOffDutyStartTime");
        long timeInMS = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        JSONObject config = appController.getAppConfig();
        Cursor c = null;
        try {
            String[] cArray = new String[]{"eventCode", "homeTerminalTime"};
            String whereClause = "eventType =? and user=?";
            String[] whereArgs = new String[]{"1", config.getString("loginId")};
            String orderyBy = "homeTerminalTime DESC";
            c = db.query("st_event_log_el", cArray, whereClause,
                    whereArgs, null, null, orderyBy, null);
            if (c.getCount() > 0
                    && c.moveToFirst()) {
                // walk back from the newest event until an on-duty (3) or driving (4) status is found
                for (int i = 0; i < c.getCount(); i++) {
                    // Example, newest first: code 1 at 20:00, code 2 at 18:00, code 3 at 15:00
                    // returns 18:00. When the newest event has code 3 or 4, 0 is returned. When no
                    // event has 3 or 4, the oldest event's time is returned.
                    if (c.getInt(c.getColumnIndex("eventCode")) == 3
                            || c.getInt(c.getColumnIndex("eventCode")) == 4) {
                        break;
                    }
                    int index = c.getColumnIndex("homeTerminalTime");
                    if (index > -1) {
                        timeInMS = c.getLong(index);
                    }
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            if (c != null)
                c.close();
        }

        Log.i(EldHelper.logTag, "Exiting EventDbHandler - getOffDutyStartTime");
        return timeInMS;
    }

    public long getTotalDutyHoursAfterDayStart(long startTime, long endTime) {
        Log.d(EldHelper.logTag, "getTotalDutyHoursAfterDayStart: weekStartMillis " + startTime);
        SQLiteDatabase db = this.getReadableDatabase();
        String selectQuery;
        Cursor cursor = null;
        long totalMillis = 0;
        try {
            JSONObject config = appController.getAppConfig();
            // The rule JSON is stored in preferences under "ruleDetails`" plus the userId. A
            // missing entry parses as empty text, throws JSONException, and gives 0.
            JSONObject resetHoursJ = new JSONObject(appController.getPreferences().getString("ruleDetails`" + appController.getAppConfig().getString("userId"), ""));
            String queryFormat;
            Object[] queryParam;
            // A dayResetHours value starting with "PS" sums codes 3 and 4 only; any other value
            // sums codes 1 to 4. endTime is inlined in both forms.
            if (resetHoursJ.getString("dayResetHours").startsWith("PS")) {
                queryFormat = "SELECT " +
                        " SUM(CASE WHEN (%s IS NOT NULL) " +
                        "THEN %s ELSE (%s - %s) END ) AS %s " +
                        "FROM %s " +
                        "WHERE %s=? AND %s >=? " +
                        "AND %s IN(3,4) ";
                queryParam = new Object[]{"log_duration",
                        "log_duration",
                        endTime, "log_start_time", "totalMillis",
                        "st_event_log_duration_view",
                        "user", "log_start_time", "eventCode"};
            } else {
                queryFormat = "SELECT " +
                        " SUM(CASE WHEN (%s IS NOT NULL) " +
                        "THEN %s ELSE (%s - %s) END ) AS %s " +
                        "FROM %s " +
                        "WHERE %s=? AND %s >=? " +
                        "AND %s IN(1,2,3,4) ";
                queryParam = new Object[]{"log_duration",
                        "log_duration",
                        endTime, "log_start_time", "totalMillis",
                        "st_event_log_duration_view",
                        "user", "log_start_time", "eventCode"};
            }

            selectQuery = String.format(queryFormat, queryParam);
            Log.d(EldHelper.logTag, "selectQuery: " + selectQuery);
            Log.d(EldHelper.logTag, "Param: startTime: "
                    + startTime + "; loginId : "
                    + config.getString("loginId"));
            Log.d(EldHelper.logTag, "getTotalDutyHoursAfterDayStart: " + selectQuery);
            cursor = db.rawQuery(selectQuery, new String[]{config.getString("loginId"), String.valueOf(startTime)});
            if (cursor != null && cursor.moveToFirst()) {
                totalMillis = cursor.getLong(cursor.getColumnIndex("totalMillis"));
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        Log.d(EldHelper.logTag, "getTotalDutyHoursAfterDayStart: totalMillis " + totalMillis);
        return totalMillis;
    }

    /**
     * Builds the display list of one day's events for the current user from two sources joined by
     * UNION. The first is active event rows, with a pending request's code and location applied,
     * leaving out rows that carry a pending split or delete. The second is pending history rows
     * whose editType starts with "split", which covers both the parent copy and the pieces. The
     * query has no ORDER BY.
     */
    public ArrayList<JSONObject> getEventLogsByDate(long startTime) {
        Log.d(EldHelper.logTag, "Entering getEventLogsByDate: " + startTime);
        SQLiteDatabase db = this.getReadableDatabase();
        ArrayList<JSONObject> resultArray = new ArrayList<>();
        // Last millisecond of the day; the query compares with "<" against it.
        long endTime = startTime + 24 * 60 * 60 * 1000 - 1;

        Cursor cursor = null;
        try {
            // The argument order must follow the placeholders: six for the event-row half, then
            // six for the history half.
            String[] whereArgs = new String[]{
                    String.valueOf(startTime),  //0=>start time
                    String.valueOf(endTime), //1=>end time
                    appController.getAppConfig().getString("loginId"), //2 = user
                    "1", //3 = active status
                    "split%", //4 = not like 'split%'
                    "delete%", //5 = not like 'delete%'

                    String.valueOf(startTime),  //6=>start time for union
                    String.valueOf(endTime), //7=>end time for union
                    appController.getAppConfig().getString("loginId"), //8 = user
                    "1", //9 = active status
                    "pending", //10 = sync status
                    "split%" //11 = like 'split%'
            };

            String selectQuery = "select "
                    + "a.homeTerminalTime as homeTerminalTime, "
                    + "a.modifiedAt as modifiedAt, "
                    + "a.vehicleMiles as vehicleMiles, "
                    + "a.vehicleHours as vehicleHours, "
                    + "a.recordOrigin as recordOrigin, "
                    + "a.eventType as eventType, "
                    + "a.eventComments as eventComments, "
                    + " case when b.locationDescription"
                    + " is not null then b.locationDescription"
                    + " else a.locationDescription end "
                    + "as locationDescription"
                    + ", "
                    + " case when b.eventCode"
                    + " is not null then b.eventCode"
                    + " else a.eventCode end "
                    + "as eventCode"
                    + ", "
                    + "editType, "
                    + "a.shippingNumber as shippingNumber, "
                    + "a.timeZoneId as timeZoneId, "
                    + "a.vin as vin, "
                    + "a.ssid as ssid "
                    + " from "
                    + "st_event_log_el a "
                    + "left join "
                    + "event_log_edit_history"
                    + " b on (a.eventSeqId=b.eventSeqId"
                    + " and b.syncStatus='pending')"
                    + " where "
                    + "a.homeTerminalTime>=?"
                    + " and a.homeTerminalTime"
                    + "<? and a.user"
                    + " =? and a.activeStatus"
                    + " =? and ("
                    + "editType"
                    + " is null or ("
                    + "editType"
                    + " not like ?"
                    + " and "
                    + "editType"
                    + " not like ?"
                    + "))" +
                    " union select "
                    + "a.homeTerminalTime as homeTerminalTime, "
                    + "a.modifiedAt as modifiedAt, "
                    + "a.vehicleMiles as vehicleMiles, "
                    + "a.vehicleHours as vehicleHours, "
                    + "a.recordOrigin as recordOrigin, "
                    + "a.eventType as eventType, "
                    + "a.eventComments as eventComments, "
                    + "a.locationDescription as locationDescription"
                    + ", "
                    + "a.eventCode as eventCode"
                    + ", "
                    + "editType, "
                    + "a.shippingNumber as shippingNumber, "
                    + "a.timeZoneId as timeZoneId, "
                    + "a.vin as vin, "
                    + "a.ssid as ssid "
                    + " from "
                    + "event_log_edit_history"
                    + " a"
                    + " where "
                    + "a.homeTerminalTime>=?"
                    + " and a.homeTerminalTime"
                    + "<? and a.user"
                    + " =? and a.activeStatus"
                    + " =? and "
                    + "syncStatus"
                    + " = ? and "
                    + "editType"
                    + " like ?";
            Log.d(EldHelper.logTag, "EventLogListQuery: "
                    + selectQuery
                    + "\nParams: "
                    + Arrays.toString(whereArgs));

            cursor = db.rawQuery(selectQuery, whereArgs);


            String result;

            if (cursor != null && cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {

                    EldHelper eldHelper = new EldHelper(appController, false);
                    do {
                        JSONObject resultO = new JSONObject();
                        // The stored homeTerminalTime is shifted by the inverse time zone offset
                        // before HH:mm formatting.
                        long homeTimeMillis = Long.parseLong(cursor.getString(cursor.getColumnIndex("homeTerminalTime"))) + DateTimeUtils.getInverseTimeZoneOffset();
                        long modifiedAtMillis = cursor.getLong(cursor.getColumnIndex("modifiedAt"));
                        Calendar currentTime = Calendar.getInstance();
                        currentTime.setTimeInMillis(modifiedAtMillis);
                        Calendar event = Calendar.getInstance();
                        event.setTimeInMillis(homeTimeMillis);
                        String timeStr = DateTimeUtils.formatCalendar(event,
                                "HH:mm");
                        // beta builds also show the modification time
                        if ("eldcustomer".contains(" beta ")) {
                            timeStr = timeStr + ", "
                                    + DateTimeUtils.formatCalendar(currentTime,
                                    "HH:mm");
                        }
                        resultO.put("time",
                                timeStr);
                        // Type 4 is shown as "Self Certification"; every other type takes its name
                        // from EldHelper using both type and code.
                        if (!cursor.getString(cursor.getColumnIndex("eventType")).equals("4")) {
                            resultO.put("eType", eldHelper.getDutyStatusName(cursor.getString(cursor.getColumnIndex("eventType")),
                                    cursor.getString(cursor.getColumnIndex("eventCode"))));
                        } else {
                            resultO.put("eType", "Self Certification");
                        }

                        // "-" is the placeholder insertEventInfo writes for a missing value, so
                        // "-" and NULL both show as "0".
                        if (cursor.getString(cursor.getColumnIndex("vehicleMiles")) != null
                                && !cursor.getString(cursor.getColumnIndex("vehicleMiles")).contains("-")) {
                            result = cursor.getString(cursor.getColumnIndex("vehicleMiles"));
                        } else {
                            result = "0";
                        }

                        resultO.put("odoMeter", result);
                        if (cursor.getString(cursor.getColumnIndex("vehicleHours")) != null
                                && !cursor.getString(cursor.getColumnIndex("vehicleHours")).contains("-")) {
                            result = cursor.getString(cursor.getColumnIndex("vehicleHours"));
                        } else {
                            result = "0";
                        }

                        resultO.put("engHours", result);

                        String recordOrigin = "";
                        if (cursor.getString(cursor.getColumnIndex("recordOrigin")) != null) {
                            recordOrigin = cursor.getString(cursor.getColumnIndex("recordOrigin"));
                        }
                        resultO.put("origin", eldHelper.getEventSourceName(recordOrigin));
                        resultO.put("location", cursor.getString(cursor.getColumnIndex("locationDescription")));
                        resultO.put("eComments", cursor.getString(cursor.getColumnIndex("eventComments")));
                        resultO.put("shippingNumber", cursor.getString(cursor.getColumnIndex("shippingNumber")));
                        resultO.put("timeZoneId", cursor.getString(cursor.getColumnIndex("timeZoneId")));
                        resultO.put("ssid", cursor.getString(cursor.getColumnIndex("ssid")));
                        resultO.put("vin", cursor.getString(cursor.getColumnIndex("vin")));

                        Log.i(EldHelper.logTag, "Result: " + resultO.toString());
                        resultArray.add(resultO);
                    } while (cursor.moveToNext());

                }

            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }
        return resultArray;
    }

    /**
     * Reads the st_event_log_el row (not the history table) as JSON, with every column as a
     * string. org.json drops keys put with null, so NULL columns are absent. Returns the first
     * matching row or null, and closes the database in finally.
     */
    public JSONObject getEventDetailsBySeqId(String seqId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        JSONObject res = null;
        try {
            c = db.query("st_event_log_el", null, "eventSeqId=?", new String[]{seqId}, null,
                    null, null);
            if (c != null && c.moveToFirst()) {
                JSONObject row = new JSONObject();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.put(c.getColumnName(i),
                            c.getString(c.getColumnIndex(c.getColumnName(i))));
                }
                res = row;
            }
        } catch (JSONException | SQLiteException e) {
            ErrorLogger.logError(e);
        } finally {
            if (c != null)
                c.close();
            db.close();
        }
        Log.d(EldHelper.logTag, "getEventDetailsBySeqId Result: " + res);
        return res;
    }

    /**
     * Files a delete request. The event row is copied into the history table as pending, with
     * editType "delete-" + eventSeqId and modifiedAt now. Returns true when the request was
     * stored, and then starts a sync.
     */
    public boolean saveDeleteHistory(JSONObject request) {
        Log.d(logTag, "saveDeleteHistory-->" + request.toString());
        boolean isValid = false;
        SQLiteDatabase db = getWritableDatabase();
        try {
            // An eventSeqId of "0", which split pieces use, is refused and false is returned.
            if (request.has("eventSeqId") && !request.getString("eventSeqId").equals("0")) {
                /* Get Delete Log Details */
                JSONObject eventLog = getEventDetailsBySeqId(request.getString("eventSeqId"));
                /* Save Delete Log Details and Split in edit history*/
                if (eventLog != null) {
                    // Fetched again because getEventDetailsBySeqId closed the handle opened at the
                    // top.
                    db = getWritableDatabase();
                    ContentValues insertValues = new ContentValues();
                    insertValues.put("eventSeqId", eventLog.has("eventSeqId") ? eventLog.getString("eventSeqId") : null);
                    insertValues.put("user", (eventLog.has("user")) ? eventLog.getString("user") : null);
                    insertValues.put("ssid", (eventLog.has("ssid")) ? eventLog.getString("ssid") : null);
                    insertValues.put("vin", (eventLog.has("vin")) ? eventLog.getString("vin") : null);
                    insertValues.put("eventResequenceId", (eventLog.has("eventResequenceId")) ? eventLog.getString("eventResequenceId") : null);
                    insertValues.put("recordStatus", (eventLog.has("recordStatus")) ? eventLog.getString("recordStatus") : null);
                    insertValues.put("recordOrigin", (eventLog.has("recordOrigin")) ? eventLog.getString("recordOrigin") : null);
                    insertValues.put("eventType", (eventLog.has("eventType")) ? eventLog.getString("eventType") : null);
                    insertValues.put("eventCode", (eventLog.has("eventCode")) ? eventLog.getString("eventCode") : null);
                    insertValues.put("eventDateTime", (eventLog.has("eventDateTime")) ? eventLog.getString("eventDateTime") : null);
                    insertValues.put("homeTerminalTime", (eventLog.has("homeTerminalTime")) ? eventLog.getString("homeTerminalTime") : null);
                    insertValues.put("vehicleMiles", (eventLog.has("vehicleMiles")) ? eventLog.getString("vehicleMiles") : null);
                    insertValues.put("vehicleSpeed", (eventLog.has("vehicleSpeed")) ? eventLog.getString("vehicleSpeed") : null);
                    insertValues.put("vehicleHours", (eventLog.has("vehicleHours")) ? eventLog.getString("vehicleHours") : null);
                    insertValues.put("engineTime", (eventLog.has("engineTime")) ? eventLog.getString("engineTime") : null);
                    insertValues.put("latitude", (eventLog.has("latitude")) ? eventLog.getString("latitude") : null);
                    insertValues.put("longitude", (eventLog.has("longitude")) ? eventLog.getString("longitude") : null);
                    insertValues.put("distanceCordinates", (eventLog.has("distanceCordinates")) ? eventLog.getString("distanceCordinates") : null);
                    insertValues.put("malFuncIndicator", (eventLog.has("malFuncIndicator")) ? eventLog.getString("malFuncIndicator") : null);
                    insertValues.put("malFunctionDiagnoseStat", (eventLog.has("malFunctionDiagnoseStat")) ? eventLog.getString("malFunctionDiagnoseStat") : null);
                    insertValues.put("ddeIndicator", (eventLog.has("ddeIndicator")) ? eventLog.getString("ddeIndicator") : null);
                    insertValues.put("eventComments", (eventLog.has("eventComments")) ? eventLog.getString("eventComments") : null);
                    insertValues.put("locationDescription", (eventLog.has("locationDescription")) ? eventLog.getString("locationDescription") : null);
                    insertValues.put("checkSumValue", (eventLog.has("checkSumValue")) ? eventLog.getString("checkSumValue") : null);
                    insertValues.put("shippingNumber", (eventLog.has("shippingNumber")) ? eventLog.getString("shippingNumber") : null);
                    insertValues.put("activeStatus", (eventLog.has("activeStatus")) ? eventLog.getString("activeStatus") : null);
                    long createdAt = Calendar.getInstance().getTimeInMillis();
                    insertValues.put("createdAt", (eventLog.has("createdAt")) ? eventLog.getString("createdAt") : null);
                    insertValues.put("createdBy", (eventLog.has("user")) ? eventLog.getString("user") : null);
                    insertValues.put("modifiedAt", String.valueOf(createdAt));
                    insertValues.put("modifiedBy", (eventLog.has("user")) ? eventLog.getString("user") : null);
                    insertValues.put("companyId", (eventLog.has("companyId")) ? eventLog.getString("companyId") : null);
                    insertValues.put("modelnmake", (eventLog.has("modelnmake")) ? eventLog.getString("modelnmake") : null);
                    insertValues.put("osversion", (eventLog.has("osversion")) ? eventLog.getString("osversion") : null);
                    insertValues.put("firmwareVersion", (eventLog.has("firmwareVersion")) ? eventLog.getString("firmwareVersion") : null);
                    insertValues.put("timeZone", (eventLog.has("timeZone")) ? eventLog.getString("timeZone") : null);
                    insertValues.put("timeZoneId", (eventLog.has("timeZoneId")) ? eventLog.getString("timeZoneId") : null);
                    insertValues.put("accumEngineHours", (eventLog.has("accumEngineHours")) ? eventLog.getString("accumEngineHours") : null);
                    insertValues.put("accumEngineMiles", (eventLog.has("accumEngineMiles")) ? eventLog.getString("accumEngineMiles") : null);
                    insertValues.put("malFuncDesc", (eventLog.has("malFuncDesc")) ? eventLog.getString("malFuncDesc") : null);
                    insertValues.put("certificationDate", (eventLog.has("certificationDate")) ? eventLog.getString("certificationDate") : null);
                    insertValues.put("editType", "delete-" + eventLog.getString("eventSeqId"));
                    insertValues.put("syncStatus", "pending");
                    if (db.insert("event_log_edit_history", null, insertValues) > 0)
                        isValid = true;
                }

            }
        } catch (JSONException e) {
            db.execSQL("CREATE TABLE IF NOT EXISTS event_log_edit_history(id INTEGER PRIMARY KEY AUTOINCREMENT, eventSeqId BIGINT, editType TEXT, user BIGINT, ssid BIGINT, vin TEXT, eventResequenceId TEXT, recordStatus BIGINT, recordOrigin BIGINT, eventType BIGINT, eventCode BIGINT, eventDateTime TEXT, homeTerminalTime TEXT, vehicleMiles TEXT, vehicleSpeed TEXT, vehicleHours TEXT, engineTime TEXT, latitude TEXT, longitude TEXT, distanceCordinates TEXT, malFuncIndicator TEXT, malFunctionDiagnoseStat TEXT, ddeIndicator TEXT, eventComments TEXT, locationDescription TEXT, checkSumValue TEXT, shippingNumber TEXT, activeStatus TEXT, createdAt TEXT, createdBy TEXT, modifiedAt TEXT, modifiedBy TEXT, companyId BIGINT, modelnmake TEXT, osversion TEXT, firmwareVersion TEXT, timeZone TEXT, timeZoneId TEXT, accumEngineHours TEXT, accumEngineMiles TEXT, malFuncDesc TEXT, certificationDate TEXT, syncStatus TEXT);");
            ErrorLogger.logError(e);
        } finally {
            db.close();
        }

        if (isValid) {
            appController.initiateSyncProcess();
        }

        Log.d(logTag, "saveDeleteHistory Result: " + isValid);
        return isValid;
    }

    /**
     * Returns true as soon as one check finds a newest event with a different code. For a PC unit,
     * statuses "L", "E2", "E3" and "E4" must end on code "2"; otherwise status "6" must end on
     * code "4". An exception also returns true.
     */
    public boolean checkDiagnosticCodes(boolean isPCUnit) {
        try {
            if (isPCUnit) {
                if (!hasMatchingDiagnosticCode(true, "L")
                        || !hasMatchingDiagnosticCode(true, "E2")
                        || !hasMatchingDiagnosticCode(true, "E3")
                        || !hasMatchingDiagnosticCode(true, "E4")) {
                    return true;
                }
            } else if (!hasMatchingDiagnosticCode(false, "6"))
                return true;
        } catch (Exception e) {
            ErrorLogger.logError(e);
            return true;
        }

        return false;
    }

    /**
     * Returns the end of the latest current-user period with codes 1 or 2 that lasted at least
     * breakTime and ended at or before curHomeTime; an open period counts until curHomeTime. When
     * none qualifies, falls back to the earliest period start in the duration view across all
     * users. Returns 0 when that view is empty too.
     */
    public long getContinuousDrivingTime(long curHomeTime, long breakTime) {
        long driveEndTime = 0;
        Log.d(logTag, "getContinuousDrivingTime--> curHomeTime: " + curHomeTime + "; breakTime: " + breakTime);
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        try {
            // curHomeTime and breakTime are concatenated into the SQL; only the user is bound.
            String query = "SELECT CASE WHEN (log_end_time IS NOT NULL) THEN log_end_time ELSE " + curHomeTime +
                    " END AS log_end_time FROM st_event_log_duration_view" +
                    " WHERE user=? " +
                    "AND eventCode IN(1,2) " +
                    "AND(log_end_time<=" + curHomeTime + " OR log_end_time IS NULL)" +
                    " AND (CASE WHEN log_duration IS NOT NULL THEN (log_duration>=" + breakTime + ") " +
                    "ELSE (" + curHomeTime + "-log_start_time>=" + breakTime + ") END) ORDER BY log_end_time DESC LIMIT 1";
            Log.d(logTag, "query: " + query);
            cursor = db.rawQuery(query, new String[]{appController.getAppConfig().getString("loginId")});
            if (cursor != null && cursor.moveToFirst()) {
                driveEndTime = cursor.getLong(cursor.getColumnIndex("log_end_time"));
                cursor.close();
            }
            if (driveEndTime == 0) {
                String query1 = "SELECT log_start_time FROM st_event_log_duration_view ORDER BY log_start_time ASC LIMIT 1;";

                Log.d(logTag, "query1 : " + query1);
                cursor = db.rawQuery(query1, null);
                if (cursor != null && cursor.moveToFirst()) {
                    driveEndTime = cursor.getLong(cursor.getColumnIndex("log_start_time"));
                    Log.d(logTag, "breakEndTime2: " + driveEndTime);
                    cursor.close();
                }
            }
        } catch (SQLiteException | JSONException e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

        Log.d(logTag, "getContinuousDrivingTime: " + driveEndTime);
        return driveEndTime;
    }

    public ArrayList<JSONObject> getRecentEventLogs(long numberOfDays) {
        ArrayList<JSONObject> recentEvents = new ArrayList<>();

        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;
        JSONObject recentEvent;
        try {
            Calendar date30DaysAgo = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
            // numberOfDays is a long, so the product is computed in long. 30 days gives
            // 2,592,000,000 ms, which is beyond int range.
            date30DaysAgo.setTimeInMillis(date30DaysAgo.getTimeInMillis() - (numberOfDays * 24 * 60 * 60 * 1000));

            // The view provides log_start_time and log_end_time for each active type-1 event, for
            // every user.
            cursor = db.query("st_event_log_view", null, "log_start_time >= ?", new String[]{String.valueOf(date30DaysAgo.getTimeInMillis())}, null, null, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    recentEvent = new JSONObject();
                    recentEvent.put("user", cursor.getString(cursor.getColumnIndex("user")));
                    recentEvent.put("vin", cursor.getString(cursor.getColumnIndex("vin")));
                    recentEvent.put("eventCode", cursor.getString(cursor.getColumnIndex("eventCode")));
                    recentEvent.put("log_start_time", cursor.getString(cursor.getColumnIndex("log_start_time")));
                    recentEvent.put("log_end_time", cursor.getString(cursor.getColumnIndex("log_end_time")));
                    recentEvents.add(recentEvent);
                    cursor.moveToNext();
                }
            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        } catch (SQLException e) {
            // Only a "no such table:" message triggers this. The view is created and the method
            // runs once more. In the view, each active type-1 event ends at the same user's next
            // active type-1 event.
            if (e.getLocalizedMessage().contains("no such table:")) {
                db.execSQL("create view if not exists st_event_log_view as SELECT *, log_end_time-log_start_time as log_duration from ( SELECT user, vin, eventType,eventCode, slog.eventSeqId, slog.homeTerminalTime as log_start_time, (SELECT elog.homeTerminalTime FROM st_event_log_el elog where elog.activeStatus = '1' and slog.user = elog.user and  slog.homeTerminalTime < elog.homeTerminalTime and eventType = 1 ORDER BY  elog.homeTerminalTime LIMIT 1) AS log_end_time FROM st_event_log_el slog where slog.activeStatus = '1' and eventType = 1 order by homeTerminalTime );");
                recentEvents = getRecentEventLogs(numberOfDays);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return recentEvents;
    }

    /**
     * Rewrites every row of st_event_log_el, for all users. eventDateTime takes the row's
     * modifiedAt, and homeTerminalTime becomes modifiedAt plus the current home terminal offset.
     * Example with an offset of -18,000,000: modifiedAt 1,000,000,000 gives homeTerminalTime
     * 982,000,000.
     */
    public void correctHomeTerminal() {
        Log.i(logTag, "Entering EventDbHandler - correctHomeTerminal");
        SQLiteDatabase db = getWritableDatabase();
        Cursor cursor = null;

        try {
            cursor = db.query("st_event_log_el", new String[]{"eventSeqId", "modifiedAt"}, null, null, null, null, null);
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                Log.d(logTag, "R: " + DateTimeUtils.getHomeTerminalOffset(appController));
                for (int i = 0; i < cursor.getCount(); i++) {
                    long seqId = cursor.getLong(cursor.getColumnIndex("eventSeqId"));
                    Log.d(logTag, "R: " + seqId);
                    long eventDateTime = cursor.getLong(cursor.getColumnIndex("modifiedAt"));
                    ContentValues updateValues = new ContentValues();
                    updateValues.put("eventDateTime", eventDateTime);
                    // The offset is read once per row, so every row uses the setting that applies
                    // at the time of this call.
                    updateValues.put("homeTerminalTime", eventDateTime + DateTimeUtils.getHomeTerminalOffset(appController));
                    db.update("st_event_log_el", updateValues, "eventSeqId =?", new String[]{String.valueOf(seqId)});
                    cursor.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            db.close();
        }

        Log.i(logTag, "Exiting EventDbHandler - correctHomeTerminal");
    }

    /**
     * Handles a failed upload, taking the same payload shape that getEditHistoryLogData builds.
     * dutyStatus and delete requests mark their one history row (eventSeqTempId) as error. A split
     * marks the parent rows by eventSeqId, and each piece in the eventLog text by its own
     * eventSeqTempId. A bad piece is logged, and the others are still marked.
     */
    public void processEditRequest(JSONObject response) {
        try {
            if (response != null && response.has("type")) {
                if(response.getString("type").equals("dutyStatus")) {
                    updateEditHistorySyncError(response.getString("eventSeqTempId"), response.has("locationDescription") ? "Location" : "DutyStatus");
                }
                if(response.getString("type").equals("delete")) {
                    updateEditHistorySyncError(response.getString("eventSeqTempId"), "Delete");
                }
                if(response.getString("type").equals("split")){
                    if (response.has("eventSeqId")) {
                        updateParentLog(response.getString("eventSeqId"));
                    }
                    if (response.has("eventLog")) {
                        JSONArray eventLogJSONArray = new JSONArray(response.getString("eventLog"));
                        int eventCount = eventLogJSONArray.length();
                        if (eventCount != 0) {
                            for (int i = 0; i < eventCount; i++) {
                                try {
                                    updateEditHistorySyncError(eventLogJSONArray.getJSONObject(i).getString("eventSeqTempId"), "Split");
                                } catch (JSONException e) {
                                    ErrorLogger.logError(e);
                                }
                            }
                        }
                    }
                }

            }
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Counts one table's rows for the config's companyId by sync status and returns {complete,
     * pending, other}, where other is any non-NULL status besides those two. Example: three
     * complete, one pending and two error rows give [3, 1, 2]. The table name picks the column
     * names, since some tables use company_id and sync_status.
     */
    public long[] getStatusCounts(String tableName) {
        long pendingCount = 0, completeCount = 0, otherCount = 0;

        try(SQLiteDatabase db = this.getReadableDatabase()) {           
            String companyId = "";
            String companyIdColumnName = "";
            String statusColumnName = "";
            
            try {
                JSONObject session = appController.getAppConfig();
                // companyId stays "" when the config lacks it, and the queries then match only
                // rows with an empty company id.
                companyId = session.getString("companyId");
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
                           
            switch(tableName) {
            	case "dvir_form":
            		companyIdColumnName = "company_id";
                    statusColumnName = "sync_status";
                    break;
                case "load_sheet":
            		companyIdColumnName = "company_id";
                    statusColumnName = "sync_status";
                    break; 
                case "fuel_purchase":
            		companyIdColumnName = "company_id";
                    statusColumnName = "sync_status";
                    break;
                case "st_event_log_el":
            		companyIdColumnName = "companyId";
                    statusColumnName = "syncStatus";                    
                    break;
                case "event_log_edit_history":
            		companyIdColumnName = "companyId";
                    statusColumnName = "syncStatus";                    
                    break;
                case "gps_tracking":
            		companyIdColumnName = "company_id";
                    statusColumnName = "syncStatus";                    
                    break;
                default:
                	 companyIdColumnName = "";
                     statusColumnName = "";                    
            }
            
            String whereClause = companyIdColumnName +" =? AND " + statusColumnName;
            
            String[] whereArgs = {companyId, "complete", "pending", "error"};

            // A single placeholder inside IN behaves like an equality test on that one status.
            String whereClause2 = whereClause+ " in (?)";
            String[] whereArgs2 = {whereArgs[0], whereArgs[1]};
            try (Cursor c = db.query(tableName, null, whereClause2, whereArgs2, null, null, null)) {
                completeCount = c.getCount();
            }

            String whereClause3 = whereClause+ " in (?)";
            String[] whereArgs3 = {whereArgs[0], whereArgs[2]};
            try (Cursor c = db.query(tableName, null, whereClause3, whereArgs3, null, null, null)) {
                pendingCount = c.getCount();
            }

            // NOT IN against a NULL status is not true in SQL, so rows with a NULL status fall
            // into none of the three counts.
            String whereClause4 = whereClause+ " not in (?, ?)";
            String[] whereArgs4 = {whereArgs[0], whereArgs[1], whereArgs[2]};
            try (Cursor c = db.query(tableName, null, whereClause4, whereArgs4, null, null, null)) {
                otherCount = c.getCount();
            }
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }

        return new long[]{completeCount, pendingCount, otherCount};
	}
	
	/**
	 * Builds one day's status list. It takes each complete type-1 row from st_event_log_view
	 * joined to its event, starting within [startTimeofDay, startTimeofDay + 86,399,999], in start
	 * order. Each entry carries the status name, the HH:mm time, the duration, the origin and any
	 * request found by getEditHistoryLogDataById. The database is closed in finally.
	 */
	public List<JSONObject> getEventLogList(final long startTimeofDay) {
		final List<JSONObject> eventLogList = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			final String userdId = appController.getAppConfig().getString("loginId");
			long StartOfToday = startTimeofDay;
			long StartOfTomorrow = StartOfToday + 86400000;
			long endTimeofDay = StartOfTomorrow - 1;
			db = this.getReadableDatabase();

			final String SELECT_QUERY = String.format("SELECT " +
							"a.eventSeqId as eventSeqId, " +
							"a.eventCode as eventCode, " +
							"log_start_time, " +
							"log_end_time, " +
							"log_duration, " +
							"locationDescription, " +
							"recordOrigin, " +
							"latitude " +
							"FROM %s a join %s b on (a.eventSeqId = b.eventSeqId) " +
							"WHERE a.%s=? AND a.%s >=? AND a.%s <=? AND a.%s=? AND b.%s=? " +
							"ORDER BY %s ASC;",
					"st_event_log_view", "st_event_log_el",
					"user",
					"log_start_time", "log_start_time",
					"eventType", "syncStatus",
					"log_start_time");

			Log.d(EldHelper.logTag, "getEventLogListByUser-->query: " + SELECT_QUERY);
			cursor = db.rawQuery(
					SELECT_QUERY,
					new String[]{userdId, String.valueOf(StartOfToday), String.valueOf(endTimeofDay), "1", "complete"}
			);
			Log.d(EldHelper.logTag, "getEventLogListByUser-->driverId: " + userdId + "; startTimeMillis: " + StartOfToday + "; endTimeMillis: " + endTimeofDay);
			int count = cursor.getCount();
			Log.d(EldHelper.logTag, "getEventLogListByUser-->Count: " + count);
			if (cursor.moveToFirst() && count > 0) {
				do {
					JSONObject mParam = new JSONObject();
					long eventSeqId = cursor.getLong(cursor.getColumnIndex("eventSeqId"));
					mParam.put("eventSeqId", eventSeqId);
					// Only a pending split, dutyStatus or delete request sets this flag; the
					// history object itself is the newest request of any status.
					boolean hasEditHistory = hasAnyEditHistory(eventSeqId);
					mParam.put("editHistoryAvailable", hasEditHistory);
					if(hasEditHistory){
						JSONObject eventHistory = getEditHistoryLogDataById(eventSeqId);
						mParam.put("history", eventHistory);
					}
					String eventCode = cursor.getString(cursor.getColumnIndex("eventCode"));
					mParam.put("dutyStatus", getDutyStatusName(eventCode));
					// An open last period has a NULL duration, read as 0 here, so no dutyHours is
					// added for it.
					long logDuration = cursor.getLong(cursor.getColumnIndex("log_duration"));

					if (logDuration != 0) {
						mParam.put("dutyHours", DateTimeUtils.formatHours(logDuration) +
								":" + DateTimeUtils.formatMinutes(logDuration));
					}

					// Only the last row of a day with two or more rows gets hasNextLog, which
					// tells whether a later event follows the day.
					if (!cursor.isFirst() && cursor.isLast()) {
						logDuration = cursor.getLong(cursor.getColumnIndex("log_duration"));
						if (logDuration != 0) {
							mParam.put("dutyHours", DateTimeUtils.formatHours(logDuration) +
									":" + DateTimeUtils.formatMinutes(logDuration));
							mParam.put("hasNextLog", hasNextEventLog(StartOfTomorrow));
						}
					}

					String eventStartTime = cursor.getString(cursor.getColumnIndex("log_start_time"));
					// The start is shifted by the inverse time zone offset before HH:mm
					// formatting, as in getEventLogsByDate.
					long eventTimeInMillis = Long.parseLong(eventStartTime) + (DateTimeUtils.getInverseTimeZoneOffset());
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(eventTimeInMillis);
					String localTime = DateTimeUtils.formatCalendar(calendar, "HH:mm");
					mParam.put("eventTime", localTime);

					// fetch location description
					String locationDescription = cursor.getString(cursor.getColumnIndex("locationDescription"));
					mParam.put("locationDescription", locationDescription);
					// fetch origin
					String recordOrigin = cursor.getString(cursor.getColumnIndex("recordOrigin"));
					mParam.put("origin", getRecordOriginName(recordOrigin));
					// event start time
					long eventTime = cursor.getLong(cursor.getColumnIndex("log_start_time"));
					String eventStartDate = DateTimeUtils.formatLocalTime(eventTime, "MM/dd HH:mm");
					mParam.put("eventStartDate", eventStartDate);
					mParam.put("logStartTime", (cursor.getLong(cursor.getColumnIndex("log_start_time"))));
					mParam.put("logEndTime", (cursor.getString(cursor.getColumnIndex("log_end_time"))));
					mParam.put("latitude", (cursor.getLong(cursor.getColumnIndex("latitude"))));
					Log.i(EldHelper.logTag, "getEventLogListByUser-->Result: " + mParam.toString());
					eventLogList.add(mParam);
				} while (cursor.moveToNext());
			} else {
				if (eventLogList.size() > 0) {
					long currentTimeInMillis = (Calendar.getInstance().getTimeInMillis()) + DateTimeUtils.getHomeTerminalOffset(appController);
					long duration = 0;
					JSONObject mParam = eventLogList.get(0);
					eventLogList.remove(0);
					if (currentTimeInMillis < endTimeofDay) {
						duration = currentTimeInMillis - StartOfToday;
					} else {
						duration = endTimeofDay - StartOfToday;
					}
					if (duration != 0) {
						mParam.put("dutyHours", DateTimeUtils.formatHours(duration) +
								":" + DateTimeUtils.formatMinutes(duration));
					}
					eventLogList.add(mParam);

				}
			}
		} catch (SQLiteException | JSONException e) {
			ErrorLogger.logError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			db.close();
		}
		Log.d(EldHelper.logTag, "Result: " + eventLogList.toString());
		return eventLogList;
	}
	
	public boolean hasEventLogs() {
		SQLiteDatabase database = this.getReadableDatabase();
		// Starts as true, so a failure, such as a config without companyId, also reports that
		// events exist.
		boolean result = true;
		Cursor cursor = null;

		try {
			// The user column is matched against the unidentified login, the company id with "D0"
			// appended. For example, a companyId of "12" becomes "12D0".
			String companyId = appController.getAppConfig().getString("companyId") + "D0";
			cursor = database.query(
					"st_event_log_el", new String[]{"eventCode"},
					"user =?", new String[]{companyId},
					null, null, "homeTerminalTime DESC", "1");
			cursor.moveToFirst();
			if (cursor.getCount() > 0) {
				result = true;
			} else {
				result = false;
			}

		} catch (Exception e) {
			ErrorLogger.logError(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Sums log_duration from the 8-hour sleeper-berth view for the current user's rows starting at
	 * or after startTimeOfDate. Returns 0 when nothing matches or a query fails.
	 */
	public long getTotalDurationMillis(long startTimeOfDate) {
		long totalMillis = 0;
		Cursor cursor = null;
		try (SQLiteDatabase db = this.getReadableDatabase()) {
			JSONObject session = appController.getAppConfig();
			String query = String.format("SELECT SUM(%s) AS totalMillis FROM %s WHERE %s=? AND %s>=?",
					"log_duration", "st_event_log_duration_view_8_hrs_sb", "user", "log_start_time");

			cursor = db.rawQuery(
					query,
					new String[]{session.getString("loginId"), String.valueOf(startTimeOfDate)}
			);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				totalMillis = cursor.getLong(cursor.getColumnIndex("totalMillis"));
			}

		} catch (SQLiteException | JSONException e) {
			ErrorLogger.logError(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
		return totalMillis;
	}

    /**
     * Returns true when the current user has no type-6 event, when the newest one has code 3 or 4,
     * or when reading it fails. Any other newest code gives false.
     */
    public boolean isLastExemptEvent(){
	    SQLiteDatabase database = this.getReadableDatabase();
        Cursor cursor = null;
        JSONObject session = appController.getAppConfig();
        boolean isExemptEvent = true;
        try {
            cursor = database.query(
                    "st_event_log_el",
	                new String[]{"eventCode"},
                    "eventType =? and user =?",
                    new String[]{"6", session.getString("loginId")},
                    null,
                    null,
	                "homeTerminalTime DESC",
                    "1"
            );
	        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
		        int eventCodeIndex = cursor.getColumnIndex("eventCode");
                if(eventCodeIndex > -1){
                    String eventCode = cursor.getString(eventCodeIndex);
                    if(!eventCode.equals("3") && !eventCode.equals("4")) {
                        isExemptEvent = false;
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExemptEvent;
    }


// Local SQLite helper for the event log, its edit history and the load sheets.
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates nothing. The only tables or views this class creates itself are
		// event_log_edit_history and st_event_log_view through their IF NOT EXISTS fallbacks, and
		// st_temp_user_logs in getDayStartTime.
		Log.i(EldHelper.logTag, "Entering EventDbHandler - onCreate");
		Log.i(EldHelper.logTag, "Exiting EventDbHandler - onCreate");
	}

	/**
	 * Does nothing, so existing tables and rows carry over any version change unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(EldHelper.logTag, "Entering EventDbHandler - onUpgrade");
		Log.i(EldHelper.logTag, "Exiting EventDbHandler - onUpgrade");
	}

	/**
	 * Counts pending history requests with eventSeqId above 0. Split pieces carry 0 and travel
	 * inside their parent's request, so each split counts once. On a query error, the table is
	 * created and 0 is returned.
	 */
	public long getRemainingSyncCount() {
		long result = 0;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			StringBuilder whereCondition = new StringBuilder();
			String whereArgs[] = new String[2];
			whereCondition.append("eventSeqId>?" + " and ");
			whereArgs[0] = "0";
			whereCondition.append("syncStatus=?");
			whereArgs[1] = "pending";
			cursor = db.query("event_log_edit_history", null,
					whereCondition.toString(), whereArgs, null, null, "id", null);
			if(cursor != null &&  cursor.moveToFirst()) {
				int count = cursor.getCount();
				result = count;
				cursor.close();
			}
		} catch(SQLiteException e) {
			// the edit history table may be missing; create it so later calls succeed
			String sqlStatement="CREATE TABLE IF NOT EXISTS event_log_edit_history"+
									"(id INTEGER PRIMARY KEY AUTOINCREMENT, "+ 
									"eventSeqId BIGINT, "+ 
									"editType TEXT, "+ 
									"user BIGINT, "+ 
									"ssid BIGINT, "+ 
									"vin TEXT, "+ 
									"eventResequenceId TEXT, "+ 
									"recordStatus BIGINT, "+ 
									"recordOrigin BIGINT, "+ 
									"eventType BIGINT, "+ 
									"eventCode BIGINT, "+ 
									"eventDateTime TEXT, "+ 
									"homeTerminalTime TEXT, "+ 
									"vehicleMiles TEXT, "+ 
									"vehicleSpeed TEXT, "+ 
									"vehicleHours TEXT, "+ 
									"engineTime TEXT, "+ 
									"latitude TEXT, "+ 
									"longitude TEXT, "+ 
									"distanceCordinates TEXT, "+ 
									"malFuncIndicator TEXT, "+ 
									"malFunctionDiagnoseStat TEXT, "+ 
									"ddeIndicator TEXT, "+ 
									"eventComments TEXT, "+ 
									"locationDescription TEXT, "+ 
									"checkSumValue TEXT, "+ 
									"shippingNumber TEXT, "+ 
									"activeStatus TEXT, "+ 
									"createdAt TEXT, "+ 
									"createdBy TEXT, "+ 
									"modifiedAt TEXT, "+ 
									"modifiedBy TEXT, "+ 
									"companyId BIGINT, "+ 
									"modelnmake TEXT, "+ 
									"osversion TEXT, "+ 
									"firmwareVersion TEXT, "+ 
									"timeZone TEXT, "+ 
									"timeZoneId TEXT, "+ 
									"accumEngineHours TEXT, "+ 
									"accumEngineMiles TEXT, "+ 
									"malFuncDesc TEXT, "+ 
									"certificationDate TEXT, "
									+ "syncStatus TEXT);";
				db.execSQL(sqlStatement);
				ErrorLogger.logError(e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			db.close();
		}
		Log.d(EldHelper.logTag, "getRemainingSyncCount Result: "+result);
		return result;
	}

	/**
	 * Returns the oldest pending history request (lowest id, eventSeqId above 0) in the shape the
	 * sync sends, or null when there is none. The shape holds type (from the editType prefix),
	 * eventSeqId, eventSeqTempId and eventComments. A dutyStatus adds a non-blank code, location
	 * and user; a split goes through getSplitList; a delete drops eventComments. The loop body
	 * runs once and then breaks.
	 */
	public JSONObject getEditHistoryLogData() {
		JSONObject result = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
		try {
			StringBuilder whereCondition = new StringBuilder();
			String whereArgs[] = new String[3];
			whereCondition.append("eventSeqId >?" + " and ");
			whereArgs[0] = "0";
			whereCondition.append("syncStatus =?" +" and ");
			whereArgs[1] = "pending";
			whereCondition.append("id !=?");
			whereArgs[2] = "null";
			cursor = db.query("event_log_edit_history", null,
					whereCondition.toString(), whereArgs, null, null, "id", "1");
				if(cursor.getCount() ==1 ) {
					cursor.moveToFirst();
					result = new  JSONObject();
					JSONObject splitJson = null;
					while (cursor.isAfterLast() == false) {
						String type = cursor.getString(cursor.getColumnIndex("editType")).split("-")[0];
						result.put("type", type);
						if(type.equals("dutyStatus")) {
							String e=cursor.getString(cursor.getColumnIndex("eventCode"));
							if(e != null && !e.isEmpty() && !e.equals("") && e.trim().length()>0) {
								result.put("eventCode",e);
							}
							String l=cursor.getString(cursor.getColumnIndex("locationDescription"));
							if(l != null && !l.isEmpty() && !l.equals("") && l.trim().length()>0) {
								result.put("locationDescription",l);
							}
							String u=cursor.getString(cursor.getColumnIndex("user"));
							if(u != null && !u.isEmpty() && !u.equals("") && u.trim().length()>0) {
								result.put("user",u);
							}
						}
						result.put("eventSeqId", cursor.getString(cursor.getColumnIndex("eventSeqId")));
						result.put("eventSeqTempId", cursor.getString(cursor.getColumnIndex("id")));
						result.put("eventComments", cursor.getString(cursor.getColumnIndex("eventComments")));
						// getSplitList removes eventComments and adds the pieces' eventLog text to
						// this same object.
						if(type.equals("split")) {
							splitJson = getSplitList(result, cursor.getString(cursor.getColumnIndex("eventSeqId")));
						} else {
							splitJson = result;
						}
						if(type.equals("delete")) {
							splitJson.remove("eventComments");
						}
						// a split edit is returned as its split list
						result = splitJson;
						break;
					}
				}
		} catch(JSONException e1) {
			ErrorLogger.logError(e1);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
			db.close();
		}
		Log.d(EldHelper.logTag, "getEditHistoryLogData Result: "+result);
		return result;
	}

	/**
	 * Collects the ids of pending and error history rows and hands them to checkEventsExist. That
	 * method deletes a row when no synced event row has an eventSeqId equal to that value.
	 */
	void deleteUnSyncEditHistory() {
		Cursor cursor = null;
		try(SQLiteDatabase db = getReadableDatabase()) {
			cursor = db.rawQuery(String.format(
					"SELECT %s FROM %s WHERE %s=? OR %s=?",
					"id", "event_log_edit_history", "syncStatus", "syncStatus"
			), new String[]{"pending", "error"});

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				ArrayList<String> eventIds = new ArrayList<>();
				do {
					eventIds.add(cursor.getString(cursor.getColumnIndex("id")));
				} while (cursor.moveToNext());
				if (eventIds.size() > 0) {
					checkEventsExist(eventIds);
					Log.d(EldHelper.logTag, "deleteUnSyncEditHistory-->" + eventIds.toString());
				}
			}
		} catch (SQLException ex) {
			ErrorLogger.logError(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	/**
	 * Lists the load sheets whose load_id appears as shippingNumber on the current user's active
	 * events, highest load_id first. Each sheet gets an eventList of its active events, newest
	 * first.
	 */
	public List<JSONObject> getLoadSheetsWithEvents() {
		SQLiteDatabase db = this.getReadableDatabase();
		List<JSONObject> loadSheets = new ArrayList<>();
		String[] whereArgs = null;
		Cursor cursor = null;
		try {
			whereArgs = new String[1];
			whereArgs[0] = appController.getAppConfig().getString("loginId");
			cursor = db.rawQuery("select load_id, load_no, start_date, end_date, co_drivers" +
					" from load_sheet" +
					" where load_id in (select distinct(shippingNumber) " +
					"from st_event_log_el where user =? and activeStatus =1" + ")" +
					" order by load_id desc", whereArgs);
			if (cursor.moveToFirst() && cursor.getCount() > 0) {
				for (int i = 0; i < cursor.getCount(); i++) {
					JSONObject jsonObject = new JSONObject();
					String load_id = cursor.getString(cursor.getColumnIndex("load_id"));
					jsonObject.put("load_id", load_id);
					jsonObject.put("load_no", cursor.getString(cursor.getColumnIndex("load_no")));
					jsonObject.put("start_date", cursor.getLong(cursor.getColumnIndex("start_date")));
					jsonObject.put("end_date", cursor.getLong(cursor.getColumnIndex("end_date")));
					jsonObject.put("co_drivers", cursor.getString(cursor.getColumnIndex("co_drivers")));

					// This inner query filters by shippingNumber and activeStatus only, not by
					// user, and it is closed before the next sheet is read.
					Cursor cursor1 = db.query("st_event_log_el",
							new String[]{"eventSeqId",
									"eventCode",
									"eventType",
									"homeTerminalTime",
									"recordOrigin",
									"recordStatus"},
							"shippingNumber =? and activeStatus =1",
							new String[]{load_id}, null, null, "homeTerminalTime desc"
					);
					JSONArray eventArray = new JSONArray();
					if (cursor1.moveToFirst()) {
						for (int j = 0; j < cursor1.getCount(); j++) {
							JSONObject event = new JSONObject();
							event.put("eventSeqId", cursor1.getString(cursor1.getColumnIndex("eventSeqId")));
							event.put("recordOrigin", cursor1.getString(cursor1.getColumnIndex("recordOrigin")));
							event.put("recordStatus", cursor1.getString(cursor1.getColumnIndex("recordStatus")));
							event.put("eventCode", cursor1.getString(cursor1.getColumnIndex("eventCode")));
							event.put("eventType", cursor1.getString(cursor1.getColumnIndex("eventType")));
							event.put("homeTerminalTime", cursor1.getString(cursor1.getColumnIndex("homeTerminalTime")));
							eventArray.put(event);
							cursor1.moveToNext();
						}
					}
					cursor1.close();
					jsonObject.put("eventList", eventArray);
					loadSheets.add(jsonObject);
					cursor.moveToNext();
				}
			}
		} catch (JSONException | SQLiteException e) {
			String sqlStatement = "CREATE TABLE IF NOT EXISTS event_log_edit_history" +
					"(id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"eventSeqId BIGINT, " +
					"editType TEXT, " +
					"user BIGINT, " +
					"ssid BIGINT, " +
					"vin TEXT, " +
					"eventResequenceId TEXT, " +
					"recordStatus BIGINT, " +
					"recordOrigin BIGINT, " +
					"eventType BIGINT, " +
					"eventCode BIGINT, " +
					"eventDateTime TEXT, " +
					"homeTerminalTime TEXT, " +
					"vehicleMiles TEXT, " +
					"vehicleSpeed TEXT, " +
					"vehicleHours TEXT, " +
					"engineTime TEXT, " +
					"latitude TEXT, " +
					"longitude TEXT, " +
					"distanceCordinates TEXT, " +
					"malFuncIndicator TEXT, " +
					"malFunctionDiagnoseStat TEXT, " +
					"ddeIndicator TEXT, " +
					"eventComments TEXT, " +
					"locationDescription TEXT, " +
					"checkSumValue TEXT, " +
					"shippingNumber TEXT, " +
					"activeStatus TEXT, " +
					"createdAt TEXT, " +
					"createdBy TEXT, " +
					"modifiedAt TEXT, " +
					"modifiedBy TEXT, " +
					"companyId BIGINT, " +
					"modelnmake TEXT, " +
					"osversion TEXT, " +
					"firmwareVersion TEXT, " +
					"timeZone TEXT, " +
					"timeZoneId TEXT, " +
					"accumEngineHours TEXT, " +
					"accumEngineMiles TEXT, " +
					"malFuncDesc TEXT, " +
					"certificationDate TEXT, " +
					"syncStatus TEXT);";
			db.execSQL(sqlStatement);
			ErrorLogger.logError(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			db.close();
		}
		return loadSheets;
	}

	/**
	 * Deletes every row whose syncStatus is neither pending nor error from both tables, so unsent
	 * events and requests survive; rows with a NULL status survive as well. Returns false on a
	 * SQLite error.
	 */
	public boolean clearAllEventData() {
		Log.i(EldHelper.logTag,"Entering EventDbHandler - TABLE clearAllEventData");
		boolean result = false;
		try (SQLiteDatabase db = this.getWritableDatabase()){
			db.delete("st_event_log_el", "syncStatus not in (?,?)", new String[]{"pending","error"});
			db.delete("event_log_edit_history", "syncStatus not in (?,?)", new String[]{"pending","error"});
			getStatusCounts("st_event_log_el");
			getStatusCounts("event_log_edit_history");
			result = true;
			Log.i(EldHelper.logTag,"Exiting EventDbHandler - TABLE clearAllEventData");
		} catch(SQLiteException sqlex) {
			ErrorLogger.logSqlError(sqlex);
			Log.i(EldHelper.logTag,"Exiting EventDbHandler - TABLE clearAllEventData");
			return false;
		}
		return result;
	}

}
