/*
 * Shows a 24-hour time picker whose starting time is taken from the "currentDate" argument,
 * handing the picked time to the listener given through setListeners. setListeners has to be
 * called before the dialog is created, because the listener is passed into the picker at that
 * point.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;

import com.zenvirio.trucktax.eld.AppController;

public class TimePickerFragment extends DialogFragment {

    AppController appController;
    TimePickerDialog.OnTimeSetListener timeSetListener;
    TimePickerDialog timePickerDialog;
    private int hour = 0;
    private int minute = 0;
    private int hourLimit = 24;
    private int minuteLimit = 60;

    public void setListeners(AppController appController, TimePickerDialog.OnTimeSetListener timeSetListener) {
        this.appController = appController;
        this.timeSetListener = timeSetListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        // Arguments must be set, because getArguments is read without a null check.
        String currentDate = arguments.getString("currentDate");

        // Only a non-empty value other than the "MM/DD HH:MM" placeholder is parsed; otherwise the
        // picker starts at 0:00.
        if (currentDate != null &&
                arguments.getString("currentDate", "").length() > 0 && !currentDate.equals("MM/DD HH:MM")) {

            // Takes the text after the first space as the time, so a value whose second part is
            // "08:05" gives hour 8 and minute 5.
            String toReturn = (currentDate.split(" ")[1]);
            hour = Integer.parseInt((toReturn.split(":"))[0]);
            minute = Integer.parseInt((toReturn.split(":"))[1]);
        }

        int hour = this.hour;
        int minute = this.minute;

        int theme = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? android.R.style.Theme_DeviceDefault_Dialog_Alert   //alert theme from Lollipop MR1 on, else device default dark theme
                : AlertDialog.THEME_DEVICE_DEFAULT_DARK;

        // The final true selects 24-hour mode.
        timePickerDialog = new TimePickerDialog(getActivity(), theme,
                timeSetListener, hour, minute, true);


        return timePickerDialog;
    }
}
