package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Handles the event log tables: saving, splitting and reading event records.
public class EventDbHandler extends SQLiteOpenHelper {


	private final static int DATABASE_VERSION = 26;
	private final String databaseName = "EventDbHandler"; // handler name for logging purpose
	private static int instanceCount;
	private ArrayList<String> columnNames = new ArrayList<>();
	private ArrayList<Long> pendingIds = new ArrayList<Long>();
	private ArrayList<String> editIds = new ArrayList<>();
	private long[] durations = new long[2];
	private AppController appController;
	private final static String DATABASE_NAME = "truckTaxEld";

	public EventDbHandler(AppController appController) {
		super(appController, DATABASE_NAME, null, DATABASE_VERSION);
		this.appController = appController;
	}

	private long insertEventInfo(JSONObject eventObject, String companyIdVal) {
		Log.i(EldHelper.logTag, "Entering EventDbHandler - insertEventInfo");
		long returnStatus = 0;
		SQLiteDatabase database = getWritableDatabase();
		try {
			ContentValues cv = new ContentValues();
			// Missing or empty fields are stored as "-". locationDescription is the exception and
			// is stored as "".
			cv.put("eventSeqId", eventObject.has("eventSeqId") && !eventObject.getString("eventSeqId").isEmpty() ? eventObject.getString("eventSeqId") : "-");
			cv.put("eventResequenceId", eventObject.has("eventResequenceId") && !eventObject.getString("eventResequenceId").isEmpty() ? eventObject.getString("eventResequenceId") : "-");
			cv.put("user", eventObject.has("user") && !eventObject.getString("user").isEmpty() ? eventObject.getString("user") : "-");
			// A company id in the event takes precedence. companyIdVal is used only when the event
			// has none or it is empty.
			if (eventObject.has("companyId") && !eventObject.getString("companyId").isEmpty())
				cv.put("companyId", eventObject.getString("companyId"));
			else
				cv.put("companyId", companyIdVal);
			cv.put("recordStatus", eventObject.has("recordStatus") && !eventObject.getString("recordStatus").isEmpty() ? eventObject.getString("recordStatus") : "-");
			cv.put("recordOrigin", eventObject.has("recordOrigin") && !eventObject.getString("recordOrigin").isEmpty() ? eventObject.getString("recordOrigin") : "-");
			cv.put("eventType", eventObject.has("eventType") && !eventObject.getString("eventType").isEmpty() ? eventObject.getString("eventType") : "-");
			cv.put("eventCode", eventObject.has("eventCode") && !eventObject.getString("eventCode").isEmpty() ? eventObject.getString("eventCode") : "-");
			// The one event time string fills eventDateTime, createdAt and modifiedAt.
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
			cv.put("locationDescription", eventObject.has("locationDescription") && !eventObject.getString("locationDescription").isEmpty() ? eventObject.getString("locationDescription") : "");
			cv.put("createdBy", eventObject.has("createdBy") && !eventObject.getString("createdBy").isEmpty() ? eventObject.getString("createdBy") : "-");
			cv.put("modifiedBy", eventObject.has("modifiedBy") && !eventObject.getString("modifiedBy").isEmpty() ? eventObject.getString("modifiedBy") : "-");
			cv.put("firmwareVersion", eventObject.has("firmwareVersion") && !eventObject.getString("firmwareVersion").isEmpty() ? eventObject.getString("firmwareVersion") : "-");
			cv.put("timeZone", eventObject.has("timeZone") && !eventObject.getString("timeZone").isEmpty() ? eventObject.getString("timeZone") : "-");
			cv.put("timeZoneId", eventObject.has("timeZoneId") && !eventObject.getString("timeZoneId").isEmpty() ? eventObject.getString("timeZoneId") : "-");
			// The column is homeTerminalTime, but the value is read from the key
			// homeTerminalString.
			cv.put("homeTerminalTime", eventObject.has("homeTerminalString") && !eventObject.getString("homeTerminalString").isEmpty() ? eventObject.getString("homeTerminalString") : "-");
			// Whitespace-only ssid or vin counts as empty. A non-blank value is stored untrimmed.
			cv.put("ssid", eventObject.has("ssid") && !eventObject.getString("ssid").trim().isEmpty() ? eventObject.getString("ssid") : "-");
			cv.put("vin", eventObject.has("vin") && !eventObject.getString("vin").trim().isEmpty() ? eventObject.getString("vin") : "-");
			cv.put("shippingNumber", eventObject.has("shippingNumber") && !eventObject.getString("shippingNumber").isEmpty() ? eventObject.getString("shippingNumber") : "-");
			if (eventObject.has("timeZoneId") && !eventObject.getString("timeZoneId").isEmpty()) {
				cv.put("timeZoneId", eventObject.getString("timeZoneId"));
			} else {
				cv.put("timeZoneId", "-");
			}
			cv.put("activeStatus", "1");
			cv.put("syncStatus", "complete");
			// Returns the new row id, or -1 if SQLite rejects the insert. It stays 0 if an
			// exception occurs before this point.
			returnStatus = database.insert("st_event_log_el", null, cv);
			database.close();
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		Log.d(EldHelper.logTag, "insertEventInfo Result: " + returnStatus);
		Log.i(EldHelper.logTag, "Exiting EventDbHandler - insertEventInfo");
		return returnStatus;
	}

	/**
	 * Each entry holds eight backtick-separated fields, with fields 0 and 1 parsed as integers and
	 * field 2 as a long. Before each entry after the first, a closing copy of the previous entry
	 * is added, timed at the current entry's start. The list ends with one more closing record. An
	 * empty list comes back empty. On a parse error or a short entry the original list is returned
	 * unchanged, because the argument is only replaced after the loop finishes.
	 */
	private ArrayList<String> splitLogsByDay(ArrayList<String> duration, long dayTime) {
		try {
			ArrayList<String> daTempytList = new ArrayList<>();
			long endMillies = 0;
			int curDutyStatus = -1, prevDutyStatus = -1;
			String endDate = "0";
			String logDate = "", logDateMillies  = "";
			for (int i = 0; i < duration.size(); i++) {
				final String[] statusDetails = duration.get(i).split("`");

				if (prevDutyStatus != -1 && curDutyStatus != -1) {
					daTempytList.add((prevDutyStatus + "`" + curDutyStatus + "`" + ((Long.parseLong(statusDetails[2]) + endMillies)) + "`" + endDate + "`" +statusDetails[4]+"`" + statusDetails[5]+"`" + logDate + "`" + logDateMillies));
				}

				daTempytList.add(statusDetails[0] + "`" + statusDetails[1] + "`" + (Long.parseLong(statusDetails[2]) + endMillies) + "`" + statusDetails[3] + "`" + statusDetails[4] + "`" + statusDetails[5] + "`" + statusDetails[6] + "`" + statusDetails[7]);

				prevDutyStatus = Integer.parseInt(statusDetails[0]);
				curDutyStatus = Integer.parseInt(statusDetails[1]);
				endDate = statusDetails[3];
				logDate = statusDetails[6];
				logDateMillies = statusDetails[7];
			}

			if (prevDutyStatus != -1 && curDutyStatus != -1) {
				String[] statusDetails = duration.get(duration.size() - 1).split("`");
				Calendar tempLastHtCal = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
				// Shifts the current time by the home terminal offset so it can be compared with
				// dayTime, which is also treated as home terminal time.
				tempLastHtCal.setTimeInMillis((tempLastHtCal.getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController)));
				Calendar tempCal = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
				tempCal.setTimeInMillis(dayTime);

				// The last status ends now if now falls on the given day, else at the end of that day
				long newStartLogDate = (tempLastHtCal.getTimeInMillis() >= tempCal.getTimeInMillis() && tempLastHtCal.getTimeInMillis() <= tempCal.getTimeInMillis() + (24 * 60 * 60 * 1000) - 1) ? (tempLastHtCal.getTimeInMillis()) : (dayTime + 24 * 60 * 60 * 1000 - 1);
				tempLastHtCal.setTimeInMillis(newStartLogDate);
				daTempytList.add((prevDutyStatus + "`" + curDutyStatus + "`" + (newStartLogDate) + "`" + endDate + "`" + tempLastHtCal.getTime() + "`"+statusDetails[5]+"`" +statusDetails[6]+"`" + statusDetails[7]));
			}
			duration = new ArrayList<>();
			duration.addAll(daTempytList);
		} catch (Exception e) {
			ErrorLogger.logError(e);
		}
		return duration;
	}

	/**
	 * Appends one backtick-separated entry per duty status event to columnNames, which is not
	 * cleared here, so repeated calls accumulate. The cursor is consumed and closed.
	 */
	private void initHoursOfServiceLog(Cursor cursor) {
		Log.i(EldHelper.logTag, "Entering EventDbHandler - initHoursOfServiceLog");
		cursor.moveToFirst();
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
				// A null editType, the literal text "null", or one starting with "dutyStatus"
				// keeps the row as stored. A "split" edit is replaced by its pieces from the edit
				// history. Any other edit type drops the row.
				if (ddsEdiStatus != null && !ddsEdiStatus.equals("null") && !ddsEdiStatus.startsWith("dutyStatus")) {
					if (ddsEdiStatus.startsWith("split")) {
						JSONObject editLogObject = getEditHistoryLogDataById(cursor.getLong(cursor.getColumnIndex("eventSeqId")));
						try {
							JSONArray eventLogArray = new JSONArray(editLogObject.get("eventLog").toString());
							for (int j = 0; j < eventLogArray.length(); j++) {

								JSONObject eventObject = new JSONObject(eventLogArray.get(j).toString());
								eventCode = eventObject.getLong("eventCode");
								startTime = eventObject.getLong("homeTerminalDate");
								eventCodeDescription = databaseHelper.getEventCodeDescription(eventType, eventCode);
								// Pieces are written with event type "1" and read their time from
								// homeTerminalDate, the key getSplitList uses for the
								// homeTerminalTime column.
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


	private void checkEventsExist(ArrayList<String> eventSeqIds) {
		Cursor cursor = null;
		try (SQLiteDatabase db = getReadableDatabase()) {
			for (int i = 0; i < eventSeqIds.size(); i++) {
				// An id counts as present only if a row with it exists whose syncStatus is neither
				// pending nor error.
				cursor = db.query("st_event_log_el", new String[]{"eventSeqId"}, "eventSeqId=? AND syncStatus NOT IN(?,?)", new String[]{eventSeqIds.get(i), "pending", "error"}, null, null, null);
				if (cursor.getCount() <= 0 && !cursor.moveToFirst()) {
					// The edit history for an id is dropped when no such row exists.
					deleteEditedEventHistory(eventSeqIds.get(i));
					cursor.close();
				}
			}
		} catch (SQLException e) {
			ErrorLogger.logError(e);
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	private boolean saveSplitDetails(JSONArray splitArray, JSONObject eventObject) {
		boolean result = false;
		if (splitArray.length() != 0) {
			for (int i = 0; i < splitArray.length(); i++) {
				try {
					JSONObject splitObject = splitArray.getJSONObject(i);
					// The same eventObject is reused for every piece. Fields not set below carry
					// over from the caller and from earlier pieces. eventSeqId "0" is the value
					// getSplitList selects on.
					eventObject.put("eventSeqId", "0");
					eventObject.put("eventCode", splitObject.getString("eventCode"));
					eventObject.put("eventDateTime", splitObject.getString("eventDateTime"));
					eventObject.put("homeTerminalTime", splitObject.getString("homeTerminalTime"));
					// Putting null removes the key, so a missing value does not leak in from the
					// previous piece.
					eventObject.put("locationDescription", splitObject.has("locationDescription") ? splitObject.getString("locationDescription") : null);
					eventObject.put("eventComments", splitObject.has("eventComments") ? splitObject.getString("eventComments") : null);
					// Only the last piece decides the result, because a later success overwrites
					// an earlier failure. An empty array returns false.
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

	private boolean updateSplitEventLog(JSONObject splitObject, int index) {
		SQLiteDatabase database = getWritableDatabase();
		ContentValues cv = new ContentValues();
		try {
			cv.put("syncStatus", "complete");
			cv.put("eventSeqId", splitObject.getString("eventSeqId"));
			// The history row is found by its local id (eventSeqTempId) and is given the
			// eventSeqId returned for the piece.
			boolean updated = database.update("event_log_edit_history", cv, "id=?", new String[]{splitObject.getString("eventSeqTempId")}) > 0;
			Log.d(EldHelper.logTag, "Split event log " + index + " update in history table Result: " + updated);
			if (updated) {
				JSONObject eventDetails = getEventDetailsByEventSeqId(splitObject.getString("eventSeqId"));
				if (eventDetails != null) {
					Log.d(EldHelper.logTag, "getEventDetailsByEventSeqId " + index + " Result: " + eventDetails.toString());
					// Once the history row is marked complete, the event itself is copied into the
					// event table. In that case the insert result becomes the return value.
					boolean inserted = insertEventLog(eventDetails);
					Log.d(EldHelper.logTag, "Split event log " + index + " insert in event table Result: " + inserted);
					return inserted;
				}
			}
			// Reached when no history row matched or no event details were found, so it reports
			// only the update.
			return updated;
		} catch (JSONException | SQLiteException e) {
			ErrorLogger.logError(e);
			return false;
		}
	}

	private JSONObject getSplitList(JSONObject eventObject, String splitId) {
		SQLiteDatabase database = getReadableDatabase();
		Cursor cursor = null;
		try {
			// Comments are removed first, so the returned object never carries the caller's
			// eventComments, even when no pieces are found.
			eventObject.remove("eventComments");
			// This formatted string only goes to the log. The query below is the one that runs,
			// and it matches editType exactly.
			String query = String.format("SELECT * FROM %s WHERE %s=? AND %s=? AND %s LIKE%s ORDER BY %s",
					"event_log_edit_history", "eventSeqId", "syncStatus", "editType",
					"%split-" + splitId + "%", "homeTerminalTime");
			Log.d(EldHelper.logTag, "getSplitList query: " + query);
			cursor = database.query("event_log_edit_history", null, "eventSeqId=? AND syncStatus=? AND editType=? ",
					new String[]{"0", "pending", "split-" + splitId}, null, null, "homeTerminalTime");
			// Rows come back ordered by homeTerminalTime, so pieces are listed in time order as
			// far as that text column sorts.
			if (cursor.getCount() > 0 && cursor.moveToFirst()) {
				JSONArray eventLogArray = new JSONArray();
				do {
					JSONObject splitObject = new JSONObject();
					splitObject.put("eventSeqTempId", cursor.getString(cursor.getColumnIndex("id")));
					splitObject.put("eventDateTime", cursor.getString(cursor.getColumnIndex("eventDateTime")));
					splitObject.put("homeTerminalDate", cursor.getString(cursor.getColumnIndex("homeTerminalTime")));
					splitObject.put("eventCode", cursor.getString(cursor.getColumnIndex("eventCode")));
					splitObject.put("locationDescription", cursor.getString(cursor.getColumnIndex("locationDescription")));
					splitObject.put("eventComments", cursor.getString(cursor.getColumnIndex("eventComments")));
					eventLogArray.put(splitObject);
				} while (cursor.moveToNext());
				// Stored as a string; initHoursOfServiceLog parses it back with new JSONArray.
				// With no matching rows, no eventLog key is added.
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
}
