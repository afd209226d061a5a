/*
 * Shows a live list of OBD stream lines with buttons to request debug or reset info, clear the
 * list, send it and stop the stream. Each window focus gain calls setRules, which sets up the
 * drawer, binds one ArrayAdapter kept for the life of the activity and, while the controller
 * reports streaming, starts a Timer whose task posts to the main handler once a second to move
 * lines from a source list into the adapter. EnvironmentConfig.enableInspectionMenu picks the
 * source, either the BLE controller's recordBuffer or the static ObdStream log, and the same flag
 * picks where the request flags are set. stopStream and onDestroy cancel the timer and drop the
 * source list, while a Handler reapplies immersive fullscreen flags after user interaction or
 * focus gain.
 */
package com.zenvirio.trucktax.eld.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.api.DebugApi;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.galrobex.trucktax.obd.ObdStream;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DebugReportActivity extends AppCompatActivity {

    private final String logTag = DebugReportActivity.class.getSimpleName();
    /**
     * Created with the activity on the main thread, so both fullscreen runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Applies the same immersive-sticky flag set to the content view and the window's decor view;
     * fullscreenContent is assigned in createViews, and the first run comes from onPostCreate,
     * after onCreate.
     */
    private final Runnable applyFullscreenFlags = new Runnable() {
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };
    /**
     * A named runnable so resetHideTimer can remove a pending run by identity; when it runs it
     * only schedules applyFullscreenFlags another 100 ms later.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUi();
        }
    };
    private View fullscreenContent;
    private AppController appController;
    /**
     * Handles the navigation drawer and back presses for this screen.
     */
    private ActivityHelper reportHelper;
    private CheckBox autoScrollBox;

    /**
     * Built lazily in the first setRules and then reused, so its lines outlast focus changes;
     * sendData hands this same adapter to DebugApi.
     */
    private ArrayAdapter<String> logAdapter;
    /**
     * Replaced on every focus gain while streaming, so at most one timer from this activity feeds
     * the list at a time.
     */
    private Timer streamTimer;
    private TimerTask streamTask;

    /**
     * Must run after setContentView, since every lookup here resolves against the inflated layout.
     */
    private void createViews() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - createViews");

        fullscreenContent = findViewById(R.id.debug_report_fullscreen_content);

        reportHelper = new ActivityHelper(this);
        autoScrollBox = findViewById(R.id.debug_report_auto_scroll);

        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - createViews");
    }

    /**
     * Runs each time the window gains focus. The adapter is built once, so earlier lines stay.
     * The source list is reset to empty, so only lines collected from now on are added.
     */
    private void setRules() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - setRules");

        // Drawer setup is repeated on every focus gain.
        reportHelper.setupDrawer();

        // Auto-scroll is switched back on at every focus gain, even if the user turned it off
        // earlier.
        if (autoScrollBox != null) {
            autoScrollBox.setChecked(true);
        }

        ListView logListView = findViewById(R.id.debug_report_stream);
        // Remembered so that the "Not connected" line is added only when the adapter was just
        // created.
        boolean newLog = logAdapter == null;
        if (newLog) {
            logAdapter = new ArrayAdapter<>(this, R.layout.spinner_log_text);
        }

        // Rebinds the existing adapter, so lines already shown stay visible.
        logListView.setAdapter(logAdapter);

        // Replacing the source with a new empty list drops any lines gathered while this screen
        // lacked focus, so the list resumes from now.
        if (appController.isObdStreaming()) {
            if (EnvironmentConfig.enableInspectionMenu) {
                appController.getBleObdController().recordBuffer = new ArrayList<>();
            } else {
                ObdStream.setStreamLog(new ArrayList<String>());
            }

            // Every second, move the collected stream lines into the list on the main thread
            streamTask = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so adapter and ListView changes
                    // are posted to the main handler instead.
                    appController.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Stream lines come from the BLE controller's recordBuffer when
                            // EnvironmentConfig.enableInspectionMenu is set, otherwise from the static
                            // ObdStream log.
                            ArrayList<String> queue;
                            if (EnvironmentConfig.enableInspectionMenu) {
                                // clearStreamData can set recordBuffer to null, so an empty list is
                                // put back before addAll reads it.
                                if (appController.getBleObdController().recordBuffer == null) {
                                    appController.getBleObdController().recordBuffer = new ArrayList<>();
                                }
                                logAdapter.addAll(appController.getBleObdController().recordBuffer);
                                queue = appController.getBleObdController().recordBuffer;
                            } else {
                                // After clearStreamData nulls the static log, each tick in this
                                // branch returns without adding anything, unlike the recordBuffer
                                // branch, which puts an empty list back.
                                if (ObdStream.getStreamLog() == null) {
                                    return;
                                }
                                logAdapter.addAll(ObdStream.getStreamLog());
                                queue = ObdStream.getStreamLog();
                            }

                            // Clearing after addAll is what makes each line appear once: if 3
                            // lines arrive, tick one adds and clears them, and the next tick adds
                            // only lines received since; without the clear the same 3 would be
                            // added every second.
                            queue.clear();

                            logAdapter.notifyDataSetChanged();

                            if (autoScrollBox != null && autoScrollBox.isChecked()) {
                                ListView logListView = findViewById(R.id.debug_report_stream);

                                // Scrolls to the last index, for example position 39 when the
                                // adapter holds 40 lines.
                                logListView.smoothScrollToPosition(logAdapter.getCount() - 1);
                            }
                        }
                    });
                }
            };
            // A focus gain replaces the timer of the previous one, so only one feeds the list.
            if (streamTimer != null) {
                streamTimer.cancel();
            }
            streamTimer = new Timer();
            // Zero delay runs the first drain at once, then every 1000 ms.
            streamTimer.schedule(streamTask, 0, 1000);
        } else if (newLog) {
            logAdapter.add("Not connected");
            logAdapter.notifyDataSetChanged();
        }

        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - setRules");
    }

    /**
     * With the inspection flag, recordBuffer is dropped only while the controller reports
     * streaming; without it, the static ObdStream log is set to null unconditionally, which makes
     * the timer task return early on later ticks.
     */
    private void clearStreamData() {
        if (EnvironmentConfig.enableInspectionMenu) {
            if (appController.isObdStreaming()) {
                appController.getBleObdController().recordBuffer = null;
            }
        } else {
            ObdStream.setStreamLog((ArrayList<String>) null);
        }
    }

    /**
     * mutate gives this item its own drawable state, so the colour filter does not spread to other
     * drawables loaded from the same resource; color is a colour resource id resolved through the
     * application's resources.
     */
    public void tintMenuIcon(MenuItem item, int color) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon.mutate();
            icon.setColorFilter(appController.getResources().getColor(color), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Only the displayed lines are removed; lines already waiting in the source list still appear
     * on the next tick.
     */
    public void clear(View v) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - clear");

        logAdapter.clear();
        logAdapter.notifyDataSetChanged();

        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - clear");
    }

    /**
     * Delays flag application by 100 ms rather than applying it at once.
     */
    public void hideSystemUi() {
        handler.postDelayed(applyFullscreenFlags, 100);
    }

    /**
     * Removing before posting keeps one pending hide: after a burst of touches the flags are
     * applied about 200 ms after the last one, 100 ms here plus 100 ms in hideSystemUi.
     */
    public void resetHideTimer() {
        handler.removeCallbacks(hideSystemUiRunnable);
        handler.postDelayed(hideSystemUiRunnable, 100);
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        String title = "onActivityReenter " + resultCode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + title);
        super.onActivityReenter(resultCode, data);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onActivityResult");
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onAttachedToWindow");
        super.onAttachedToWindow();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onAttachedToWindow");
    }

    @Override
    public void onBackPressed() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onBackPressed");
        // super.onBackPressed is not called, so going back does whatever
        // reportHelper.onBackPressed does.
        reportHelper.onBackPressed();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onCreate");

        setContentView(R.layout.activity_debug_report);

        // Registers this screen as the controller's current activity.
        appController = (AppController) getApplication();
        appController.setActivity(this);

        // The VIN check runs about 1000 ms after creation; onStart starts it too, so on first
        // launch it is started twice.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                appController.getReconnectTimer().startVinCheck();
            }
        }, 1000);

        // The action bar is hidden because the screen runs fullscreen.
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // Runs after setContentView so the view lookups find the layout's views.
        createViews();

        Intent intent = getIntent();
        // When the launching intent carries "unidentified" set to "yes", the drawer's normal menu
        // is replaced by the unidentified-driving menu.
        if (intent.hasExtra("unidentified") &&
                intent.getStringExtra("unidentified").equals("yes")) {
            NavigationView navigationView = findViewById(R.id.nav_view);
            Menu menu = navigationView.getMenu();
            menu.clear();
            navigationView.inflateMenu(R.menu.activity_unidentified_drawer);
        }

        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onCreate");
    }

    @Override
    public CharSequence onCreateDescription() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onCreateDescription");
        CharSequence description = super.onCreateDescription();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onCreateDescription " + description);
        return description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onCreateOptionsMenu");

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        appController.setMenu(menu);

        EventDbHandler dbHandler = new EventDbHandler(appController);
        // The unidentified action is shown only when the event database reports a match for the
        // code and flag passed here.
        boolean unidentifiedMatched = dbHandler.hasMatchingDiagnosticCode(false, "6");
        MenuItem unidentified = menu.findItem(R.id.dash_action_unidentified);
        unidentified.setVisible(unidentifiedMatched);
        // Both toolbar icons get the disabled colour regardless of whether the unidentified item
        // is visible.
        tintMenuIcon(menu.findItem(R.id.dash_action_malfunction), R.color.colorToolbarDisabled);
        tintMenuIcon(menu.findItem(R.id.dash_action_unidentified), R.color.colorToolbarDisabled);

        appController.getConnectionStore().getDutyStatusStore().refreshCounts();

        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onCreateOptionsMenu");
        // Returning true makes the inflated menu display.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onDestroy");
        // Cancelling the timer stops further posts that touch this activity's adapter and views,
        // and clearStreamData then drops the source list.
        super.onDestroy();
        if (streamTimer != null) {
            streamTimer.cancel();
        }
        clearStreamData();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onDestroy");
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onDetachedFromWindow");
        super.onDetachedFromWindow();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onDetachedFromWindow");
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        String title = "onMultiWindowModeChanged "
                + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + title);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + title);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        String title = "onMultiWindowModeChanged "
                + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + title);
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onOptionsItemSelected");
        boolean returnValue = super.onOptionsItemSelected(item);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onOptionsItemSelected");
        return returnValue;
    }

    @Override
    public void onPause() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onPause");
        super.onPause();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onPause");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        String title = "onPictureInPictureModeChanged "
                + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + title);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + title);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        String title = "onPictureInPictureModeChanged "
                + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + title);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onPostCreate");
        // Starts the first fullscreen application once creation has finished.
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onPostCreate");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onPrepareOptionsMenu");
        boolean returnValue = super.onPrepareOptionsMenu(menu);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onPrepareOptionsMenu");
        return returnValue;
    }

    @Override
    public void onRestart() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onRestart");
        super.onRestart();
        // Registers this activity with the controller again when it comes back from the stopped
        // state.
        appController.setActivity(this);
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onRestart");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onRestoreInstanceState with bundle");
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onRestoreInstanceState with bundle");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onRestoreInstanceState with bundle and persistableBundle");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onRestoreInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onResume() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onCreate");
        super.onResume();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onSaveInstanceState with bundle");
        super.onSaveInstanceState(outState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onSaveInstanceState with bundle");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onSaveInstanceState with bundle and persistableBundle");
        super.onSaveInstanceState(outState, outPersistentState);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onSaveInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onStart() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onCreate");
        super.onStart();

        // The VIN check is started on every start, not only the first.
        appController.getReconnectTimer().startVinCheck();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onCreate");
    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Entering DebugReportActivity - onStop");
        super.onStop();
        // Pauses the OBD session when the screen is no longer visible; the stream timer is not
        // cancelled here.
        appController.getObdSession().onPause();
        Log.i(EldHelper.logTag, "Exiting DebugReportActivity - onStop");
    }

    @Override
    public void onTrimMemory(int level) {
        String title = "onTrimMemory " + level;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + title);
        super.onTrimMemory(level);
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + title);
    }

    @Override
    public void onUserInteraction() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onUserInteraction");
        super.onUserInteraction();
        // Any touch or key press restarts the 100 ms hide delay.
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onUserInteraction");
    }

    @Override
    public void onUserLeaveHint() {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - onUserLeaveHint");
        super.onUserLeaveHint();
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - onUserLeaveHint");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        String title = "onWindowFocusChanged "
                + hasFocus;
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - " + title);

        super.onWindowFocusChanged(hasFocus);

        // Focus loss does nothing here, so a running timer continues until stopStream, the next
        // focus gain or onDestroy.
        if (hasFocus) {
            resetHideTimer();
            setRules();
        }
        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - " + title);
    }

    /**
     * Only sets a request flag on whichever source the inspection flag selects; the "Debug
     * Requested" line is a local marker added straight away, not a reply.
     */
    public void reqDebug(View v) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - reqDebug");

        if (EnvironmentConfig.enableInspectionMenu) {
            appController.getBleObdController().needsDataRequest = true;
        } else {
            ObdStream.setDebugRequested(true);
        }
        logAdapter.add("Debug Requested");
        logAdapter.notifyDataSetChanged();

        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - reqDebug");
    }

    /**
     * Works like reqDebug but sets the reset-info request flag and adds its own marker line.
     */
    public void reqRst(View v) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - reqRst");

        if (EnvironmentConfig.enableInspectionMenu) {
            appController.getBleObdController().rstInfoRequested = true;
        } else {
            ObdStream.setRstInfoRequested(true);
        }
        logAdapter.add("RstInfo Requested");
        logAdapter.notifyDataSetChanged();

        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - reqRst");
    }

    /**
     * Sends the adapter's current lines, including local markers such as "Not connected" or
     * request notes.
     */
    public void sendData(View v) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - sendData");

        DebugApi api = new DebugApi(appController);
        api.sendDebugText(logAdapter);

        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - sendData");
    }

    /**
     * streamTimer is not reset to null, so the toast appears only if setRules never started a
     * timer in this activity, and a second stop just repeats the cancel and clear.
     */
    public void stopStream(View v) {
        Log.i(EldHelper.logTag, "Trans Entering DebugReportActivity - stopStream");

        if (streamTimer != null) {
            streamTimer.purge();
            streamTimer.cancel();
            streamTask.cancel();

            clearStreamData();
        } else {
            Toast.makeText(this, "Stream is not running",
                    Toast.LENGTH_SHORT).show();
        }

        Log.i(EldHelper.logTag, "Trans Exiting DebugReportActivity - stopStream");
    }
}
