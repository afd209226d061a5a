/*
 * Stores fleet, accessory and DVIR data in three tables of the truckTaxEld SQLite database:
 * fleet_info, matched by upper-cased VIN; accessory_list, matched by accessory id and company; and
 * dvir_form, holding inspection forms. Server JSON arrays enter through the public list methods,
 * which loop over the elements and pass each one to a private row helper; the update variants
 * first run an exists check, then update or insert. Forms entered on the device are inserted by
 * saveDvirForm with the caller's sync_status, read one at a time by getPendingDvirForm, and
 * re-keyed and marked complete by updateDvirForm. Rows are not deleted one by one:
 * updateActiveStatus sets active_status to "false" for a company, and several readers keep only
 * rows whose active_status is "true". No database handle is kept in a field; methods obtain one
 * per call, while the currentObject and resultList fields carry scratch JSON between the loops and
 * the readers.
 */
package com.zenvirio.trucktax.eld.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DvirActivityLocal;
import com.zenvirio.trucktax.eld.adapter.DvirFormAdapter;
import com.zenvirio.trucktax.eld.events.EventData;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DvirDbHelper extends SQLiteOpenHelper {

	private static String TAG = "DvirDbHelper";
	/**
	 * Scratch object shared by the list loops and row readers. It holds the last array element or
	 * row processed, and getFleetInfoByTruckNo returns it directly.
	 */
	private JSONObject currentObject;
	/**
	 * getFleetList and getAccessoryList set this to null before querying and return it, so a null
	 * result means no row matched.
	 */
	private ArrayList<JSONObject> resultList;
	/**
	 * Set only by the AppController constructor; hasDvirForDate reads its app config for the
	 * company and user ids.
	 */
	private AppController appController;
	private Context context;

	/**
	 * Both constructors open the same file, truckTaxEld, at schema version 26, so they see the
	 * same tables. This one also keeps the AppController that hasDvirForDate needs.
	 */
	public DvirDbHelper(AppController appController){
		super(appController,"truckTaxEld",null,26);
		this.appController = appController;

	}
	/**
	 * Leaves appController null, so an instance built this way cannot serve hasDvirForDate.
	 */
	public DvirDbHelper(Context context){
		super(context,"truckTaxEld",null,26);
		this.context = context;

	}
	/**
	 * Creates no tables. fleet_info, dvir_form and accessory_list can be read and written here
	 * only if they already exist in the truckTaxEld file; otherwise the queries raise
	 * SQLiteException.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	/**
	 * Does nothing on a version change, so opening an older file at version 26 leaves its tables
	 * and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
	
	/**
	 * Inserts one fleet_info row from a server fleet object. Returns the new row id, -1 from
	 * SQLite if the insert fails, or 0 if a required key is missing, because getString throws
	 * before insert runs. The VIN is upper-cased so that checkVinExist and getFleetInfoByVin,
	 * which upper-case their input the same way, match it regardless of case.
	 */
	private long insertFleetInfo(JSONObject fleetObject, String companyId){
		Log.i(EldHelper.logTag, "Entering "+TAG+" - insertFleetInfo");
		SQLiteDatabase db = getWritableDatabase();
		long id = 0;
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put("fleet_id", fleetObject.getString("fleetId"));
			contentValues.put("vin", fleetObject.getString("vin").toUpperCase());
			contentValues.put("plate_no", fleetObject.getString("plateNo"));
			contentValues.put("truck_no", fleetObject.getString("truckNo"));
			contentValues.put("company_id", companyId);
			// Stored as text rather than a boolean: updateActiveStatus writes "false", and the
			// readers select rows with active_status = "true".
			contentValues.put("active_status", "true");
			id = db.insert("fleet_info", null, contentValues);
			
		}catch (JSONException | SQLiteException e) {
			ErrorLogger.logError(e);
		}finally{
			// Closed in finally so the handle is released even when a JSON key is missing.
			db.close();
		}
		Log.d(EldHelper.logTag, "insertFleetInfo Result: "+id);
		Log.i(EldHelper.logTag, "Exiting "+TAG+" - insertFleetInfo");
		return id;
	}
	
	/**
	 * Reports whether any fleet_info row has this VIN, whatever its company or active_status;
	 * updateFleetList uses this to choose update over insert. A missing vin key or a query error
	 * is logged and yields false, which sends the caller down the insert path.
	 */
	private boolean checkVinExist(JSONObject fleetObject){
		Log.i(EldHelper.logTag, "Entering "+TAG+" - checkVinExist");
		boolean result = false;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
			try {
				String vin = fleetObject.getString("vin").toUpperCase();
				String[] projection = {"vin"};
				String selection = "vin =?";
				String[] selectionArgs = {vin};
				
				cursor = db.query("fleet_info", projection,selection,selectionArgs, null, null, null, null);
				if (cursor.getCount()>0) {
					result = true;
				}
			} catch (JSONException| SQLiteException e) {
				ErrorLogger.logError(e);
			}finally{
				if (cursor != null) {
					cursor.close();	
				}
				db.close();
			}
		Log.d(EldHelper.logTag, "checkVinExist Result: "+result);
				Log.i(EldHelper.logTag, "Exiting "+TAG+" - checkVinExist");
		return result;
	}

	/**
	 * Rewrites every fleet_info row whose VIN equals the object's upper-cased vin and returns the
	 * number of rows changed. It also reassigns company_id and sets active_status back to "true",
	 * so a truck that updateActiveStatus turned off, or one stored under another company, becomes
	 * active under companyId. A missing key leaves the result at 0.
	 */
	private long updateFleetInfo(JSONObject fleetObject, String companyId){
		Log.i(EldHelper.logTag, "Entering "+TAG+" - updateFleetInfo");
		long result = 0;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		try{
			contentValues.put("fleet_id", fleetObject.getString("fleetId"));
			contentValues.put("plate_no", fleetObject.getString("plateNo"));
			contentValues.put("truck_no", fleetObject.getString("truckNo"));
			contentValues.put("company_id", companyId);
			contentValues.put("active_status", "true");
			String selection = "vin = ?";
			String[] selectionArgs = { fleetObject.getString("vin").toUpperCase()};
			result = db.update("fleet_info", contentValues, selection, selectionArgs);
		}catch(JSONException|SQLiteException e){
			ErrorLogger.logError(e);
		}finally{
			db.close();
		}
		Log.i(EldHelper.logTag, "Exiting "+TAG+" - updateFleetInfo");
		Log.d(EldHelper.logTag, "updateFleetInfo Result: "+result);
		return result;
	}
	
	/**
	 * Copies a server DVIR object into a new dvir_form row and returns its row id. A key absent
	 * from the object becomes an empty string instead of failing the row, so a partial record
	 * still inserts. company_id comes from the object's own companyId key. sync_status is fixed to
	 * "complete", so getPendingDvirForm and getRemainingSyncCount, which select "pending", never
	 * pick these rows up.
	 */
	private long insertDvirInfo(JSONObject dvirObject, String companyId){
		Log.i(EldHelper.logTag, "Entering "+TAG+" - insertDvirInfo");
		SQLiteDatabase db = getWritableDatabase();
		long id = 0;

		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put("dvir_id",dvirObject.has("id")?dvirObject.getString("id"):"");
			contentValues.put("user_id", dvirObject.has("userId")?dvirObject.getString("userId"):"");
			contentValues.put("odometer_reading", dvirObject.has("odometerReading")?dvirObject.getString("odometerReading"):"");
			contentValues.put("latitude",dvirObject.has("latitude")?dvirObject.getString("latitude"):"");
			contentValues.put("longitude", dvirObject.has("longitude")?dvirObject.getString("longitude"):"");
			contentValues.put("remarks", dvirObject.has("remarks")?dvirObject.getString("remarks"):"");
			contentValues.put("accessories_name", dvirObject.has("accessoriesName")?dvirObject.getString("accessoriesName"):"");
			contentValues.put("truck_no", dvirObject.has("truckNo")?dvirObject.getString("truckNo"):"");
			contentValues.put("trailer_no", dvirObject.has("trailerNo")?dvirObject.getString("trailerNo"):"");
			contentValues.put("driver_signature", dvirObject.has("driverSignature")?dvirObject.getString("driverSignature"):"");
			contentValues.put("defect_status", dvirObject.has("defectStatus")?dvirObject.getString("defectStatus"):"");
			contentValues.put("trip_type", dvirObject.has("tripType")?dvirObject.getString("tripType"):"");
			contentValues.put("created_at", dvirObject.has("createdAt")?dvirObject.getString("createdAt"):"");
			contentValues.put("modified_at", dvirObject.has("modifiedAt")?dvirObject.getString("modifiedAt"):"");
			contentValues.put("dvir_date", dvirObject.has("dvirDate")?dvirObject.getString("dvirDate"):"");
			contentValues.put("created_by", dvirObject.has("createdBy")?dvirObject.getString("createdBy"):"");
			contentValues.put("active_status", dvirObject.has("activeStatus")?dvirObject.getString("activeStatus"):"");
			contentValues.put("home_terminal_date", dvirObject.has("homeTerminalDate")?dvirObject.getString("homeTerminalDate"):"");
			contentValues.put("company_id", dvirObject.has("companyId")?dvirObject.getString("companyId"):"");
			contentValues.put("sync_status", "complete");

			id = db.insert("dvir_form", null, contentValues);
			contentValues.clear();
		}catch(JSONException |SQLiteException e){
			ErrorLogger.logError(e);
		}finally{
			db.close();
		}
		Log.d(EldHelper.logTag, "insertDvirInfo Result: "+id);
		Log.i(EldHelper.logTag, "Exiting "+TAG+" - insertDvirInfo");
		return id;
	}
	
	
	/**
	 * Inserts one accessory_list row. The object's id, accessoriesName and trailerType keys are
	 * required: if any is missing, getString throws, nothing is inserted and 0 is returned.
	 * active_status starts as "true" so that getAccessoryList lists the row.
	 */
	private long insertAccessory(JSONObject accessoryObject,String companyId){
		Log.i(EldHelper.logTag, "Entering "+TAG+" - insertAccessory");
		SQLiteDatabase db = getWritableDatabase();
		long id = 0;
		try{
			ContentValues contentValues = new ContentValues();
			contentValues.put("accessory_id", accessoryObject.getString("id"));
			contentValues.put("company_id", companyId);
			contentValues.put("accessory_name", accessoryObject.getString("accessoriesName"));
			contentValues.put("accessory_type", accessoryObject.getString("trailerType"));
			contentValues.put("active_status", "true");
			id = db.insert("accessory_list", null, contentValues);
			
		}catch (JSONException | SQLiteException e) {
			ErrorLogger.logError(e);
		}finally{
			db.close();
		}
		Log.d(EldHelper.logTag, "insertAccessory: "+id);
		Log.i(EldHelper.logTag, "Exiting "+TAG+" - insertAccessory");
		return id;
	}
	
	
	/**
	 * True when a row with this accessory id exists for this company, regardless of active_status;
	 * updateAccessoryList uses this to pick update or insert. A missing id key or a query error
	 * gives false.
	 */
	private boolean checkAccessoryExist(JSONObject accessoryObject, String companyId){
		Log.i(EldHelper.logTag, "Entering "+TAG+" - checkAccessoryExist");
		boolean result = false;
		
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = null;
			try {
				String accessoryId = accessoryObject.getString("id");
				String[] projection = {"accessory_id"};
				String selection = "accessory_id =? AND company_id =?";
				String[] selectionArgs = {accessoryId,companyId};
				
				cursor = db.query("accessory_list", projection,selection,selectionArgs, null, null, null, null);
				if (cursor.getCount()>0) {
					result = true;
				}
			} catch (JSONException | SQLiteException e) {
				ErrorLogger.logError(e);
			}finally{
				if (cursor != null) {
					cursor.close();	
				}
				db.close();
			}
		Log.d(EldHelper.logTag, "checkAccessoryExist Result: "+result);
				Log.i(EldHelper.logTag, "Exiting "+TAG+" - checkAccessoryExist"); 
		return result;
	}
	
	/**
	 * Rewrites the row matched by accessory id and company with the object's name and type, and
	 * sets active_status back to "true". Returns the count of rows changed, or 0 if a key is
	 * missing.
	 */
	private long updateAccessory(JSONObject accessoryObject, String companyId) {
		Log.i(EldHelper.logTag, "Entering "+TAG+" - updateAccessory");
		long result =0L;
		SQLiteDatabase db = getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		try{
			contentValues.put("accessory_id", accessoryObject.getString("id"));
			contentValues.put("company_id", companyId);
			contentValues.put("accessory_name",accessoryObject.getString("accessoriesName"));
			contentValues.put("accessory_type", accessoryObject.getString("trailerType"));
			contentValues.put("active_status", "true");
			
			String selection = "accessory_id =? AND company_id =?";
			String[] selectionArgs = { accessoryObject.getString("id"),companyId};
			result = db.update("accessory_list", contentValues, selection, selectionArgs);
		}catch(JSONException|SQLiteException e){
			ErrorLogger.logError(e);
		}finally{
			db.close();
		}
		Log.d(EldHelper.logTag, "updateAccessory: "+result);
		Log.i(EldHelper.logTag, "Exiting " + TAG + " - updateAccessory");

		return result;
	}
	 /**
	  * Counts dvir_form rows still waiting for upload: sync_status "pending" and company_id
	  * greater than "0". Because the bound is passed as a string argument, text company ids
	  * compare as text, so an empty company_id falls below "0" and is not counted. Returns 0 when
	  * nothing matches or the query fails.
	  */
	 public long getRemainingSyncCount(){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - getRemainingSyncCount");
		 	long count = 0;
		 	SQLiteDatabase db = getReadableDatabase();
		 	Cursor cursor = null;
		 	try {
		 		String[] projection = null;
		    	String selection = "company_id>? and sync_status=?";
		    	String[] selectionArgs = { "0","pending" };
		    	cursor = db.query("dvir_form", projection,selection,selectionArgs,null,null,"dvir_id",null);
		    	// moveToFirst is false on an empty cursor, so count stays 0 without calling
		    	// getCount.
		    	if(cursor != null && cursor.moveToFirst()){
		    		count = cursor.getCount();
		    		cursor.close();
		    	}
			} catch (SQLiteException e) {
				ErrorLogger.logError(e);
			}finally{
				if (cursor != null) {
					cursor.close();	
				}
				db.close();
			}
		Log.d(EldHelper.logTag, "getRemainingSyncCount Result: "+count);
		Log.i(EldHelper.logTag, "Exiting "+TAG+" - getRemainingSyncCount");
		 return count;
	 }
	 
	 
	 /**
	  * Stores a form entered on the device as a new dvir_form row and returns its row id, or -1
	  * from SQLite if the insert fails. Fields come from the EventData getters by position; for
	  * example getValue2 goes to user_id and getValue22 to company_id. sync_status is whatever
	  * getValue21 holds, so a row saved as "pending" is counted by getRemainingSyncCount. dvir_id
	  * is not among the columns set here.
	  */
	 public long saveDvirForm(EventData dvirData){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - saveDvirForm");
		 SQLiteDatabase db = getWritableDatabase();
		 	long id = 0;
		 	ContentValues contentValues = new ContentValues();
			try {
				contentValues.put("user_id",dvirData.getValue2());
				contentValues.put("company_id",dvirData.getValue22());
				contentValues.put("fleet_id",dvirData.getValue3());
				contentValues.put("trip_type",dvirData.getValue4());
				contentValues.put("odometer_reading",dvirData.getValue5());
				contentValues.put("latitude",dvirData.getValue6());
				contentValues.put("longitude",dvirData.getValue7());
				contentValues.put("truck_no",dvirData.getValue8());
				contentValues.put("trailer_no",dvirData.getValue9());
				contentValues.put("remarks",dvirData.getValue10());
				contentValues.put("driver_signature",dvirData.getValue11());
				contentValues.put("created_at",dvirData.getValue12());
				contentValues.put("created_by",dvirData.getValue13());
				contentValues.put("modified_at",dvirData.getValue14());
				contentValues.put("modified_by",dvirData.getValue15());
				contentValues.put("active_status",dvirData.getValue16());
				contentValues.put("dvir_date",dvirData.getValue17());
				contentValues.put("home_terminal_date",dvirData.getValue18());
				contentValues.put("accessories_name",dvirData.getValue19());
				contentValues.put("defect_status",dvirData.getValue20());
				contentValues.put("sync_status",dvirData.getValue21());
				id = db.insert("dvir_form", null, contentValues);
				
			} catch (SQLiteException e) {
				ErrorLogger.logError(e);
			}finally{
				contentValues.clear();
				db.close();
			}
		Log.d(EldHelper.logTag, "saveDvirForm Result: "+id);
		Log.i(EldHelper.logTag, "Exiting "+TAG+" - saveDvirForm");
		 return id;
	 }
	 
	 
	 /**
	  * Marks every row of the named table that belongs to a company as inactive, by writing
	  * "false" to active_status, and returns the number of rows changed. tableName must name a
	  * table that has company_id and active_status columns, such as fleet_info or accessory_list.
	  * updateFleetInfo and updateAccessory set "true" again for rows the server sends back.
	  */
	 public long updateActiveStatus(String tableName, String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - updateActiveStatus");
		 SQLiteDatabase db = getWritableDatabase();
		 ContentValues contentValues = new ContentValues();
		 contentValues.put("active_status","false");
		 String selection  = "company_id = ?";
		 String[] selectionArgs = {companyId};
		 long result = db.update(tableName, contentValues, selection, selectionArgs);
		 db.close();
		 Log.d(EldHelper.logTag, "updateActiveStatus Result: "+result);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - updateActiveStatus");
		 return result;
	 }
	 
	 /**
	  * Loads one truck's forms for a company into the static DvirFormAdapter.forms list, newest
	  * dvir_date first, then asks the activity to redraw; returns the number of matching rows. The
	  * list is cleared only when at least one row matches, so with zero rows the previous contents
	  * stay and refreshDvirList is not called. Each row fills the same EventData slots
	  * saveDvirForm reads (value4 trip, value5 odometer, value10 remarks, value17 date, value19
	  * accessories), plus value1 for dvir_id and value20 for defect text.
	  */
	 public long getDvirList(String truckNo,String companyId, DvirActivityLocal activity){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - getDvirList");
		 SQLiteDatabase db = getReadableDatabase();
		 long list = 0;
		 String[] projection = null;
		 String selection = "truck_no=? and company_id=?";
		 String[] selectionArgs = {truckNo,companyId};
		 Cursor cursor = null;
		 try {
			cursor =  db.query("dvir_form", projection, selection, selectionArgs, null, null, "dvir_date DESC", null);
			list = cursor.getCount();
			if(list > 0){
				DvirFormAdapter.forms.clear();
				String status=null;
				if(cursor.moveToFirst()){
					
					do{
						EventData data = new EventData();
						// Stored defect code to display text
						switch (cursor.getString(cursor.getColumnIndex("defect_status"))) {
						case "0":
							status = "Defect";
							break;
							
						case "1":
							status = "No defect";
							break;
							
						case "2":
							status = "Satisfactory";
							break;

						// Any other code, such as the empty string insertDvirInfo stores when
						// defectStatus is absent, is shown as "-".
						default:
							status = "-";
							break;
						}
						data.setValue1(cursor.getString(cursor.getColumnIndex("dvir_id")));
						data.setValue20(status);
						data.setValue4(cursor.getString(cursor.getColumnIndex("trip_type")));
						data.setValue5(cursor.getString(cursor.getColumnIndex("odometer_reading")));
						data.setValue10(cursor.getString(cursor.getColumnIndex("remarks")));
						data.setValue19(cursor.getString(cursor.getColumnIndex("accessories_name")));
						data.setValue19(cursor.getString(cursor.getColumnIndex("accessories_name")));
						data.setValue17(cursor.getString(cursor.getColumnIndex("dvir_date")));
						DvirFormAdapter.forms.add(data);
					}while(cursor.moveToNext());
					
					// Called once, after the whole list is refilled, so the activity redraws with
					// the complete set.
					activity.refreshDvirList();
				}
			}
		} catch (SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 Log.d(EldHelper.logTag, "getDvirList Result: "+list);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - getDvirList");
		return list;
	 }
	 
	 /**
	  * Inserts every element of a server fleet array through insertFleetInfo, without checking for
	  * existing VINs; updateFleetList is the variant that does. Returns only the last element's
	  * result, or 0 for an empty array.
	  */
	 public long saveFleetInfo(JSONArray fleetArray,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - saveFleetInfo");
		 SQLiteDatabase db = getWritableDatabase();
		 long result = 0;
		 int fleetListSize = fleetArray.length();
		 if(fleetListSize != 0){
			 for(int i =0;i<fleetListSize;i++){
				 try {
					 // The blank object is created first so that, if the element is not an object,
					 // insertFleetInfo receives this empty object, fails on its first getString
					 // and inserts nothing, instead of re-inserting the previous element.
					 currentObject = new JSONObject();
					 currentObject = fleetArray.getJSONObject(i);
				} catch (JSONException e) {
					ErrorLogger.logError(e);
				}
				 result = insertFleetInfo(currentObject, companyId);
			 }
		 }
		 db.close();
		 Log.d(EldHelper.logTag, "saveFleetInfo Result: "+result);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - saveFleetInfo");
		 return result;
	 }
	 
	 /**
	  * True when fleet_info has at least one row for the company, active or not; limit 1 stops the
	  * query at the first match.
	  */
	 public boolean hasFleetList(String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - hasFleetList");
		 SQLiteDatabase db = getReadableDatabase();
		 boolean hasList = false;
		 String[] projection = null;
		 String selection = "company_id = ?";
		 String[] selectionArgs = {companyId};
		 String limit = "1";
		 Cursor cursor = null;
		try {
			 cursor = db.query("fleet_info", projection, selection, selectionArgs, null, null, null, limit);
			if(cursor.getCount() > 0){
				hasList = true;
			}
		} catch (SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 Log.d(EldHelper.logTag, "hasFleetList Result: "+hasList);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - hasFleetList");
		 return hasList;
	 }
	 
	 /**
	  * True only when a dvir_form row with trip_type exactly "pre-trip" exists for this truck,
	  * company and date. sysDate must use the same text format as the stored dvir_date, because
	  * the match is string equality; a date written with "/" will not match one stored with "-". A
	  * query error returns false.
	  */
	 public boolean checkPreTripForCurrentDay(String truckNo,String companyId,String sysDate){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - checkPreTripForCurrentDay");
		 SQLiteDatabase db = getWritableDatabase();
		 boolean flag = false;
		 String[] projection = null;
		 String selection = "truck_no=? AND company_id =? AND dvir_date=? AND trip_type =?"; 
		 String[]  selectionArgs = {truckNo,companyId,sysDate,"pre-trip"};
		 String limit ="1";
		 Cursor cursor = null;
		try { 
			cursor = db.query("dvir_form", projection, selection, selectionArgs, null, null, null, limit);
			if(cursor != null && cursor.moveToFirst()){
				flag = cursor.getCount() != 0;
			}
		} catch (SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 return flag;
		 
	 }
	 
	 /**
	  * Replaces the dvir_id of a form with newDvirId and sets sync_status to "complete", matching
	  * the row by its old dvir_id, company and user. Returns true when at least one row changed.
	  * Returns false when nothing matched or the update failed; in that case the row keeps its old
	  * id and status.
	  */
	 public boolean updateDvirForm(String oldDvirId,String companyId,String userId, String newDvirId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - updateDvirForm");
		 long result = 0;
		 SQLiteDatabase db = getWritableDatabase();
		 ContentValues values = new ContentValues();
		 try {
			values.put("dvir_id",newDvirId);
			values.put("sync_status", "complete");
			String whereCondition = "dvir_id =? AND company_id =? AND user_id =?";
			String[] selectionArgs = {oldDvirId,companyId,userId};
			result = db.update("dvir_form", values,whereCondition,selectionArgs);
		} catch (SQLiteException e) {
				ErrorLogger.logError(e);
		}finally {
			db.close();
		}
		 Log.d(EldHelper.logTag, "updateDvirForm: "+(result>0));
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - updateDvirForm");
		 return result > 0;
	 }
	 
	 /**
	  * Upserts each server fleet object: if its VIN is already in fleet_info, under any company,
	  * the row is updated; otherwise a row is inserted. The return reflects only the final
	  * element, and it is a row count after an update but a row id after an insert. The helpers
	  * open and close their own handles, so this method holds none itself.
	  */
	 public long updateFleetList(JSONArray fleetArray,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - updateFleetList");
		 long result = 0;
		 int fleetListSize = fleetArray.length();
		 if(fleetListSize != 0){
			 for(int i =0;i<fleetListSize;i++){
				 try {
					 // If the element is not an object, the blank object stays in place;
					 // checkVinExist then reports false and insertFleetInfo fails on the missing
					 // keys, so nothing is written for that element.
					 currentObject = new JSONObject();
					 currentObject = fleetArray.getJSONObject(i);
				} catch (JSONException e) {
					ErrorLogger.logError(e);
				}
				 if(checkVinExist(currentObject)){
					 result = updateFleetInfo(currentObject, companyId);
				 }else{
					 result = insertFleetInfo(currentObject, companyId);
				 }
			 }
		 }
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - updateFleetList");
		 Log.d(EldHelper.logTag, "updateFleetList Result: "+result);
		 return result;
	 }
	 
	 /**
	  * Returns truck_no of the first active fleet_info row with this VIN for the company, or null
	  * when none matches. Unlike getFleetInfoByVin, the vin is not upper-cased here, so the caller
	  * must pass it in the upper case that insertFleetInfo stored.
	  */
	 public String getTruckNoByVin(String vin,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - getTruckNoByVin");
		 SQLiteDatabase db = getReadableDatabase();
		 Cursor cursor = null;
		 String result = null;
		 String[] projection ={"truck_no"};
		 String selection = "vin =? AND company_id =? AND active_status =? ";
		 String[] selectionArgs = {vin,companyId,"true"};
		 try {
			cursor = db.query("fleet_info", projection, selection, selectionArgs, null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				result = cursor.getString(cursor.getColumnIndex("truck_no"));
				cursor.close();
				db.close();
			}
		} catch (SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - getTruckNoByVin");
		 Log.d(EldHelper.logTag, "updateFleetInfo Result: "+result);
		 return result;
	 }
	 
	 /**
	  * Builds the upload payload for one pending dvir_form row, the first in dvir_id order (limit
	  * 1), or returns null when no row qualifies. A row qualifies only if company_id is above "0"
	  * and dvir_id differs from the text "null". A SQL NULL dvir_id also fails the != test,
	  * because comparing with NULL gives no true result. The payload sends id "0" and carries the
	  * stored dvir_id under dvirId.
	  */
	 public JSONObject getPendingDvirForm(){
		 SQLiteDatabase db = getReadableDatabase();
		 Cursor cursor = null;
		 JSONObject object = null;
		 String[] projection = null;
		 String selection = "company_id>? and sync_status =? and dvir_id !=?";
		 String[] selectionArgs = new String[]{"0","pending","null"};
		try {
			cursor = db.query("dvir_form", projection, selection,selectionArgs, null, null, "dvir_id", "1");
			if(cursor.getCount() == 1){
				cursor.moveToFirst();
				object = new JSONObject();
				object.put("id","0");
				object.put("userId", cursor.getString(cursor.getColumnIndex("user_id")));
				object.put("companyId", cursor.getString(cursor.getColumnIndex("company_id")));
				object.put("tripType", cursor.getString(cursor.getColumnIndex("trip_type")));
				object.put("odometerReading", cursor.getString(cursor.getColumnIndex("odometer_reading")));
				object.put("latitude", cursor.getString(cursor.getColumnIndex("latitude")));
				object.put("longitude", cursor.getString(cursor.getColumnIndex("longitude")));
				object.put("truckNo", cursor.getString(cursor.getColumnIndex("truck_no")));
				object.put("trailerNo", cursor.getString(cursor.getColumnIndex("trailer_no")));
				object.put("remarks", cursor.getString(cursor.getColumnIndex("remarks")));
				object.put("driverSignature", cursor.getString(cursor.getColumnIndex("driver_signature")));
				object.put("createdAt", cursor.getString(cursor.getColumnIndex("created_at")));
				object.put("modifiedAt", cursor.getString(cursor.getColumnIndex("modified_at")));
				// Every "-" in the stored dvir_date becomes "/" in the payload. replaceAll takes a
				// regex, and "-" outside a character class is matched literally.
				object.put("dvirDate", cursor.getString(cursor.getColumnIndex("dvir_date")).replaceAll("-", "/"));
				// The stored home_terminal_date is sent under the key homeTerminalTime.
				object.put("homeTerminalTime", cursor.getString(cursor.getColumnIndex("home_terminal_date")));
				object.put("accessoriesName", cursor.getString(cursor.getColumnIndex("accessories_name")));
				object.put("defectStatus", cursor.getString(cursor.getColumnIndex("defect_status")));
				object.put("dvirId", cursor.getString(cursor.getColumnIndex("dvir_id")));
				
			}
		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}finally{
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 
		 return object;
	 }
	 
	 /**
	  * Upper-cases the VIN to match how insertFleetInfo stores it, then returns fleetId, vin,
	  * plateNo and truckNo from the first match, or null when none matches. Company and
	  * active_status are not checked, so an inactive truck, or one under another company, is still
	  * found. try-with-resources closes the database handle; the cursor is closed separately in
	  * finally.
	  */
	 public JSONObject getFleetInfoByVin(String vin){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - getFleetInfoByVin");
		 JSONObject object = null;
		 Cursor cursor = null;
		 try(SQLiteDatabase db = getReadableDatabase();) {
			  cursor =  db.query("fleet_info", null, "vin =?", new String[]{vin.toUpperCase()}, null, null, null, null);
			 if(cursor.getCount() > 0){
				 if(cursor.moveToFirst()){
					 object = new JSONObject();
					 object.put("fleetId", cursor.getString(cursor.getColumnIndex("fleet_id")));
					 object.put("vin", cursor.getString(cursor.getColumnIndex("vin")));
					 object.put("plateNo", cursor.getString(cursor.getColumnIndex("plate_no")));
					 object.put("truckNo", cursor.getString(cursor.getColumnIndex("truck_no")));
				 }
			 }
		 }catch (JSONException | SQLiteException e) {
			 ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - getFleetInfoByVin");
		 return object;
	 }
	 
	 /**
	  * Inserts each server DVIR object through insertDvirInfo and returns the last row id, or 0
	  * for an empty array. Unlike the fleet and accessory loops, the insert sits inside the try,
	  * so an element that is not an object is logged and skipped rather than passed on.
	  */
	 public long saveDvirList(JSONArray dvirList,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - saveDvirList");
		 int dvirListSize = dvirList.length();
		 long result = 0;
		 if(dvirListSize != 0){
			 for(int i = 0; i< dvirListSize; i++){
				 try {
					currentObject = new JSONObject();
					currentObject = dvirList.getJSONObject(i);
					result = insertDvirInfo(currentObject, companyId);
				} catch (JSONException e) {
					ErrorLogger.logError(e);
				}
			 }
		 }
		 Log.d(EldHelper.logTag, "saveDvirList Result: "+result);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - saveDvirList");
		 return result;
	 }
	 
	 /**
	  * Returns the company's active fleet rows as JSON objects keyed fleet_id, vin, plateNo,
	  * truckNo, company_id and active_status, or null when no row matches or a read fails. This
	  * key spelling mixes snake case and camel case and differs from getFleetInfoByVin and
	  * getFleetInfoByTruckNo, so callers must read these exact keys.
	  */
	 public ArrayList<JSONObject> getFleetList(String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - getFleetList");
		 SQLiteDatabase db = getReadableDatabase();
		 Cursor cursor = null;
		 resultList = null;
		try {
			cursor =  db.query("fleet_info", null, "company_id=? AND active_status=?", new String[]{companyId,"true"},null, null, null, null);
			if(cursor.getCount() > 0){
				resultList = new ArrayList<JSONObject>();
				
				if(cursor.moveToFirst()){
					do{
						currentObject = new JSONObject();
						currentObject.put("fleet_id", cursor.getString(cursor.getColumnIndex("fleet_id")));
						currentObject.put("vin", cursor.getString(cursor.getColumnIndex("vin")));
						currentObject.put("plateNo", cursor.getString(cursor.getColumnIndex("plate_no")));
						currentObject.put("truckNo", cursor.getString(cursor.getColumnIndex("truck_no")));
						currentObject.put("company_id", cursor.getString(cursor.getColumnIndex("company_id")));
						currentObject.put("active_status", cursor.getString(cursor.getColumnIndex("active_status")));
						resultList.add(currentObject);
					}while(cursor.moveToNext());
				}
			}
		} catch (JSONException | SQLiteException e) {
			ErrorLogger.logError(e);
			// Reset so that a list partly built before the failure is not returned.
			resultList = null;
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - getFleetList");
		 return resultList;
	 }
	 
	 /**
	  * Deletes every dvir_form row for all companies, including pending forms not yet uploaded.
	  * The handle is closed by try-with-resources, and errors go to ErrorLogger.logSqlError rather
	  * than logError.
	  */
	 public void clearAllDvirData(){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - TABLE clearAllDvirData");
		try (SQLiteDatabase db = getWritableDatabase()) {
			db.delete("dvir_form", null, null);
		} catch (SQLiteException e) {
			ErrorLogger.logSqlError(e);
		}

		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - TABLE clearAllDvirData");
	 }
	 
	 /**
	  * True when an active fleet_info row exists for this truck number and company. Only the row
	  * count is used; the projected columns are never read.
	  */
	 public boolean checkTruckNoExist(String truckNo,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - checkTruckNoExist");
		 SQLiteDatabase db = getReadableDatabase();
		 Cursor cursor = null;
		boolean isExist = false;
		try {
			String[] projection = {"fleet_id","vin",
					"plate_no","truck_no","company_id",
					"active_status"};
			String selection =  "truck_no=? and company_id=? and active_status=?";
			String[] selectionArgs = {truckNo,companyId,"true"};
			cursor = db.query("fleet_info", projection, selection, selectionArgs, null, null, null, null);
			if(cursor.getCount() > 0){
				isExist = true;
			}
		} catch (SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 Log.d(EldHelper.logTag, "checkTruckNoExist: Result "+isExist);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - checkTruckNoExist");
		 return isExist;
	 }
	 
	 
	 /**
	  * Inserts every accessory object without checking for existing ids and returns the last
	  * insert's result, or 0 for an empty array; updateAccessoryList is the variant that updates
	  * existing rows.
	  */
	 public long saveAccessoryList(JSONArray accessoryList,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - saveAccessoryList");
		 long result = 0L;
		SQLiteDatabase db = getWritableDatabase();
		int accessoryListSize = accessoryList.length();
		if(accessoryListSize != 0){
			for(int i=0;i<accessoryListSize;i++){
				try {
					// As in saveFleetInfo, an element that is not an object leaves this blank
					// object in place, so insertAccessory fails on getString and inserts nothing.
					currentObject = new JSONObject();
					currentObject = accessoryList.getJSONObject(i);
				} catch (JSONException e) {
					ErrorLogger.logError(e);
				}
				result = insertAccessory(currentObject, companyId);
			}
		}
		Log.d(EldHelper.logTag, "saveAccessoryList: "+result);
		Log.i(EldHelper.logTag, "Exiting "+TAG+" - saveAccessoryList");
		return result;
	 }
	 
	 /**
	  * Returns the first active fleet row for this truck number and company, keyed by column names
	  * (fleet_id, vin, plate_no, truck_no, company_id, active_status). It never returns null: with
	  * no match the result is an empty JSONObject, so callers test for keys rather than null. The
	  * returned object is the currentObject field, created fresh at the start of each call.
	  */
	 public JSONObject getFleetInfoByTruckNo(String truckNo,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - getFleetInfoByTruckNo");
		 SQLiteDatabase db = getReadableDatabase();
		 Cursor cursor = null;
		 currentObject = new JSONObject();
		 try {
			String[] projection = {"fleet_id","vin",
					"plate_no","truck_no","company_id",
					"active_status"};
			
			String selection = "truck_no=? and company_id=? and active_status=?";
			String[] selectionArgs = {truckNo,companyId,"true"};
			cursor = db.query("fleet_info", projection, selection, selectionArgs, null, null, null, null);
			if(cursor != null && cursor.getCount() > 0){
				if(cursor.moveToFirst()){
					currentObject.put("fleet_id", cursor.getString(cursor.getColumnIndex("fleet_id")));
					currentObject.put("vin", cursor.getString(cursor.getColumnIndex("vin")));
					currentObject.put("plate_no", cursor.getString(cursor.getColumnIndex("plate_no")));
					currentObject.put("truck_no", cursor.getString(cursor.getColumnIndex("truck_no")));
					currentObject.put("company_id", cursor.getString(cursor.getColumnIndex("company_id")));
					currentObject.put("active_status", cursor.getString(cursor.getColumnIndex("active_status")));
				}
				cursor.close();
			}
		} catch (JSONException | SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - getFleetInfoByTruckNo");
		return currentObject;
	 }
	 
	 /**
	  * True when accessory_list has any row for the company, active or not; the query stops after
	  * one row.
	  */
	 public boolean hasAccessoryList(String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - hasAccessoryList");
		 SQLiteDatabase db = getReadableDatabase();
		 boolean hasList = false;
		 String[] projection = null;
		 String selection = "company_id = ?";
		 String[] selectionArgs = {companyId};
		 String limit = "1";
		 Cursor cursor = null;
		try {
			 cursor = db.query("accessory_list", projection, selection, selectionArgs, null, null, null, limit);
			if(cursor.getCount() > 0){
				hasList = true;
			}
		} catch (SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 Log.d(EldHelper.logTag, "hasAccessoryList: "+hasList);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - hasAccessoryList");
		 return hasList;
	 }
	 
	 /**
	  * Upserts each accessory object: checkAccessoryExist looks it up by id and company, then
	  * updateAccessory or insertAccessory runs. Returns the final element's result, a row count
	  * after an update or a row id after an insert. An element that is not an object stays a blank
	  * currentObject, which checkAccessoryExist reports as absent and insertAccessory then fails
	  * to insert.
	  */
	 public long updateAccessoryList(JSONArray accessoryArray,String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - updateAccessoryList");
		 long result = 0;
		 int accessoryListsize = accessoryArray.length();
		 if(accessoryListsize != 0){
			 for(int i =0;i<accessoryListsize;i++){
				 try {
					currentObject = new JSONObject();
					currentObject = accessoryArray.getJSONObject(i);
				} catch (JSONException e) {
					ErrorLogger.logError(e);
				}
				 if(checkAccessoryExist(currentObject, companyId)){
					 result = updateAccessory(currentObject, companyId);
				 }else{
					 result = insertAccessory(currentObject, companyId);
				 }
			 }
		 }
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - updateAccessoryList");
		 Log.d(EldHelper.logTag, "updateAccessoryList Result: "+result);
		 return result;
	 }
		 
	 /**
	  * Returns the company's active accessories as JSON objects keyed by column name, or null when
	  * no row matches. This call uses the seven-argument query overload, so the result has no row
	  * limit.
	  */
	 public ArrayList<JSONObject> getAccessoryList(String companyId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - getAccessoryList");
		 SQLiteDatabase db = getReadableDatabase();
		 Cursor cursor = null;
		 resultList = null;
		try {
			cursor = db.query("accessory_list", null, "company_id =? AND active_status =?", new String[]{companyId,"true"}, null, null, null);
			if(cursor.getCount() > 0){
				resultList = new ArrayList<JSONObject>();
				
				if(cursor.moveToFirst()){
					do{
						currentObject = new JSONObject();
						currentObject.put("accessory_id", cursor.getString(cursor.getColumnIndex("accessory_id")));
						currentObject.put("company_id", cursor.getString(cursor.getColumnIndex("company_id")));
						currentObject.put("accessory_name", cursor.getString(cursor.getColumnIndex("accessory_name")));
						currentObject.put("accessory_type", cursor.getString(cursor.getColumnIndex("accessory_type")));
						currentObject.put("active_status", cursor.getString(cursor.getColumnIndex("active_status")));
						// Not a stored column: every returned object starts with checked set to
						// the text "false".
						currentObject.put("checked","false");
						resultList.add(currentObject);
					}while(cursor.moveToNext());
				}
			}
		} catch (JSONException| SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
				db.close();
			}
		}
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - getAccessoryList");
		 return  resultList;
	 }
	 
	 
	 
	 /**
	  * True when dvir_form holds any row for this company and user, whatever its truck, date or
	  * sync status.
	  */
	 public boolean hasDvirList(String companyId,String userId){
		 Log.i(EldHelper.logTag, "Entering "+TAG+" - hasDvirList");
		 SQLiteDatabase db = getReadableDatabase();
		 boolean hasList = false;
		 String[] projection = null;
		 String selection = "company_id = ? AND user_id =? ";
		 String[] selectionArgs = {companyId,userId};
		 String limit = "1";
		 Cursor cursor = null;
		try {
			 cursor = db.query("dvir_form", projection, selection, selectionArgs, null, null, null, limit);
			if(cursor.getCount() > 0){
				hasList = true;
			}
		} catch (SQLiteException e) {
			ErrorLogger.logError(e);
		}finally {
			if (cursor != null) {
				cursor.close();	
			}
			db.close();
		}
		 Log.d(EldHelper.logTag, "hasDvirList Result: "+hasList);
		 Log.i(EldHelper.logTag, "Exiting "+TAG+" - hasDvirList");
		 return hasList;
	 }

	 /**
	  * True when the user named in the app config has an active form for this truck on
	  * selectedDate; company and user ids come from appController.getAppConfig(), so the instance
	  * must come from the AppController constructor. Grouping by dvir_date with limit 1 yields at
	  * most one row, and any row means true. A missing companyId or userId in the config is logged
	  * and gives false.
	  */
	 public boolean hasDvirForDate(String truckNo,String selectedDate){
		 boolean hasData = false;
		 Cursor cursor = null;
		 SQLiteDatabase db = getReadableDatabase();
		 try {
			 JSONObject object = appController.getAppConfig();
			 cursor = db.query("dvir_form", null,
					 "company_id=? AND user_id=? AND truck_no=? AND dvir_date=? AND active_status=?",
					 new String[]{object.getString("companyId"),object.getString("userId"),truckNo,selectedDate,"true"},
                     "dvir_date",null,
                     null,
                     "1"
			 );
			 if(cursor.getCount() > 0){
				 hasData = true;
			 }
		 } catch (JSONException | SQLiteException e) {
			 ErrorLogger.logError(e);
		 }finally {
			 if (cursor != null && !cursor.isClosed()) {
				 cursor.close();
			 }
			 db.close();
		 }
		 return hasData;
	 }
}
