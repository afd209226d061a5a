package com.zenvirio.trucktax.eld.database;

import android.database.Cursor;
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
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDbHandler extends SQLiteOpenHelper {
	private final String DATABASE_NAME;

	private ArrayList<String> columnNames;
	private long[] durations;
	private ArrayList<String> editIds;

	private AppController appController;

	private static int instanceCount = 0;
    
    /**
     * Returns {complete, pending, other} row counts for the current company's rows in tableName.
     * All three stay 0 if the database call throws.
     */
    public long[] getStatusCounts(String tableName) {
        long pendingCount = 0, completeCount = 0, otherCount = 0;

        try(SQLiteDatabase db = this.getReadableDatabase()) {           
            String companyId = "";
            String companyIdColumnName = "";
            String statusColumnName = "";
            
            try {
                JSONObject session = appController.getAppConfig();
                companyId = session.getString("companyId");
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
                           
            // The tables name their columns differently. The dvir_form, load_sheet and
            // fuel_purchase tables use company_id/sync_status, the event log tables use
            // companyId/syncStatus, and gps_tracking mixes company_id with syncStatus. A new table
            // needs its own case here.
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
            
            // Slot 0 is always the company id. Each query below takes a subset of this array by
            // index, so reordering it changes which status each count refers to.
            String[] whereArgs = {companyId, "complete", "pending", "error"};

            // "in (?)" with one argument matches the same rows as an equality test on the status.
            String whereClause2 = whereClause+ " in (?)";
            String[] whereArgs2 = {whereArgs[0], whereArgs[1]};
            completeCount = (db.query(tableName, null, whereClause2, whereArgs2, null, null, null).getCount());

            String whereClause3 = whereClause+ " in (?)";
            String[] whereArgs3 = {whereArgs[0], whereArgs[2]};
            pendingCount = (db.query(tableName, null, whereClause3, whereArgs3, null, null, null).getCount());

            // Rows whose status is neither complete nor pending count as other. Under SQL NOT IN,
            // a NULL status matches none of the three queries.
            String whereClause4 = whereClause+ " not in (?, ?)";
            String[] whereArgs4 = {whereArgs[0], whereArgs[1], whereArgs[2]};
            otherCount = (db.query(tableName, null, whereClause4, whereArgs4, null, null, null).getCount());
        } catch (SQLiteException e) {
            ErrorLogger.logError(e);
        }

        return new long[]{completeCount, pendingCount, otherCount};
	}
	
	/**
	 * Builds one JSON entry per completed eventType 1 event whose log_start_time falls within the
	 * 24 hours starting at startTimeofDay. Entries are ordered by start time.
	 */
	public List<JSONObject> getEventLogList(final long startTimeofDay) {
		final List<JSONObject> eventLogList = new ArrayList<>();

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = null;
		try {
			final String userdId = appController.getAppConfig().getString("loginId");
			long StartOfToday = startTimeofDay;
			// 86,400,000 ms is one day. The end bound is inclusive, so for a start of 0 the window
			// is 0 to 86,399,999.
			long StartOfTomorrow = StartOfToday + 86400000;
			long endTimeofDay = StartOfTomorrow - 1;
			db = this.getReadableDatabase();

			// Joins the view to the event log table on eventSeqId. The sync status filter uses the
			// table (b), while the user, time and type filters use the view (a).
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
					// Each row runs extra lookups for its edit history, so the cost grows with the
					// number of events in the day.
					boolean hasEditHistory = hasEditHistory2(eventSeqId);
					mParam.put("editHistoryAvailable", hasEditHistory);
					if(hasEditHistory){
						JSONObject eventHistory = getEditHistoryLogDataById(eventSeqId);
						mParam.put("history", eventHistory);
					}
					String eventCode = cursor.getString(cursor.getColumnIndex("eventCode"));
					mParam.put("dutyStatus", getDutyStatusName(eventCode));
					long logDuration = cursor.getLong(cursor.getColumnIndex("log_duration"));

					if (logDuration != 0) {
						mParam.put("dutyHours", DateTimeUtils.formatHours(logDuration) +
								":" + DateTimeUtils.formatMinutes(logDuration));
					}

					// Only the last row of a multi-row result gets hasNextLog. That flag is added
					// only when its duration is nonzero, and it checks for logs from the next day
					// onward.
					if (!cursor.isFirst() && cursor.isLast()) {
						logDuration = cursor.getLong(cursor.getColumnIndex("log_duration"));
						if (logDuration != 0) {
							mParam.put("dutyHours", DateTimeUtils.formatHours(logDuration) +
									":" + DateTimeUtils.formatMinutes(logDuration));
							mParam.put("hasNextLog", hasNextEventLog(StartOfTomorrow));
						}
					}

					String eventStartTime = cursor.getString(cursor.getColumnIndex("log_start_time"));
					// log_start_time is read as a string of epoch millis. It is shifted by the
					// inverse time zone offset before being formatted as HH:mm.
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
			// The cursor is closed before the database. Both close on every path, including after
			// a logged exception.
			db.close();
		}
		Log.d(EldHelper.logTag, "Result: " + eventLogList.toString());
		return eventLogList;
	}
	
	public boolean hasEventLogs() {
		SQLiteDatabase database = this.getReadableDatabase();
		// Stays true if the lookup throws, so an error reads as "has logs".
		boolean result = true;
		Cursor cursor = null;

		try {
			// The user column is matched against the company id with "0" appended. For example, a
			// companyId of "12" becomes "120".
			String companyId = appController.getAppConfig().getString("companyId") + "0";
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
	 * Sums log_duration from startTimeOfDate onward with no upper bound. Returns 0 when the query
	 * fails.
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
     * Looks only at the newest eventType 6 event for the logged-in user, ordered by
     * homeTerminalTime. Returns false only when that event's code is neither "3" nor "4". No such
     * event, a missing column or an error all return true.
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

}
