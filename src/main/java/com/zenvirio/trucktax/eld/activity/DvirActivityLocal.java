/*
 * Runs a vehicle inspection report screen with two views: a list of saved reports for one truck
 * number and an entry form for a new report. A typed truck number is checked against the local
 * database, which also supplies the fleet id. The form then loads accessories and fills the
 * odometer from the OBD stream. On submit, every input is validated into shared instance fields,
 * written as one EventData row with status "pending", and a sync is started. Many methods share
 * fields such as tempText, truckNo, userId, vin, weekDays and defectStatus, so call order matters:
 * setVin runs one second after creation, findMissingDates sets weekDays for the date picker, and
 * clearDvirForm resets the per-report fields after a save.
 */
package com.zenvirio.trucktax.eld.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.DatePickerFragment;
import com.zenvirio.trucktax.eld.adapter.CheckBoxAdapter;
import com.zenvirio.trucktax.eld.adapter.DvirFormAdapter;
import com.zenvirio.trucktax.eld.api.DvirApi;
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.events.EventData;
import com.zenvirio.trucktax.eld.signature.CaptureSignature;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.util.ImageData;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * DvirActivityLocal class perform all operations related to Dvir and Dvir list
 * For this class module is DVIR.
 */
public class DvirActivityLocal extends AppCompatActivity {
	/**
	 * Application object cast in onCreate; it supplies the config JSON, preferences, handlers, the
	 * OBD session and the reconnect timer, and is told which activity is current.
	 */
	private AppController appController;
	private ImageButton backButton;
	private Button preTripButton, getListButton, driverSignButton, submitButton;
	private EditText truckNoInput, odometerInput, trailerNoInput, remarksInput;
	private TextView errorText, headingText, noRecordText,
			carrierText, addressText, dateText, truckNoText;
	private DvirFormAdapter dvirListAdapter;
	private CheckBoxAdapter accessoriesAdapter;
	private LinearLayout progressLayout,dvirFormLayout;
	private RelativeLayout preTripPostLayout;
	private ProgressBar listProgressBar, dvirProgressBar;
	private ListView dvirListView;
	private CheckBox preTripCheckBox, postTripCheckBox,
			satisfactoryCheckBox, correctedCheckBox, needNotCrtCheckBox;
	/**
	 * Form values and context gathered by validateSubmitData and copied into the saved record by
	 * submitDvirForm. tempText is a scratch buffer reused by many methods, so its content only
	 * means something right after it is assigned.
	 */
	private String tempText,truckNo,odometer,trailerNo,remarks,tripType,
			userId,accessories,fleetId,companyId,latitude,longitude,
			companyName, companyAddress, dvirDate,driverSignData,vin;
	/**
	 * defectStatus starts at 987, which the submit check rejects because only 0, 1 or 2 pass.
	 * weekDays is set from the rule details in findMissingDates and bounds the date picker's
	 * earliest date; it is 0 until that method has run.
	 */
	private int defectStatus = 987,weekDays;
	private GridView accessoriesGrid;
	private ImageView driverSignImage;
	/**
	 * Helper for remote calls and dialogs, replaced by a new instance wherever one is needed.
	 */
	private DvirApi dialog;
	private ScrollView scrollView;

	private final String TAG = "DvirActivityLocal";

	/**
	 * Reads the VIN from the OBD stream, strips a single leading '-', and looks up the truck
	 * number stored for that VIN under the current company. The truck field is filled only when a
	 * match exists. It runs from a delayed post in initialCalls, so companyId has already been
	 * read by then.
	 */
	private void setVin() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - setVin");
		// With an empty VIN, vin keeps its previous value and the truck field is left untouched.
		if(ObdStream.getVin().length() > 0){
			vin = ObdStream.getVin();
			if (vin.charAt(0) == '-') {
				vin = vin.substring(1);
			}

			DvirDbHelper dvirDbHelper = new DvirDbHelper(DvirActivityLocal.this);
			tempText = dvirDbHelper.getTruckNoByVin(vin,companyId);
			if(tempText != null){
				truckNoInput.setText(tempText);
			}
		}
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - setVin");
	}

	/**
	 * Only checks that the truck field is non-empty: an empty field gets an inline error and false
	 * is returned. Whether the truck exists is checked separately by checkTruckNoLocal.
	 */
	private boolean validateTruckNo() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - validateTruckNo");
		tempText = truckNoInput.getText().toString();
		boolean validTruckNo;

		if(tempText.length() == 0 || tempText.isEmpty() || tempText == null ) {
			truckNoInput.setError("Enter truck number!");
			validTruckNo = false;
		}else{
			validTruckNo = true;
		}
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - validateTruckNo");
		return validTruckNo;
	}

	/**
	 * Fleet info of the last truck number that checkTruckNoLocal found in the database.
	 */
	JSONObject JSONValiTruckNo;
	/**
	 * Returns whether the typed truck number exists for companyId and, as a side effect, sets
	 * fleetId from the stored fleet info. If that info has no fleet_id key, the error is logged,
	 * fleetId keeps its previous value, and the method still returns true.
	 */
	private boolean checkTruckNoLocal() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - checkTruckNoLocal");
		DvirDbHelper dvirDbHelper = new DvirDbHelper(DvirActivityLocal.this);
		boolean validTruckNo;

		if (dvirDbHelper.checkTruckNoExist(truckNoInput.getText().toString(),companyId)) {
			validTruckNo = true;
			JSONValiTruckNo = new JSONObject();
			JSONValiTruckNo = dvirDbHelper.getFleetInfoByTruckNo(truckNoInput.getText().toString(),companyId);
			try {
				fleetId = JSONValiTruckNo.getString("fleet_id");
				Log.d(EldHelper.logTag, "FleetId: " + fleetId);
			} catch (JSONException je) {
				ErrorLogger.logError(je);
			}
		} else {
			validTruckNo = false;
		}
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - checkTruckNoLocal");
		return validTruckNo;
	}

	/**
	 * Tints the icon of the given menu item with the given color resource.
	 */
	public void tintMenuIcon(MenuItem item, int colorId) {
		Drawable icon = item.getIcon();
		if (icon != null) {
			// mutate gives this item its own drawable state, so the color filter does not tint
			// other users of the same icon resource.
			icon.mutate();
			icon.setColorFilter(appController.getResources().getColor(colorId), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Fills the form header from the cached company fields, falling back to app config when they
	 * are null. It then sets the odometer, reloads the accessory list into the static list on
	 * CheckBoxAdapter, and sizes the accessories grid height to its rows.
	 */
	private void populateDvirForm() {
		headingText.setText(R.string.dvir_form);
		try {

			carrierText.setText(companyName != null ?
					companyName : appController.getAppConfig().getString("companyName"));

			addressText.setText(companyAddress != null ?
					companyAddress : appController.getAppConfig().getString("companyAddress"));

		} catch (JSONException e) {
			ErrorLogger.logError(e);
		}

		// The odometer text comes from ObdStream.getRpm(); the value "-1" is replaced by "0" so
		// that parsing yields 0.
		odometer = ObdStream.getRpm();
		if (odometer.equals("-1")) {
			odometer = "0";
		}

		// The stream value is treated as kilometres and shown in miles; validateSubmitData
		// converts the field back to kilometres before saving.
		odometer = DateTimeUtils.kmToMiles(Double.parseDouble(odometer));
		odometerInput.setText(odometer);

		DvirDbHelper dvirDbHelper = new DvirDbHelper(DvirActivityLocal.this);

		// The accessory list is a static field on CheckBoxAdapter. validateSubmitData later reads
		// the checked flags from this same list.
		CheckBoxAdapter.accessories = new ArrayList<>();
		CheckBoxAdapter.accessories.clear();
		CheckBoxAdapter.accessories = dvirDbHelper.getAccessoryList(companyId);

		if (accessoriesAdapter == null) {
			accessoriesAdapter = new CheckBoxAdapter(this);
			accessoriesGrid.setAdapter(accessoriesAdapter);
		}

		// When the database returns null or an empty list, DvirApi is asked to fetch the
		// accessories.
		if ((CheckBoxAdapter.accessories == null) || (CheckBoxAdapter.accessories.size() == 0)){
			dialog = new DvirApi(DvirActivityLocal.this);
			dialog.getAccessoriesList();
		}
		accessoriesAdapter.notifyDataSetChanged();

		Resources resources = getResources();
		// Column count is the screen width divided by 150dp in pixels, truncated to an int.
		// Example: a 1080px screen at 3x density gives 1080 / 450 = 2 columns.
		int columns =  (int) (DateTimeUtils.getScreenWidth(DvirActivityLocal.this)/DateTimeUtils.dpToPx(getResources(),150));
		accessoriesGrid.setNumColumns(columns);

		float height = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 40, resources.getDisplayMetrics());

		// Height is 40dp per item plus one extra slot, divided by the column count. Example: 5
		// accessories, 2 columns and 40dp = 120px give 120 * 6 / 2 = 360px.
		height = height * (accessoriesAdapter.getCount() + 1)/columns;

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) height);
		accessoriesGrid.setLayoutParams(layoutParams);
	}

	/**
	 * Reads every form input into the shared fields and writes a message to errorText for each
	 * missing value. Each check overwrites errorText, so only the last failing message stays
	 * visible. Submission happens only when all required fields are non-null and defectStatus is
	 * 0, 1 or 2. A post-trip report is blocked with a dialog when the database has no pre-trip for
	 * the same truck, company and date.
	 */
	private void validateSubmitData() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - validateSubmitData");
		// errorText is cleared first so that any message shown belongs to this attempt.
		errorText.setText("");

		// The signature is encoded from the preview image. Without an image, driverSignData keeps
		// its prior value, which is null after clearDvirForm.
		if (driverSignImage.getDrawable() != null) {
			driverSignData = ImageData.encode(driverSignImage);
		}else{
			tempText = "Please input your signature!";
			errorText.setText(tempText);
		}

		// With no defect box checked, defectStatus is forced back to the rejected value 987, so a
		// status left over from an earlier attempt cannot pass.
		if ((!satisfactoryCheckBox.isChecked()) && (!correctedCheckBox.isChecked())
				&& (!needNotCrtCheckBox.isChecked())) {
			tempText = "Please check the defect status";
			errorText.setText(tempText);
			defectStatus = 987;
		} else {
			// If more than one box were checked, the later assignment would win, giving the order
			// needNotCrt over corrected over satisfactory. The click listener unchecks the other
			// two boxes whenever one is checked.
			if (satisfactoryCheckBox.isChecked()) {
				defectStatus = 2;
			}
			if (correctedCheckBox.isChecked()) {
				defectStatus = 1;
			}
			if (needNotCrtCheckBox.isChecked()) {
				defectStatus = 0;
			}
		}

		// Remarks are required; an empty field gets an inline error, but errorText is not changed.
		tempText = remarksInput.getText().toString();
		if(tempText.length() != 0){
			remarks = tempText;
		}else{
			remarksInput.setError("Enter remarks!");
			remarks = null;
		}

		// Trailer number is required; it is often prefilled from preferences by setTruckNumber.
		tempText = trailerNoInput.getText().toString();
		if(tempText.length() != 0){
			trailerNo = tempText;
		}else{
			tempText = "Please Enter Trailer Number!";
			errorText.setText(tempText);
			trailerNoInput.setError("Enter trailer number!");
			trailerNo = null;
		}

		tempText = odometerInput.getText().toString();
		if(tempText.length() != 0){
			// Miles typed by the user are converted to kilometres for storage. A value that is not
			// a number makes parseDouble throw NumberFormatException.
			odometer = DateTimeUtils.milesToKm(Double.parseDouble(tempText));
		}else{
			tempText = "Please Enter Odometer Reading Number!";
			errorText.setText(tempText);
			odometerInput.setError("Enter odometer reading!");
			odometer = null;
		}

		if ((!preTripCheckBox.isChecked()) && (!postTripCheckBox.isChecked())) {
			tempText = "Please choose trip type(pre/post)";
			errorText.setText(tempText);
			tripType = null;
		} else {
			// Pre-trip wins if both boxes are checked.
			if (preTripCheckBox.isChecked()) {
				tripType = ("pre-trip");
			} else {
				tripType = ("post-trip");
			}
		}

		// The date label holds the placeholder text until a date is picked. A picked date has its
		// slashes replaced by dashes before it is stored and used in the pre-trip lookup.
		if (!dateText.getText().toString().equals(getResources().getString(R.string.click_to_choose))) {
			dvirDate = dateText.getText().toString().replaceAll("/", "-");
		} else {
			tempText = "Choose DVIR Date";
			errorText.setText(tempText);
			dateText.setTextColor(getResources().getColor(R.color.colorValidationText));
		}

		tempText = "";
		// Checked accessory names are joined with "~". Example: Mirrors and Horn give
		// "Mirrors~Horn~", and the trailing "~" is removed below. If none are checked, accessories
		// is null.
		accessories = null;
		// Reads from the static list filled by populateDvirForm. An entry missing the checked or
		// accessory_name key is logged and skipped.
		for (int position = 0; position < CheckBoxAdapter.accessories.size(); position++) {
			Log.i(EldHelper.logTag, "Position: " + position);
			JSONObject jsonTempObject = CheckBoxAdapter.accessories.get(position);
			try {
				if (jsonTempObject.getString("checked").equals("true")) {
					tempText += (jsonTempObject.getString("accessory_name") + "~");
					accessories = tempText;
					Log.i(EldHelper.logTag, "sAccessories1: " + accessories);
				}
			}catch (JSONException e) {
				ErrorLogger.logError(e);
			}
		}
		if (accessories != null && accessories.length() > 0) {
			Log.i(EldHelper.logTag, "sAccessories2: " + accessories);
			accessories = accessories.substring(0, accessories.length() - 1);

		}
		// userId is normally set in initialCalls; it is reloaded from config only when it is still
		// null.
		if(userId == null){
			try {
				userId = appController.getAppConfig().getString("userId");
				if(userId == null){
					tempText = "User Id Missing!";
					errorText.setText(tempText);
				}
			} catch (JSONException e) {
				ErrorLogger.logError(e);
			}
		}

		// truckNo is set by setTruckNumber when the form is opened; otherwise it falls back to the
		// truck mapped to the current VIN.
		if(truckNo == null){
			DvirDbHelper dvirDbHelper = new DvirDbHelper(DvirActivityLocal.this);
			truckNo = dvirDbHelper.getTruckNoByVin(vin,companyId);
			if(truckNo == null) {
				tempText = "Truck Number Missing!";
				errorText.setText(tempText);
			}
		}

		// OBD coordinates are preferred while streaming, then fused location, then "0". A value of "-"
		// means no fix, so it falls through to the next source.
		if (appController.isObdStreaming()) {
			if (!ObdStream.getLatitude().equals("-")
					&& !ObdStream.getLongitude().equals("-")) {
				latitude = ObdStream.getLatitude();
				longitude = ObdStream.getLongitude();
				Log.d(EldHelper.logTag, "OBD-Lat: " + latitude + "; Lon: " + longitude);
			}else if(!FusedLocationTracker.getLatitude().equals("-")
					&& !FusedLocationTracker.getLongitude().equals("-")){
				latitude = FusedLocationTracker.getLatitude();
				longitude = FusedLocationTracker.getLongitude();
				Log.d(EldHelper.logTag, "Fused-Lat: " + latitude + "; Lon: " + longitude);
			}else{
				latitude = "0";
				longitude = "0";
			}
		} else {
			if(!FusedLocationTracker.getLatitude().equals("-")
					&& !FusedLocationTracker.getLongitude().equals("-")){
				latitude = FusedLocationTracker.getLatitude();
				longitude = FusedLocationTracker.getLongitude();
				Log.d(EldHelper.logTag, "Fused-Lat: " + latitude + "; Lon: " + longitude);
			}else{
				latitude = "0";
				longitude = "0";
			}

		}

		// Accessories and coordinates are not required here; coordinates are always assigned by
		// the branches above.
		if (tripType != null && odometer != null && trailerNo != null
				&& driverSignData != null && remarks != null
				&& (defectStatus == 0 || defectStatus == 1 || defectStatus == 2)
				&& userId != null && truckNo != null && dvirDate != null) {

			Log.d(EldHelper.logTag, "Submit Data: sTripType: " + tripType
					+ "; sOdoMeter: " + odometer
					+ "; sTrailerNo: " + trailerNo
					+ "; sRemarks: " + remarks
					+ "; iDefectStatus: " + defectStatus
					+ "; sUserId: " + userId
					+ "; sTruckNo: " + truckNo
					+ "; sAccessories: " + accessories
					+ "; sLat: " + latitude
					+ "; sLon: " + longitude
					+ ";sDriverSign(Showing only 50 character): " + driverSignData.substring(0,50)
					+ "; sDvirDate" + dvirDate);

			errorText.setText("");
			DvirDbHelper dvirDbHelper = new DvirDbHelper(DvirActivityLocal.this);
			// A post-trip report needs a pre-trip already saved for this truck, company and date.
			// Otherwise a dialog explains the problem and nothing is saved.
			if(tripType.equals("post-trip") && !dvirDbHelper.checkPreTripForCurrentDay(truckNo,companyId,dvirDate)){
				DvirApi dialog = new DvirApi(DvirActivityLocal.this);
				dialog.showInvalidTruckNoDialog("Info", "You have not entered PreTrip " + dvirDate +
						". Please enter PreTrip then proceed with PostTrip", false);
			}else{
				// The submit button is disabled before saving; submitDvirForm re-enables it on
				// both success and failure.
				showSubmitProgress();
				disableSubmit();
				submitDvirForm();
			}
		}
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - validateSubmitData");
	}

	/**
	 * Copies the validated fields into numbered value slots of an EventData record and saves it
	 * locally with status "pending" and a "true" flag, then asks the app to sync. If the insert
	 * returns a positive value, it stores the trailer number for the truck, clears the form and
	 * returns to the list. Otherwise it shows a toast and keeps the form contents for another try.
	 */
	private void submitDvirForm() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - formSubmitData");
		EventData bean = new EventData();
		bean.setValue2(userId);
		bean.setValue22(companyId);
		bean.setValue3(fleetId);
		bean.setValue4(tripType);
		bean.setValue5(odometer);
		bean.setValue6(latitude);
		bean.setValue7(longitude);
		bean.setValue8(truckNo);
		bean.setValue9(trailerNo);
		bean.setValue10(remarks);
		bean.setValue11(driverSignData);
		// Slots 12 and 14 hold the device's current epoch milliseconds, and each is paired with
		// userId in slots 13 and 15.
		bean.setValue12(String.valueOf(Calendar.getInstance().getTimeInMillis()));
		bean.setValue13(userId);
		bean.setValue14(String.valueOf(Calendar.getInstance().getTimeInMillis()));
		bean.setValue15(userId);
		bean.setValue16("true");
		bean.setValue17(dvirDate);
		// Slot 18 holds the current time shifted by the home terminal offset from DateTimeUtils.
		bean.setValue18(String.valueOf(Calendar.getInstance().getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController)));
		bean.setValue19(accessories);
		bean.setValue20(String.valueOf(defectStatus));
		bean.setValue21("pending");
		Log.d(EldHelper.logTag, "BeanAccessories: " + bean.getValue19());
		DvirDbHelper dvirDbHelper = new DvirDbHelper(DvirActivityLocal.this);
		if(dvirDbHelper.saveDvirForm(bean) > 0){
			appController.initiateSyncProcess();
			hideSubmitProgress();
			enableSubmit();
			// The truck and trailer are read back from the record because clearDvirForm, called
			// next, sets trailerNo to null.
			saveTrailerNumber(bean.getValue8(),bean.getValue9());
			clearDvirForm();
			showDvirListPage();
		}else{
			Toast.makeText(DvirActivityLocal.this,"Form Not Saved!",Toast.LENGTH_LONG).show();
			hideSubmitProgress();
			enableSubmit();
		}
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - formSubmitData");
	}

	/**
	 * Uses request code 0; the result arrives in onActivityResult, which checks only the result
	 * code.
	 */
	private void openSignatureActivity() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - openSignatureActivity");
		Intent signatureActiviy = new Intent(this, CaptureSignature.class);
		startActivityForResult(signatureActiviy, 0);
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - openSignatureActivity");
	}

	/**
	 * Validates the typed truck number and checks it against the database, then asks DvirDbHelper
	 * to load the reports for it, passing this activity. A positive count hides the progress area;
	 * zero hides the list and shows the no-records message in yellow. An unknown truck shows an
	 * error dialog instead.
	 */
	private void loadDvirList() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - getDvirList");
		if (validateTruckNo()) {

			if (checkTruckNoLocal()) {
				progressLayout.setVisibility(View.VISIBLE);
				listProgressBar.setVisibility(View.VISIBLE);
				noRecordText.setText(R.string.loading);

				DvirDbHelper dvirDbHelper = new DvirDbHelper(DvirActivityLocal.this);
				if (dvirDbHelper.getDvirList(truckNoInput.getText().toString(),companyId,this) > 0) {
					progressLayout.setVisibility(View.GONE);
				} else {
					dvirListView.setVisibility(View.GONE);
					progressLayout.setVisibility(View.VISIBLE);
					listProgressBar.setVisibility(View.GONE);
					noRecordText.setTextColor(this.getResources().getColor(R.color.colorYellow));
					noRecordText.setText(this.getString(R.string.no_records));
				}

			} else {
				dialog = new DvirApi(DvirActivityLocal.this);
				dialog.showInvalidTruckNoDialog("Error", this.getString(R.string.invalid_truck_no), false);
			}
		} else {
			truckNoInput.setError("Enter truck number!");
		}
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - getDvirList");
	}

	/**
	 * Lists the days in the rule window before today that have no saved report for the truck.
	 * weekDays is read from the rule JSON stored in preferences under "ruleDetails`" plus the user
	 * id, then reduced by one. The loop starts that many days before today's home-terminal day
	 * start and stops before today. Example: weekDays 8 gives 7 days checked, from seven days ago
	 * to yesterday, each formatted MM-dd-yyyy. A JSON error is logged and the list is returned as
	 * built so far.
	 */
	private ArrayList<String> findMissingDates(String truckNo) {
		Calendar cal;
		JSONObject rule;
		DvirDbHelper dvirDbHelper;
		ArrayList<String> missingDateList = new ArrayList<>();
		try {
			// This local userId shadows the field, so the preference key always uses the config
			// value.
			String userId = appController.getAppConfig().getString("userId");
			String temp = appController.getPreferences().getString("ruleDetails`" + userId, "");
			rule = new JSONObject(temp);
			weekDays = rule.getInt("weekDays");
			weekDays = weekDays - 1;
			cal = Calendar.getInstance(DateTimeUtils.getHomeTimeZone(appController));
			cal.setTimeInMillis(DateTimeUtils.getHomeDayStartMillis(appController));
			// Days are stepped as fixed spans of 86,400,000 ms from the home day start.
			long dateInMillis = cal.getTimeInMillis() - ((long) weekDays * 1000 * 60 * 60 * 24);
			dvirDbHelper = new DvirDbHelper(appController);
			for (int i = 0; i < weekDays; i++) {
				if (!dvirDbHelper
						.hasDvirForDate(
								truckNo,
								DateTimeUtils.formatLocalTime(dateInMillis,
										"MM-dd-yyyy"))) {
					missingDateList
							.add(DateTimeUtils.formatLocalTime(dateInMillis,
									"MM-dd-yyyy"));
				}
				dateInMillis = dateInMillis + (1000 * 60 * 60 * 24);
			}
		} catch (JSONException je) {
			ErrorLogger.logError(je);
		}
		return missingDateList;
	}

	/**
	 * Binds every view field from activity_dvir_local and creates the ActivityHelper. It must run
	 * before defineViews and initialCalls, which use these fields.
	 */
	private void declareViews() {
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - declareViews");
		dvirFullscreenContent = findViewById(R.id.tv_dvir_full_screen_content);
		activityHelper = new ActivityHelper(this);

		backButton = findViewById(R.id.ib_back);
		headingText = findViewById(R.id.tv_heading);
		 noRecordText = findViewById(R.id.tv_no_record);
		carrierText = findViewById(R.id.tv_carrier_value);
		addressText = findViewById(R.id.tv_address_value);
		dateText = findViewById(R.id.tv_date_value);
		truckNoText = findViewById(R.id.tv_truck_no_value);
		errorText = findViewById(R.id.tv_err_msg_dvir);

		preTripPostLayout = findViewById(R.id.layout_pre_post_et_btn_lv);

		truckNoInput = findViewById(R.id.et_truck_no);
		odometerInput = findViewById(R.id.et_odo_mtr);
		trailerNoInput = findViewById(R.id.et_trailer_no);
		remarksInput = findViewById(R.id.et_remarks);

		preTripButton = findViewById(R.id.btn_pre_post);
		getListButton = findViewById(R.id.btn_get_list);
		driverSignButton = findViewById(R.id.btn_driver_sign);
		submitButton = findViewById(R.id.btn_submit);

		progressLayout = findViewById(R.id.layout_prg_bar);
		dvirFormLayout = findViewById(R.id.layout_dvir_form);
		listProgressBar = findViewById(R.id.prg_bar_lv);
		dvirProgressBar = findViewById(R.id.prg_bar_dvir);

		dvirListView = findViewById(R.id.lv_dvir);
		scrollView = findViewById(R.id.scroll_view);

		preTripCheckBox = findViewById(R.id.cb_pre_trip);
		postTripCheckBox = findViewById(R.id.cb_post_trip);
		satisfactoryCheckBox = findViewById(R.id.cb_satisfactory);
		correctedCheckBox = findViewById(R.id.cb_corrected);
		needNotCrtCheckBox = findViewById(R.id.cb_need_not_crt);
		accessoriesGrid = findViewById(R.id.gd_accessories);
		driverSignImage = findViewById(R.id.iv_driver_sign);
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - declareViews");
	}


	/**
	 * One shared listener handles all five buttons and five checkboxes, dispatching on the view
	 * id.
	 */
	private void defineViews() {
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - defineViews");
		preTripButton.setOnClickListener(clickListener);
		getListButton.setOnClickListener(clickListener);
		driverSignButton.setOnClickListener(clickListener);
		submitButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);

		preTripCheckBox.setOnClickListener(clickListener);
		postTripCheckBox.setOnClickListener(clickListener);
		needNotCrtCheckBox.setOnClickListener(clickListener);
		satisfactoryCheckBox.setOnClickListener(clickListener);
		correctedCheckBox.setOnClickListener(clickListener);
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - defineViews");
	}

	/**
	 * Loads company and user identity from app config, starts fleet and accessory fetches through
	 * DvirApi, and schedules setVin one second later on the app's main handler. A missing config
	 * key skips the remaining reads in the try block and leaves those fields null.
	 */
	private void initialCalls() {
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - initialCalls");
		try {
			companyId = appController.getAppConfig().getString("companyId");
			userId = appController.getAppConfig().getString("userId");
			companyName = appController.getAppConfig().getString("companyName");
			companyAddress = appController.getAppConfig().getString("companyAddress");
		} catch (JSONException je) {
			ErrorLogger.logError(je);
		}

		dialog = new DvirApi(DvirActivityLocal.this);
		dialog.getFleetListByCompany();
		dialog.getAccessoriesList();

		appController.getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				setVin();
			}
		}, 1000);
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - initialCalls");
	}

	/**
	 * Fixes the truck number used for submission, shows it in the form header, and prefills the
	 * trailer field with the last trailer saved for that truck.
	 */
	public void setTruckNumber(String truckNumber){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - setTruckNumber");
		truckNo = truckNumber;
		truckNoText.setText(truckNo);
		setTrailerNo(getTrailerNumber(truckNumber));
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - setTruckNumber");
	}

	/**
	 * Trailer numbers are stored per truck under the key truck + "_trailerNo". getTrailerNumber
	 * reads the same key and returns "" when nothing is saved.
	 */
	public void saveTrailerNumber(String sTruck, String sTrailer){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - saveTrailerNumber");
		tempText = sTruck + "_trailerNo";
		appController.getPreferences().putString(tempText, sTrailer);
		Log.d(EldHelper.logTag, "Trailer No: " + tempText);
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - saveTrailerNumber");
	}

	public String getTrailerNumber(String sTruck){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - getTrailerNumber");
		tempText = sTruck + "_trailerNo";
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - getTrailerNumber");
		return appController.getPreferences().getString(tempText,"");
	}

	public void setTrailerNo(String trailerNumber){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - setTrailerNo");
		Log.d(EldHelper.logTag, "Trailer No: " + trailerNumber);
		trailerNoInput.setText(trailerNumber);
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - setTrailerNo");
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Log.i(EldHelper.logTag, "Entering View.OnClickListener  - onClick");
			switch (view.getId()) {

				// Opening the form needs a non-empty truck number that exists in the database. If
				// any earlier days in the rule window lack a report, a dialog lists them instead
				// of opening the form directly.
				case R.id.btn_pre_post:
					if(validateTruckNo()) {
						if (checkTruckNoLocal()) {
							setTruckNumber(truckNoInput.getText().toString());
							ArrayList<String> missingDatesList = findMissingDates(truckNoInput.getText().toString());
							if (missingDatesList != null && missingDatesList.size() >0) {
								StringBuilder missingDatesText = new StringBuilder();
								missingDatesText.append("You have not entered DVIR for the following date(s)");
								for (int i =0;i< missingDatesList.size();i++){
									missingDatesText.append("\n"+missingDatesList.get(i));
								}
								dialog = new DvirApi(DvirActivityLocal.this);
								dialog.showInvalidTruckNoDialog("Missing Dates",missingDatesText.toString(),true);
							}else{
								openDvirForm();
							}
						} else {
							dialog = new DvirApi(DvirActivityLocal.this);
							dialog.showInvalidTruckNoDialog("Error", DvirActivityLocal.this.getString(R.string.invalid_truck_no), false);
						}
					}
					break;

				case R.id.btn_driver_sign:
					openSignatureActivity();
					break;

				case R.id.btn_get_list:
					loadDvirList();
					break;

				case R.id.btn_submit:
					validateSubmitData();
					break;

				case R.id.ib_back:
					showDvirListPage();
					break;

				// The two trip boxes, and separately the three defect boxes, act like radio
				// groups: checking one unchecks the others, while unchecking one can leave none
				// selected.
				case R.id.cb_pre_trip:
					if (preTripCheckBox.isChecked()) {
						postTripCheckBox.setChecked(false);
					}
					break;

				case R.id.cb_post_trip:
					if (postTripCheckBox.isChecked()) {
						preTripCheckBox.setChecked(false);
					}
					break;

				case R.id.cb_corrected:
					if (correctedCheckBox.isChecked()) {
						needNotCrtCheckBox.setChecked(false);
						satisfactoryCheckBox.setChecked(false);
					}
					break;

				case R.id.cb_need_not_crt:
					if (needNotCrtCheckBox.isChecked()) {
						satisfactoryCheckBox.setChecked(false);
						correctedCheckBox.setChecked(false);
					}
					break;

				case R.id.cb_satisfactory:
					if (satisfactoryCheckBox.isChecked()) {
						correctedCheckBox.setChecked(false);
						needNotCrtCheckBox.setChecked(false);
					}
					break;

				// Any other id shows a toast and is logged.
				default:
					Toast.makeText(DvirActivityLocal.this, "Can't get the view id!",
							Toast.LENGTH_LONG).show();
					Log.i(EldHelper.logTag, "Can't get the view id! (Found:) " + view.getId());
			}
			Log.i(EldHelper.logTag, "Exiting View.OnClickListener  - onClick");
		}
	};

	/**
	 * Switches from the list view to the form view and fills the form. populateDvirForm runs on
	 * every open, so the odometer and the accessory list are reloaded each time.
	 */
	public void openDvirForm(){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - openDvirForm");
		preTripPostLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		backButton.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.VISIBLE);
		dvirFormLayout.setVisibility(View.VISIBLE);
		populateDvirForm();
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - openDvirForm");
	}

	/**
	 * Resets the inputs and the per-report fields so the next validation starts from nulls and the
	 * rejected defect value. truckNo, userId, fleetId, the coordinates and the odometer field text
	 * are kept.
	 */
	public void clearDvirForm(){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - clearDvirForm");
		trailerNoInput.setText("");
		trailerNoInput.setHint(R.string.dvir_trailer_no);
		remarksInput.setText("");
		remarksInput.setHint(R.string.dvir_remarks);
		errorText.setText("");
		dateText.setText(R.string.click_to_choose);
		driverSignImage.setImageDrawable(null);
		satisfactoryCheckBox.setChecked(false);
		correctedCheckBox.setChecked(false);
		needNotCrtCheckBox.setChecked(false);
		preTripCheckBox.setChecked(false);
		postTripCheckBox.setChecked(false);
		accessories = null;
		tripType = null;
		odometer = null;
		trailerNo = null;
		driverSignData = null;
		remarks = null;
		dvirDate = null;
		defectStatus = 987;
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - clearDvirForm");
	}

	/**
	 * Shows the list and refreshes its adapter. Only when no adapter exists yet does it create
	 * one, attach it and call loadDvirList.
	 */
	public void refreshDvirList(){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - callAdapter");
		dvirListView.setVisibility(View.VISIBLE);
		if(dvirListAdapter==null) {
			dvirListAdapter = new DvirFormAdapter(appController);
			dvirListView.setAdapter(dvirListAdapter);
			this.loadDvirList();
		}
		dvirListAdapter.notifyDataSetChanged();
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - callAdapter");
	}

	@Override
	public void onActivityReenter(int requestCode, Intent data) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onActivityReenter " + requestCode);
		super.onActivityReenter(requestCode, data);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onActivityReenter " + requestCode);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// The signature screen returns the image as a byte array extra named byteArray, which is
		// decoded into a bitmap for the preview. validateSubmitData later encodes the signature
		// from this view.
		if (resultCode == CaptureSignature.RESULT_SIGNED) {
			Bitmap bp = BitmapFactory.decodeByteArray(
					data.getByteArrayExtra("byteArray"), 0,
					data.getByteArrayExtra("byteArray").length);
			driverSignImage.setImageBitmap(bp);
		}
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onActivityResult");
	}

	@Override
	public void onAttachedToWindow() {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onAttachedToWindow");
		super.onAttachedToWindow();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onAttachedToWindow");
	}

	@Override
	public void onBackPressed() {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onBackPressed");
		// super.onBackPressed is not called, so back handling is left entirely to ActivityHelper.
		activityHelper.onBackPressed();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onBackPressed");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onConfigurationChanged " + newConfig);
		super.onConfigurationChanged(newConfig);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onConfigurationChanged " + newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dvir_local);
        // The application object must be an AppController; it is told that this is the current
        // activity.
        appController = (AppController) getApplication();
        appController.setActivity(DvirActivityLocal.this);
        Handler exitCurrent = new Handler();
        // VIN checking is started one second after creation; onStart also starts it.
        exitCurrent.postDelayed(new Runnable() {
            @Override
            public void run() {
                appController.getReconnectTimer().startVinCheck();
            }
        },1000);

		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			actionBar.hide();
		}

		// Order matters: views are bound first, then listeners are attached, then data calls run
		// that write into the bound views.
		declareViews();
		defineViews();
		initialCalls();
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onCreate");
	}

	@Override
	public CharSequence onCreateDescription() {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onCreateDescription");
		CharSequence res =  super.onCreateDescription();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onCreateDescription " + res);
		return res;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.menu_dashboard, menu);
		appController.setMenu(menu);

		EventDbHandler eventDbHandler = new EventDbHandler(appController);
		// The unidentified action is visible only when EventDbHandler reports a match for code "6"
		// with the false flag.
		boolean hasUnidentified = eventDbHandler.hasMatchingDiagnosticCode(false,"6");
		menu.findItem(R.id.dash_action_unidentified).setVisible(hasUnidentified);

		// Both toolbar icons are tinted with the disabled color.
		tintMenuIcon(menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
		tintMenuIcon(menu.findItem(R.id.dash_action_unidentified), R.color.colorToolbarDisabled);
		appController.getConnectionStore().getDutyStatusStore().refreshCounts();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onCreateOptionsMenu");
		return true;
	}

	@Override
	public void onDestroy() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onDestroy");
		super.onDestroy();
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onDestroy");
	}

	@Override
	public void onDetachedFromWindow() {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onDetachedFromWindow");
		super.onDetachedFromWindow();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onDetachedFromWindow");
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onMultiWindowModeChanged " + isInMultiWindowMode);
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onMultiWindowModeChanged " + isInMultiWindowMode);
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onMultiWindowModeChanged " + isInMultiWindowMode);
		super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onMultiWindowModeChanged " + isInMultiWindowMode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onOptionsItemSelected");
		boolean res = super.onOptionsItemSelected(item);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onOptionsItemSelected");
		return res;
	}

	@Override
	public void onPause() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onPause");
        super.onPause();
        Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onPause");
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onPictureInPictureModeChanged " + isInPictureInPictureMode);
		super.onPictureInPictureModeChanged(isInPictureInPictureMode);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onPictureInPictureModeChanged " + isInPictureInPictureMode);
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onPictureInPictureModeChanged " + isInPictureInPictureMode);
		super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onPictureInPictureModeChanged " + isInPictureInPictureMode);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onPostCreate");
		// System bars are hidden shortly after creation and again after each user interaction.
		scheduleHideUi();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onPostCreate");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onPrepareOptionsMenu");
		boolean res = super.onPrepareOptionsMenu(menu);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onPrepareOptionsMenu");
		return res;
	}
	
	@Override
	public void onRestart() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onRestart");
        super.onRestart();
        appController.setActivity(DvirActivityLocal.this);
        Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onRestart");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onRestoreInstanceState with bundle");
		super.onRestoreInstanceState(savedInstanceState);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onRestoreInstanceState with bundle");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onRestoreInstanceState with bundle and persistableBundle");
		super.onRestoreInstanceState(savedInstanceState, persistentState);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onRestoreInstanceState with bundle and persistableBundle");
	}
	
	@Override
	public void onResume() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onResume");
		super.onResume();
		// A fresh list adapter is set on every resume, replacing any earlier one.
		dvirListAdapter = new DvirFormAdapter(appController);
		dvirListView.setAdapter(dvirListAdapter);
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onResume");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onSaveInstanceState with bundle");
		super.onSaveInstanceState(outState);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onSaveInstanceState with bundle");
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onSaveInstanceState with bundle and persistableBundle");
		super.onSaveInstanceState(outState, outPersistentState);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onSaveInstanceState with bundle and persistableBundle");
	}
	
	@Override
	public void onStart() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onStart");
		super.onStart();
		appController.getReconnectTimer().startVinCheck();
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onStart");
	}

	@Override
	public void onStop() {
		Log.i(EldHelper.logTag, "Entering DvirActivityLocal - onStop");
		super.onStop();
		// The OBD session is paused whenever this screen stops.
		appController.getObdSession().onPause();
		Log.i(EldHelper.logTag, "Exiting DvirActivityLocal - onStop");
	}

	@Override
	public void onTrimMemory(int level) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onTrimMemory " + level);
		super.onTrimMemory(level);
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onTrimMemory " + level);
	}

	@Override
	public void onUserInteraction() {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onUserInteraction");
		super.onUserInteraction();
		scheduleHideUi();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onUserInteraction");
	}

	@Override
	public void onUserLeaveHint() {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onUserLeaveHint");
		super.onUserLeaveHint();
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onUserLeaveHint");
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.i(EldHelper.logTag, "Trans Entering DvirActivityLocal - onWindowFocusChanged " + hasFocus);
		super.onWindowFocusChanged(hasFocus);

		// The drawer is set up again whenever the window regains focus.
		if (hasFocus) {
			activityHelper.setupDrawer();
		}
		Log.i(EldHelper.logTag, "Trans Exiting DvirActivityLocal - onWindowFocusChanged " + hasFocus);
	}

	/**
	 * Delay in milliseconds before the system UI is hidden.
	 */
	private static final int UI_ANIMATION_DELAY = 100;
	/**
	 * Created during construction on the main thread, so its delayed posts run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private View dvirFullscreenContent;
	private ActivityHelper activityHelper;

	/**
	 * Applies the same immersive flags to the full-screen content view and to the window decor,
	 * hiding the status and navigation bars. With the sticky flag, bars revealed by a swipe hide
	 * again on their own.
	 */
	private final Runnable systemUiRunnable = new Runnable() {
		@Override
		public void run() {
			dvirFullscreenContent.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			getWindow().getDecorView()
					.setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LOW_PROFILE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	};

	/**
	 * A fixed Runnable instance, so scheduleHideUi can cancel a pending hide by identity.
	 */
	private final Runnable hideUiRunnable = new Runnable() {
		@Override
		public void run() {
			hideSystemUi();
		}
	};

	/**
	 * Hides the system UI.
	 */
	public void hideSystemUi() {
		// Adds a further 100 ms, so the bars are hidden about 200 ms after scheduleHideUi.
		handler.postDelayed(systemUiRunnable, UI_ANIMATION_DELAY);
	}

	/**
	 * Schedules a call to hideSystemUi() after a short delay, canceling any
	 * previously scheduled calls.
	 */
	public void scheduleHideUi() {
		// Removing first keeps at most one pending hide, so rapid interactions push it back
		// instead of stacking.
		handler.removeCallbacks(hideUiRunnable);
		handler.postDelayed(hideUiRunnable, UI_ANIMATION_DELAY);
	}

    /**
	 * This method shows the dvir list page and reloads the list
	 * */
    public void showDvirListPage(){
		Log.i(EldHelper.logTag,"Entering DvirActivityLocal - showDvirListPage");
        backButton.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
		dvirFormLayout.setVisibility(View.GONE);
        headingText.setText(R.string.dvir_list);
        preTripPostLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.VISIBLE);
        loadDvirList();
		Log.i(EldHelper.logTag,"Exiting DvirActivityLocal - showDvirListPage");
    }

    /**
	 * This method show submit prgress bar
	 * */
    public void showSubmitProgress(){
		dvirProgressBar.setVisibility(View.VISIBLE);
    }

    /**
	 * This method hide submit prgress bar
	 * */
   public void hideSubmitProgress(){
		dvirProgressBar.setVisibility(View.GONE);
    }

    /**
	 * This method enable submit button
	 * */
    public void enableSubmit(){
		submitButton.setEnabled(true);
    }

	/**
	 * This method create date picker for selecting the date of dvir
	 * */
    public void showDatePickerDialog(View view) {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
		datePickerFragment.setTargets(appController, (TextView)view);
        datePickerFragment.setCancelable(false);
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
        Bundle bundle = new Bundle();
        bundle.putInt("viewId", view.getId());
        bundle.putBoolean("setMinDate", true);
        bundle.putBoolean("setMaxDate", true);
        // This value becomes maxDate. Example: with weekDays 6, minDate is 6 * 86,400,000 ms
        // before it; with weekDays still 0, both bounds are the same instant.
        long minDate = (Calendar.getInstance().getTimeInMillis() + DateTimeUtils.getHomeTerminalOffset(appController) + DateTimeUtils.getInverseTimeZoneOffset());
        bundle.putLong("maxDate", minDate);
        bundle.putLong("minDate", (minDate-((long) weekDays * 1000 * 60 * 60 * 24)));
        // currentDate is "" while the label still shows the placeholder, so the picker gets no
        // starting date.
        bundle.putString("currentDate", (((TextView) view).getText().length() > 0 && (!((TextView) view).getText().equals(getResources().getString(R.string.click_to_choose)))) ? ((TextView) view).getText().toString() : "");
        datePickerFragment.setArguments(bundle);
    }

    /**
	 * This method disable submit button
	 * */
    public void disableSubmit(){
        submitButton.setEnabled(false);
    }
}
