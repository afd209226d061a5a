/*
 * Runs one screen that switches between four panels: a list of loads, a load form, a consignment
 * form and a shipper form. It shows one layout, hides the others, and records the visible panel in
 * formState (0 to 3) so that onBackPressed can step back one level. Each start method shows its
 * panel and attaches listeners, each stop method detaches some of them and hides the panel, and
 * each back method pairs a stop with a start. Form fields are read into JSONObjects by the
 * get…Data methods, checked by the validate methods through validateField, and handed to
 * LoadSheetDbHelper or LoadSheetApi. Public methods such as loadSheetUpdated and addShipper apply
 * reported changes to the list adapter, the shipper list and selectedDrivers. A shared pop-up list
 * serves every picker, and a Handler reapplies immersive full-screen flags shortly after each
 * interaction.
 */
package com.zenvirio.trucktax.eld.activity;

import static com.zenvirio.trucktax.eld.util.EldHelper.logTag;
import static com.zenvirio.trucktax.eld.util.ErrorLogger.logError;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.fragment.DatePickerFragment;
import com.zenvirio.trucktax.eld.adapter.KeyValueAdapter;
import com.zenvirio.trucktax.eld.adapter.LoadSheetAdapter;
import com.zenvirio.trucktax.eld.api.LoadSheetApi;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.database.StateListHelper;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.dialogs.LoadSheetDialog;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.galrobex.trucktax.obd.ObdStream;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Nearly every method below assumes onCreate has run: app is assigned there, and createViews
 * builds the header, the dialog helper and both repositories from it.
 */
public class LoadSheetActivity extends AppCompatActivity {

  /**
   * Entries offered by the shipper picker. A pick reads "id", "shipperName", "shipperAddress",
   * "shipperZipCode", "shipperCity" and "shipperState", and needs a "key" other than "0".
   * addShipper inserts at index 0, and the conAdded branch of loadSheetUpdated matches entries on
   * "id".
   */
  public ArrayList<JSONObject> shipperList;
  /**
   * Which panel is showing: 0 is the load list, 1 the load form, 2 the consignment form and 3 the
   * shipper form. Each start method sets it last, and onBackPressed and onWindowFocusChanged
   * branch on it.
   */
  public int formState = 0;
  /**
   * Created in createViews and read through getNavigationHelper. It supplies the no-edit and
   * no-trip dialogs and decides whether each should appear.
   */
  public LoadSheetDialog navigationHelper;
  /**
   * Read from the launching intent in setRules and passed to showNoTripMessage. Without the extra
   * (and after the first read, because setRules removes it) it is "".
   */
  public String forPage = "";
  /**
   * Rebuilt from LoadSheetDbHelper.getDriverList each time the co-driver picker opens. A null or
   * empty result makes the picker show a single placeholder row.
   */
  public ArrayList<JSONObject> coDriverList;
  private final String activityName = "LoadSheetActivity";
  /**
   * Created while the activity is built, so both runnables below run on the thread that owns the
   * views.
   */
  private final Handler handler = new Handler();
  /**
   * Applies the same immersive flag set to the content view and to the window's decor view.
   * fullscreenContent is set in createViews, and the first post comes from onPostCreate, after
   * that.
   */
  private final Runnable hideUiRunnable = new Runnable() {
    public void run() {
      fullscreenContent
          .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
              | View.SYSTEM_UI_FLAG_FULLSCREEN
              | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
              | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
      Window window = getWindow();
      View decorView = window.getDecorView();
      decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }
  };
  /**
   * First stage of a two-step delay. restartIdleTimer posts this after 100 ms, and it posts
   * hideUiRunnable after another 100 ms, so the bars hide about 200 ms after the last interaction.
   */
  private final Runnable idleTimerRunnable = new Runnable() {
    @Override
    public void run() {
      scheduleHideUi();
    }
  };
  /**
   * Built together with tripSheetDialog on the first picker tap and reused afterwards. The items
   * list is refilled on every tap, and the coDriverAdded branch of loadSheetUpdated also searches
   * it for a driver's name.
   */
  private ListView tripSheetListView;
  private KeyValueAdapter tripSheetAdapter;
  /**
   * Created lazily in startLoadSheetForm. The state pickers of all three forms read from it.
   */
  private StateListHelper stateRepository;
  private TextView headerText;
  private View fullscreenContent;
  private ActivityHelper menuController;
  private AppController app;
  /**
   * Replaced in setRules on every focus gain and bound to load_sheet_list. Its items list is
   * edited directly by loadSheetUpdated and emptied by stopLoadSheetList.
   */
  private LoadSheetAdapter loadListAdapter;
  /**
   * Read from the launch intent in setRules. Together with forPage it decides whether
   * onWindowFocusChanged opens the no-trip dialog.
   */
  private boolean mandatory = false;
  private LoadSheetApi consignmentRepository;
  private LoadSheetDbHelper loadSheetRepository;
  private Dialog tripSheetDialog;
  /**
   * Load data captured by loadSheetSaveListener before it opens the consignment form. The
   * consignment save handler reads its loadId, userId and companyId.
   */
  private JSONObject currentLoadSheet;
  /**
   * Co-drivers attached to the load form, each with "key" (user id) and "value" (name), plus "seq"
   * once saved against a load. Its order matches the child rows of load_sheet_form_driver_list,
   * and the coDriverRemoved branch relies on that when it removes a row at the same index.
   */
  private ArrayList<JSONObject> selectedDrivers;

  /**
   * Leaves the shipper form for the consignment form without clearing the consignment fields, so
   * anything typed there survives the detour.
   */
  private void backToConsignment() {
    Log.i(logTag, "Entering LoadSheetActivity - backToConsignment");
    stopShipperForm();
    startConsignmentForm();
    Log.i(logTag, "Exiting LoadSheetActivity - backToConsignment");
  }

  /**
   * Shows the load form and wires its buttons and pickers. It neither clears nor fills the fields:
   * showLoadSheetForm does that after calling this, and backToLoadSheet reuses whatever the fields
   * already held.
   */
  private void startLoadSheetForm() {
    Log.i(logTag, "Entering LoadSheetActivity - startLoadSheetForm");
    headerText.setText(R.string.ld_dtl_txt);
    findViewById(R.id.load_sheet_form_layout).setVisibility(View.VISIBLE);
    findViewById(R.id.load_sheet_back).setVisibility(View.VISIBLE);
    findViewById(R.id.load_sheet_form_save)
        .setOnClickListener(loadSheetSaveClickListener);
    findViewById(R.id.load_sheet_back)
        .setOnClickListener(loadSheetBackClickListener);
    findViewById(R.id.load_sheet_form_date)
        .setOnClickListener(dateClickListener);
    findViewById(R.id.load_sheet_form_origin_state)
        .setOnClickListener(dropdownClickListener);
    findViewById(R.id.load_sheet_form_destination_state)
        .setOnClickListener(dropdownClickListener);
    findViewById(R.id.load_sheet_form_v_type)
        .setOnClickListener(dropdownClickListener);
    findViewById(R.id.load_sheet_form_co_driver)
        .setOnClickListener(dropdownClickListener);

    // The value from ObdStream.getRpm() is treated as kilometres and converted to miles for
    // display. parseDouble needs it to be numeric; "-1" (no reading) leaves the field as it is.
    if (ObdStream.getData() != null && !ObdStream.getRpm().equals("-1")) {
      String truckOdometer = DateTimeUtils
          .kmToMiles(Double.parseDouble(ObdStream.getRpm()));
      EditText odometer = (EditText) findViewById(R.id.load_sheet_form_odometer);
      // Only a field still showing the cleared default "0" is overwritten, so a value the driver
      // typed is kept.
      if (odometer.getText().toString().equals("0")) {
        odometer.setText(
            (truckOdometer.length() == 0) ? "0" : truckOdometer);
      }
    }

    if (selectedDrivers == null) {
      selectedDrivers = new ArrayList<>();
    }

    if (stateRepository == null) {
      stateRepository = new StateListHelper(this);
    }

    // When the local state table is empty, asks LoadSheetApi to load state names for the pickers.
    // Until states exist, a state picker shows its placeholder row.
    if (!stateRepository.hasStates()) {
      getConsignmentRepository().loadStateNames();
    }
    formState = 1;
    Log.i(logTag, "Exiting LoadSheetActivity - startLoadSheetForm");
  }

  /**
   * Shows the consignment form, wires its controls and sets formState to 2. Field values are kept;
   * only showConsignmentForm clears them.
   */
  private void startConsignmentForm() {
    Log.i(logTag, "Entering LoadSheetActivity - startConsignmentForm");
    headerText.setText(R.string.con_dtl_txt);
    findViewById(R.id.consignment_form_layout).setVisibility(View.VISIBLE);
    // The save button runs cancelClickListener, which validates and submits the consignment. The
    // cancel button goes through onBackPressed back to the load form.
    findViewById(R.id.consignment_form_save)
        .setOnClickListener(cancelClickListener);
    findViewById(R.id.consignment_form_cancel)
        .setOnClickListener(backToConsignmentClickListener);
    findViewById(R.id.consignment_shipper)
        .setOnClickListener(dropdownClickListener);
    findViewById(R.id.consignment_form_bl_date)
        .setOnClickListener(dateClickListener);
    findViewById(R.id.consignment_form_state)
        .setOnClickListener(dropdownClickListener);
    findViewById(R.id.consignment_shipper_clear)
        .setOnClickListener(clearClickListener);
    findViewById(R.id.consignment_consignment_clear)
        .setOnClickListener(clearClickListener);
    findViewById(R.id.consignment_consignee_clear)
        .setOnClickListener(clearClickListener);
    findViewById(R.id.consignment_shipper_add)
        .setOnClickListener(shipperAddClickListener);
    formState = 2;
    // Prefills the odometer from element 4 of the OBD data list, with no unit conversion, and only
    // when the field is blank after trimming. A null element gives "0".
    if (ObdStream.getData() != null
        && ObdStream.getData().size() > 4) {
      EditText popOdometer = (EditText) findViewById(
          R.id.consignment_form_odometer);
      String truckOdometer = ObdStream.getData().get(4);
      if (popOdometer.getText().toString().trim().length() == 0) {
        popOdometer.setText(
            (truckOdometer == null) ? "0" : truckOdometer);
      }
    }

    // Requests the company's shipper list every time the form opens. A JSONException is logged and
    // the form stays open.
    try {
      getConsignmentRepository().getShipperListByCompanyId();
    } catch (JSONException ex) {
      logError(ex);
    }
    Log.i(logTag, "Exiting LoadSheetActivity - startConsignmentForm");
  }

  /**
   * Detaches only the save, cancel and add-shipper listeners. The other controls keep theirs, but
   * a layout set to GONE receives no taps.
   */
  private void stopConsignmentForm() {
    Log.i(logTag, "Entering LoadSheetActivity - stopConsignmentForm");
    findViewById(R.id.consignment_form_save).setOnClickListener(null);
    findViewById(R.id.consignment_form_cancel).setOnClickListener(null);
    findViewById(R.id.consignment_shipper_add).setOnClickListener(null);
    findViewById(R.id.consignment_form_layout).setVisibility(View.GONE);
    Log.i(logTag, "Exiting LoadSheetActivity - stopConsignmentForm");
  }

  /**
   * Opens a blank shipper form. clearShipperFields runs here and again in stopShipperForm, so no
   * field carries over between visits.
   */
  private void startShipperForm() {
    Log.i(logTag, "Entering LoadSheetActivity - startShipperForm");
    headerText.setText(R.string.shp_dtl_txt);
    findViewById(R.id.shipper_form_layout).setVisibility(View.VISIBLE);
    findViewById(R.id.shipper_form_save)
        .setOnClickListener(shipperSaveClickListener);
    findViewById(R.id.shipper_form_cancel)
        .setOnClickListener(backClickListener);
    findViewById(R.id.shipper_form_state)
        .setOnClickListener(dropdownClickListener);
    formState = 3;
    clearShipperFields();
    Log.i(logTag, "Exiting LoadSheetActivity - startShipperForm");
  }

  /**
   * Resets the load form for a new load. Setting load_sheet_id to "0" marks the form as unsaved:
   * getLoadSheetData sends that id, and while it is "0" the co-driver picker keeps choices locally
   * instead of saving them.
   */
  private void clearLoadSheetForm() {
    ((TextView) findViewById(R.id.load_sheet_id)).setText("0");
    EditText seq = (EditText) findViewById(R.id.load_sheet_form_seq);
    seq.setText("");
    seq.setEnabled(true);
    seq.setOnFocusChangeListener(fieldFocusListener);
    // The load number gets focus first. fieldFocusListener fires for it but does nothing for this
    // field.
    seq.requestFocus();
    seq.setError(null);

    EditText trailer = (EditText) findViewById(R.id.load_sheet_form_trailer);
    // The trailer number is prefilled from the "trailerNo" preference that fieldFocusListener
    // writes, so the last trailer used carries over. The cursor is placed at its end.
    trailer.setText(app.getPreferences().getString("trailerNo", ""));
    trailer.setError(null);
    trailer.setOnFocusChangeListener(fieldFocusListener);
    trailer.setSelection(trailer.getText().length());

    ((EditText) findViewById(R.id.load_sheet_form_odometer)).setText("0");
    ((EditText) findViewById(R.id.load_sheet_form_origin_city)).setText("");
    ((EditText) findViewById(R.id.load_sheet_form_destination_city))
        .setText("");
    ((EditText) findViewById(R.id.load_sheet_form_con_bl)).setText("");

    ((TextView) findViewById(R.id.load_sheet_form_origin_state)).setText(
        R.string.click_to_choose);
    ((TextView) findViewById(R.id.load_sheet_form_destination_state)).setText(
        R.string.click_to_choose);
    ((TextView) findViewById(R.id.load_sheet_form_date)).setText(
        R.string.click_to_choose);
    ((TextView) findViewById(R.id.load_sheet_form_v_type)).setText(
        R.string.click_to_choose);
    ((Button) findViewById(R.id.load_sheet_form_save)).setText(R.string.save);

    // Re-enables every field, because populateLoadSheet disables them for a load that matches the
    // stored loadDetails.
    trailer.setEnabled(true);
    findViewById(R.id.load_sheet_form_odometer).setEnabled(true);
    findViewById(R.id.load_sheet_form_origin_city).setEnabled(true);
    findViewById(R.id.load_sheet_form_origin_state).setEnabled(true);
    findViewById(R.id.load_sheet_form_destination_city).setEnabled(true);
    findViewById(R.id.load_sheet_form_destination_state).setEnabled(true);
    findViewById(R.id.load_sheet_form_date).setEnabled(true);
    findViewById(R.id.load_sheet_form_v_type).setEnabled(true);
    findViewById(R.id.load_sheet_form_co_driver).setEnabled(true);
    findViewById(R.id.load_sheet_form_save).setVisibility(View.VISIBLE);

    ((EditText) findViewById(R.id.load_sheet_form_odometer)).setError(null);
    ((EditText) findViewById(R.id.load_sheet_form_origin_city)).setError(null);
    ((EditText) findViewById(R.id.load_sheet_form_destination_city))
        .setError(null);

    ((TextView) findViewById(R.id.load_sheet_form_origin_state))
        .setTextColor(android.support.v4.content.ContextCompat.getColor(this,
            R.color.colorDefaultText));
    ((TextView) findViewById(R.id.load_sheet_form_destination_state))
        .setTextColor(android.support.v4.content.ContextCompat.getColor(this,
            R.color.colorDefaultText));
    ((TextView) findViewById(R.id.load_sheet_form_date))
        .setTextColor(android.support.v4.content.ContextCompat.getColor(this,
            R.color.colorDefaultText));
    ((TextView) findViewById(R.id.load_sheet_form_v_type))
        .setTextColor(android.support.v4.content.ContextCompat.getColor(this,
            R.color.colorDefaultText));

    // A fresh list drops co-drivers left from a previously viewed load. The driver rows and
    // consignment rows are removed to match.
    selectedDrivers = new ArrayList<>();
    ((LinearLayout) findViewById(R.id.load_sheet_form_driver_list))
        .removeAllViews();
    ((LinearLayout) findViewById(R.id.load_sheet_con_list_l)).removeAllViews();
  }

  /**
   * Clears the shipper selection, then the consignee fields, then the consignment fields. Because
   * the consignment fields go last, the lading number field ends up focused.
   */
  private void clearConsignmentForms() {
    clearShipperSelection();
    clearConsigneeFields();
    clearConsignmentFields();
  }

  /**
   * Resets both the visible shipper picker and the hidden shipper id to the placeholder.
   * getConsignmentData sends the hidden id's text as shipperId.
   */
  private void clearShipperSelection() {
    ((TextView) findViewById(R.id.consignment_shipper_id))
        .setText(R.string.click_to_choose);
    ((TextView) findViewById(R.id.consignment_shipper))
        .setText(R.string.click_to_choose);
    ((TextView) findViewById(R.id.consignment_shipper_address)).setText("");
    ((TextView) findViewById(R.id.consignment_shipper_zip)).setText("");
    ((TextView) findViewById(R.id.consignment_shipper_city)).setText("");
    ((TextView) findViewById(R.id.consignment_shipper_state)).setText("");
  }

  /**
   * consignment_id "0" is sent as consignmentSeqId for a new consignment. Quantity, weight and
   * odometer reset to "0", which is non-empty and so passes validation as it stands.
   */
  private void clearConsignmentFields() {
    ((TextView) findViewById(R.id.consignment_id)).setText("0");
    ((TextView) findViewById(R.id.consignment_form_bl_date))
        .setText(R.string.click_to_choose);
    EditText blNo = (EditText) findViewById(R.id.consignment_form_bl_no);
    blNo.setText("");
    blNo.requestFocus();
    ((EditText) findViewById(R.id.consignment_form_desc)).setText("");
    ((EditText) findViewById(R.id.consignment_form_odometer)).setText("0");
    ((EditText) findViewById(R.id.consignment_form_pack)).setText("");
    ((EditText) findViewById(R.id.consignment_form_qty)).setText("0");
    ((EditText) findViewById(R.id.consignment_form_wt)).setText("0");
    ((EditText) findViewById(R.id.consignment_form_note)).setText("");
    ((EditText) findViewById(R.id.consignment_form_po)).setText("");
  }

  /**
   * The consignee state picker goes back to the placeholder, which validateConsignment flags until
   * a state is chosen.
   */
  private void clearConsigneeFields() {
    EditText consigneeName = (EditText) findViewById(
        R.id.consignment_form_name);
    consigneeName.setText("");
    consigneeName.requestFocus();
    ((EditText) findViewById(R.id.consignment_form_addr)).setText("");
    ((EditText) findViewById(R.id.consignment_form_city)).setText("");
    ((EditText) findViewById(R.id.consignment_form_zip)).setText("");
    ((TextView) findViewById(R.id.consignment_form_state))
        .setText(R.string.click_to_choose);
  }

  private void clearShipperFields() {
    ((EditText) findViewById(R.id.shipper_form_name)).setText("");
    ((EditText) findViewById(R.id.shipper_form_address)).setText("");
    ((EditText) findViewById(R.id.shipper_form_zip)).setText("");
    ((EditText) findViewById(R.id.shipper_form_city)).setText("");
    ((TextView) findViewById(R.id.shipper_form_state))
        .setText(R.string.click_to_choose);
  }

  /**
   * Returns the JSON keys of failing fields, each followed by a backtick; "" means the form
   * passed. Example: a blank load number and a blank trailer give "loadNumber`trailerNumber`".
   * Each failing field is also marked on screen.
   */
  private String validateLoadSheet() {
    Log.i(logTag, "Entering LoadSheetActivity - validateLoadSheet");
    JSONObject loadSheet = getLoadSheetData();
    String invalidFields = "";
    try {
      // The load number gets its own message here instead of going through validateField, but its
      // key is recorded the same way.
      if (loadSheet.has("loadNumber") && loadSheet.getString("loadNumber")
          .length() == 0) {
        ((EditText) findViewById(R.id.load_sheet_form_seq))
            .setError("Please fill in the Load number");
        invalidFields += "loadNumber`";
      }
      // Text fields fail only when empty, so a field holding only spaces passes.
      invalidFields = validateField(invalidFields, loadSheet, "trailerNumber",
          R.id.load_sheet_form_trailer, "edit");
      invalidFields = validateField(invalidFields, loadSheet, "loadOdometerReading",
          R.id.load_sheet_form_odometer, "edit");
      invalidFields = validateField(invalidFields, loadSheet, "originCity",
          R.id.load_sheet_form_origin_city, "edit");
      invalidFields = validateField(invalidFields, loadSheet, "destinationCity",
          R.id.load_sheet_form_destination_city, "edit");
      invalidFields = validateField(invalidFields, loadSheet, "consigneeBl",
          R.id.load_sheet_form_con_bl, "edit");
      // Picker fields (both states, the date and the vehicle type) fail while they still show the
      // placeholder text.
      invalidFields = validateField(invalidFields, loadSheet, "source",
          R.id.load_sheet_form_origin_state, "text");
      invalidFields = validateField(invalidFields, loadSheet, "destination",
          R.id.load_sheet_form_destination_state, "text");
      invalidFields = validateField(invalidFields, loadSheet, "loadDate",
          R.id.load_sheet_form_date, "text");
      invalidFields = validateField(invalidFields, loadSheet, "vehicleType",
          R.id.load_sheet_form_v_type, "text");
    } catch (JSONException ex) {
      logError(ex);
    }
    Log.i(logTag, "Exiting LoadSheetActivity - validateLoadSheet");
    return invalidFields;
  }

  /**
   * Builds the load payload from the form as displayed. Dates and states are the shown text, and
   * the odometer is converted from miles to kilometres before storage.
   */
  private JSONObject getLoadSheetData() {
    Log.i(logTag, "Entering LoadSheetActivity - getLoadSheetData");
    String loadId = ((TextView) findViewById(R.id.load_sheet_id)).getText()
        .toString();
    String loadNumber =
        ((EditText) findViewById(R.id.load_sheet_form_seq)).getText()
            .toString();
    String trailerNumber =
        ((EditText) findViewById(R.id.load_sheet_form_trailer)).getText()
            .toString();
    // The odometer field holds miles and is stored converted to kilometres. Empty or non-numeric
    // text gives "", which validateLoadSheet reports as a missing field.
    String handTruckReading = "";
    try {
      handTruckReading = DateTimeUtils.milesToKm(Double.parseDouble(
          ((EditText) findViewById(R.id.load_sheet_form_odometer)).getText()
              .toString()));
    } catch (NumberFormatException ex) {
      Log.w(logTag, "Odometer reading is not a number");
    }
    String originCity =
        ((EditText) findViewById(R.id.load_sheet_form_origin_city)).getText()
            .toString();
    String destinationCity =
        ((EditText) findViewById(R.id.load_sheet_form_destination_city))
            .getText().toString();
    String originState =
        ((TextView) findViewById(R.id.load_sheet_form_origin_state)).getText()
            .toString();
    String destinationState =
        ((TextView) findViewById(R.id.load_sheet_form_destination_state))
            .getText().toString();
    String loadDate = ((TextView) findViewById(R.id.load_sheet_form_date))
        .getText().toString();
    String consigneeBl =
        ((EditText) findViewById(R.id.load_sheet_form_con_bl)).getText()
            .toString();
    String vehicleType =
        ((TextView) findViewById(R.id.load_sheet_form_v_type)).getText()
            .toString();

    JSONObject loadSheet = new JSONObject();
    try {
      // The current user first, then every selected co-driver, comma separated
      StringBuilder driverString = new StringBuilder();
      // If the config lacks userId or companyId, the exception skips every later put, and the
      // returned object holds only what was set before it.
      JSONObject appConfig = app.getAppConfig();
      driverString.append(appConfig.getString("userId"));

      // Example: user "7" with co-drivers keyed "12" and "15" gives driversUserIdList "7,12,15".
      // With no co-drivers selected it is just "7".
      for (JSONObject selectedDriver : selectedDrivers) {
        driverString.append(',').append(selectedDriver.getString("key"));
      }

      loadSheet.put("userId", appConfig.getString("userId"));
      loadSheet.put("companyId", appConfig.getString("companyId"));
      loadSheet.put("driversUserIdList", driverString);
      // loadId is the text of load_sheet_id: "0" for a new load, or the stored id for a load
      // opened from the list.
      loadSheet.put("loadId", loadId);
      loadSheet.put("loadNumber", loadNumber);
      loadSheet.put("loadDate", loadDate);
      loadSheet.put("consigneeBl", consigneeBl);
      loadSheet.put("source", originState);
      loadSheet.put("destination", destinationState);
      loadSheet.put("vehicleType", vehicleType);
      loadSheet.put("trailerNumber", trailerNumber);
      loadSheet.put("originCity", originCity);
      loadSheet.put("destinationCity", destinationCity);
      loadSheet.put("loadOdometerReading", handTruckReading);
    } catch (JSONException ex) {
      logError(ex);
    }
    Log.i(logTag, "Exiting LoadSheetActivity - getLoadSheetData");
    return loadSheet;
  }

  /**
   * Same contract as validateLoadSheet: returns backtick-terminated keys of failing fields, or ""
   * when all pass. The odometer is not checked.
   */
  private String validateConsignment() {
    String invalidFields = "";
    JSONObject consignment = getConsignmentData();
    try {
      invalidFields = validateField(invalidFields, consignment, "billLadingNumber",
          R.id.consignment_form_bl_no, "edit");
      invalidFields = validateField(invalidFields, consignment, "description",
          R.id.consignment_form_desc, "edit");
      invalidFields = validateField(invalidFields, consignment, "quantity",
          R.id.consignment_form_qty, "edit");
      invalidFields = validateField(invalidFields, consignment, "weight",
          R.id.consignment_form_wt, "edit");
      invalidFields = validateField(invalidFields, consignment, "pkgType",
          R.id.consignment_form_pack, "edit");
      invalidFields = validateField(invalidFields, consignment, "deliveryNotes",
          R.id.consignment_form_note, "edit");
      invalidFields = validateField(invalidFields, consignment, "poNumber",
          R.id.consignment_form_po, "edit");
      invalidFields = validateField(invalidFields, consignment, "consigneeName",
          R.id.consignment_form_name, "edit");
      invalidFields = validateField(invalidFields, consignment, "consigneeAddress",
          R.id.consignment_form_addr, "edit");
      invalidFields = validateField(invalidFields, consignment,
          "consigneeZipCode",
          R.id.consignment_form_zip, "edit");
      invalidFields = validateField(invalidFields, consignment, "consigneeCity",
          R.id.consignment_form_city, "edit");
      // The check reads the hidden shipper id from the payload but colours the visible shipper
      // picker. clearShipperSelection resets both together.
      invalidFields = validateField(invalidFields, consignment, "shipperId",
          R.id.consignment_shipper, "text");
      invalidFields = validateField(invalidFields, consignment, "billLadingDate",
          R.id.consignment_form_bl_date, "text");
      invalidFields = validateField(invalidFields, consignment, "consigneeState",
          R.id.consignment_form_state, "text");
    } catch (JSONException ex) {
      logError(ex);
    }
    return invalidFields;
  }

  /**
   * Reads every consignment field as displayed text with no conversion. The odometer goes as
   * typed, and the lading date stays in the MM-dd-yyyy form the date picker writes.
   */
  private JSONObject getConsignmentData() {
    JSONObject consignment = new JSONObject();
    try {
      String shipperId = ((TextView) findViewById(R.id.consignment_shipper_id))
          .getText().toString();
      String consignmentId = ((TextView) findViewById(R.id.consignment_id))
          .getText().toString();
      String billingDate = ((TextView) findViewById(
          R.id.consignment_form_bl_date)).getText().toString();
      String billLadingNo = ((EditText) findViewById(R.id.consignment_form_bl_no))
          .getText().toString();
      String consignmentOdometer = ((EditText) findViewById(
          R.id.consignment_form_odometer)).getText().toString();
      String description = ((EditText) findViewById(R.id.consignment_form_desc))
          .getText().toString();
      String packageType = ((EditText) findViewById(R.id.consignment_form_pack))
          .getText().toString();
      String quantity = ((EditText) findViewById(R.id.consignment_form_qty))
          .getText().toString();
      String weight = ((EditText) findViewById(R.id.consignment_form_wt))
          .getText().toString();
      String deliveryNotes = ((EditText) findViewById(R.id.consignment_form_note))
          .getText().toString();
      String poNumber = ((EditText) findViewById(R.id.consignment_form_po))
          .getText().toString();
      String consigneeName = ((EditText) findViewById(R.id.consignment_form_name))
          .getText().toString();
      String consigneeAddress = ((EditText) findViewById(R.id.consignment_form_addr))
          .getText().toString();
      String consigneeState = ((TextView) findViewById(R.id.consignment_form_state))
          .getText().toString();
      String consigneeZip = ((EditText) findViewById(R.id.consignment_form_zip))
          .getText().toString();
      String consigneeCity = ((EditText) findViewById(R.id.consignment_form_city))
          .getText().toString();

      consignment.put("shipperId", shipperId);
      consignment.put("consignmentSeqId", consignmentId);
      consignment.put("billLadingDate", billingDate);
      consignment.put("billLadingNumber", billLadingNo);
      consignment.put("consignmentOdometerReading", consignmentOdometer);
      consignment.put("description", description);
      consignment.put("pkgType", packageType);
      consignment.put("quantity", quantity);
      consignment.put("weight", weight);
      consignment.put("deliveryNotes", deliveryNotes);
      consignment.put("poNumber", poNumber);
      consignment.put("consigneeName", consigneeName);
      consignment.put("consigneeAddress", consigneeAddress);
      consignment.put("consigneeState", consigneeState);
      consignment.put("consigneeZipCode", consigneeZip);
      consignment.put("consigneeCity", consigneeCity);
    } catch (JSONException ex) {
      logError(ex);
    }

    return consignment;
  }

  private String validateShipper() {
    String invalidFields = "";
    JSONObject shipper = getShipperData();

    try {
      invalidFields = validateField(invalidFields, shipper, "shipperName",
          R.id.shipper_form_name, "edit");
      invalidFields = validateField(invalidFields, shipper, "shipperAddress",
          R.id.shipper_form_address, "edit");
      invalidFields = validateField(invalidFields, shipper, "shipperZipCode",
          R.id.shipper_form_zip, "edit");
      invalidFields = validateField(invalidFields, shipper, "shipperCity",
          R.id.shipper_form_city, "edit");
      invalidFields = validateField(invalidFields, shipper, "shipperState",
          R.id.shipper_form_state, "text");
    } catch (JSONException ex) {
      logError(ex);
    }
    return invalidFields;
  }

  /**
   * shipperId is always "0" here, so the payload describes a new shipper. userId and companyId
   * come from the app config.
   */
  private JSONObject getShipperData() {
    JSONObject shipper = new JSONObject();

    try {
      String shipperName = ((EditText) findViewById(R.id.shipper_form_name))
          .getText().toString();
      String address = ((EditText) findViewById(R.id.shipper_form_address))
          .getText().toString();
      String zipCode = ((EditText) findViewById(R.id.shipper_form_zip))
          .getText().toString();
      String city = ((EditText) findViewById(R.id.shipper_form_city))
          .getText().toString();
      String state = ((TextView) findViewById(R.id.shipper_form_state))
          .getText().toString();

      JSONObject appConfig = app.getAppConfig();
      shipper.put("userId", appConfig.getString("userId"));
      shipper.put("companyId", appConfig.getString("companyId"));
      shipper.put("shipperId", "0");
      shipper.put("shipperName", shipperName);
      shipper.put("shipperAddress", address);
      shipper.put("shipperZipCode", zipCode);
      shipper.put("shipperCity", city);
      shipper.put("shipperState", state);
    } catch (JSONException ex) {
      logError(ex);
    }

    return shipper;
  }

  /**
   * fieldType "edit" treats javaField as an EditText and flags an empty value with an error
   * message. Any other type treats it as a TextView, flags the literal "Click to Choose" and
   * colours it yellow. A key missing from the object is never flagged. On failure the key and a
   * backtick are appended to invalidFields.
   */
  private String validateField(String invalidFields, JSONObject jsObject,
      String key,
      int javaField, String fieldType) throws JSONException {

    if (fieldType.equals("edit")) {
      if (jsObject.has(key) && jsObject.getString(key).length() == 0) {

        ((EditText) findViewById(javaField))
            .setError("Please fill in the field");
        invalidFields += key + "`";
      }
    } else {
      if (jsObject.has(key) && jsObject.getString(key)
          .equals("Click to Choose")) {

        ((TextView) findViewById(javaField))
            .setTextColor(android.support.v4.content.ContextCompat.getColor(this,
                R.color.colorYellow));
        invalidFields += key + "`";
      }
    }
    return invalidFields;
  }

  /**
   * Only the "saved" status clears the fields. null keeps them, so backToLoadSheet can show them
   * again after a consignment detour.
   */
  private void stopLoadSheetForm(String loadStatus) {
    Log.i(logTag, "Entering LoadSheetActivity - stopLoadSheetForm");
    findViewById(R.id.load_sheet_form_save).setOnClickListener(null);
    findViewById(R.id.load_sheet_form_date).setOnClickListener(null);

    if (loadStatus != null && loadStatus.equals("saved")) {
      clearLoadSheetForm();
    }
    findViewById(R.id.load_sheet_form_layout).setVisibility(View.GONE);
    Log.i(logTag, "Exiting LoadSheetActivity - stopLoadSheetForm");
  }

  /**
   * Searches selectedDrivers in order by "key" and returns true at the first match. A
   * JSONException, such as an item without "key", is logged and the result found so far is
   * returned.
   */
  private boolean hasDriver(JSONObject selectedDriver) {
    Log.i(logTag, "Entering LoadSheetActivity - checkDriverKey");
    int totalDrivers;
    boolean exists = false;
    try {
      String key = selectedDriver.getString("key");
      totalDrivers = selectedDrivers.size();
      if (!(totalDrivers == 0)) {
        for (int i = 0; i < totalDrivers; i++) {
          if (selectedDrivers.get(i).getString("key").equals(key)) {
            exists = true;
            break;
          }
        }
      }
    } catch (JSONException ex) {
      logError(ex);
    }
    Log.i(logTag, "Exiting LoadSheetActivity - checkDriverKey");
    return exists;
  }

  /**
   * Fills the load form from a record holding "loadInfo" and "consignmentList". If the
   * "loadDetails" preference names the same loadId, the load is shown read-only. Any JSONException
   * ends the fill at that point and is logged, leaving the remaining fields as they were.
   */
  private void populateLoadSheet(JSONObject trips) {

    if (trips != null) {
      try {
        JSONObject loadSheet = trips.getJSONObject("loadInfo");
        ((TextView) findViewById(R.id.load_sheet_id))
            .setText(loadSheet.getString("loadId"));
        EditText loadNumber = (EditText) findViewById(
            R.id.load_sheet_form_seq);
        loadNumber.setText(loadSheet.getString("loadNumber"));
        // The load number of a saved load cannot be edited here; clearLoadSheetForm re-enables it
        // for a new load.
        loadNumber.setEnabled(false);
        loadNumber.setOnFocusChangeListener(null);

        // The trailer field gets focus and the cursor. The lines after it convert the stored
        // odometer from kilometres back to miles and the date from yyyy-MM-dd to MM-dd-yyyy for
        // display.
        EditText trailerNumber = (EditText) findViewById(
            R.id.load_sheet_form_trailer);
        trailerNumber.setText(loadSheet.getString("trailerNumber"));
        trailerNumber.setOnFocusChangeListener(fieldFocusListener);
        trailerNumber.requestFocus();
        trailerNumber.setSelection(trailerNumber.getText().length());

        ((EditText) findViewById(R.id.load_sheet_form_odometer))
            .setText(DateTimeUtils.kmToMiles(Double.parseDouble(loadSheet.getString("loadOdometerReading"))));
        ((EditText) findViewById(R.id.load_sheet_form_origin_city))
            .setText(loadSheet.getString("originCity"));
        ((EditText) findViewById(R.id.load_sheet_form_destination_city)).setText(
            loadSheet.getString("destinationCity"));
        ((TextView) findViewById(R.id.load_sheet_form_date)).setText(
            DateTimeUtils.convertTimeFormat(app,
                loadSheet.getString("loadDate"),
                "yyyy-MM-dd", "MM-dd-yyyy"));

        ((TextView) findViewById(R.id.load_sheet_form_v_type))
            .setText(loadSheet.getString("vehicleType"));
        ((TextView) findViewById(R.id.load_sheet_form_origin_state))
            .setText(loadSheet.getString("source"));
        ((TextView) findViewById(R.id.load_sheet_form_destination_state))
            .setText(loadSheet.getString("destination"));

        // Without a stored "loadDetails", the "{}" default has no loadId, and the load is treated
        // as not locked.
        JSONObject preferencesLoadSheet = new JSONObject(
            app.getPreferences().getString("loadDetails",
                new JSONObject().toString()));

        // Read-only mode: the save button is hidden and every input is disabled. showNoEditMessage
        // decides whether noEditDialog is shown as well.
        if (preferencesLoadSheet.has("loadId") && preferencesLoadSheet.getLong("loadId") == loadSheet
            .getLong("loadId")) {
          findViewById(R.id.load_sheet_form_save).setVisibility(View.GONE);
          trailerNumber.setEnabled(false);
          findViewById(R.id.load_sheet_form_odometer).setEnabled(false);
          findViewById(R.id.load_sheet_form_origin_state).setEnabled(false);
          findViewById(R.id.load_sheet_form_origin_city).setEnabled(false);
          findViewById(R.id.load_sheet_form_destination_city).setEnabled(false);
          findViewById(R.id.load_sheet_form_destination_state)
              .setEnabled(false);
          findViewById(R.id.load_sheet_form_date).setEnabled(false);
          findViewById(R.id.load_sheet_form_v_type).setEnabled(false);
          findViewById(R.id.load_sheet_form_co_driver).setEnabled(false);

          if (getNavigationHelper().showNoEditMessage()) {
            getNavigationHelper().showDialog(getNavigationHelper().noEditDialog);
          }
        } else {
          // Editable mode: the save button is relabelled Update. loadSheetSaveClickListener
          // handles it exactly as it handles Save.
          trailerNumber.setEnabled(true);
          findViewById(R.id.load_sheet_form_odometer).setEnabled(true);
          findViewById(R.id.load_sheet_form_origin_state).setEnabled(true);
          findViewById(R.id.load_sheet_form_origin_city).setEnabled(true);
          findViewById(R.id.load_sheet_form_destination_city).setEnabled(true);
          findViewById(R.id.load_sheet_form_destination_state).setEnabled(true);
          findViewById(R.id.load_sheet_form_date).setEnabled(true);
          findViewById(R.id.load_sheet_form_v_type).setEnabled(true);
          findViewById(R.id.load_sheet_form_co_driver).setEnabled(true);
          findViewById(R.id.load_sheet_form_save).setVisibility(View.VISIBLE);
          ((Button) findViewById(R.id.load_sheet_form_save))
              .setText(R.string.update);
        }

        LayoutInflater vi = (LayoutInflater) getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        // Driver and consignment rows are rebuilt only when the inflater is available; otherwise
        // the form keeps its previous rows.
        if (vi != null) {
          ((LinearLayout) findViewById(R.id.load_sheet_form_driver_list))
              .removeAllViews();
          selectedDrivers = new ArrayList<>();
          // Example: "Team-Lead-12~345" gives driverId "345". The lookahead splits at the last
          // hyphen only, so the name is "Team-Lead" and the seq is "12". An entry without "~" or
          // without a hyphen throws ArrayIndexOutOfBoundsException, which the JSONException
          // handler does not catch.
          String[] driverInfos = loadSheet.getString("driverInfo").split(",");
          for (String driverInfo : driverInfos) {
            JSONObject driver = new JSONObject();
            // Each entry reads "name-seq~userId"
            String[] drivers = driverInfo.split("~");
            String driverId = drivers[1].trim();
            String[] firstNameSeq = drivers[0].split("-(?=[^-]*$)");
            final String driverName = firstNameSeq[0].trim();
            final String driverSeq = firstNameSeq[1].trim();

            // The signed-in user gets no co-driver row; getLoadSheetData puts that user's id at
            // the front of the driver list anyway.
            if (!driverId.equals(app.getAppConfig().getString("userId"))) {

              View viewRow = vi.inflate(R.layout.dialog_lv_txt, null);
              TextView viewId = (TextView) viewRow.findViewById(R.id.lv_tv);
              TextView viewIdentifier = (TextView) viewRow.findViewById(R.id.id_hdn_tv);
              TextView viewIdentifierSeq = (TextView) viewRow.findViewById(R.id.id_seq_tv);
              ImageView deleteBox = (ImageView) viewRow
                  .findViewById(R.id.delete_data);

              viewIdentifier.setText(driverId);
              viewId.setText(driverName);
              viewIdentifierSeq.setText(driverSeq);
              // Only an editable load gets delete icons and has its co-drivers added to
              // selectedDrivers. For a read-only load the rows are still shown, but
              // selectedDrivers stays empty.
              if (!preferencesLoadSheet.has("loadId") || preferencesLoadSheet.getLong("loadId") != loadSheet
                  .getLong("loadId")) {
                deleteBox.setVisibility(View.VISIBLE);
                // Deleting sends the row's seq and the load id to LoadSheetApi. The click does not
                // remove the row; only the coDriverRemoved branch of loadSheetUpdated removes
                // driver rows.
                deleteBox.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    try {
                      getConsignmentRepository()
                          .deleteLoadSheetDriverById(driverSeq,
                              loadSheet.getString("loadId"));
                    } catch (JSONException ex) {
                      logError(ex);
                    }
                  }
                });
                driver.put("key", driverId);
                driver.put("value", driverName);
                driver.put("seq", driverSeq);
                selectedDrivers.add(driver);
              } else {
                deleteBox.setVisibility(View.GONE);
              }
              ((LinearLayout) findViewById(R.id.load_sheet_form_driver_list))
                  .addView(viewRow);
            }
          }
          // An empty consignment list leaves any existing consignment rows in place;
          // clearLoadSheetForm is what empties them for a new load.
          JSONArray conList = trips.getJSONArray("consignmentList");
          if (conList.length() > 0) {
            LinearLayout conLayout = (LinearLayout) findViewById(
                R.id.load_sheet_con_list_l);
            conLayout.removeAllViews();
            for (int i = 0; i < conList.length(); i++) {
              JSONObject con = conList.getJSONObject(i);
              Log.d(logTag, "Con: " + con.toString());
              View viewRow = vi
                  .inflate(R.layout.consignment_table_row, null);
              TextView conId = (TextView) viewRow
                  .findViewById(R.id.list_consignment_id);
              TextView shipperName = (TextView) viewRow
                  .findViewById(R.id.list_shipper_name);
              TextView date = (TextView) viewRow
                  .findViewById(R.id.list_load_date);
              TextView state = (TextView) viewRow
                  .findViewById(R.id.list_consignee_state);
              TextView bl = (TextView) viewRow
                  .findViewById(R.id.list_lading_no);
              TextView po = (TextView) viewRow
                  .findViewById(R.id.list_po_number);

              conId.setText(con.getString("consignmentSeqId"));
              shipperName.setText(con.getString("shipperName"));
              date.setText(con.getString("blDate"));
              state.setText(con.getString("shipperState"));
              bl.setText(con.getString("blNumber"));
              po.setText(con.getString("poNumber"));
              conLayout.addView(viewRow);
            }
          }
        }
      } catch (JSONException ex) {
        logError(ex);
      }
    }
  }

  /**
   * Looks up the header and content views and builds the helpers. app must be assigned first,
   * because LoadSheetDbHelper is built from it.
   */
  private void createViews() {
    Log.i(logTag, "Entering LoadSheetActivity - createViews");

    fullscreenContent = findViewById(R.id.load_sheet_fullscreen_content);
    menuController = new ActivityHelper(this);
    headerText = (TextView) findViewById(R.id.load_sheet_header);
    navigationHelper = new LoadSheetDialog(this);
    consignmentRepository = new LoadSheetApi(this);
    loadSheetRepository = new LoadSheetDbHelper(app);

    Log.i(logTag, "Exiting LoadSheetActivity - createViews");
  }

  /**
   * Uses its own LoadSheetApi instance, not consignmentRepository, to request the company's driver
   * list.
   */
  private void loadSettings() {
    new LoadSheetApi(this).getDriverListByCompanyId();
  }

  /**
   * Runs on every window focus gain, not once. Each call builds a new list adapter and calls
   * menuController.setupDrawer() again.
   */
  private void setRules() {
    Log.i(logTag, "Entering LoadSheetActivity - setRules");

    // Both extras are removed after reading, so later focus gains see mandatory as false and skip
    // the no-trip check.
    mandatory = getIntent().getBooleanExtra("mandatory", false);
    forPage = getIntent().hasExtra("forPage") ? getIntent().getStringExtra("forPage") : "";
    getIntent().removeExtra("mandatory");
    getIntent().removeExtra("forPage");

    // Each call replaces the adapter with a new one. startLoadSheetList, which
    // onWindowFocusChanged calls next when formState is 0, queries the database again.
    loadListAdapter = new LoadSheetAdapter(app);
    setLoadListAdapter(loadListAdapter);
    ListView loadList = (ListView) findViewById(R.id.load_sheet_list);
    loadList.setAdapter(loadListAdapter);

    menuController.setupDrawer();
    Log.i(logTag, "Exiting LoadSheetActivity - setRules");
  }

  /**
   * Back from the load form to the list. The fields are left as they are, and the list is
   * reloaded.
   */
  private void backToLoadSheetList() {
    Log.i(logTag, "Entering LoadSheetActivity - backToLoadSheetList");
    stopLoadSheetForm(null);
    startLoadSheetList();
    Log.i(logTag, "Exiting LoadSheetActivity - backToLoadSheetList");
  }

  /**
   * Back from the consignment form to the load form with its fields intact.
   */
  private void backToLoadSheet() {
    Log.i(logTag, "Entering LoadSheetActivity - backToLoadSheet");
    stopConsignmentForm();
    startLoadSheetForm();
    Log.i(logTag, "Exiting LoadSheetActivity - backToLoadSheet");
  }

  /**
   * Opens the shipper form from the consignment form. The consignment fields stay filled because
   * only their layout is hidden.
   */
  private void showShipperForm() {
    Log.i(logTag, "Entering LoadSheetActivity - showShipperForm");
    stopConsignmentForm();
    startShipperForm();
    Log.i(logTag, "Exiting LoadSheetActivity - showShipperForm");
  }

  /**
   * mutate gives this icon its own drawable state, so the colour filter does not spread to other
   * uses of the same resource. An item with no icon is skipped.
   */
  public void tintMenuItem(MenuItem menuItem, int colorResId) {
    Drawable drawable = menuItem.getIcon();
    if (drawable != null) {
      drawable.mutate();
      drawable.setColorFilter(app.getResources().getColor(colorResId),
          PorterDuff.Mode.SRC_ATOP);
    }
  }

  public LoadSheetAdapter getLoadListAdapter() {
    return loadListAdapter;
  }

  public void setLoadListAdapter(LoadSheetAdapter loadAdapter) {
    loadListAdapter = loadAdapter;
  }

  /**
   * action "new" clears the form and "existing" fills it from selectedLoadSheet; any other value
   * leaves the fields as they were. The list is stopped first, which empties its adapter.
   */
  public void showLoadSheetForm(String action, JSONObject selectedLoadSheet) {
    Log.i(logTag, "Entering LoadSheetActivity - showLoadSheetForm");
    stopLoadSheetList();
    startLoadSheetForm();
    switch (action) {
      case "new":
        clearLoadSheetForm();
        break;
      case "existing":
        populateLoadSheet(selectedLoadSheet);
        break;
    }
    Log.i(logTag, "Exiting LoadSheetActivity - showLoadSheetForm");
  }

  public LoadSheetApi getConsignmentRepository() {
    return consignmentRepository;
  }

  public LoadSheetDbHelper getLoadSheetRepository() {
    return loadSheetRepository;
  }

  /**
   * shipperStatus is fixed, so every call inserts the shipper at index 0 and it appears first in
   * the shipper picker. shipperList must already exist.
   */
  public void addShipper(JSONObject shipper) {
    Log.i(logTag, "Entering LoadSheetActivity - consignmentUpdate");
    String shipperStatus = "shipperSaved";
    switch (shipperStatus) {
      case "shipperSaved":
        shipperList.add(0, shipper);
        break;
    }
    Log.i(logTag, "Exiting LoadSheetActivity - consignmentUpdate");
  }

  /**
   * Applies a reported change chosen by name; an unknown name maps to -1 and does nothing.
   * loadConSaved clears and hides the consignment form, then falls into the loadSaved case, which
   * adds the load to the list and returns to it.
   */
  public void loadSheetUpdated(String updateType, JSONObject jo) {
    Log.i(logTag, "Entering LoadSheetActivity - loadSheetUpdated");

    int code = -1;

    switch (updateType) {
      case "loadConSaved":
        code = 0;
        break;
      case "loadSaved":
        code = 1;
        break;
      case "loadUpdated":
        code = 2;
        break;
      case "coDriverAdded":
        code = 3;
        break;
      case "coDriverRemoved":
        code = 4;
        break;
      case "conAdded":
        code = 5;
        break;
    }

    View viewRow;
    JSONObject loadNumberObj;
    switch (code) {
      case 0:
        clearConsignmentForms();
        stopConsignmentForm();
        // The saved load is added to the list as well
      case 1:
        // The list row carries only the summary keys, with startDate left empty.
        loadNumberObj = new JSONObject();
        try {
          loadNumberObj.put("loadId", jo.getString("loadId"));
          loadNumberObj.put("destination", jo.getString("destination"));
          loadNumberObj.put("loadNumber", jo.getString("loadNumber"));
          loadNumberObj.put("source", jo.getString("source"));
          loadNumberObj.put("startDate", "");
          loadNumberObj.put("loadDate", jo.getString("loadDate"));

          loadListAdapter.items.add(loadNumberObj);
          loadListAdapter.notifyDataSetChanged();
        } catch (JSONException ex) {
          logError(ex);
        }
        // Passing "saved" clears the load form, so the next new load starts blank.
        stopLoadSheetForm("saved");
        startLoadSheetList();
        break;
      case 2:
        loadNumberObj = new JSONObject();
        try {
          loadNumberObj.put("loadId", jo.getString("loadId"));
          loadNumberObj.put("destination", jo.getString("destination"));
          loadNumberObj.put("loadNumber", jo.getString("loadNumber"));
          loadNumberObj.put("source", jo.getString("source"));
          loadNumberObj.put("startDate", "");
          loadNumberObj.put("loadDate", jo.getString("loadDate"));

          // Replaces the first list entry whose loadId matches numerically; with no match the list
          // is unchanged. Example: an entry holding loadId "42" matches an update with loadId 42,
          // because getLong parses both to 42.
          for (int i = 0; i < loadListAdapter.items.size(); i++) {
            if (loadListAdapter.items.get(i).getLong("loadId") ==
                loadNumberObj.getLong("loadId")) {
              loadListAdapter.items.set(i, loadNumberObj);
              loadListAdapter.notifyDataSetChanged();
              break;
            }
          }
        } catch (JSONException ex) {
          logError(ex);
        }
        stopLoadSheetForm("saved");
        startLoadSheetList();
        break;
      case 3:
        // Adds a row for a co-driver saved against an existing load. The name is looked up in the
        // picker items of tripSheetAdapter, and the delete icon sends driverSeqId and loadId to
        // LoadSheetApi.
        LayoutInflater vi = (LayoutInflater) getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        if (vi != null) {
          viewRow = vi.inflate(R.layout.dialog_lv_txt, null);
          TextView viewId = (TextView) viewRow.findViewById(R.id.lv_tv);
          TextView viewIdentifier = (TextView) viewRow.findViewById(R.id.id_hdn_tv);
          ImageView deleteBox = (ImageView) viewRow.findViewById(R.id.delete_data);
          try {
            JSONObject userObj = null;
            for (int i = 0; i < tripSheetAdapter.items.size(); i++) {
              if (tripSheetAdapter.items.get(i).getString("key").equals(jo.getString("driverId"))) {
                userObj = tripSheetAdapter.items.get(i);
                break;
              }
            }
            // A driver missing from the items is listed under its id.
            if (userObj == null) {
              userObj = new JSONObject();
              userObj.put("key", jo.getString("driverId"));
              userObj.put("value", jo.getString("driverId"));
            }
            viewIdentifier.setText(userObj.getString("key"));
            viewId.setText(userObj.getString("value"));
            deleteBox.setVisibility(View.VISIBLE);
            deleteBox.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                try {
                  getConsignmentRepository()
                      .deleteLoadSheetDriverById(jo.getString("driverSeqId"),
                          jo.getString("loadId"));
                } catch (JSONException ex) {
                  logError(ex);
                }
              }
            });
            // seq is stored so that the coDriverRemoved branch can find this driver later.
            userObj.put("seq", jo.getString("driverSeqId"));
            selectedDrivers.add(userObj);
            ((LinearLayout) findViewById(R.id.load_sheet_form_driver_list))
                .addView(viewRow);
          } catch (JSONException ex) {
            logError(ex);
          }
        }
        break;
      // Removes the driver whose seq equals driverSeqId and the row view at the same index, which
      // requires selectedDrivers and the rows to be in the same order. With no match, both stay
      // unchanged.
      case 4:
        try {
          for (int i = 0; i < selectedDrivers.size(); i++) {
            if (selectedDrivers.get(i).getString("seq")
                .equals(jo.getString("driverSeqId"))) {
              ((LinearLayout) findViewById(
                  R.id.load_sheet_form_driver_list)).removeViewAt(i);
              selectedDrivers.remove(i);
              break;
            }
          }
        } catch (JSONException ex) {
          logError(ex);
        }
        break;
      case 5:
        // Appends a consignment row to the load form, then returns there. The shipper name and
        // state come from the first shipperList entry whose id equals shipperId; with no match
        // those cells keep their inflated text.
        Log.d(logTag, "Con: " + jo.toString());
        LayoutInflater vi2 = (LayoutInflater) getSystemService(
            Context.LAYOUT_INFLATER_SERVICE);
        if (vi2 != null) {
          viewRow = vi2
              .inflate(R.layout.consignment_table_row, null);
          TextView conId = (TextView) viewRow
              .findViewById(R.id.list_consignment_id);
          TextView shipperName = (TextView) viewRow
              .findViewById(R.id.list_shipper_name);
          TextView date = (TextView) viewRow
              .findViewById(R.id.list_load_date);
          TextView state = (TextView) viewRow
              .findViewById(R.id.list_consignee_state);
          TextView bl = (TextView) viewRow
              .findViewById(R.id.list_lading_no);
          TextView po = (TextView) viewRow
              .findViewById(R.id.list_po_number);
          try {
            LinearLayout conLayout = (LinearLayout) findViewById(
                R.id.load_sheet_con_list_l);
            for (JSONObject shipper : shipperList) {
              if (jo.getLong("shipperId") == shipper.getLong("id")) {
                shipperName.setText(shipper.getString("shipperName"));
                state.setText(shipper.getString("shipperState"));
                break;
              }
            }
            conId.setText(jo.getString("consignmentSeqId"));
            date.setText(jo.getString("billLadingDate"));
            bl.setText(jo.getString("billLadingNumber"));
            po.setText(jo.getString("description"));
            conLayout.addView(viewRow);
          } catch (JSONException ex) {
            logError(ex);
          }
        }
        // Runs even when the inflater is missing, so the consignment form always closes.
        backToLoadSheet();
        break;
    }

    Log.i(logTag, "Exiting LoadSheetActivity - loadSheetUpdated");
  }

  /**
   * Moves from the load form to an empty consignment form. action is fixed to "new", so the
   * shipper, consignee and consignment fields are always cleared.
   */
  public void showConsignmentForm() {
    Log.i(logTag, "Entering LoadSheetActivity - showConsignmentForm");
    stopLoadSheetForm(null);
    startConsignmentForm();
    findViewById(R.id.consignment_shipper_add)
        .setOnClickListener(shipperAddClickListener);
    String action = "new";
    switch (action) {
      case "new":
        clearConsignmentForms();
        break;
      case "add":
      case "shipperSaved":
        break;
    }

    Log.i(logTag, "Exiting LoadSheetActivity - showConsignmentForm");
  }

  /**
   * Shows the list panel and asks LoadSheetDbHelper for the user's loads, passing this activity. A
   * count above zero shows the list; otherwise the adapter is emptied and a no-records message
   * replaces the progress indicator. formState returns to 0 even if the query throws.
   */
  public void startLoadSheetList() {
    Log.i(logTag, "Entering LoadSheetActivity - startLoadSheetList");
    headerText.setText(R.string.ld_dtl_lst_txt);
    ((ListView) findViewById(R.id.load_sheet_list))
        .setOnItemClickListener(loadItemClickListener);
    findViewById(R.id.load_sheet_add).setOnClickListener(addLoadClickListener);
    findViewById(R.id.load_sheet_add).setVisibility(View.VISIBLE);
    findViewById(R.id.load_sheet_no_records_ly).setVisibility(View.VISIBLE);
    findViewById(R.id.load_sheet_back).setOnClickListener(null);
    findViewById(R.id.load_sheet_back).setVisibility(View.GONE);

    try {
      if (new LoadSheetDbHelper(app)
          .getLoadSheetList(app.getAppConfig().getString("userId"),
              app.getAppConfig().getString("companyId"), this) > 0) {
        findViewById(R.id.load_sheet_list).setVisibility(View.VISIBLE);
        findViewById(R.id.load_sheet_no_records).setVisibility(View.GONE);
      } else {
        getLoadListAdapter().items.clear();
        ((ListView) findViewById(R.id.load_sheet_list))
            .setVisibility(View.GONE);
        findViewById(R.id.load_sheet_no_records_ly).setVisibility(View.VISIBLE);
        findViewById(R.id.load_sheet_no_records_progress).setVisibility(View.GONE);
        findViewById(R.id.load_sheet_no_records).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.load_sheet_no_records))
            .setText(R.string.no_records);
      }
    } catch (JSONException ex) {
      logError(ex);
    }

    formState = 0;
    Log.i(logTag, "Exiting LoadSheetActivity - startLoadSheetList");
  }

  /**
   * Emptying the adapter here means the list must be reloaded before it is shown again;
   * startLoadSheetList queries the database for that.
   */
  public void stopLoadSheetList() {
    Log.i(logTag, "Entering LoadSheetActivity - stopLoadSheetList");
    loadListAdapter.items.clear();
    loadListAdapter.notifyDataSetChanged();
    ((ListView) findViewById(R.id.load_sheet_list))
        .setOnItemClickListener(null);
    findViewById(R.id.load_sheet_add).setOnClickListener(null);
    findViewById(R.id.load_sheet_add).setVisibility(View.GONE);
    findViewById(R.id.load_sheet_list).setVisibility(View.GONE);
    findViewById(R.id.load_sheet_no_records_ly).setVisibility(View.GONE);
    Log.i(logTag, "Exiting LoadSheetActivity - stopLoadSheetList");
  }

  /**
   * Hides the shipper form and clears its fields on the way out.
   */
  public void stopShipperForm() {
    Log.i(logTag, "Entering LoadSheetActivity - stopShipperForm");
    findViewById(R.id.shipper_form_save).setOnClickListener(null);
    findViewById(R.id.shipper_form_cancel).setOnClickListener(null);
    findViewById(R.id.shipper_form_layout).setVisibility(View.GONE);
    clearShipperFields();
    Log.i(logTag, "Exiting LoadSheetActivity - stopShipperForm");
  }

  /**
   * Does not cancel an earlier post, so several hide requests can be pending; each one reapplies
   * the same flags.
   */
  public void scheduleHideUi() {
    handler.postDelayed(hideUiRunnable, 100L);
  }

  /**
   * The overrides from here down that only log around the super call leave behaviour unchanged.
   * The ones that do more are onBackPressed, onCreate, onCreateOptionsMenu, onPause, onPostCreate,
   * onRestart, onStart, onUserInteraction and onWindowFocusChanged.
   */
  @Override
  public void onActivityReenter(int resultCode, Intent data) {
    String exitEvent = "onActivityReenter " + resultCode;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onActivityReenter(resultCode, data);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onActivityResult");
    super.onActivityResult(requestCode, resultCode, data);

    Log.i(logTag, "Trans Exiting LoadSheetActivity - onActivityResult");
  }

  @Override
  public void onAttachedToWindow() {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onAttachedToWindow");
    super.onAttachedToWindow();
    Log.i(logTag, "Trans Exiting LoadSheetActivity - onAttachedToWindow");
  }

  @Override
  public void onBackPressed() {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onBackPressed");
    // An open drawer is closed first. Otherwise back steps down one panel according to formState,
    // and on the list panel it opens the drawer instead of leaving the activity.
    if (menuController.isDrawerOpen()) {
      menuController.closeDrawer();
    } else {
      switch (formState) {
        case 0:
          menuController.openDrawer();
          break;
        case 1:
          backToLoadSheetList();
          break;
        case 2:
          backToLoadSheet();
          break;
        case 3:
          backToConsignment();
          break;
      }
    }

    Log.i(logTag, "Trans Exiting LoadSheetActivity - onBackPressed");
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    String exitEvent = "onConfigurationChanged " + newConfig;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onConfigurationChanged(newConfig);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.i(logTag, "Entering LoadSheetActivity - onCreate");
    setContentView(R.layout.activity_load_sheet);

    app = (AppController) getApplication();
    // The application records this activity as current. dateClickListener reads it back through
    // app.getActivity() as its dialog context, and onRestart sets it again.
    app.setActivity(this);

    // Starts the VIN check one second after creation, in addition to the call in onStart.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        app.getReconnectTimer().startVinCheck();
      }
    }, 1000);

    // The action bar stays hidden; load_sheet_header carries the title instead.
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }
    createViews();
    loadSettings();
    Log.i(logTag, "Exiting LoadSheetActivity - onCreate");
  }

  @Override
  public CharSequence onCreateDescription() {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onCreateDescription");
    CharSequence description = super.onCreateDescription();
    Log.i(logTag, "Trans Exiting LoadSheetActivity - onCreateDescription "
        + description);
    return description;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onCreateOptionsMenu");
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_dashboard, menu);
    app.setMenu(menu);
    // The unidentified item is visible only when the event database reports a match for these
    // arguments. Both toolbar icons are then tinted with the disabled colour.
    boolean hasUnidentified = new EventDbHandler(app)
        .hasMatchingDiagnosticCode(false, "6");
    menu.findItem(R.id.dash_action_unidentified).setVisible(hasUnidentified);
    tintMenuItem(menu.findItem(R.id.dash_action_malfunction),
        R.color.colorToolbarDisabled);
    tintMenuItem(menu.findItem(R.id.dash_action_unidentified),
        R.color.colorToolbarDisabled);
    app.getConnectionStore().getDutyStatusStore().refreshCounts();

    Log.i(logTag, "Trans Exiting LoadSheetActivity - onCreateOptionsMenu");
    return true;
  }

  @Override
  public void onDestroy() {
    Log.i(logTag, "Entering LoadSheetActivity - onDestroy");
    super.onDestroy();
    Log.i(logTag, "Exiting LoadSheetActivity - onDestroy");
  }

  @Override
  public void onDetachedFromWindow() {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onDetachedFromWindow");
    super.onDetachedFromWindow();
    Log.i(logTag, "Trans Exiting LoadSheetActivity - onDetachedFromWindow");
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
    String exitEvent = "onMultiWindowModeChanged " + isInMultiWindowMode;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onMultiWindowModeChanged(isInMultiWindowMode);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  @Override
  public void onMultiWindowModeChanged(boolean isInMultiWindowMode,
      Configuration newConfig) {
    String exitEvent = "onMultiWindowModeChanged " + isInMultiWindowMode;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onOptionsItemSelected");

    boolean result = super.onOptionsItemSelected(item);

    Log.i(logTag, "Trans Exiting LoadSheetActivity - onOptionsItemSelected");
    return result;
  }

  @Override
  public void onPause() {
    Log.i(logTag, "Entering LoadSheetActivity - onPause");
    super.onPause();
    // Pauses the OBD session along with the activity.
    app.getObdSession().onPause();
    Log.i(logTag, "Exiting LoadSheetActivity - onPause");
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    String exitEvent = "onPictureInPictureModeChanged "
        + isInPictureInPictureMode;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
      Configuration newConfig) {
    String exitEvent = "onPictureInPictureModeChanged "
        + isInPictureInPictureMode;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    Log.i(logTag, "Trans Entering LoadSheetActivity - onPostCreate");

    // The first idle-timer run is scheduled after creation, once the views that the hide runnable
    // uses exist.
    restartIdleTimer();

    Log.i(logTag, "Trans Exiting LoadSheetActivity - onPostCreate");
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onPrepareOptionsMenu");
    boolean result = super.onPrepareOptionsMenu(menu);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - onPrepareOptionsMenu");
    return result;
  }

  @Override
  public void onRestart() {
    Log.i(logTag, "Entering LoadSheetActivity - onRestart");
    super.onRestart();
    // Makes this activity the application's current one again after returning from another screen.
    app.setActivity(this);
    Log.i(logTag, "Exiting LoadSheetActivity - onRestart");
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState) {
    Log.i(logTag, "Trans Entering LoadSheetActivity"
        + " - onRestoreInstanceState with bundle");
    super.onRestoreInstanceState(savedInstanceState);
    Log.i(logTag, "Trans Exiting LoadSheetActivity"
        + " - onRestoreInstanceState with bundle");
  }

  @Override
  public void onRestoreInstanceState(Bundle savedInstanceState,
      PersistableBundle persistentState) {
    Log.i(logTag, "Trans Entering LoadSheetActivity"
        + " - onRestoreInstanceState with bundle and persistableBundle");
    super.onRestoreInstanceState(savedInstanceState, persistentState);
    Log.i(logTag, "Trans Exiting LoadSheetActivity"
        + " - onRestoreInstanceState with bundle and persistableBundle");

  }

  @Override
  public void onResume() {
    Log.i(logTag, "Entering LoadSheetActivity - onCreate");
    super.onResume();
    Log.i(logTag, "Exiting LoadSheetActivity - onCreate");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.i(logTag, "Trans Entering LoadSheetActivity"
        + " - onSaveInstanceState with bundle");
    super.onSaveInstanceState(outState);
    Log.i(logTag, "Trans Exiting LoadSheetActivity"
        + " - onSaveInstanceState with bundle");
  }

  @Override
  public void onSaveInstanceState(Bundle outState,
      PersistableBundle outPersistentState) {
    Log.i(logTag, "Trans Entering LoadSheetActivity"
        + " - onSaveInstanceState with bundle and persistableBundle");
    super.onSaveInstanceState(outState, outPersistentState);
    Log.i(logTag, "Trans Exiting LoadSheetActivity"
        + " - onSaveInstanceState with bundle and persistableBundle");
  }

  @Override
  public void onStart() {
    Log.i(logTag, "Entering LoadSheetActivity - onCreate");
    super.onStart();
    // Starts the VIN check on every start, including the first, which the delayed call from
    // onCreate follows.
    app.getReconnectTimer().startVinCheck();
    Log.i(logTag, "Exiting LoadSheetActivity - onCreate");
  }

  @Override
  public void onStop() {
    Log.i(logTag, "Entering LoadSheetActivity - onStop");

    super.onStop();
    Log.i(logTag, "Exiting LoadSheetActivity - onStop");
  }

  @Override
  public void onTrimMemory(int level) {
    String exitEvent = "onTrimMemory " + level;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onTrimMemory(level);
    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  @Override
  public void onUserInteraction() {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onUserInteraction");
    super.onUserInteraction();

    // Every touch or key press restarts the idle timer, so the full-screen flags return about 200
    // ms after the user stops.
    restartIdleTimer();

    Log.i(logTag, "Trans Exiting LoadSheetActivity - onUserInteraction");
  }

  @Override
  public void onUserLeaveHint() {
    Log.i(logTag, "Trans Entering LoadSheetActivity - onUserLeaveHint");
    super.onUserLeaveHint();

    Log.i(logTag, "Trans Exiting LoadSheetActivity - onUserLeaveHint");
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    String exitEvent = "onWindowFocusChanged " + hasWindowFocus;
    Log.i(logTag, "Trans Entering LoadSheetActivity - " + exitEvent);
    super.onWindowFocusChanged(hasWindowFocus);
    // Each focus gain reapplies full screen, rebuilds the list adapter and the drawer, and reloads
    // the list while it is showing.
    if (hasWindowFocus) {

      restartIdleTimer();

      setRules();

      // mandatory is true only on the first focus gain after a launch that set it.
      // showNoTripMessage then decides, with forPage, whether noTripDialog opens.
      if (mandatory && getNavigationHelper().showNoTripMessage(forPage)) {
        getNavigationHelper().showDialog(getNavigationHelper().noTripDialog);
      }

      if (formState == 0) {
        startLoadSheetList();
      }
    }

    Log.i(logTag, "Trans Exiting LoadSheetActivity - " + exitEvent);
  }

  /**
   * Cancels any pending idle run and schedules a new one, so only the latest interaction counts.
   */
  public void restartIdleTimer() {
    handler.removeCallbacks(idleTimerRunnable);
    handler.postDelayed(idleTimerRunnable,
        100L);
  }

  /**
   * Shows the date picker fragment for the tapped TextView and passes the view's id and current
   * text as arguments. The min and max date flags are set to false only for
   * forgot_pass_lis_expiry_date; other views leave them unset.
   */
  public void showDatePickerDialog(View v) {
    DatePickerFragment newFragment = new DatePickerFragment();
    newFragment.setTargets(app, (TextView) v);
    newFragment.setCancelable(false);
    newFragment.show(getSupportFragmentManager(), "datePicker");

    Bundle args = new Bundle();
    args.putInt("viewId", v.getId());

    if (v.getId() == R.id.forgot_pass_lis_expiry_date) {
      args.putBoolean("setMinDate", false);
      args.putBoolean("setMaxDate", false);
    }
    args.putString("currentDate",
        (((TextView) v).getText().length() > 0 &&
            !((TextView) v).getText().equals("MM/DD/YYYY")) ? ((TextView) v)
            .getText()
            .toString() :
            "");
    newFragment.setArguments(args);
  }

  public LoadSheetDialog getNavigationHelper() {
    return navigationHelper;
  }

  /**
   * Saves a shipper only when validateShipper returns "". Otherwise the failing fields stay marked
   * and the error text shows. The save goes through LoadSheetApi, and the form stays open here.
   */
  private final View.OnClickListener shipperSaveClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          String invalidFields = validateShipper();
          if (invalidFields.equals("")) {
            findViewById(R.id.shipper_error_text).setVisibility(View.GONE);
            getConsignmentRepository()
                .saveShipperDetails(getShipperData());
          } else {
            findViewById(R.id.shipper_error_text).setVisibility(View.VISIBLE);
          }
        }
      };

  /**
   * Passes the tapped row position, not a load id, to checkExistTripClose along with this
   * activity.
   */
  private final AdapterView.OnItemClickListener loadItemClickListener =
      new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
            long id) {
          Log.d(logTag, "Clicked List Position: " + position);
          LoadSheetDbHelper loadSheetDbHelper = new LoadSheetDbHelper(app);
          try {
            loadSheetDbHelper
                .checkExistTripClose(app.getAppConfig()
                        .getString("userId"),
                    position, LoadSheetActivity.this);
          } catch (JSONException ex) {
            logError(ex);
          }
        }
      };

  private final View.OnClickListener dateClickListener =
      new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
          final int style;

          // API 22 and later use the device default alert dialog theme
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            style = android.R.style.Theme_DeviceDefault_Dialog_Alert;
          } else {
            style = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
          }

          // Opens the picker on today's date in the home time zone. The date is formatted as
          // MM-dd-yyyy and split on hyphens; a month part of "03" becomes 2, because Calendar
          // months start at 0, and a day part of "07" becomes 7.
          Calendar cal = Calendar.getInstance(
              DateTimeUtils.getHomeTimeZone(app));
          SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy",
              Locale.getDefault());
          String currentDate = sdf.format(cal.getTime());
          String[] currDate = currentDate.split("-");
          int month = Integer.parseInt(
              (currDate[0].substring(0, 1).equals("0")) ?
                  currDate[0].substring(1) : currDate[0]) - 1;
          int day = Integer.parseInt(
              (currDate[1].substring(0, 1).equals("0")) ?
                  currDate[1].substring(1) : currDate[1]);
          int year = Integer.parseInt(currDate[2]);

          DatePickerDialog datePickerDialog =
              new DatePickerDialog(app.getActivity(), style,
                  new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year,
                        int monthOfYear,
                        int dayOfMonth) {
                      // The chosen date is written back as MM-dd-yyyy with Locale.US, so its
                      // digits do not depend on the device locale, and any yellow validation
                      // colour is cleared.
                      Calendar cal = Calendar.getInstance();
                      cal.set(Calendar.YEAR, year);
                      cal.set(Calendar.MONTH, monthOfYear);
                      cal.set(Calendar.DATE, dayOfMonth);

                      SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy",
                          Locale.US);
                      ((TextView) view).setText(sdf.format(cal.getTime()));
                      ((TextView) view)
                          .setTextColor(android.support.v4.content.ContextCompat.getColor(
                              LoadSheetActivity.this,
                              R.color.colorDefaultText));
                    }
                  }, year,
                  month, day);

          datePickerDialog.show();
        }
      };

  /**
   * Saves the trailer text to the "trailerNo" preference on every focus change, gained or lost, so
   * clearLoadSheetForm can prefill it next time.
   */
  private final View.OnFocusChangeListener fieldFocusListener =
      new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
          switch (v.getId()) {
            case R.id.load_sheet_form_seq:
              break;
            case R.id.load_sheet_form_trailer:
              app.getPreferences()
                  .putString("trailerNo",
                      ((EditText) v).getText().toString());
              break;
          }
        }
      };

  /**
   * Each clear button resets one section of the consignment form and leaves the others alone.
   */
  private final View.OnClickListener clearClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          switch (v.getId()) {
            case R.id.consignment_shipper_clear:
              clearShipperSelection();
              break;
            case R.id.consignment_consignment_clear:
              clearConsignmentFields();
              break;
            case R.id.consignment_consignee_clear:
              clearConsigneeFields();
              break;
          }
        }
      };

  private final View.OnClickListener shipperAddClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          showShipperForm();
        }
      };

  /**
   * Validates, then stores the load locally through LoadSheetDbHelper. A positive row id starts a
   * sync and returns to the list; anything else shows a toast and keeps the form with its data.
   * The same handler serves Save and Update.
   */
  private final View.OnClickListener loadSheetSaveClickListener =
      new View.OnClickListener() {

        public void onClick(View v) {
          String invalidFields = validateLoadSheet();
          if (invalidFields.equals("")) {
            findViewById(R.id.load_sheet_error_text).setVisibility(View.GONE);
            JSONObject loadSheet = getLoadSheetData();
            long serialId = getLoadSheetRepository().saveLoadSheet(loadSheet);
            if (serialId > 0) {
              app.initiateSyncProcess();
              Toast.makeText(LoadSheetActivity.this, "Saved Successfully!", Toast.LENGTH_SHORT).show();
              backToLoadSheetList();
            } else {
              Toast.makeText(LoadSheetActivity.this, "LoadSheet Not Saved!!", Toast.LENGTH_SHORT).show();
            }
          } else {
            findViewById(R.id.load_sheet_error_text)
                .setVisibility(View.VISIBLE);
          }
        }
      };

  /**
   * Attached to consignment_form_save in startConsignmentForm. A load whose loadId is above 0 gets
   * the consignment alone, tagged with the load's userId, loadId and companyId; otherwise load and
   * consignment go together through saveTripInfo. It needs currentLoadSheet set by
   * loadSheetSaveListener.
   */
  private final View.OnClickListener cancelClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          String invalidFields = validateConsignment();
          if (invalidFields.equals("")) {
            findViewById(R.id.consignment_error_text)
                .setVisibility(View.GONE);

            try {
              // getLong parses the string id, so a new load's "0" takes the saveTripInfo branch.
              if (currentLoadSheet.has("loadId") &&
                  currentLoadSheet.getLong("loadId") > 0) {
                JSONObject consignment = getConsignmentData();

                consignment.put("userId", currentLoadSheet.get("userId"));
                consignment.put("loadId", currentLoadSheet.get("loadId"));
                consignment
                    .put("companyId", currentLoadSheet.get("companyId"));
                getConsignmentRepository().saveNewConsignment(consignment);

              } else {
                getConsignmentRepository().saveTripInfo(currentLoadSheet,
                    getConsignmentData());
              }
            } catch (JSONException ex) {
              logError(ex);
            }

          } else {
            findViewById(R.id.consignment_error_text)
                .setVisibility(View.VISIBLE);
          }
        }
      };

  /**
   * Goes through onBackPressed, which with formState 2 returns to the load form.
   */
  private final View.OnClickListener backToConsignmentClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          onBackPressed();
        }
      };

  /**
   * Shipper form cancel returns straight to the consignment form, the same as the back key does in
   * formState 3.
   */
  private final View.OnClickListener backClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          backToConsignment();
        }
      };

  /**
   * With formState 1 this returns to the load list.
   */
  private final View.OnClickListener loadSheetBackClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          onBackPressed();
        }
      };

  private final View.OnClickListener addLoadClickListener =
      new View.OnClickListener() {
        public void onClick(View v) {
          showLoadSheetForm("new", null);
        }
      };

  /**
   * One handler serves every picker. The dialog is built once and reused; each tap refills its
   * items for the tapped view and installs a fresh item listener bound to that view. Placeholder
   * rows carry key "0" and are ignored when tapped.
   */
  private final View.OnClickListener dropdownClickListener =
      new View.OnClickListener() {
        public void onClick(final View v) {
          ArrayList<JSONObject> tripSheetList = new ArrayList<>();

          if (tripSheetDialog == null) {
            tripSheetDialog = new Dialog(LoadSheetActivity.this);
            tripSheetDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            tripSheetDialog.setContentView(R.layout.dialog_trip_sheet);
            tripSheetListView =
                (ListView) tripSheetDialog.findViewById(R.id.trp_sht_lv);
            tripSheetAdapter = new KeyValueAdapter(LoadSheetActivity.this,
                false);
            tripSheetListView.setAdapter(tripSheetAdapter);
          }
          JSONObject item;

          switch (v.getId()) {
            case R.id.load_sheet_form_origin_state:
            case R.id.load_sheet_form_destination_state:
            case R.id.shipper_form_state:
            case R.id.consignment_form_state:
              // State lists come from stateRepository, which startLoadSheetForm creates, so the
              // load form must have been opened before any state picker is tapped.
              tripSheetList = stateRepository.getStates();
              if (tripSheetList == null || tripSheetList.size() == 0) {
                if (tripSheetList == null) {
                  tripSheetList = new ArrayList<>();
                }
                item = new JSONObject();
                try {
                  item.put("key", "0");
                  item.put("value", "State List not found");
                } catch (JSONException ex) {
                  logError(ex);
                }
                tripSheetList.add(item);
              }
              break;
            case R.id.load_sheet_form_co_driver:
              // Co-drivers are read fresh from the database on each tap, so drivers loaded since
              // the last tap appear.
              LoadSheetDbHelper loadSheetDbHelper = new LoadSheetDbHelper(app);
              try {
                String userId = app.getAppConfig().getString("userId");
                String companyId = app.getAppConfig().getString("companyId");
                coDriverList = new ArrayList<>();
                coDriverList.clear();
                coDriverList = loadSheetDbHelper.getDriverList(userId, companyId);
              } catch (JSONException ex) {
                logError(ex);
              }
              if (coDriverList == null || coDriverList.size() <= 0) {
                item = new JSONObject();
                try {
                  item.put("key", "0");
                  item.put("value", "No Co-Drivers found");
                } catch (JSONException ex) {
                  logError(ex);
                }
                tripSheetList.add(item);
              } else {
                tripSheetList.addAll(coDriverList);
              }
              break;
            case R.id.consignment_shipper:
              if (shipperList == null || shipperList.size() <= 0) {
                item = new JSONObject();
                try {
                  item.put("key", "0");
                  item.put("value", "No Shipper details found");
                } catch (JSONException ex) {
                  logError(ex);
                }
                tripSheetList.add(item);
              } else {
                tripSheetList.addAll(shipperList);
              }
              break;
            // The vehicle type offers two fixed choices whose key and value are the same text.
            case R.id.load_sheet_form_v_type:
              try {
                item = new JSONObject();
                item.put("key", "Combined");
                item.put("value", "Combined");
                tripSheetList.add(item);
                item = new JSONObject();
                item.put("key", "Single");
                item.put("value", "Single");
                tripSheetList.add(item);
              } catch (JSONException ex) {
                logError(ex);
              }
          }

          // The adapter's list is edited in place. Immersive flags are applied to the dialog's own
          // window before it shows, so opening it does not bring the system bars back.
          tripSheetAdapter.items.clear();
          tripSheetAdapter.items.addAll(tripSheetList);
          Window window = tripSheetDialog.getWindow();
          if (window != null) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
          }
          tripSheetDialog.show();

          // The listener is replaced on each tap because it captures v; the one from an earlier
          // tap would write to that earlier view.
          tripSheetListView.setOnItemClickListener(
              new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                  JSONObject item2;
                  try {
                    item2 = tripSheetAdapter.items.get(position);

                    // Items without a key, or with key "0", only close the dialog.
                    if (item2.has("key") && !item2.getString("key")
                        .equals("0")) {
                      switch (v.getId()) {
                        // Copies the chosen shipper into the visible fields, and its id into the
                        // hidden consignment_shipper_id that getConsignmentData sends.
                        case R.id.consignment_shipper:
                          ((TextView) findViewById(R.id.consignment_shipper_id))
                              .setText(item2.getString("id"));
                          ((TextView) findViewById(R.id.consignment_shipper))
                              .setText(item2.getString("shipperName"));
                          ((TextView) findViewById(R.id.consignment_shipper_address))
                              .setText(item2.getString("shipperAddress"));
                          ((TextView) findViewById(R.id.consignment_shipper_zip))
                              .setText(item2.getString("shipperZipCode"));
                          ((TextView) findViewById(R.id.consignment_shipper_city))
                              .setText(item2.getString("shipperCity"));
                          ((TextView) findViewById(R.id.consignment_shipper_state))
                              .setText(item2.getString("shipperState"));
                          break;
                        case R.id.load_sheet_form_co_driver:
                          boolean hasKey = hasDriver(item2);
                          final String driverKey = item2.getString("key");
                          String loadId = ((TextView) findViewById(
                              R.id.load_sheet_id)).getText()
                              .toString();
                          // On an unsaved load (id "0"), co-drivers are kept in selectedDrivers
                          // and the row list. On a saved load the choice is sent to LoadSheetApi
                          // and no row is added here.
                          if (loadId.equals("0")) {
                            if (!hasKey) {
                              LayoutInflater vi = (LayoutInflater) getSystemService(
                                  Context.LAYOUT_INFLATER_SERVICE);
                              if (vi != null) {
                                final View viewRow = vi
                                    .inflate(R.layout.dialog_lv_txt, null);
                                TextView viewId = (TextView) viewRow
                                    .findViewById(R.id.lv_tv);
                                TextView viewIdentifier = (TextView) viewRow
                                    .findViewById(R.id.id_hdn_tv);
                                ImageView deleteBox = (ImageView) viewRow
                                    .findViewById(R.id.delete_data);

                                viewIdentifier
                                    .setText(item2.getString("key"));
                                viewId.setText(item2.getString("value"));
                                deleteBox.setVisibility(View.VISIBLE);
                                deleteBox.setOnClickListener(
                                    new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                        // Removes the same item2 object that was added below,
                                        // together with its row.
                                        selectedDrivers.remove(item2);
                                        ((LinearLayout) findViewById(
                                            R.id.load_sheet_form_driver_list))
                                            .removeView(viewRow);
                                      }
                                    });

                                selectedDrivers.add(item2);
                                ((LinearLayout) findViewById(
                                    R.id.load_sheet_form_driver_list))
                                    .addView(viewRow);
                              }
                            } else {
                              // A repeated pick shows a toast and adds nothing.
                              if (!item2.getString("value")
                                  .equals("No Co-Drivers found")) {
                                Toast.makeText(LoadSheetActivity.this,
                                    item2.getString("value") + " was already " +
                                        "selected!",
                                    Toast.LENGTH_LONG).show();
                              }
                            }
                          } else {
                            getConsignmentRepository()
                                .saveLoadSheetDriver(driverKey, loadId);
                          }
                          break;
                        // Pickers such as states and vehicle type show the chosen value and lose
                        // the yellow validation mark.
                        default:
                          ((TextView) v).setTextColor(
                              android.support.v4.content.ContextCompat.getColor(
                                  LoadSheetActivity.this,
                                  R.color.colorDefaultText));
                          ((TextView) v).setText(tripSheetAdapter.items.get(
                              position)
                              .getString("value"));
                          break;
                      }
                    }
                  } catch (JSONException ex) {
                    logError(ex);
                  }
                  // The dialog closes after every tap, valid or not, including after a
                  // JSONException.
                  tripSheetDialog.dismiss();
                }
              });
        }
      };

  /**
   * Validates the load form, keeps its data in currentLoadSheet and moves on to an empty
   * consignment form. Nothing is saved until the consignment itself is saved.
   */
  private final View.OnClickListener loadSheetSaveListener =
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          String invalidFields = validateLoadSheet();
          if (invalidFields.equals("")) {
            findViewById(R.id.load_sheet_error_text).setVisibility(View.GONE);
            currentLoadSheet = getLoadSheetData();
            showConsignmentForm();
          } else {
            findViewById(R.id.load_sheet_error_text)
                .setVisibility(View.VISIBLE);
          }
        }
      };
}
