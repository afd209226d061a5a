package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A database helper class to handle insert, delete, and select operations
 * related to event log information.
 */
public class EventDbHandler extends SQLiteOpenHelper {

  private static int instanceCount;
  private final String databaseName;

  private ArrayList<String> columnNames = null;
  private ArrayList<String> editIds = null;
  private long[] durations = null;
  /**
   * getHoursOfService, saveEditHistory, getTotalHoursForWeek and getEventTimeBoundary read this
   * without a null check, so it must be set before they run.
   */
  private AppController appController = null;

  /**
   * This method is used to fetch the event log details for a given date.
   * @param dayTimeMillis This application will fetch event log details for the given date (dayTimeMillis).
   * @return An array list of event logs for the given date.
   */
  public ArrayList<String> getHoursOfService(final long dayTimeMillis) {
    Log.i(EldHelper.logTag, "Entering EventDbHandler - getHoursOfService");
    SQLiteDatabase db = getReadableDatabase();
    JSONObject appConfig = appController.getAppConfig();
    long midnightTimeMillis
        = 86400000L + dayTimeMillis - 1L;
    ArrayList<String> hosList = new ArrayList<>();
    try {
      columnNames = new ArrayList<String>();
      Calendar cal = Calendar.getInstance(DateTimeUtils
          .getHomeTimeZone(appController));
      cal.setTimeInMillis(dayTimeMillis);
      String dayStartStr = String.valueOf(dayTimeMillis);
      String dayEndStr = String.valueOf(midnightTimeMillis);
      String userInfo = appConfig.getString("loginId");
      // A pending edit-history row overrides the stored event code when its code is non-empty. The
      // left join keeps events with no pending edit, and those show the event's own code. Only
      // history rows with syncStatus 'pending' take part.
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
      // columnNames is reversed before the second query adds its row and reversed again after it.
      // If initHoursOfServiceLog appends rows at the end, this puts the last event before the day
      // ahead of the day's events, and the list stays in ascending time order.
      Collections.reverse(columnNames);

      String selectPreviousQuery = logSelectQuery
          + " WHERE "
          + "a.homeTerminalTime <? and a.user =? and (a.eventType =?)  and a.activeStatus=?"
          + " order by " + "homeTerminalTime DESC"
          + " limit 1 ";
      // The second query needs an open handle, so the database is reopened if it was closed after
      // the first query.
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
      Collections.reverse(columnNames);

      // Keep only entries whose log type or duty status differs from the previous one.
      for (int i = 0; i < columnNames.size(); i++) {
        String[] entryPrev = "0`0".split("`");
        if (i != 0) {
          entryPrev = columnNames.get(i - 1).split("`");
        }
        String[] entryNew = columnNames.get(i).split("`");
        // An entry is kept only when its first or second backtick field differs from the entry
        // before it, compared as integers. The first entry is always kept, so the "0`0"
        // placeholder is never compared. A non-numeric field throws and ends the method through
        // the catch below.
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
        if (firstLogTime < dayTimeMillis) {
          String[] firstEntry = hosList.get(0).split("`");
          // Entries have eight backtick fields. Field 2 (start millis) and field 4 (timestamp
          // text) are replaced with the day start, and the other six are copied unchanged. A
          // carried-over entry therefore begins exactly at dayTimeMillis.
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

      hosList = splitLogsByDay(hosList, dayTimeMillis);

    } catch (Exception parseException) {
      // Any failure here returns hosList as it stood, including a parse error from a malformed
      // entry. If the failure comes before splitLogsByDay, that list is partial and unsplit.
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
    Log.i(EldHelper.logTag, "Entering EventDbHandler - saveEventInfo");
    SQLiteDatabase database = getWritableDatabase();
    int numOfEvents = eventObjList.length();
    long resultStatus = 0;
    if (numOfEvents != 0) {
      JSONObject eventObj = null;
      for (int i = 0; i < numOfEvents; i++) {
        try {
          // If an element cannot be read, the empty object created here is still passed to
          // insertEventInfo.
          eventObj = new JSONObject();
          eventObj = eventObjList.getJSONObject(i);
        } catch (JSONException e) {
          ErrorLogger.logError(e);
        }
        // resultStatus holds only the last insert's result.
        resultStatus = insertEventInfo(eventObj, loginId);
      }
    }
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

      // This query has no user filter, so it checks events of all users. LIMIT 1 is enough to
      // answer yes or no.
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
    SQLiteDatabase db = getWritableDatabase();
    boolean status = false;
    ContentValues rec = new ContentValues();
    rec.put("syncStatus", "complete");
    rec.put("modifiedAt", Calendar.getInstance().getTimeInMillis());
    // The history row is matched on its own id, not on eventSeqId.
    long rowCount = db.update("event_log_edit_history",
                             rec,
                             "id=?",
                             new String[]{editSeqIdStr});
    if (rowCount > 0) {
      status = true;
    }

    // Once the history row is updated, the result is updateDsInEventLog's result. If no event
    // details are found for eventSeqIdStr, the method still returns true.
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
    if (resultStatus > 0) {
      status = true;
    }

    Log.d(EldHelper.logTag, "Parent event log update in history table Result: " + status);

    // Each step runs only if the previous one succeeded. If no history row matches eventSeqId, the
    // parent event is not deactivated and no split is written.
    if (status) {
      // DeActivate the record in st_event_log table
      status = deactivateEventLog(eventSeqIdStr);
      Log.d(EldHelper.logTag, "Parent event log update in event table Result: " + status);
      if (status) {
        int numSplits = currentDsLogEntries.length();
        if (numSplits > 0) {
          for (int i = 0; i < numSplits; i++) {
            try {
              JSONObject eventDetailsObj = currentDsLogEntries.getJSONObject(i);
              // Each iteration overwrites status, so the result reflects only the last split
              // entry. With an empty array, status stays as deactivateEventLog returned it.
              status = updateSplitEvent(eventDetailsObj, i);
            } catch (JSONException e) {
              ErrorLogger.logError(e);
              status = false;
            }
          }
        }
      }
    }
    rec.clear();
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
    Log.d(EldHelper.logTag, "saveEditHistory-->" + eventInfo.toString());
    SQLiteDatabase database = getWritableDatabase();
    boolean status = false;
    try {
      ContentValues rec = new ContentValues();
      // A key missing from eventInfo is stored as NULL rather than failing the insert.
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
      long currentMillis = Calendar.getInstance().getTimeInMillis();
      rec.put("createdAt", eventInfo.has("createdAt")
          ? eventInfo.getString("createdAt") : null);
      // createdBy and modifiedBy both come from the "user" key. modifiedAt is always the current
      // time, whatever eventInfo holds.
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
      // New history rows always start as pending. The queries in getHoursOfService only join
      // pending rows.
      rec.put("syncStatus", "pending");
      long insetStatus
          = database.insert("event_log_edit_history", null, rec);

      if (insetStatus > 0) {
        status = true;
      }
    } catch (JSONException | SQLiteException e) {
      // On a JSON or SQLite error, the history table is created if it does not exist, and the
      // error is logged. The row is not inserted again, so the method returns false.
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
      database.execSQL(createSql);
      ErrorLogger.logError(e);
    } finally {
      database.close();
    }
    // A sync starts only after a successful insert.
    if (status) {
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
      cursor = database.query("st_event_log_el", new String[]{"eventCode"},
                               selection,
                               new String[]{eventTypeStr, androidIdStr},
                               null, null,
                               "homeTerminalTime DESC",
                               "1");
      // The result is true when there are no matching rows, when the latest code is null, or when
      // a query error occurs. Rows match by event type "7" and by malFunctionDiagnoseStat equal to
      // the given device id, newest homeTerminalTime first.
      if (cursor.getCount() > 0 && cursor.moveToFirst()) {
        int eventCodeIndex = cursor.getColumnIndex("eventCode");
        String eventCode = cursor.getString(eventCodeIndex);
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

    // Logs with a duration add log_duration. Open logs add endTime minus their start. For example,
    // a log started one hour before endTime adds 3,600,000. The result is in milliseconds, and
    // only event codes 3 and 4 after startTime count. endTime is written into the SQL text as a
    // number, not bound as a parameter.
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
      cursor = database.query("st_event_log_el", new String[]{"homeTerminalTime"},
          selection,
                               new String[]{appConfig.getString("loginId")},
          null, null,
          "homeTerminalTime" + (isFirst ? "" : " DESC"),
          "1");
      // The result is -1 when the user has no events. It is 0 when the column is missing or the
      // query fails.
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

}
