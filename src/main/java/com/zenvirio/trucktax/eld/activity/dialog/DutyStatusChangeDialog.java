/*
 * Runs a countdown dialog that offers an automatic switch of the duty status to not driving.
 * onResume starts a one-second timer that updates the countdown label and applies the change
 * itself when the count reaches zero. The two buttons let the driver apply the change at once or
 * keep the current status. Either path ends in closeDialog, which stops the shared static timer
 * and finishes the activity, and each path leaves ObdConnectCounter's idle flags set to match the
 * choice.
 */
package com.zenvirio.trucktax.eld.activity.dialog;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;
import com.zenvirio.trucktax.eld.monitor.ObdConnectCounter;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.EldHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class DutyStatusChangeDialog extends AppCompatActivity implements View.OnClickListener {

    /**
     * Static so that a later instance can cancel a countdown still running from an earlier one;
     * closeDialog relies on onResume having created it.
     */
    public static Timer countdownTimer;
    private int secondsLeft = 10;
    private AppController appController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_auto_dos_change);
        appController = (AppController) getApplication();
    }

    private void closeDialog() {
        countdownTimer.purge();
        countdownTimer.cancel();
        finish();
    }

    /**
     * Records the automatic not-driving event, selects duty index 3 and turns idle monitoring off.
     * It runs both from a button click and from the timer thread, so the home-screen refresh is
     * posted with runOnUiThread instead of being done directly.
     */
    private void applyAutomaticChange() {
        JSONObject row = new JSONObject();
        appController.getConnectionStore().buildEventPayload(row, "odNotDriving_automatic");
        Log.d(EldHelper.logTag, "insert log nd automatic");
        appController.getConnectionStore().submitEvent();

        DosTouchListener.selectedDutyIndex = 3;
        ObdConnectCounter.idleTimerEnabled = false;
        ObdConnectCounter.idleFlag = true;
        // The refresh happens only when the dashboard is in front and its home fragment is
        // showing.
        if (appController.getActivity() instanceof DashboardActivity) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (HomeFragment.getCurrentInstance().isVisible()){
                        HomeFragment.getCurrentInstance().getDutyStatusController().onResume();
                    }

                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.dialog_auto_dos_change_change:
                applyAutomaticChange();
                break;
            case R.id.dialog_auto_dos_change_continue:
                // Continuing keeps the current status and re-arms idle detection, which reverses
                // the flags set in applyAutomaticChange.
                ObdConnectCounter.idleTimerEnabled = true;
                ObdConnectCounter.idleFlag = false;
                break;
        }
        closeDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        countdownTimer = new Timer();
        // The countdown length follows the poll interval, so 10000 ms gives 10 seconds.
        secondsLeft = (int) (AppConstants.pollIntervalMs / 1000);
        countdownTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The value is copied before the decrement below because the UI runnable runs
                // later. Starting from 10, the label reads 10 down to 0, and the zero tick applies
                // the change about 10 seconds after onResume.
                final int shownSeconds = secondsLeft;
                DutyStatusChangeDialog.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((TextView) findViewById(R.id.dialog_auto_dos_change_countdown)).setText(String.valueOf(shownSeconds));
                    }
                });

                if (secondsLeft == 0) {
                    applyAutomaticChange();
                    closeDialog();
                }
                secondsLeft--;
            }
        }, 0, 1000);

        findViewById(R.id.dialog_auto_dos_change_change).setOnClickListener(this);
        findViewById(R.id.dialog_auto_dos_change_continue).setOnClickListener(this);

    }
}
