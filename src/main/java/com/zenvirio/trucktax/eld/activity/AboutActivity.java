/*
 * Shows a full-screen screen with the action bar and system bars hidden, and registers it as the
 * current activity on the application object. When the launching intent carries "unidentified" set
 * to "yes", the drawer menu is swapped for another one. Most lifecycle callbacks only log around
 * the superclass call. The ones that do real work start the reconnect timer's VIN check in
 * onStart, pause the OBD session in onStop and rearm the hide timer. Hiding goes through one
 * shared Handler in two posted steps, and the drawer is set up through ActivityHelper whenever the
 * window gains focus, which relies on onCreate having already run createViews.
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
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.database.EventDbHandler;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.dutystatus.ActivityHelper;

public class AboutActivity extends AppCompatActivity {
    private final String logTag = "AboutActivity";
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that builds
     * the activity, which is the main thread. Both runnables below are posted to this one handler,
     * which lets removeCallbacks in resetHideTimer find the pending reset.
     */
    private final Handler handler = new Handler();
    private AppController appController;
    private ActivityHelper rulesController;

    /**
     * Assigned in createViews during onCreate. hideSystemUiRunnable dereferences it, and it is
     * first posted from onPostCreate, which runs after onCreate has filled this field.
     */
    private View fullscreenContent;
    /**
     * Applies the same immersive flag set to both the content view and the window's decor view.
     * IMMERSIVE_STICKY lets a swipe show the bars only briefly, after which they hide again
     * without the app resetting the flags.
     */
    private final Runnable hideSystemUiRunnable = new Runnable() {
        @Override
        public void run() {
            fullscreenContent.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            );
        }
    };
    /**
     * First stage of the hide delay: it only schedules hideSystemUiRunnable, so the flags are
     * applied about 100 ms after this runs. That is roughly 200 ms after the last resetHideTimer
     * call.
     */
    private final Runnable resetHideTimerRunnable = new Runnable() {
        @Override
        public void run() {
            hideSystemUiDelayed();
        }
    };

    private void createViews() {
        Log.i(EldHelper.logTag, "Entering AboutActivity - createViews");
        fullscreenContent = findViewById(R.id.about_fullscreen_content);

        // Must be created before onBackPressed or onWindowFocusChanged run, because both call into
        // this helper without a null check.
        rulesController = new ActivityHelper(this);
        Log.i(EldHelper.logTag, "Exiting AboutActivity - createViews");
    }

    private void setRules() {
        Log.i(EldHelper.logTag, "Entering AboutActivity - setRules");
        rulesController.setupDrawer();
        Log.i(EldHelper.logTag, "Exiting AboutActivity - setRules");
    }

    /**
     * The icon is mutated before filtering so that the colour change stays on this item's drawable
     * instead of the state shared by every drawable loaded from the same resource. SRC_ATOP keeps
     * the icon's alpha and replaces its colour. Items with no icon are skipped. The colour comes
     * from the application's resources, so appController must already be set in onCreate.
     */
    public void tintMenuItem(MenuItem item, int color) {
        Drawable normalDrawable = item.getIcon();
        if (normalDrawable != null) {
            normalDrawable.mutate();
            normalDrawable.setColorFilter(
                    appController.getResources().getColor(color),
                    PorterDuff.Mode.SRC_ATOP
            );
        }
    }

    /**
     * Pending hide runnables are not removed first, so repeated calls queue several hides. Each
     * one reapplies the same flags, so the extra runs change nothing visible.
     */
    public void hideSystemUiDelayed() {
        handler.postDelayed(hideSystemUiRunnable, 100L);
    }

    /**
     * Removing the pending reset before posting collapses a burst of calls into one. For example,
     * touches at 0, 50 and 90 ms leave only the reset posted at 90 ms, which fires at about 190 ms
     * and hides the bars at about 290 ms.
     */
    public void resetHideTimer() {
        handler.removeCallbacks(resetHideTimerRunnable);
        handler.postDelayed(resetHideTimerRunnable, 100L);
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        String info = "onActivityReenter " + resultCode;
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - " + info);
        super.onActivityReenter(resultCode, data);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - " + info);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onActivityResult");
    }

    @Override
    public void onAttachedToWindow() {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onAttachedToWindow");
        super.onAttachedToWindow();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onAttachedToWindow");
    }

    /**
     * super is not called, so the default back action happens only if the helper's onBackPressed does it.
     */
    @Override
    public void onBackPressed() {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onBackPressed");
        rulesController.onBackPressed();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onBackPressed");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onCreate");
        // The layout must be inflated before createViews and the drawer lookup below, because
        // findViewById returns views only from the content that has been set.
        setContentView(R.layout.activity_about);
        appController = (AppController) getApplication();
        // Registers this screen as the current activity on the shared application object.
        // onRestart repeats this so the registration points back here after the screen returns
        // from another activity.
        appController.setActivity(this);
        Handler h = new Handler();
        // onStart also starts the reconnect timer right away, so on first launch startVinCheck runs
        // twice: once in onStart and again about 1000 ms later.
        h.postDelayed(new Runnable() {
            public void run(){
                appController.getReconnectTimer().startVinCheck();
            }
        }, 1000);
        // The support action bar is hidden because this screen uses its own drawer and full-screen
        // content. getSupportActionBar can return null when the theme has no action bar, which is
        // why the call is guarded.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        createViews();
        Intent intent = getIntent();
        // Only the exact string "yes" swaps the menu; any other value keeps the default drawer
        // menu. The menu is cleared before inflating because inflateMenu adds items to the
        // existing menu rather than replacing it.
        if (intent.hasExtra("unidentified")) {
            String message = intent.getStringExtra("unidentified");
            if (message.equals("yes")) {
                NavigationView hmi = (NavigationView) findViewById(R.id.nav_view);
                hmi.getMenu().clear();
                hmi.inflateMenu(R.menu.activity_unidentified_drawer);
            }
        }
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onCreate");
    }

    @Override
    public CharSequence onCreateDescription() {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onCreateDescription");
        CharSequence description = super.onCreateDescription();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onCreateDescription " + description);
        return description;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        // The inflated menu is handed to the application object so other code can reach these
        // toolbar items after this method returns.
        appController.setMenu(menu);
        EventDbHandler eventDbHandler = new EventDbHandler(appController);
        // The database query runs each time the options menu is created. The unidentified action
        // is shown only when the query returns true.
        boolean unidentifiedDriver = eventDbHandler.hasMatchingDiagnosticCode(false, "6");
        MenuItem item = menu.findItem(R.id.dash_action_unidentified);
        item.setVisible(unidentifiedDriver);
        MenuItem malfunctionItem = menu.findItem(R.id.dash_action_malfunction);
        // Both the malfunction and unidentified icons are tinted the disabled toolbar colour
        // whatever their visibility. The unidentified item is looked up a second time by the same
        // id, so it is the same MenuItem as item.
        tintMenuItem(malfunctionItem, R.color.colorToolbarDisabled);
        MenuItem unidentifiedItem = menu.findItem(R.id.dash_action_unidentified);
        tintMenuItem(unidentifiedItem, R.color.colorToolbarDisabled);
        appController.getConnectionStore().getDutyStatusStore().refreshCounts();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onCreateOptionsMenu");
        // Returning true makes the framework display the menu that was just inflated.
        return true;
    }

    @Override
    public void onDestroy() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onDestroy");
        super.onDestroy();
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onDestroy");
    }

    @Override
    public void onDetachedFromWindow() {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onDetachedFromWindow");
        super.onDetachedFromWindow();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onDetachedFromWindow");
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        String info = "onMultiWindowModeChanged " + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - " + info);
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - " + info);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        String info = "onMultiWindowModeChanged " + isInMultiWindowMode;
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - " + info);
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - " + info);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onOptionsItemSelected");
        boolean result = super.onOptionsItemSelected(item);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onOptionsItemSelected");
        return result;
    }

    @Override
    public void onPause() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onPause");
        super.onPause();
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onPause");
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        String info = "onPictureInPictureModeChanged " + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - " + info);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - " + info);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        String info = "onPictureInPictureModeChanged " + isInPictureInPictureMode;
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - " + info);
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - " + info);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onPostCreate");
        // Starts the two-step hide sequence once creation is complete, so the system bars go away
        // about 200 ms after launch with no user input.
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onPostCreate");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onPrepareOptionsMenu");
        boolean result = super.onPrepareOptionsMenu(menu);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onPrepareOptionsMenu");
        return result;
    }

    @Override
    public void onRestart() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onRestart");
        super.onRestart();
        appController.setActivity(this);
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onRestart");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onRestoreInstanceState with bundle");
        super.onRestoreInstanceState(savedInstanceState);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onRestoreInstanceState with bundle");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onRestoreInstanceState with bundle and persistableBundle");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onRestoreInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onResume() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onCreate");
        super.onResume();
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onCreate");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onSaveInstanceState with bundle");
        super.onSaveInstanceState(outState);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onSaveInstanceState with bundle");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onSaveInstanceState with bundle and persistableBundle");
        super.onSaveInstanceState(outState, outPersistentState);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onSaveInstanceState with bundle and persistableBundle");
    }

    @Override
    public void onStart() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onCreate");
        super.onStart();
        // Runs every time the screen becomes visible again, not only on first launch.
        appController.getReconnectTimer().startVinCheck();
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onCreate");
    }

    @Override
    public void onStop() {
        Log.i(EldHelper.logTag, "Entering " + logTag + " - onStop");
        super.onStop();
        // The OBD session is paused whenever the screen stops being visible, after the superclass
        // has handled the stop.
        appController.getObdSession().onPause();
        Log.i(EldHelper.logTag, "Exiting " + logTag + " - onStop");
    }

    @Override
    public void onTrimMemory(int level) {
        String info = "onTrimMemory " + level;
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - " + info);
        super.onTrimMemory(level);
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - " + info);
    }

    @Override
    public void onUserInteraction() {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onUserInteraction");
        super.onUserInteraction();
        // Any touch or key press restarts the hide delay, so bars that appear during interaction
        // are hidden again about 200 ms after the last input.
        resetHideTimer();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onUserInteraction");
    }

    @Override
    public void onUserLeaveHint() {
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - onUserLeaveHint");
        super.onUserLeaveHint();
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - onUserLeaveHint");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        String info = "onWindowFocusChanged " + hasFocus;
        Log.i(EldHelper.logTag, "Trans Entering " + logTag + " - " + info);
        super.onWindowFocusChanged(hasFocus);
        // Focus is gained on first display and again after a dialog or another window closes. Each
        // time, the bars are re-hidden and setupDrawer is called again, so the helper's drawer
        // setup must tolerate being called repeatedly.
        if (hasFocus) {
            resetHideTimer();
            setRules();
        }
        Log.i(EldHelper.logTag, "Trans Exiting " + logTag + " - " + info);
    }
}
