package com.zenvirio.trucktax.eld.database;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Local SQLite helper for the event log, its edit history and the load sheets.
public class EventDbHandler extends SQLiteOpenHelper
{

	private final String databaseName;
	private static int instanceCount;
	private AppController appController;
	private ArrayList<String> editIds;

	/**
	 * No tables are created here. The edit history table is created on demand by the catch blocks
	 * in getRemainingSyncCount and getLoadSheetsWithEvents.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.i(EldHelper.logTag, "Entering EventDbHandler - onCreate");
		Log.i(EldHelper.logTag, "Exiting EventDbHandler - onCreate");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(EldHelper.logTag, "Entering EventDbHandler - onUpgrade");
		Log.i(EldHelper.logTag, "Exiting EventDbHandler - onUpgrade");
	}

	/**
	 * Counts edit history rows with a positive eventSeqId whose syncStatus is pending. The
	 * database is closed when the method ends, so each call reopens it.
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
				// The table is created before the exception is logged, and the method still
				// returns 0, so a missing table counts as nothing left to sync.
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
	 * Returns the pending edit with the lowest id and a positive eventSeqId as JSON. Returns null
	 * when there is none or when building the JSON fails.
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
						// Only the part before the first dash is used, so an editType of "split-2"
						// gives the type "split". A value with no dash is used whole.
						String type = cursor.getString(cursor.getColumnIndex("editType")).split("-")[0];
						result.put("type", type);
						if(type.equals("dutyStatus")) {
							String e=cursor.getString(cursor.getColumnIndex("eventCode"));
							// Null, empty or blank values leave the key out of the JSON instead of
							// sending an empty field.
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
						// For a split, the result becomes whatever getSplitList returns for the
						// object built so far.
						if(type.equals("split")) {
							splitJson = getSplitList(result, cursor.getString(cursor.getColumnIndex("eventSeqId")));
						} else {
							splitJson = result;
						}
						// Delete edits are sent without comments. For non-split types splitJson is
						// the same object as result.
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
	 * Collects the ids of every edit history row marked pending or error and passes them to
	 * checkEventsExist. Nothing is removed in this method itself.
	 */
	void deleteUnSyncEditHistory() {
		Cursor cursor = null;
		// try-with-resources closes this database handle when the block exits, including on
		// exceptions.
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
	 * Builds one JSON object per load sheet that has active events for the logged-in user, newest
	 * load_id first. Each object gets its active events, newest homeTerminalTime first.
	 * appController must be set before this is called.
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
					// Each per-load cursor is closed before the next load is read, so only two
					// cursors are open at a time.
					cursor1.close();
					jsonObject.put("eventList", eventArray);
					loadSheets.add(jsonObject);
					cursor.moveToNext();
				}
			}
		} catch (JSONException | SQLiteException e) {
			// On a JSON or SQLite error the sheets gathered so far are returned, and the edit
			// history table is created in case it was the missing piece.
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

	public boolean clearAllEventData() {
		Log.i(EldHelper.logTag,"Entering EventDbHandler - TABLE clearAllEventData");
		boolean result = false;
		// The database is closed by try-with-resources. The method returns true only when both
		// deletes and both status counts finish without an SQLiteException.
		try (SQLiteDatabase db = this.getWritableDatabase()){
			// Rows whose syncStatus is pending or error are kept so unsent work survives. Under
			// SQL's NOT IN, a NULL syncStatus never matches, so rows with no status are kept too.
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
