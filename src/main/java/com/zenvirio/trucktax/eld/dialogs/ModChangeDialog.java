/*
 * Shows a non-cancelable dialog on the dashboard that offers a switch back to the default duty
 * mode, plus a background countdown that makes the switch by itself once motion is reported.
 * Either the mod_change button or the countdown calls switchToDefaultMode. It submits automatic
 * duty events through the connection store, rewrites the shared static duty and idle flags,
 * refreshes the home screen and dismisses the dialog. The timer and its task are shared fields:
 * startCountdown creates them when absent and cancelTimer clears both.
 */
package com.zenvirio.trucktax.eld.dialogs;

import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.UnidentifiedActivity;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;
import com.zenvirio.trucktax.eld.dutystatus.DosTouchListener;
import com.zenvirio.trucktax.eld.monitor.ObdConnectCounter;
import com.zenvirio.trucktax.eld.monitor.VehicleMonitor;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ModChangeDialog implements View.OnClickListener {
    public Dialog modChangeDialog;
    private Timer timer;
    private TimerTask timerTask;
    private DashboardActivity dashboard;
    private AppController appController;


    public ModChangeDialog(DashboardActivity dashboardActivity) {
        dashboard = dashboardActivity;
        appController = (AppController) dashboard.getApplication();
    }

    /**
     * Cancels both timer objects and sets them to null. Nulling them lets startCountdown build new
     * ones, since a cancelled java.util.Timer or TimerTask cannot be scheduled again.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;

        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * The header is set on every call, and setCancelable(false) means back or an outside touch
     * cannot close the dialog, so the two buttons are the only way out. The dialog is only filled
     * here; showDialog displays it.
     */
    public boolean showModChangeDialog() {
        if (modChangeDialog == null) {
            modChangeDialog = appController.getSyncSettings().createDialog("");
        }
        modChangeDialog.setCancelable(false);
        ((TextView) modChangeDialog.findViewById(R.id.pop_header_text)).setText(R.string.close_application);
        LayoutInflater inflater = LayoutInflater.from(dashboard);
        View view = inflater.inflate(R.layout.dialog_mod_change, null);
        view.findViewById(R.id.mod_change).setOnClickListener(this);
        view.findViewById(R.id.mod_continue).setOnClickListener(this);
        // The dialog is reused, so the previous body is removed before the new one is added.
        ((RelativeLayout) modChangeDialog.findViewById(R.id.pop_body)).removeAllViews();
        ((RelativeLayout) modChangeDialog.findViewById(R.id.pop_body)).addView(view);
        return true;
    }

    public boolean showDialog(Dialog dialog) {
        // Shows the dialog only while the dashboard window has focus; otherwise the call does
        // nothing and still returns true.
        if (dialog != null && dashboard.hasWindowFocus() && !dialog.isShowing()) {
            dialog.show();
        }
        return true;
    }

    @Override
    public void onClick(View v) {


        switch (v.getId()) {
            case R.id.mod_change:
                Log.d(EldHelper.logTag, "Test mod_change clicked");
                switchToDefaultMode();
                break;
            case R.id.mod_continue:
                dismissDialog(modChangeDialog);
                break;
        }
    }

    public void switchToDefaultMode() {
        Log.d(EldHelper.logTag, "Test log mod changing to default");

        JSONObject address = new JSONObject();
        try {
            // Copies the current address by reparsing its text; if that fails, an empty object is
            // sent with the events.
            address = new JSONObject(appController.getCurrentAddress().toString());
        } catch (JSONException e) {
            ErrorLogger.logError(e);
        }

        AppController app = (AppController) dashboard.getApplication();
        app.getConnectionStore().buildEventPayload(address, "default_automatic");
        Log.d(EldHelper.logTag, "test insert log default automatic from personal on motion");


        app.getConnectionStore().submitEvent();
        // The previous mode is read before dutyMode is reset to 0. If it was 1, a
        // driving_automatic event follows the default one, the selected duty index becomes 2 and
        // the idle flags set just above are reversed.
        int previousMode = DosTouchListener.dutyMode;
        DosTouchListener.dutyMode = 0;
        ObdConnectCounter.idleFlag=true;
        ObdConnectCounter.idleTimerEnabled=false;
        if (previousMode == 1) {
            app.getConnectionStore().buildEventPayload(address, "driving_automatic");
            Log.d(EldHelper.logTag, "test insert log driving automatic from personal on motion");

            app.getConnectionStore().submitEvent();
            DosTouchListener.selectedDutyIndex = 2;
            ObdConnectCounter.idleFlag=false;
            ObdConnectCounter.idleTimerEnabled=true;
        }
        // This method can run on the countdown's Timer thread, so the duty status refresh is
        // posted to the UI thread. The refresh happens only when the app's current activity is a
        // dashboard or unidentified screen.
        if (app.getActivity() instanceof DashboardActivity || app.getActivity() instanceof UnidentifiedActivity) {
            dashboard.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (HomeFragment.getCurrentInstance().isVisible()) {
                        HomeFragment.getCurrentInstance().getDutyStatusController().onResume();
                    }
                }
            });
        }

        Log.d(EldHelper.logTag, "Test log mod changed to default");
        dismissDialog(modChangeDialog);
        Log.d(EldHelper.logTag, "Test log mod change dialog closed");
    }

    public boolean dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        return true;
    }

    // Checks every second: switches to default mode once the vehicle moves, stops when the dialog is closed
    public void startCountdown() {

        // The timer and task are created only when absent. Calling this again while a task is
        // still scheduled reuses that task, and java.util.Timer rejects scheduling one task twice.
        if (timer == null)
            timer = new Timer();
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    Log.d(EldHelper.logTag, "Test log countdown");
                    if (VehicleMonitor.motionDetected) {
                        Log.d(EldHelper.logTag, "Test log vehicle is in motion");
                        switchToDefaultMode();
                    } else if (!modChangeDialog.isShowing()) {
                        Log.d(EldHelper.logTag, "Test log countdown stopping");
                    } else {
                        return;
                    }
                    cancelTimer();
                }
            };
        }
        // Runs the first check at once, then every 1000 ms on the Timer's own thread.
        timer.schedule(timerTask, 0, 1000);
    }
}
