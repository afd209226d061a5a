/*
 * Holds the idle-vehicle timer that asks the driver whether to leave driving status.
 * startIdleTimer builds a CountDownTimer that ticks once a second until
 * AppConstants.connectTimeoutMs. It is stored in the static idleTimer and counts only after start
 * is called on it. Any tick that sees activity cancels it and clears idleTimerEnabled. If it runs
 * to the end with the odometer still below 1, it launches DutyStatusChangeDialog.
 */
package com.zenvirio.trucktax.eld.monitor;

import android.app.Activity;
import android.content.Intent;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.Toast;

import com.zenvirio.rathbone.eld.BuildConfig;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.dialog.DutyStatusChangeDialog;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;
import com.galrobex.trucktax.obd.ObdStream;

public class ObdConnectCounter {
    /**
     * Used to build timers for various objectives
     */


    private final String tag = "ObdConnectCounter";
    private AppController appController;
    private Activity activity;
    private CountDownTimer connectTimer = null;
    private CountDownTimer retryTimer = null;
    private CountDownTimer pollTimer = null;
    private static boolean obdLinked = false;
    /**
     * Starts true and is set false the first time a tick sees the vehicle in use.
     */
    public static boolean idleTimerEnabled = true;
    static boolean idleActive;
    /**
     * Static, so all instances share one reference, and each startIdleTimer call replaces it.
     */
    static CountDownTimer idleTimer;
    public static boolean idleFlag;


    public ObdConnectCounter(Activity activity) {
        Log.i(EldHelper.logTag, "Entering ObdConnectCounter constructor");

        this.activity = activity;
        this.appController = (AppController) activity.getApplication();

        Log.i(EldHelper.logTag, "Exiting ObdConnectCounter constructor");
    }




    /**
     * Creates the idle timer; when it finishes while the vehicle is still idle,
     * the duty status change dialog is shown.
     */
    void startIdleTimer() {

        idleTimer = new CountDownTimer(AppConstants.connectTimeoutMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // The vehicle counts as idle only while the odometer is 0, dutyMode is 0 and
                // selectedDutyIndex is 2. Cancelling here means onFinish never runs.
                if ((ObdStream.getOdometer() > 0 || DosTouchListener.dutyMode != 0 || DosTouchListener.selectedDutyIndex != 2)) {

                    idleTimerEnabled = false;
                    // These toasts show only with diagnostics enabled or in the debug flavor.
                    if (EnvironmentConfig.showDiagnostics || BuildConfig.FLAVOR.equals("debug")) {
                        Toast.makeText(activity, "Idle timer cancelled", Toast.LENGTH_SHORT).show();

                    }
                    this.cancel();

                }
            }

            @Override
            public void onFinish() {

                Log.i("BG EVENTS", "Idle CMV in driving status and prompt driver to continue driving status");

                if (EnvironmentConfig.showDiagnostics || BuildConfig.FLAVOR.equals("debug")) {
                    Toast.makeText(activity, "Idle timer finished", Toast.LENGTH_SHORT).show();
                }



                // The odometer is checked again because the last tick may have run up to a second
                // before finish.
                if (ObdStream.getOdometer() < 1) {
                    Intent intent = new Intent(activity.getBaseContext(), DutyStatusChangeDialog.class);
                    // The prompt runs in a new task and is kept out of the recent-apps list.
                    intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            }
        };

    }


}
