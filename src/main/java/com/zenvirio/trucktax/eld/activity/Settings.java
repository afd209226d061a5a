/*
 * Runs a settings screen with two collapsible sections: one lists sync counts per data table, and
 * the other clears chosen sets of local data. Header clicks go through showSettings, which uses
 * hideOpenSection and the currentSection field to keep at most one section open and to collapse a
 * section that is clicked a second time. Clearing starts in clearData, goes through the
 * confirmation dialog built by showClearDataWarning, then runs a timed progress bar alongside
 * startClearData, which reads the four checkboxes again and may sign the user out. The
 * unidentified flag comes from the starting intent in onCreate; it swaps the drawer menu and
 * suppresses that sign-out. A Handler re-hides the system bars after each user interaction.
 */
package com.zenvirio.trucktax.eld.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.DvirDbHelper;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.database.GpsTrackingHelper;
import com.zenvirio.trucktax.eld.database.LoadSheetDbHelper;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Settings extends AppCompatActivity {

    private final String screenName;

    /**
     * Handler used to post the delayed system UI hiding.
     */
    private final Handler handler;

    /**
     * Set from getApplication() in onCreate; supplies the dialog shell, the main-thread handler,
     * the sync, reconnect and OBD services, and the current-activity slot used by the focus check.
     */
    private AppController appController;

    /**
     * Row views for the sync table, one slot per row index, inflated on first display and reused
     * on later openings; slot 3 stays null while the fuel-tax row is disabled.
     */
    private LinearLayout[] dataSyncRows;

    /**
     * Helper used for sign-out, back navigation and window focus handling
     */
    private ActivityHelper clearDataController;

    /**
     * Keep track of section open/false status
     * NONE = 0, DATA_SYNC = 1, CLEAR_DATA = 2
     */
    private int currentSection;

    /**
     * Flag to determine unidentified status
     */
    private boolean unidentified;

    {
        screenName = "Settings";
        handler = new Handler();
        currentSection = 0;
        unidentified = false;
        // Five slots match the 0 to 4 loop in showDataSyncList.
        dataSyncRows = new LinearLayout[5];
    }

    /**
     * Runnable to hide system UI(i.e. status and navigation bar).
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            // Immersive sticky mode lets a swipe show the bars briefly and then hides them again
            // by itself. The layout-stable and hide-navigation layout flags keep the content from
            // resizing when the bars come and go.
            getWindow().getDecorView().setSystemUiVisibility((View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY));
        }
    };

    /**
     * Runnable to trigger hide navigation  runnable after delay
     */
    private final Runnable hideSystemUiDelayedRunnable = new Runnable() {
        @Override
        public void run() {
            // This adds a second 100 ms delay, so one call to scheduleHideSystemUi hides the bars
            // about 200 ms later.
            postHideSystemUi();
        }
    };

    /**
     * Dialog to warn user about the data clearing process
     *
     * @param boxesChecked boolean flag to see which checkboxes are checked
     */
    private void showClearDataWarning(boolean... boxesChecked) {

        Log.i(EldHelper.logTag, "Entering Settings - showWarning");

        // Labels shown in the dialog list, added in checkbox order: event logs, DVIR, load sheets,
        // GPS.
        ArrayList<String> warningItems = new ArrayList<>();
        int clearItemsCount = 0;
        String additionalWarningLine = "";
        // A single true argument leaves the list empty and adds no extra line. clearData always
        // passes four flags, so it takes the else branch.
        if (boxesChecked.length == 1 && boxesChecked[0]) {
            Log.i(EldHelper.logTag, "Settings - showWarning");
        } else {
            Log.i(EldHelper.logTag, "Entering Settings - showWarning");
            if (boxesChecked[0]) {
                warningItems.add("Event Logs");
                additionalWarningLine += "";
                // Unidentified mode never signs out in startClearData, so the sign-out notice is
                // added only for an identified driver.
                if (!unidentified) {
                    additionalWarningLine += "Since you are about to clear your event logs, you will be signed out from the app.";
                }
                // Each checked set adds one to the count, which sets the length of the progress
                // run below.
                clearItemsCount++;
            }
            if (boxesChecked[1]) {
                warningItems.add("DVIR entries");
                clearItemsCount++;
            }
            if (boxesChecked[2]) {
                warningItems.add("Load Sheets");
                clearItemsCount++;
            }
            if (boxesChecked[3]) {
                warningItems.add("GPS Track Logs");
                clearItemsCount++;
            }
        }

        // Reuses the shared "info" dialog shell from the sync settings and replaces its body with
        // the clear-data layout.
        final Dialog clearDialog = appController.getSyncSettings().createDialog("info");
        ((TextView) clearDialog.findViewById(R.id.pop_header_text)).setText(R.string.close_application);
        ((RelativeLayout) clearDialog.findViewById(R.id.pop_body)).removeAllViews();

        // The pop body is passed only for layout parameters (attach is false). The view is added
        // near the end, once both buttons have listeners.
        View bodyView = LayoutInflater.from(Settings.this).inflate(R.layout.dialog_warn_clear_data, (ViewGroup) clearDialog.findViewById(R.id.pop_body), false);
        ((ListView) bodyView.findViewById(R.id.warn_clear_data_list)).setAdapter(new ArrayAdapter<>(Settings.this, android.R.layout.simple_list_item_1, android.R.id.text1, warningItems));

        // If no event logs are checked, or the screen is in unidentified mode, the line stays
        // empty and the extra warning stays hidden.
        if (additionalWarningLine.length() > 1) {
            TextView warningText = (TextView) bodyView.findViewById(R.id.warn_clear_data_additional_warning);
            warningText.setText(additionalWarningLine);
            warningText.setVisibility(View.VISIBLE);
        }

        // Cancel also hides the progress overlay that clearData made visible, so the screen
        // accepts input again.
        bodyView.findViewById(R.id.clear_data_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearDialog.isShowing()) {
                    clearDialog.dismiss();
                }
                findViewById(R.id.settings_clear_data_progress_layout).setVisibility(View.GONE);
            }
        });

        // Final copy of the count so that the click listener and the timer task can capture it.
        final int selectedCount = clearItemsCount;
        bodyView.findViewById(R.id.clear_data_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clearDialog.isShowing()) {
                    clearDialog.dismiss();
                }

                final ProgressBar bar = ((ProgressBar) Settings.this.findViewById(R.id.settings_clear_data_progress));
                bar.setIndeterminate(false);
                // The bar runs at 100 units per selected set; for example, two sets give a max of
                // 200.
                bar.setMax(selectedCount * 100);
                bar.setProgress(0);
                final long then = System.currentTimeMillis();
                // java.util.Timer runs the task on its own background thread, here every 10 ms
                // starting at once.
                final Timer progressTimer = new Timer();

                progressTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The run ends once selectedCount seconds have passed. For two sets that
                        // is after 2000 ms, by which time about 200 one-unit ticks have filled the
                        // max of 200. With nothing selected, the check passes as soon as any
                        // millisecond has elapsed.
                        if ((System.currentTimeMillis() - then) > (selectedCount * 1000L)) {
                            // The reset is posted to the main handler because view changes must
                            // happen on the UI thread, not the timer thread. It hides the overlay
                            // and unchecks all four boxes.
                            appController.getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    bar.setIndeterminate(true);
                                    findViewById(R.id.settings_clear_data_progress_layout).setVisibility(View.GONE);
                                    ((CheckBox) findViewById(R.id.clear_event_checkbox)).setChecked(false);
                                    ((CheckBox) findViewById(R.id.clear_dvir_checkbox)).setChecked(false);
                                    ((CheckBox) findViewById(R.id.clear_load_checkbox)).setChecked(false);
                                    ((CheckBox) findViewById(R.id.clear_gps_checkbox)).setChecked(false);
                                }
                            });
                            // Cancelling stops later runs; the increment below still runs once on
                            // this final pass.
                            progressTimer.cancel();
                        }
                        bar.setProgress(bar.getProgress() + 1);
                    }
                }, 0L, 10L);

                // Runs on the UI thread right after the timer is scheduled. Bar progress depends
                // only on elapsed time, not on how far the clearing has got.
                startClearData();
            }
        });
        ((RelativeLayout) clearDialog.findViewById(R.id.pop_body)).addView(bodyView);

        // The dialog is shown only when the activity registered with appController has window
        // focus.
        if (appController.getActivity().hasWindowFocus()) {
            clearDialog.show();
        }
        Log.i(EldHelper.logTag, "Exiting Settings - showWarning");
    }

    /**
     * Hides the Opened Settings Option Frame
     * when another Settings Frame is clicked by the user.
     *
     * @param clickedSection clicked settings frame view
     * @return boolean flag to describe if the click action should be
     * registered or not.
     */
    private boolean hideOpenSection(View clickedSection) {
        Log.i(EldHelper.logTag, "Entering Settings - hideSettings");

        // True means the clicked header belongs to the section that was open, so showSettings only
        // closes it.
        boolean stopFurtherExecution = false;

        // With currentSection 0 no case matches, so nothing is hidden when no section is open.
        switch (currentSection) {
            case 1:
                hideDataSync();
                if (clickedSection.getId() == R.id.settings_data_sync) {
                    stopFurtherExecution = true;
                }
                break;
            case 2:
                hideClearData();
                if (clickedSection.getId() == R.id.settings_clear_data) {
                    stopFurtherExecution = true;
                }
                break;
        }
        Log.i(EldHelper.logTag, "Exiting Settings - hideSettings");
        return stopFurtherExecution;
    }

    /**
     * Hides the clear data frame contents
     */
    private void hideClearData() {
        Log.i(EldHelper.logTag, "Entering Settings - hideClearData");
        // Deselecting the icon matters, because showSettings reads the icon's selected state to
        // decide whether to open or close the section.
        findViewById(R.id.settings_clear_data_list).setVisibility(View.GONE);
        findViewById(R.id.settings_clear_data_icon).setSelected(false);
        Log.i(EldHelper.logTag, "Exiting Settings - hideClearData");
    }

    /**
     * Hides the data sync frame contents
     */
    private void hideDataSync() {
        Log.i(EldHelper.logTag, "Entering Settings - hideDataSync");
        // Same pattern as hideClearData: hiding the list and deselecting the icon together keep
        // the open state readable from the icon.
        findViewById(R.id.settings_data_sync_list).setVisibility(View.GONE);
        findViewById(R.id.settings_data_sync_icon).setSelected(false);
        Log.i(EldHelper.logTag, "Exiting Settings - hideDataSync");
    }

    /**
     * Initiates the data clearing task
     */
    private void startClearData() {
        Log.i(EldHelper.logTag, "Entering Settings - startClearData");

        // Checkbox states are read again at confirmation time, in the same order that
        // showClearDataWarning uses: event, DVIR, load sheet, GPS.
        final boolean[] boxesChecked = new boolean[]{
                ((CheckBox) findViewById(R.id.clear_event_checkbox)).isChecked(),
                ((CheckBox) findViewById(R.id.clear_dvir_checkbox)).isChecked(),
                ((CheckBox) findViewById(R.id.clear_load_checkbox)).isChecked(),
                ((CheckBox) findViewById(R.id.clear_gps_checkbox)).isChecked()
        };

        if (boxesChecked[1]) {
            new DvirDbHelper(appController).clearAllDvirData();
        }

        if (boxesChecked[2]) {
            new LoadSheetDbHelper(appController).clearAllLoadSheetData();
        }

        if (boxesChecked[3]) {
            // GPS data goes through deleteOldRecords with an argument of 1, not through a
            // clear-all call like the other sets.
            new GpsTrackingHelper(appController).deleteOldRecords(1);
        }

        // Event data is cleared last because a successful clear can sign the user out. Logout
        // happens only when clearAllEventData returns true and the screen is not in unidentified
        // mode.
        if (boxesChecked[0]) {
            if (new EventDbHandler(appController).clearAllEventData()) {
                if (!unidentified) {
                    clearDataController.logout(false);
                }
            }
        }

        Log.i(EldHelper.logTag, "Exiting Settings - startClearData");
    }

    /**
     * Change menu icon color
     *
     * @param item      menu to change
     * @param colorCode int corresponding with color code name
     */
    public void tintMenuIcon(MenuItem item, int colorCode) {
        Drawable normalDrawable = item.getIcon();
        // Menu items without an icon are left unchanged.
        if (normalDrawable != null) {
            // mutate gives this drawable its own state, so the color filter does not spread to
            // other uses of the same icon resource.
            normalDrawable.mutate();
            normalDrawable.setColorFilter(appController.getResources().getColor(colorCode), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Click action for the clear data action button
     *
     * @param clickedButton view for clicked button
     */
    public void clearData(View clickedButton) {
        Log.i(EldHelper.logTag, "Entering Settings - clearData");
        // The overlay appears before the dialog. It stays until Cancel is pressed or the progress
        // timer finishes.
        findViewById(R.id.settings_clear_data_progress_layout).setVisibility(View.VISIBLE);
        // The index checks in showClearDataWarning rely on this argument order: event, DVIR, load
        // sheet, GPS.
        showClearDataWarning(((CheckBox) findViewById(R.id.clear_event_checkbox)).isChecked(),
                ((CheckBox) findViewById(R.id.clear_dvir_checkbox)).isChecked(),
                ((CheckBox) findViewById(R.id.clear_load_checkbox)).isChecked(),
                ((CheckBox) findViewById(R.id.clear_gps_checkbox)).isChecked()
        );
        Log.i(EldHelper.logTag, "Exiting  Settings - clearData");
    }

    /**
     * Click action for clear data progress layout
     *
     * @param clickedLayout view for clicked layout
     */
    public void clearDataProgress(View clickedLayout) {
        // Clicking the overlay only shows a notice; it neither stops nor speeds up the clear.
        Toast.makeText(Settings.this, "Clearing data. Please wait...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Schedules a call to hide the system UI in 100 milliseconds.
     */
    public void postHideSystemUi() {
        // Unlike scheduleHideSystemUi, this does not remove hides that are already pending.
        handler.postDelayed(hideSystemUiRunnable, 100);
    }

    /**
     * Schedules a delayed hide of the system UI, canceling any
     * previously scheduled calls.
     */
    public void scheduleHideSystemUi() {
        // Removing the pending run first means rapid calls, such as those from onUserInteraction,
        // keep only the latest one. The bars then hide about 200 ms after the last call.
        handler.removeCallbacks(hideSystemUiDelayedRunnable);
        handler.postDelayed(hideSystemUiDelayedRunnable, 100);
    }

    @Override
    public void onBackPressed() {
        Log.i(EldHelper.logTag, "Trans Entering Settings - onBackPressed");
        // Back handling is delegated entirely to ActivityHelper, and super is not called.
        clearDataController.onBackPressed();
        Log.i(EldHelper.logTag, "Trans Exiting Settings - onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //bind the view
        setContentView(R.layout.activity_settings);
        //Initialize the Application Controller
        appController = (AppController) getApplication();
        // Registers this screen as the app's current activity; showClearDataWarning checks that
        // activity's window focus through appController.
        appController.setActivity(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Intent startingIntent = getIntent();
        // Only the exact string "yes" turns on unidentified mode. Any other value, or no extra at
        // all, keeps the normal drawer and leaves the flag false.
        if (startingIntent.hasExtra("unidentified")) {
            String modeType = startingIntent.getStringExtra("unidentified");
            if (modeType.equals("yes")) {
                //Retrieve the navigation view
                NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
                // reset the items
                navView.getMenu().clear();
                // Replaces the drawer items with the unidentified-driver menu.
                navView.inflateMenu(R.menu.activity_unidentified_drawer);
                unidentified = true;
            }
        }

        // Created after the content view and the mode flag are set; later used for sign-out, back
        // navigation and drawer setup.
        clearDataController = new ActivityHelper(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering Settings - onCreateOptionsMenu");
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        //set the menu
        appController.setMenu(menu);

        // The unidentified action is visible only when the event store reports a matching
        // diagnostic code.
        EventDbHandler tempStore = new EventDbHandler(appController);
        boolean isUnidentified = tempStore.hasMatchingDiagnosticCode(false, "6");
        menu.findItem(R.id.dash_action_unidentified).setVisible(isUnidentified);

        //Tint icons
        tintMenuIcon(menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
        // Both toolbar icons are tinted with the disabled color, whatever their visibility.
        tintMenuIcon(menu.findItem(R.id.dash_action_unidentified), R.color.colorToolbarDisabled);
        // Duty status counts are refreshed each time this menu is built.
        appController.getConnectionStore().getDutyStatusStore().refreshCounts();
        Log.i(EldHelper.logTag, "Trans Exiting Settings - onCreateOptionsMenu");
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Entering Settings - onPostCreate");
        // Trigger the initial hide shortly after the activity has been
        // created.
        scheduleHideSystemUi();
        Log.i(EldHelper.logTag, "Trans Exiting Settings - onPostCreate");
    }

    @Override
    public void onRestart() {
        Log.i(EldHelper.logTag, "Entering Settings - onRestart");
        super.onRestart();
        // Registers this screen as the current activity again, because another screen may have
        // taken that slot while this one was stopped.
        appController.setActivity(this);
        Log.i(EldHelper.logTag, "Exiting Settings - onRestart");
    }

    @Override
    public void onStart() {
        Log.i(EldHelper.logTag, "Entering Settings - onStart");
        super.onStart();
        // The VIN check starts on every start; onStop pauses the OBD session in turn.
        appController.getReconnectTimer().startVinCheck();
        Log.i(EldHelper.logTag, "Exiting Settings - onStart");
    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Entering Settings - onStop");
        super.onStop();
        // The OBD session is paused each time this screen stops.
        appController.getObdSession().onPause();
        Log.i(EldHelper.logTag, "Exiting Settings - onStop");
    }

    @Override
    public void onUserInteraction() {
        Log.i(EldHelper.logTag, "Trans Entering Settings - onUserInteraction");
        // Every touch or key event restarts the delayed hide of the system bars.
        super.onUserInteraction();
        // Whenever the user interacts with the screen (eg makes an action),
        // we re-schedule the hide() runnable.
        scheduleHideSystemUi();
        Log.i(EldHelper.logTag, "Trans Exiting Settings - onUserInteraction");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        String message = "onWindowFocusChanged " + hasFocus;
        Log.i(EldHelper.logTag, "Trans Entering Settings - " + message);
        super.onWindowFocusChanged(hasFocus);
        // The drawer is set up again each time the window gains focus.
        if (hasFocus) {
            clearDataController.setupDrawer();
        }
        Log.i(EldHelper.logTag, "Trans Exiting Settings - " + message);
    }

    /**
     * Reinitiates the Sync process
     *
     * @param clickedButton view for reinitiate button
     */
    public void reInitiateSync(View clickedButton) {
        // Sync is started through appController. The toast uses the application context and only
        // confirms the request.
        appController.initiateSyncProcess();
        Toast.makeText(appController, "Sync process initiated!", Toast.LENGTH_LONG).show();
    }

    /**
     * Show Data Sync Frame
     */
    @SuppressLint("InflateParams")
    public void showDataSyncList(View clickedFrame) {
        Log.i(EldHelper.logTag, "Entering Settings - showDataSyncList");

        // The body is cleared first because cached rows are added again, and Android will not add
        // a view that already has a parent.
        LinearLayout bodyLayout = (LinearLayout) findViewById(R.id.settings_data_sync_list_body);
        bodyLayout.removeAllViews();

        // The index picks the table: 0 events, 1 DVIR, 2 load sheets, 3 fuel purchases, 4 GPS.
        for (int i = 0; i < 5; i++) {

            if (dataSyncRows[i] == null) {
                // With fuel tax disabled, row 3 is never inflated and stays null, so the null
                // check below skips it.
                if (i == 3 && !EnvironmentConfig.enableFuelTax) {
                    continue;
                }
                // Inflated with a null root, hence the lint suppression on this method; the row
                // gets default layout parameters from bodyLayout when it is added.
                dataSyncRows[i] = (LinearLayout) LayoutInflater.from(Settings.this).inflate(R.layout.settings_data_sync_row, null);
            }

            if (dataSyncRows[i] != null) {
                String tableName = "";
                // Counts are ordered as complete, pending, error, matching the three text views
                // filled below. The total shown is their sum.
                long[] syncStats = new long[3];
                EventDbHandler tempDb = new EventDbHandler(appController);

                switch (i) {
                    case 0:
                        tableName = "Event";

                        // The event row adds the master log and the edit history counts index by
                        // index.
                        long[] masterEvents = tempDb.getStatusCounts("st_event_log_el");
                        long[] editEvents = tempDb.getStatusCounts("event_log_edit_history");

                        syncStats[0] = masterEvents[0] + editEvents[0];
                        syncStats[1] = masterEvents[1] + editEvents[1];
                        syncStats[2] = masterEvents[2] + editEvents[2];
                        break;
                    case 1:
                        tableName = "DVIR";
                        syncStats = tempDb.getStatusCounts("dvir_form");
                        break;
                    case 2:
                        tableName = "Load Sheet";
                        syncStats = tempDb.getStatusCounts("load_sheet");
                        break;
                    case 3:
                        tableName = "Fuel purchase";
                        if (EnvironmentConfig.enableFuelTax) {
                            syncStats = tempDb.getStatusCounts("fuel_purchase");
                        }
                        break;
                    case 4:
                        tableName = "GPS";

                        syncStats = tempDb.getStatusCounts("gps_tracking");

                        long sum = syncStats[0] + syncStats[1] + syncStats[2];

                        // Scale GPS counts down to a total of at most 100
                        if (sum > 100) {
                            // The compound assignment multiplies in double and truncates back to
                            // long. For example, 300, 100 and 100 (sum 500) become 60, 20 and 20.
                            // Truncation can leave the scaled total below 100.
                            syncStats[0] *= 100.0 / sum;
                            syncStats[1] *= 100.0 / sum;
                            syncStats[2] *= 100.0 / sum;
                        }
                        break;
                    case 5:
                        tableName = "Meta data";
                        break;
                }

                ((TextView) dataSyncRows[i].findViewById(R.id.data_sync_type)).setText(tableName);
                ((TextView) dataSyncRows[i].findViewById(R.id.tv_data_sync_total)).setText(String.valueOf(syncStats[0] + syncStats[1] + syncStats[2]));
                ((TextView) dataSyncRows[i].findViewById(R.id.tv_data_sync_complete)).setText(String.valueOf(syncStats[0]));
                ((TextView) dataSyncRows[i].findViewById(R.id.tv_data_sync_pending)).setText(String.valueOf(syncStats[1]));
                ((TextView) dataSyncRows[i].findViewById(R.id.tv_data_sync_error)).setText(String.valueOf(syncStats[2]));

                // Rows are added back in index order, so the table always lists events first and
                // GPS last.
                bodyLayout.addView(dataSyncRows[i]);
            }

        }
        Log.i(EldHelper.logTag, "Exiting Settings - showDataSyncList");
    }

    /**
     * Invoked when clicked on the section header
     *
     * @param clickedSection settings frame view
     */
    public void showSettings(View clickedSection) {
        Log.i(EldHelper.logTag, "Entering Settings - showSettings");

        int visibility = View.VISIBLE;
        // hideOpenSection first closes any open section and deselects its icon, so the toggle
        // below opens the clicked section.
        boolean furtherExecution = hideOpenSection(clickedSection);
        if (!furtherExecution) {
            switch (clickedSection.getId()) {
                case R.id.settings_clear_data:

                    currentSection = 2;
                    ImageView icon = (ImageView) findViewById(R.id.settings_clear_data_icon);
                    // A selected icon means the section is open, so each toggle flips between
                    // shown and hidden.
                    visibility = icon.isSelected() ? View.GONE : View.VISIBLE;
                    findViewById(R.id.settings_clear_data_list).setVisibility(visibility);
                    icon.setSelected(!icon.isSelected());
                    break;
                case R.id.settings_data_sync:

                    currentSection = 1;
                    icon = (ImageView) findViewById(R.id.settings_data_sync_icon);
                    visibility = icon.isSelected() ? View.GONE : View.VISIBLE;
                    findViewById(R.id.settings_data_sync_list).setVisibility(visibility);
                    icon.setSelected(!icon.isSelected());

                    // Counts are queried only when the section opens, so each opening shows fresh
                    // numbers.
                    if (icon.isSelected()) {
                        showDataSyncList(null);
                    }
                    break;
            }
        } else {
            // A click on the open section's header has only closed it, so no section is open now.
            currentSection = 0;
        }
        Log.i(EldHelper.logTag, "Exiting  Settings - showSettings");
    }


}
