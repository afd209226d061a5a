/*
 * Exercises the record screens end to end. Each test resets AppRunner.server, empties the OBD feed
 * and the static DvirFormAdapter.forms list, grants fine location and logs in, then opens screens
 * through the drawer's menu. Helpers fill a DVIR or a load sheet, start a trip and poll either the
 * server's stored pushes or the truckTaxEld tables. Assertions compare the stored rows, printed as
 * pipe-joined columns, with what was pushed. Fuel purchases need a load added and its trip started
 * first; without a trip the app sends the driver to the load list.
 */
package com.zenvirio.trucktax.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.design.widget.NavigationView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.galrobex.trucktax.obd.ObdStream;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.stubs.server.EldServerStub;
import com.zenvirio.trucktax.eld.activity.FullImageActivity;
import com.zenvirio.trucktax.eld.activity.LoadSheetActivity;

import com.zenvirio.trucktax.eld.adapter.DvirFormAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Records, driven from the app's start logged in as jsmith: DVIR inspections signed through
 * CaptureSignature, fuel purchases with a bill photo, load sheets and trips; and the refusals the
 * code checks on those screens.
 */
@RunWith(AppRunner.class)
public class RecordJobsTest {
    /**
     * A shorter name for AppRunner.server, whose stored pushes most tests read.
     */
    private static final EldServerStub server = AppRunner.server;
    private AppDriver driver;

    @Before
    public void logIn() throws Exception {
        server.reset();
        AppDriver.newProcess();
        // An empty OBD feed keeps the VIN and odometer of an earlier test out of this one.
        ObdStream.setData(new ArrayList<>());
        // forms is static and outlives the previous test within the same JVM, so it is emptied
        // here.
        DvirFormAdapter.forms.clear();
        // Fine location is granted before login, so screens that read the position do not ask for
        // it.
        shadowOf(AppDriver.app()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        driver = AppDriver.startLoggedIn("jsmith", "Truck2024");
    }

    /** Taps an item of the side menu (the drawer's NavigationView). */
    private void open(int navItem) {
        ((NavigationView) driver.view("nav_view")).getMenu().performIdentifierAction(navItem, 0);
        // Runs the queued menu action, then gives the new screen 1.5 s to settle.
        driver.idle().waitMs(1500);
    }

    /**
     * Each row's columns are joined with "|"; StringBuilder prints a null column as "null".
     */
    private static List<String> rows(String sql) {
        List<String> out = new ArrayList<>();
        SQLiteDatabase db = AppDriver.app().openOrCreateDatabase("truckTaxEld", 0, null);
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    row.append(i == 0 ? "" : "|").append(c.getString(i));
                }
                out.add(row.toString());
            }
        }
        return out;
    }

    /**
     * Polls up to 200 steps of 100 ms, then asserts the exact count, so extra pushes also fail.
     */
    private void waitForStored(String kind, int count) {
        for (int i = 0; i < 200 && server.stored(kind).size() < count; i++) {
            driver.waitMs(100);
        }
        assertEquals(kind, count, server.stored(kind).size());
    }

    /** Opens the date picker on the view and accepts the date it offers (today). */
    private void pickDate(String id) {
        // Accepts the date the picker offers by pressing the positive button of the latest dialog.
        driver.click(id);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.idle();
    }

    // ---- DVIR

    /** From the DVIR list: truck T-101, missing-dates notice passed, form filled with the given boxes, signed. */
    private void fillDvir(String tripBox, String defectBox, boolean pickDate) {
        // Entering a truck number and pressing the pre/post button raises a notice of missing
        // dates, which has to be dismissed before filling the form.
        driver.type("et_truck_no", "T-101").click("btn_pre_post");
        assertTrue(driver.screen(), driver.screen().contains("You have not entered DVIR for the following date(s)"));
        driver.click("btn_server_err_ok");
        driver.click(tripBox);
        if (defectBox != null) {
            driver.click(defectBox);
        }
        driver.type("et_remarks", "Brakes checked").type("et_trailer_no", "TR-9").type("et_odo_mtr", "100");
        if (pickDate) {
            pickDate("tv_date_value");
        }
        driver.click("btn_driver_sign");
        assertEquals("CaptureSignature", driver.current().getClass().getSimpleName());
        driver.click("signature_pad").click("signature_save");
        // The signature comes back to the form as the drawable of iv_driver_sign.
        assertNotNull("signature image returned", ((ImageView) driver.view("iv_driver_sign")).getDrawable());
    }

    @Test
    public void dvirPreTripAndPostTripAreSignedStoredAndPushed() {
        // The position is set before opening DVIR, so the form records its latitude and longitude.
        driver.location(41.525, -88.0817);
        open(R.id.nav_dvir);
        fillDvir("cb_pre_trip", "cb_satisfactory", true);
        GridView accessories = (GridView) driver.view("gd_accessories");
        ((CheckBox) accessories.getChildAt(1).findViewById(R.id.dvir_adapter_accessories_checkbox)).performClick();
        driver.click("btn_submit").waitMs(1000);

        assertTrue(driver.screen(), driver.screen().contains("DVIR List") && driver.screen().contains("pre-trip"));
        // The odometer typed as 100 is stored as 160.93, that is 100 miles in kilometres.
        assertEquals(Arrays.asList("pre-trip|T-101|TR-9|Brakes checked|2|Brakes|160.93|41.525|-88.0817"),
                rows("SELECT trip_type, truck_no, trailer_no, remarks, defect_status, accessories_name, odometer_reading, latitude, longitude FROM dvir_form"));
        waitForStored(EldServerStub.DVIRS, 1);
        Map<String, Object> pushed = server.stored(EldServerStub.DVIRS).get(0);
        assertEquals("T-101", pushed.get("truckNo"));
        assertEquals("pre-trip", pushed.get("tripType"));
        // "iVBOR" is how the PNG signature starts once Base64-encoded.
        assertTrue("signature PNG pushed", String.valueOf(pushed.get("driverSignature")).startsWith("iVBOR"));
        assertEquals(rows("SELECT dvir_date FROM dvir_form").get(0), pushed.get("dvirDate"));

        fillDvir("cb_post_trip", "cb_need_not_crt", true); // same day as the pre-trip: accepted
        driver.click("btn_submit").waitMs(1000);
        // Descending order puts pre-trip before post-trip.
        assertEquals(Arrays.asList("pre-trip|2", "post-trip|0"), rows("SELECT trip_type, defect_status FROM dvir_form ORDER BY trip_type DESC"));
        waitForStored(EldServerStub.DVIRS, 2);
    }

    @Test
    public void dvirRefusesFormWithoutDatePostTripWithoutPreTripAndFormWithoutDefectStatus() {
        // Refusals are checked in the order the form raises them: date, then missing pre-trip,
        // then defect status.
        open(R.id.nav_dvir);
        fillDvir("cb_post_trip", "cb_corrected", false);
        driver.click("btn_submit");
        assertTrue(driver.screen(), driver.screen().contains("Choose DVIR Date"));

        pickDate("tv_date_value");
        driver.click("btn_submit");
        assertTrue(driver.screen(), driver.screen().contains("You have not entered PreTrip"));
        driver.click("btn_server_err_ok");

        driver.click("cb_pre_trip").click("cb_corrected"); // pre-trip now, and the defect box unticked
        driver.click("btn_submit");
        assertTrue(driver.screen(), driver.screen().contains("Please check the defect status"));

        // None of the refused forms is stored, and none is pushed even after waiting a second.
        assertEquals(0, rows("SELECT * FROM dvir_form").size());
        driver.waitMs(1000);
        assertEquals(0, server.stored(EldServerStub.DVIRS).size());
    }

    // ---- Load sheets and trips

    /** Adds load L-100 (Illinois to Indiana, single, co-driver Maria Garcia) from the load list. */
    private void addLoad() {
        // item("trp_sht_lv", n) picks the nth entry of the picker list; per the expected row, 12
        // and 13 give Illinois and Indiana, and 1 gives Single.
        driver.click("load_sheet_add");
        driver.type("load_sheet_form_seq", "L-100").type("load_sheet_form_trailer", "TR-9")
                .type("load_sheet_form_origin_city", "Joliet").type("load_sheet_form_destination_city", "Gary")
                .type("load_sheet_form_con_bl", "BL-1").type("load_sheet_form_odometer", "100");
        pickDate("load_sheet_form_date");
        driver.click("load_sheet_form_origin_state").item("trp_sht_lv", 12);
        driver.click("load_sheet_form_destination_state").item("trp_sht_lv", 13);
        driver.click("load_sheet_form_v_type").item("trp_sht_lv", 1);
        driver.click("load_sheet_form_co_driver").item("trp_sht_lv", 0);
        driver.click("load_sheet_form_save");
    }

    /** Starts the first load's trip from the list still shown, once the push has given the load its server id. */
    private void startTrip() {
        // Waits for the push to be stored before the sync status changes.
        waitForStored(EldServerStub.LOAD_SHEETS, 1);
        waitForRows("SELECT sync_status FROM load_sheet", "complete"); // written once the stand-in's reply is in
        // Tapping the first load offers to start its trip.
        driver.item("load_sheet_list", 0);
        assertTrue(driver.screen(), driver.screen().contains("Do you wish to start the trip?"));
        driver.click("load_action_yes");
    }

    @Test
    public void loadIsAddedSyncedAndItsTripStartedAndClosed() {
        open(R.id.nav_load_sheet);
        // Saving an empty form shows the error text.
        driver.click("load_sheet_add").click("load_sheet_form_save");
        assertTrue("empty form refused", driver.view("load_sheet_error_text").isShown());
        driver.type("load_sheet_form_odometer", "").click("load_sheet_form_save");
        // An emptied odometer is refused through the field's error rather than the error text.
        assertTrue("cleared odometer refused", ((EditText) driver.view("load_sheet_form_odometer")).getError() != null);
        assertEquals(0, rows("SELECT * FROM load_sheet").size());
        // Leaves the form without saving, so the load list is shown again.
        driver.back();

        addLoad();
        assertTrue(driver.screen(), driver.screen().contains("Load Details List") && driver.screen().contains("L-100"));
        assertEquals(Arrays.asList("L-100|TR-9|160.93|Illinois|Indiana|Single|1001,1002"),
                rows("SELECT load_no, trailer_no, odometer_reading, origin_state, destination_state, vehicle_type, co_drivers FROM load_sheet"));
        startTrip();
        assertEquals(Arrays.asList("start"), rows("SELECT trip_status FROM load_sheet"));
        waitForPushed("startDate");

        driver.item("load_sheet_list", 0);
        assertTrue(driver.screen(), driver.screen().contains("Do you wish to close the Current Trip - L-100?"));
        driver.click("load_action_yes");
        // waitForRows returns the rows it last read, so on a timeout the mismatch shows what was
        // found.
        assertEquals(Arrays.asList("closed|complete"), waitForRows("SELECT trip_status, sync_status FROM load_sheet", "closed|complete"));
        assertTrue(driver.screen(), driver.screen().contains("No records"));
        waitForPushed("endDate");
        // Starting and closing the trip updates the single stored load sheet rather than adding
        // new entries.
        assertEquals(1, server.stored(EldServerStub.LOAD_SHEETS).size());
        assertEquals("L-100", server.stored(EldServerStub.LOAD_SHEETS).get(0).get("loadNumber"));
    }

    private void waitForPushed(String loadKey) {
        // Polls the first stored load sheet for the key the trip step adds, such as startDate or
        // endDate.
        for (int i = 0; i < 200 && !server.stored(EldServerStub.LOAD_SHEETS).get(0).containsKey(loadKey); i++) {
            driver.waitMs(100);
        }
        assertTrue(loadKey + " pushed", server.stored(EldServerStub.LOAD_SHEETS).get(0).containsKey(loadKey));
    }

    private List<String> waitForRows(String sql, String expected) {
        // Gives up after 200 steps of 100 ms and returns the rows regardless; callers decide what
        // counts as failure.
        for (int i = 0; i < 200 && !rows(sql).contains(expected); i++) {
            driver.waitMs(100);
        }
        return rows(sql);
    }

    @Test
    public void dashboardSendsDriverWithNoTripToLoadSheetWhenCompanyMandatesTrips() throws Exception {
        ((AppController) AppDriver.app()).getAppConfig().put("tripMandate", true);
        open(R.id.nav_dvir);
        open(R.id.nav_dashboard);
        assertTrue(driver.current() instanceof LoadSheetActivity);
        assertTrue(driver.screen(), driver.screen().contains("There is no trip chosen. Please choose a trip to start it."));
    }

    // ---- Fuel purchase

    private void takeBillPhoto() {
        // photo() supplies the camera result for the bill.
        driver.click("tv_capture").photo();
    }

    @Test
    public void fuelPurchaseWithBillPhotoIsStoredWithVinOdometerPositionAndPushed() {
        // Nineteen OBD fields; per the expected row, index 1 carries the VIN and index 4 the
        // odometer.
        ArrayList<String> obd = new ArrayList<>(Arrays.asList("0", "1FUJGLDR9CLBP8834", "", "0", "20450.5", "", "", "", "", "", "", "", "", "", "", "", "", "", ""));

        open(R.id.nav_load_sheet);
        addLoad();
        startTrip();
        open(R.id.nav_dashboard); // the dashboard follows the position
        driver.location(41.525, -88.0817);
        // The OBD feed is set just before the fuel screen opens, so that screen reads this VIN and
        // odometer.
        ObdStream.setData(obd);
        open(R.id.nav_fuel);
        assertEquals("FuelPurchaseActivity", driver.current().getClass().getSimpleName());

        // With no bill taken, tapping the image opens no zoom screen.
        driver.click("iv_bill"); // no bill yet: nothing to zoom
        assertEquals("FuelPurchaseActivity", driver.current().getClass().getSimpleName());
        takeBillPhoto();
        driver.click("iv_bill");
        assertTrue(driver.current() instanceof FullImageActivity);
        assertNotNull(((ImageView) driver.view("full_image_view")).getDrawable());
        driver.click("close_img_btn");

        driver.click("tv_fuel_type").item("fuel_type_list_view", 0);
        driver.current().findViewById(1).performClick(); // unit buttons: 0 Gallons, 1 Litres
        driver.type("et_quantity", "150").type("et_amount", "180.50").type("et_location_desc", "Pilot, Joliet");
        driver.click("btn_save");
        assertEquals("Saved Successfully!", ShadowToast.getTextOfLatestToast());

        // trip_no holds the load number of the trip started above.
        assertEquals(Arrays.asList("Diesel|150|Litres|180.50|Pilot, Joliet|1FUJGLDR9CLBP8834|20450.5|41.525|-88.0817|L-100"),
                rows("SELECT fuel_type, gallons_litres_filled, unit_of_measurement, amount, location_description, vin_no, odometer_reading, latitude, longitude, trip_no FROM fuel_purchase"));
        waitForStored(EldServerStub.FUEL_PURCHASES, 1);
        Map<String, Object> pushed = server.stored(EldServerStub.FUEL_PURCHASES).get(0);
        assertEquals("1FUJGLDR9CLBP8834", pushed.get("vin"));
        // Values are pushed as strings.
        assertEquals("20450.5", pushed.get("odometerReading"));
        assertEquals("41.525", pushed.get("latitude"));
        assertTrue("bill PNG pushed", String.valueOf(pushed.get("bill")).startsWith("iVBOR"));
    }

    @Test
    public void fuelPurchaseNeedsATripAndEveryField() {
        open(R.id.nav_fuel);
        // Without a started trip the fuel menu lands on the load list with a notice.
        assertTrue(driver.current() instanceof LoadSheetActivity);
        assertTrue(driver.screen(), driver.screen().contains("A trip has to be chosen in order to proceed with Fuel Purchase screen."));
        driver.click("dialog_ok");

        addLoad();
        startTrip();
        open(R.id.nav_fuel);
        driver.click("tv_fuel_type").item("fuel_type_list_view", 0);
        // Picks Gallons.
        driver.current().findViewById(0).performClick();
        driver.type("et_quantity", "40").type("et_amount", "99").type("et_location_desc", "Pilot");
        driver.click("btn_save"); // no bill
        // Saving without a bill photo is refused.
        assertEquals("Data Missing!", ShadowToast.getTextOfLatestToast());
        takeBillPhoto();
        driver.type("et_amount", ""); // the amount typed before is emptied
        driver.click("btn_save");
        assertEquals("Data Missing!", ShadowToast.getTextOfLatestToast());
        // Neither refused save stored a row.
        assertEquals(0, rows("SELECT * FROM fuel_purchase").size());
    }
}
