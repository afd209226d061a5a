package com.zenvirio.trucktax.eld.monitor;

import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;

import com.zenvirio.rathbone.eld.BuildConfig;
import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.UnidentifiedActivity;
import com.zenvirio.trucktax.eld.util.AppConstants;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.EnvironmentConfig;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the repeating GPS recording timer and two one-shot timers that hide dashboard views after
 * a fixed delay.
 */
public class DashboardCounter {

    private final String tag = "DashboardCounter";
    private int duration = 3000;
    private Timer timer;
    private TimerTask gpsTask;
    private AppController appController;
    /**
     * This timer is built when the object is created, so it always uses the initial 3000 ms; a
     * later setDuration call does not change it.
     */
    public CountDownTimer nameExpandedTimer = new CountDownTimer(duration, duration) {
        @Override
        public void onTick(long millisUntilFinished) {

        }


        @Override
        public void onFinish() {
            /*
             To hide the driver name after specific interval
             */
            Log.i(EldHelper.logTag, "Entering DashboardCounter - showNameExpanded onFinish");

            // The view is hidden only when the foreground activity is a DashboardActivity or
            // UnidentifiedActivity; any other activity is left untouched.
            if ((appController.getActivity() instanceof DashboardActivity) || (appController.getActivity() instanceof UnidentifiedActivity)) {
                appController.getActivity().findViewById(R.id.dash_driver_name_expanded).setVisibility(View.GONE);
            }

            Log.i(EldHelper.logTag, "Exiting DashboardCounter - showNameExpanded onFinish");
        }
    };

    /**
     * This timer also captures the initial 3000 ms when the object is created.
     */
    public CountDownTimer violationNameTimer = new CountDownTimer(duration, duration) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            /*
             To hide the violation record after specific interval
             */
            Log.i(EldHelper.logTag, "Entering DashboardCounter - showNameExpanded onFinish");

            if ((appController.getActivity() instanceof DashboardActivity) || (appController.getActivity() instanceof UnidentifiedActivity)) {
                appController.getActivity().findViewById(R.id.dash_violation_name).setVisibility(View.GONE);
            }

            Log.i(EldHelper.logTag, "Exiting DashboardCounter - showNameExpanded onFinish");
        }
    };

    public DashboardCounter(DashboardActivity dashboardActivity) {
        Log.i(EldHelper.logTag, "Entering DashboardCounter - DashboardCounter");

        this.appController = (AppController) dashboardActivity.getApplication();

        Log.i(EldHelper.logTag, "Exiting DashboardCounter - DashboardCounter");
    }

    /**
     * Create a Task class which will be used to run the gps location track
     * TimerTask Class is an abstract class which implements Runnable interface
     * Thus, run() method needs implementation.
     */
    private void createGpsTask() {
        // A TimerTask cannot be scheduled twice, so every start builds a new one.
        gpsTask = new TimerTask() {
            @Override
            public void run() {
                Log.i(EldHelper.logTag + " GPS ", " GPS Track Running. ELD Streaming status: " + appController.isObdStreaming());
                // This runs on the Timer's background thread, not the UI thread.
                appController.getGpsLogStore().recordLocation();
            }
        };
    }

    /**
     * To cancel the timer
     * purge() method - removes all cancelled tasks from this timer's task queue
     * cancel() method - terminates this timer canceling all scheduled tasks
     */
    private void cancelGpsTimer() {
        if (timer != null) {
            timer.purge();
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Start the GPS tracker timer
     */
    public void startGpsTracking() {
        createGpsTask();
        // Cancels the previous timer so repeated starts never leave two timers recording
        // locations.
        cancelGpsTimer();
        timer = new Timer();
        try {
            long duration;
            // The eldcarrier flavor always records every 1000 ms and ignores the configured
            // gpsDuration.
            if (BuildConfig.FLAVOR.equals("eldcarrier")) {
                duration = 1000;
            } else {
                duration = appController.getAppConfig().getLong("gpsDuration");
            }
            //if the gps duration is zero, then use a default interval
            if (duration == 0) {
                // A zero interval is replaced by the BLE scan delay in BLE mode, or by the trip
                // timeout otherwise.
                if (EnvironmentConfig.enableInspectionMenu)
                    duration = AppConstants.bleScanDelayMs;
                else duration = AppConstants.tripTimeoutMs;
            }
            Log.d(EldHelper.logTag + " GPS ", "Interval: " + duration);
            // The first recording runs at once, with delay 0, and then repeats every duration ms.
            // A negative interval makes schedule throw.
            timer.schedule(gpsTask, 0, duration);
        } catch (Exception e) {
            // A failure to read the interval or to schedule is only logged, and the new Timer is
            // left with no task.
            ErrorLogger.logError(e);
        }
    }

    /**
     * Changes only the field; the two CountDownTimers have already copied their 3000 ms.
     */
    public void setDuration(int duration) {
        /*
         setDuration() used to assign the duration value to a class instance variable.
         */
        Log.i(EldHelper.logTag, "Entering DashboardCounter - setDuration");

        this.duration = duration;

        Log.i(EldHelper.logTag, "Exiting DashboardCounter - setDuration");
    }


}
