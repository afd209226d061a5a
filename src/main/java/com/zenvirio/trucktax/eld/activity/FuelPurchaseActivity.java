/*
 * Records one fuel purchase. The screen shows the current date, time and coordinates, and
 * refreshes them every 30 seconds while in the foreground. The driver picks a fuel type from a
 * dialog and a unit button, enters quantity, amount and a location note, and photographs the bill.
 * validateForm copies these inputs into member fields. When every field is present, saveForm
 * writes a JSON record through FuelDatabaseHelper, starts a sync and calls clearForm to reset the
 * inputs. Lifecycle callbacks start and stop the refresh timer. Every touch or focus change
 * reschedules hiding of the system UI.
 */
package com.zenvirio.trucktax.eld.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.FuelDatabaseHelper;
import com.zenvirio.trucktax.eld.adapter.StringListAdapter;
import com.zenvirio.trucktax.eld.util.DateTimeUtils;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.util.ImageData;
import com.galrobex.trucktax.obd.ObdStream;
import com.galrobex.trucktax.obd.location.FusedLocationTracker;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The form's state is shared through member fields: validateForm fills them, saveForm reads them,
 * and clearForm nulls them. Many of the overrides below only log entry and exit around the super
 * call.
 */
public class FuelPurchaseActivity extends AppCompatActivity {

    private final String className = "FuelPurchaseActivity";
    /**
     * latitude and longitude are filled in saveForm at the moment of saving, from the OBD stream
     * or the fused tracker, and are written into the record.
     */
    String latitude, longitude, createdTime;
    String tripNo;
    private AppController appController;
    private TextView dateView, timeView;
    private TextView fuelTypeView;
    private EditText quantityField;
    private EditText amountField;
    private EditText locationDescField;
    private TextView latitudeView;
    private TextView longitudeView;
    private TextView captureView;
    /**
     * Each call to startRefreshTimer creates a new timer and a new task, and stopRefreshTimer
     * cancels the timer and drops it. Because of this, at most one refresh timer is tracked at a
     * time.
     */
    private Timer refreshTimer;
    private TimerTask refreshTask;
    private ImageView billImageView;
    private Button saveButton;
    private String vin;
    private String odometerReading;
    private View contentView;
    /**
     * Created in createViews. It is used by setRules on every focus gain and by onBackPressed, so
     * it must exist before either runs.
     */
    private ActivityHelper formRules;
    private String companyId;
    private String userId;
    /**
     * These fields hold the last values that validateForm accepted. saveForm puts them straight
     * into the JSON record, so they must be non-null and non-empty before saveForm is called.
     */
    private String fuelType;
    private String quantity;
    private String amount;
    private String locationDesc;
    private String billData;
    /**
     * Created when the activity is constructed, so it posts to the main thread. The refresh task
     * uses it to move its view updates off the Timer's background thread.
     */
    final Handler handler = new Handler();
    /**
     * This separate handler carries only the system-UI hide runnables. restartHideUiTimer can then
     * remove pending hides without touching the refresh posts.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Stays empty until loadFuelTypes fills it. While it is empty, every focus gain asks
     * FuelDatabaseHelper to load the types again, and the fuel type dialog shows its error view.
     */
    public ArrayList<String> fuelTypes = new ArrayList<>();
    /**
     * Runnable used to hide the system UI.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            contentView.setSystemUiVisibility(0x00001307);
            getWindow().getDecorView().setSystemUiVisibility(0x00001307);
        }
    };
    /**
     * Schedules hiding of the system UI
     */
    private final Runnable scheduleHideRunnable = new Runnable() {
        @Override
        public void run() {
            // The first stage of a two-step delay. restartHideUiTimer posts this runnable after
            // 100 ms, and it then posts the actual hide after another 100 ms.
            hideSystemUiDelayed();
        }
    };
    /**
     * An empty string means no unit has been chosen. A unit button tap sets it to that button's
     * text, "Gallons" or "Litres", and clearForm resets it to empty.
     */
    private String unitOfMeasure = "";
    /**
     * Click handling for capture, save and the bill image
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        String tag = "View.OnClickListener";

        @Override
        public void onClick(View v) {
            Log.i(EldHelper.logTag, "Entering " + tag + " - " + "onClick");
            // One listener serves the capture text, the save button and the bill image, all
            // attached in defineViews, so the branch is chosen by view id.
            switch (v.getId()) {
                case R.id.tv_capture:
                    // Stopping the refresh first keeps the timer from ticking behind the camera
                    // screen. onResume starts it again when this activity comes back.
                    stopRefreshTimer();
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The request code 1888 must match the check in onActivityResult, or the photo
                    // that comes back is never shown.
                    startActivityForResult(intent, 1888);
                    break;
                case R.id.btn_save:
                    validateForm();
                    break;

                case R.id.iv_bill:
                    // The full-screen view reads the image from the static ImageData.encodedImage.
                    // It opens only when a bill is shown.
                    if (billImageView.getDrawable() != null) {
                        Bitmap image = ((BitmapDrawable) billImageView.getDrawable()).getBitmap();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                        ImageData.encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
                        Intent imageIntent = new Intent(appController.getActivity(), FullImageActivity.class);
                        startActivity(imageIntent);
                    }
                    break;
            }
            Log.i(EldHelper.logTag, "Exiting " + tag + " - " + "onClick");
        }
    };

    private View.OnClickListener unitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The unit buttons are created in code with ids 0 and 1, the list indexes set in
            // createUnitButton. That is why the loop below can find both with findViewById(j).
            Button button = (Button) v;
            Log.d(EldHelper.logTag, "On CLick : " + button.getText());
            // Resets both unit buttons to the plain background before the tapped one is marked.
            // Example: tapping "Litres" (id 1) clears ids 0 and 1, highlights id 1, and sets
            // unitOfMeasure to "Litres". The bound 2 must match the number of units added in
            // addUnitButtons.
            for (int j = 0; j < 2; j++) { //your buttons array size
                Button b = findViewById(j);
                b.setBackground(getResources().getDrawable(R.drawable.rounded_button, getTheme()));
            }
            v.setBackground(getResources().getDrawable(R.drawable.rounded_button_selected, getTheme()));

            unitOfMeasure = button.getText().toString();
        }
    };

    /**
     * Styles a single unit button and wires it to unitClickListener. The index i becomes the view
     * id, which unitClickListener and clearForm use to look the buttons up again.
     */
    private Button createUnitButton(final Button button, String title, int i) {

        button.setText(title);
        button.setId(i);
        button.setBackground(getResources().getDrawable(R.drawable.rounded_button, getTheme()));
        // A width of 0 with weight 1 makes the buttons share the row's width equally. With two
        // units, each takes half.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        params.leftMargin = 2;
        params.rightMargin = 2;
        params.topMargin = 2;
        params.bottomMargin = 2;

        button.setLayoutParams(params);
        // Adds 10 dp of horizontal padding, converted to pixels for the current screen density.
        button.setPaddingRelative((int) DateTimeUtils.dpToPx(getResources(), 10f), 0, (int) DateTimeUtils.dpToPx(getResources(), 10f), 0);
        button.setAllCaps(false);
        button.setOnClickListener(unitClickListener);
        return button;
    }


    /**
     * Checks every field without stopping at the first failure, so one tap shows every missing
     * field. A field's text is copied into its member when non-empty and an emptied field nulls it,
     * so no earlier value is saved; clearForm nulls the members again after a save.
     */
    private void validateForm() {
        // validate bill data
        if (billImageView.getDrawable() != null) {
            // The bill is encoded only while an image is shown. With no image, the toast appears
            // and billData keeps whatever value it already had.
            billData = ImageData.encode(billImageView);
        } else {
            // Show error message
            Toast.makeText(appController.getActivity(), "Please capture your bill", Toast.LENGTH_LONG).show();
        }
        //  validate fuel type
        String fuel = fuelTypeView.getText().toString();
        // Each check sets or nulls its member and carries on. As a result, one tap on save can
        // show several toasts and field errors together.
        if (fuel.length() == 0 || fuel.isEmpty()) {
            // Show error message
            Toast.makeText(appController.getActivity(), "Please select fuel type", Toast.LENGTH_LONG).show();
            fuelType = null;
        } else {
            fuelType = fuel;
        }
        //  validate amount
        String amoutStr = amountField.getText().toString();
        if (amoutStr.length() == 0 || amoutStr.isEmpty()) {
            amountField.setError("Please enter amount");
            // amount, quantity and location are each checked in turn, and each failing one
            // requests focus. Focus therefore ends on the last failing field. Example: with amount
            // and location both empty, both show errors and the cursor lands in the location
            // field.
            amountField.requestFocus();
            amount = null;
        } else {

            amount = amoutStr;
        }

        //  validate quantity
        String quantityStr = quantityField.getText().toString();
        if (quantityStr.length() == 0 || quantityStr.isEmpty()) {
            quantityField.setError("Please enter the quantity!");
            quantityField.requestFocus();
            quantity = null;
        } else {
            quantity = quantityStr;
        }
        //  validate location description
        String loc = locationDescField.getText().toString();
        if (loc.length() == 0 || loc.isEmpty()) {
            locationDescField.setError("Enter location description!");
            locationDescField.requestFocus();
            locationDesc = null;

        } else {
            locationDesc = loc;
        }
        // unitOfMeasure has no EditText to show an error on, so a missing unit is reported only
        // through a toast.
        if (unitOfMeasure.length() == 0 || unitOfMeasure == null || unitOfMeasure.isEmpty()) {
            Toast.makeText(appController.getActivity(), "Please choose Gallons or Litre", Toast.LENGTH_LONG).show();
        }
        // validate

        if (billData != null && !(billData.length() == 0) && !(billData.isEmpty()) &&
                fuelType != null && !(fuelType.length() == 0) && !(fuelType.isEmpty()) &&
                quantity != null && !(quantity.length() == 0) && !(quantity.isEmpty()) &&
                amount != null && !(amount.length() == 0) && !(amount.isEmpty()) &&
                locationDesc != null && !(locationDesc.length() == 0) && !(locationDesc.isEmpty()) &&
                unitOfMeasure != null && !(unitOfMeasure.length() == 0) && !(unitOfMeasure.isEmpty())) {
            // Saving happens only when all six values are present. Otherwise the general "Data
            // Missing!" toast is added to the field-specific messages already shown.
            saveForm();
        } else {
            Toast.makeText(appController.getActivity(), "Data Missing!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saving the form data into database
     */
    private void saveForm() {

        // Builds the purchase record. The fields validated in validateForm are combined with ids
        // from getData, the vin and odometer from loadVinAndOdometer, and coordinates read at this
        // moment.
        JSONObject jsonObject = new JSONObject();
        try {
            // Get the OBD or fused location latitude and longitude
            if (appController.isObdStreaming() && !(ObdStream.getLatitude().contains("-")) && !(ObdStream.getLongitude().contains("-"))) {
                latitude = ObdStream.getLatitude();
                longitude = ObdStream.getLongitude();
            } else {
                latitude = FusedLocationTracker.getLatitude();
                longitude = FusedLocationTracker.getLongitude();
            }

            jsonObject.put("companyId", companyId);
            jsonObject.put("userId", userId);
            jsonObject.put("vin", vin);
            // The trip number is read from EldHelper.statusText at the time of saving, not from
            // the tripNo field that getData set.
            jsonObject.put("tripNo", EldHelper.statusText);
            jsonObject.put("odometerReading", odometerReading);
            // The purchase time is the current epoch time in milliseconds, stored as a string. It
            // is not the date and time text shown on the form.
            jsonObject.put("dateTime", String.valueOf(Calendar.getInstance().getTimeInMillis()));
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
            jsonObject.put("fuelType", fuelType);
            jsonObject.put("gallonsLitres", quantity);
            jsonObject.put("unitOfMeasurement", unitOfMeasure);
            jsonObject.put("amount", amount);
            jsonObject.put("locDesc", locationDesc);
            jsonObject.put("bill", billData);


            FuelDatabaseHelper dbHelper = new FuelDatabaseHelper(appController);
            long insertId = dbHelper.saveFuelPurchase(jsonObject);
            // An insert id greater than zero counts as saved. Only then is the sync started and
            // the form cleared. On failure, the entered values stay so the driver can try again.
            if (insertId > 0) {
                appController.initiateSyncProcess();
                Toast.makeText(appController, "Saved Successfully!", Toast.LENGTH_LONG).show();
                clearForm();
            } else {
                Toast.makeText(appController, "Form not saved!", Toast.LENGTH_LONG).show();
            }

        } catch (JSONException e) {
            // A JSON error is only logged. The record is not saved and the form keeps its
            // contents.
            ErrorLogger.logError(e);
        }
    }

    /**
     * Creating all views and its events
     */
    private void createViews() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "createViews");

        // View containing the content
        contentView = findViewById(R.id.fuel_purchase_fullscreen_content);

        // Managing form  specific rules
        formRules = new ActivityHelper(this);

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "createViews");
    }

    /**
     * Setting the rules for Form
     */
    private void setRules() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "setRules");

        // Called from onWindowFocusChanged every time the window gains focus, not only once.
        formRules.setupDrawer();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "setRules");
    }

    private void addUnitButtons() {

        Log.i(EldHelper.logTag, "Entering " + className + " - " + "addItemToSpinner");
        final List<String> unitMeasures = new ArrayList<>();
        unitMeasures.add("Gallons");
        unitMeasures.add("Litres");
        LinearLayout ll = findViewById(R.id.spinner);
        // Clearing the container first means a repeated call replaces the unit buttons instead of
        // adding a second pair with the same ids.
        ll.removeAllViews();
        for (int i = 0; i < unitMeasures.size(); i++) {
            Button btnTag = new Button(this);
            // The list index is passed as the view id, so "Gallons" gets id 0 and "Litres" gets id
            // 1.
            btnTag = createUnitButton(btnTag, unitMeasures.get(i), i);
            ll.addView(btnTag);
        }
        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "addItemToSpinner");
    }

    /**
     * Tinting the icon of a toolbar menu item
     *
     * @param menuItem item in toolbar
     * @param color    color to use
     */
    public void tintMenuItem(MenuItem menuItem, int color) {
        Drawable drawable = menuItem.getIcon();
        if (drawable != null) {
            drawable.mutate();// Use this to tint only this icon instead of all icons that use this drawable
            // The color argument is a resource id, resolved here to a color value before the
            // filter is applied.
            drawable.setColorFilter(appController.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Fuel Types List
     */
    public void loadFuelTypes(ArrayList<JSONObject> fuelTypeLst) {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "getFuelTypeLst");
        // Replaces the list rather than appending to it, so a second load does not duplicate
        // entries.
        fuelTypes = new ArrayList<>();
        JSONObject jsonObject;
        for (int i = 0; i < fuelTypeLst.size(); i++) {
            jsonObject = fuelTypeLst.get(i);
            try {
                // An entry without a "fuelType" key is logged and skipped, and the rest still
                // load. Example: three objects where one lacks the key give a list of two types.
                String fuelType = jsonObject.getString("fuelType");
                fuelTypes.add(fuelType);
            } catch (JSONException e) {
                ErrorLogger.logError(e);
            }
        }
        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "getFuelTypeLst");
    }

    /**
     * Handling click event of Fuel Type text view
     *
     * @param view
     */
    public void fuelTypeOnClick(View view) {
        // The sync settings are refreshed before the dialog opens. They are refreshed again when
        // an item is picked.
        appController.getSyncSettings().refresh();
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "fuelTypeOnClick");

        showFuelTypeDialog();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "fuelTypeOnClick");
    }

    /**
     * Initialize timer task - to refresh location and time automatically
     */
    public void createRefreshTask() {

        // A TimerTask cannot be scheduled twice. For that reason startRefreshTimer builds a fresh
        // task through this method every time.
        refreshTask = new TimerTask() {
            public void run() {
                // The Timer runs this on its own background thread. Posting to handler moves the
                // view updates onto the main thread, where views may be changed.
                handler.post(new Runnable() {
                    public void run() {

                        Log.d(EldHelper.logTag, "Enter");
                        // set the latitude & longitude values to the text views
                        if (appController.isObdStreaming() && !(ObdStream.getLatitude().contains("-")) && !(ObdStream.getLongitude().contains("-"))) {
                            Log.d(EldHelper.logTag, "OBD: Lat: " + ObdStream.getLatitude() + "; Lon: " + ObdStream.getLongitude());
                            latitudeView.setText(ObdStream.getLatitude());
                            longitudeView.setText(ObdStream.getLongitude());
                        } else {
                            Log.d(EldHelper.logTag, "Fused: Lat: " + FusedLocationTracker.getLatitude() + "; Lon: " + FusedLocationTracker.getLongitude());
                            latitudeView.setText(FusedLocationTracker.getLatitude());
                            longitudeView.setText(FusedLocationTracker.getLongitude());
                        }
                        // Setting the Date and Time
                        dateView.setText(DateTimeUtils.formatCalendar(Calendar.getInstance(), "MM-dd-yyyy"));
                        timeView.setText(DateTimeUtils.formatCalendar(Calendar.getInstance(), "hh:mm aa"));

                        // Reloading here keeps vin and odometerReading current between saves. It
                        // also fills them in later if getData failed before reaching its own call.
                        loadVinAndOdometer();
                    }
                });
            }
        };
    }

    /**
     * Method to run the refresh task every 30 seconds
     */
    public void startRefreshTimer() {

        refreshTimer = new Timer();

        //Initialize the TimerTask's job
        createRefreshTask();

        //Execute task every 30 seconds to refresh location and time
        refreshTimer.schedule(refreshTask, 0, 30000);
    }

    /**
     * Method to stop the timer's tasks
     */
    public void stopRefreshTimer() {

        if (refreshTimer != null) {
            // After cancel the timer cannot be used again, which is why the field is set to null
            // and a new Timer is built on the next start.
            refreshTimer.purge();
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Read companyId and userId from appConfig
     */
    public void getData() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "getData");
        try {
            JSONObject appConfigObj = appController.getAppConfig();
            // getString throws when a key is missing. The catch below then skips the remaining
            // assignments and the vin and odometer load, leaving those values unset until a
            // refresh tick fills in the vin and odometer.
            userId = appConfigObj.getString("userId");
            companyId = appConfigObj.getString("companyId");
            tripNo = EldHelper.statusText;

            // Get vin and odometer readings
            loadVinAndOdometer();

        } catch (Exception e) {
            //Issue in parsing configuration
            ErrorLogger.logError(e);
        }
        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "getData");
    }

    /**
     * Get the values of VIN number and OdoMeter from OBD
     */
    public void loadVinAndOdometer() {

        // Get the VIN number
        String sVin;
        String vinNum = ObdStream.getVin();
        // A missing or empty VIN is stored as "-", so the record always gets a non-empty string.
        if (vinNum == null || (vinNum.length() == 0) || (vinNum.isEmpty())) {
            sVin = "-";
        } else {
            sVin = vinNum;
        }
        vin = sVin;

        // Get the OdoMeter
        String sOdometer;
        // The stream value "-1" counts as absent, and an absent value becomes "0". Example: "-1"
        // gives "" and then "0", while "12345" is kept as it is.
        String odometerStr = ObdStream.getRpm().equals("-1") ? "" : ObdStream.getRpm();
        if (odometerStr == null || (odometerStr.length() == 0) || (odometerStr.isEmpty())) {
            sOdometer = "0";
        } else {
            sOdometer = odometerStr;
        }
        odometerReading = sOdometer;

        Log.d(EldHelper.logTag, "Vin: " + vin + "; OdoMeter: " + odometerReading);
    }

    /**
     * When re-enter
     *
     * @param requestCode
     * @param data
     */
    @Override
    public void onActivityReenter(int requestCode, Intent data) {
        final String method = "onActivityReenter " + requestCode;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);
        super.onActivityReenter(requestCode, data);

        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);
    }

    /**
     * Shows the captured bill image
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onActivityResult");

        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for the 1888 request that carries extras is handled. A
        // cancelled capture leaves any earlier bill image in place.
        if (requestCode == 1888 && resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            // The camera returns its picture as a Bitmap under the "data" extra. Only that bitmap
            // is shown, and validateForm later encodes it from the ImageView.
            Bitmap bitmap = (Bitmap) data.getExtras().get("data");

            // Set bitmap to ImageView
            billImageView.setImageBitmap(bitmap);
        }

        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onActivityResult");

    }

    @Override
    public void onAttachedToWindow() {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onAttachedToWindow");

        super.onAttachedToWindow();
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onAttachedToWindow");

    }

    @Override
    public void onBackPressed() {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onBackPressed");

        // Back handling is left entirely to ActivityHelper. super.onBackPressed is not called
        // here.
        formRules.onBackPressed();
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onBackPressed");

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        final String method = "onConfigurationChanged " + newConfig;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);

        super.onConfigurationChanged(newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);

    }

    /**
     * Activity creation call
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "onCreate");

        setContentView(R.layout.activity_fuel_purchase);
        appController = (AppController) getApplication();

        appController.setActivity(this);

        // This local handler hides the field of the same name. It is used only for the one delayed
        // VIN check.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs one second after creation. onStart also calls startVinCheck immediately, so
                // the check is started twice during a normal launch.
                appController.getReconnectTimer().startVinCheck();
            }
        }, 1000);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar is hidden, so the inflated options menu is not shown in a visible
            // action bar here.
            actionBar.hide();
        }
        // The order matters: createViews sets contentView and formRules, getData loads ids and the
        // vin, declareViews finds the form views, and defineViews needs those views to set text
        // and listeners.
        createViews();
        getData();
        declareViews();
        defineViews();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "onCreate");

    }

    @Override
    public CharSequence onCreateDescription() {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onCreateDescription");

        CharSequence desc = super.onCreateDescription();
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onCreateDescription " + desc);

        return desc;
    }

    /**
     * Creating the menu
     *
     * @param menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.menu_dashboard, menu);

        // The menu is handed to AppController so it can be reached outside this activity.
        appController.setMenu(menu);

        // Visibility of the Unidentified Driving Records menu
        EventDbHandler dbHandler = new EventDbHandler(appController);
        // The unidentified driving records item is shown only when EventDbHandler reports a
        // matching diagnostic code.
        boolean isVisible = dbHandler.hasMatchingDiagnosticCode(false, "6");

        menu.findItem(R.id.dash_action_unidentified).setVisible(isVisible);

        // Both status items are tinted with the disabled toolbar color. tintMenuItem mutates each
        // icon, so other menus that share the drawable keep their color.
        tintMenuItem(menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
        tintMenuItem(menu.findItem(R.id.dash_action_unidentified), R.color.colorToolbarDisabled);

        appController.getConnectionStore().getDutyStatusStore().refreshCounts();

        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onCreateOptionsMenu");
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "onDestroy");

        super.onDestroy();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "onDestroy");
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onDetachedFromWindow");

        super.onDetachedFromWindow();
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onDetachedFromWindow");

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        final String method = "onMultiWindowModeChanged " + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);

        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);

    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        final String method = "onMultiWindowModeChanged " + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);

        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onOptionsItemSelected");

        boolean isSelected = super.onOptionsItemSelected(item);

        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onOptionsItemSelected");
        return isSelected;
    }

    @Override
    public void onPause() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "onPause");

        super.onPause();
        // App goes to the background
        stopRefreshTimer();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "onPause");

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        final String method = "onPictureInPictureModeChanged " + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);

        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        final String method = "onPictureInPictureModeChanged " + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);

        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);

    }

    /**
     * App body start to load
     *
     * @param savedInstanceState
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onPostCreate");

        // Trigger the initial hide of the system UI.
        restartHideUiTimer();
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onPostCreate");

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onPrepareOptionsMenu");

        boolean isPrepared = super.onPrepareOptionsMenu(menu);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onPrepareOptionsMenu");

        return isPrepared;
    }

    /**
     * App in background and it starts to show UI
     */
    @Override
    public void onRestart() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "onRestart");
        super.onRestart();
        // App in foreground
        stopRefreshTimer();
        startRefreshTimer();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "onRestart");

    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onRestoreInstanceState with bundle");

        super.onRestoreInstanceState(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onRestoreInstanceState with bundle");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onRestoreInstanceState with bundle and persistableBundle");

        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onRestoreInstanceState with bundle and persistableBundle");

    }

    @Override
    public void onResume() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "onResume");

        super.onResume();
        // App in foreground
        stopRefreshTimer();
        startRefreshTimer();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onSaveInstanceState with bundle");

        super.onSaveInstanceState(outState);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onSaveInstanceState with bundle");

    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onSaveInstanceState with bundle and persistableBundle");

        super.onSaveInstanceState(outState, outPersistentState);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onSaveInstanceState with bundle and persistableBundle");

    }

    @Override
    public void onStart() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "onStart");

        super.onStart();
        // The VIN check is started on every return to the visible state, in addition to the
        // delayed call made in onCreate.
        appController.getReconnectTimer().startVinCheck();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "onStart");

    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "onStop");

        super.onStop();
        // The OBD session is paused whenever this screen is no longer visible.
        appController.getObdSession().onPause();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "onStop");
    }

    @Override
    public void onTrimMemory(int level) {
        final String method = "onTrimMemory " + level;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);

        super.onTrimMemory(level);
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);

    }

    /**
     * Restart the hide UI timer
     */
    @Override
    public void onUserInteraction() {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onUserInteraction");

        super.onUserInteraction();
        // User touches the screen
        restartHideUiTimer();

        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onUserInteraction");

    }

    @Override
    public void onUserLeaveHint() {
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + "onUserLeaveHint");

        super.onUserLeaveHint();
        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + "onUserLeaveHint");

    }

    /**
     * Restart the hide UI timer
     *
     * @param hasFocus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        final String method = "onWindowFocusChanged " + hasFocus;
        Log.i(EldHelper.logTag, "Trans Entering " + className + " - " + method);

        super.onWindowFocusChanged(hasFocus);
        // Runs for both gaining and losing focus, because the window may show the system UI again
        // when focus changes.
        restartHideUiTimer();

        if (hasFocus) {
            setRules();

            // If the fuel types call is not happened earlier
            if (fuelTypes == null || fuelTypes.size() == 0) {
                FuelDatabaseHelper tsHelper = new FuelDatabaseHelper(appController);
                tsHelper.loadFuelTypes(this);
            }

        }

        Log.i(EldHelper.logTag, "Trans Exiting " + className + " - " + method);

    }

    /**
     * Declaring view i.e onCreate
     */
    public void declareViews() {

        Log.i(EldHelper.logTag, "Entering " + className + " - " + "declareViews");
        // Get the Date view
        dateView = findViewById(R.id.tv_date);
        // Get the Time view
        timeView = findViewById(R.id.tv_time);

        // Get the latitude value
        latitudeView = findViewById(R.id.tv_lat);
        // Get the longitude value
        longitudeView = findViewById(R.id.tv_lon);

        fuelTypeView = findViewById(R.id.tv_fuel_type);
        quantityField = findViewById(R.id.et_quantity);
        amountField = findViewById(R.id.et_amount);
        captureView = findViewById(R.id.tv_capture);
        billImageView = findViewById(R.id.iv_bill);
        saveButton = findViewById(R.id.btn_save);
        locationDescField = findViewById(R.id.et_location_desc);

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "declareViews");
    }

    /**
     * Defining view i.e onCreate
     */
    public void defineViews() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "defineViews");

        // Records the creation time. clearForm sets it back to null after a save.
        createdTime = String.valueOf(Calendar.getInstance().getTime());
        // Shows the date and time at once. The refresh timer overwrites both on each tick.
        dateView.setText(DateTimeUtils.formatCalendar(Calendar.getInstance(), "MM-dd-yyyy"));
        timeView.setText(DateTimeUtils.formatCalendar(Calendar.getInstance(), "hh:mm aa"));
        captureView.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        billImageView.setOnClickListener(clickListener);
        // Unit buttons are added last so they can use unitClickListener, which is already set up
        // as a field.
        addUnitButtons();

        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "defineViews");
    }

    /**
     * Shows the fuel type selection dialog
     */
    public void showFuelTypeDialog() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "fuelTypeListAdapter");
        // The dialog is built on the activity held by AppController, which onCreate set to this
        // activity.
        final Dialog dialog = new Dialog(appController.getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_fuel_type);
        // Clearing the dim flag leaves the form visible at full brightness behind the dialog.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        ListView fuelTypeList = (ListView) dialog.findViewById(R.id.fuel_type_list_view);
        TextView errorView = (TextView) dialog.findViewById(R.id.tv_err);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // With types available, the list replaces the error view. With none, the else branch shows
        // only the error text in a full-width window.
        if (fuelTypes.size() != 0) {
            errorView.setVisibility(View.GONE);
            fuelTypeList.setVisibility(View.VISIBLE);
            StringListAdapter adapter = new StringListAdapter(appController.getActivity(), fuelTypes);
            fuelTypeList.setAdapter(adapter);

            fuelTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    appController.getSyncSettings().refresh();
                    // The chosen type is read from the tapped row's text view, not looked up by
                    // position in fuelTypes.
                    String fuelTypeStr = ((TextView) view.findViewById(R.id.list_view_text)).getText().toString();
                    // The dialog is dismissed and the text view updated. validateForm later reads
                    // the fuel type from this text.
                    dialog.dismiss();
                    fuelTypeView.setText(fuelTypeStr);
                }
            });
        } else {
            // When there are no fuel types available
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // The window's current attributes are copied before the width is widened, so its other
            // settings are kept.
            params.copyFrom(dialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.gravity = Gravity.CENTER;
            dialog.getWindow().setAttributes(params);
            errorView.setVisibility(View.VISIBLE);
            fuelTypeList.setVisibility(View.GONE);
        }
        dialog.show();
        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "fuelTypeListAdapter");
    }

    /**
     * Once form is saved clear the form data
     */
    public void clearForm() {
        Log.i(EldHelper.logTag, "Entering " + className + " - " + "clearForm");
        //  clear Fuel type
        fuelTypeView.setText("");
        //  clear quantity
        quantityField.setText("");
        // Resets both unit buttons to the unselected look. This must match the ids 0 and 1
        // assigned in addUnitButtons.
        for (int j = 0; j < 2; j++) { //your buttons array size
            Button b = findViewById(j);
            b.setBackground(getResources().getDrawable(R.drawable.rounded_button, getTheme()));
        }

        //  clear location description
        locationDescField.setText("");
        // Going back to the empty string makes validateForm ask for a unit again on the next save.
        unitOfMeasure = "";
        //  clear amount
        amountField.setText("");
        // clear bill image
        billImageView.setImageDrawable(null);

        // Nulling the members keeps the next save from reusing the previous purchase's values (the
        // bill in particular, which validateForm reads only while an image is shown).
        billData = null;
        amount = null;
        fuelType = null;
        quantity = null;
        locationDesc = null;
        createdTime = null;
        Log.i(EldHelper.logTag, "Exiting " + className + " - " + "clearForm");
    }

    /**
     * Schedules a call to hide()
     */
    public void hideSystemUiDelayed() {
        // Delay hiding the system UI
        uiHandler.postDelayed(hideSystemUiRunnable, 100);
    }

    /**
     * Cancels any pending hide schedule and schedules a new one.
     */
    public void restartHideUiTimer() {
        // Removing the pending first stage before posting a new one lets repeated touches delay
        // the hide instead of stacking extra hides.
        uiHandler.removeCallbacks(scheduleHideRunnable);
        uiHandler.postDelayed(scheduleHideRunnable, 100);
    }
}
