/*
 * Shows a date picker preset from a "currentDate" argument in MM/DD/YYYY form, optionally bounded
 * by min and max dates taken from the arguments. When a date is chosen, it writes the date back
 * into the target TextView in the same form and asks the app's sync settings to refresh.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.TextView;

import com.zenvirio.rathbone.eld.R;
import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.EldHelper;

import java.text.DecimalFormat;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment
                                implements DatePickerDialog.OnDateSetListener {

    private TextView dateField;
    private AppController appController;

    /**
     * Call before showing the dialog. onDateSet uses appController, when set, even when dateField is null.
     */
    public void setTargets(AppController appController, TextView dateField) {
        this.appController = appController;
        this.dateField = dateField;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = getArguments();

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        String currentDate;

        // String.valueOf turns a missing key into the text "null", so the getString length check
        // below is what rejects an absent value.
        currentDate = String.valueOf(arguments.get("currentDate"));
        Log.i(EldHelper.logTag, "currentDate : " + currentDate);

        // The placeholder "MM/DD/YYYY" counts as no date, and today is kept.
        if (null != currentDate && arguments.getString("currentDate", "").length() > 0 && !currentDate.equals("MM/DD/YYYY")) {
            String dateTime[] = arguments.getString("currentDate", "").split("/");
            // The parts are month, day and year. Calendar months start at 0, so "12" becomes 11. A
            // string without exactly three parts leaves today in place.
            if (dateTime.length == 3) {
                year = Integer.parseInt(dateTime[2]);
                month = Integer.parseInt(dateTime[0]) - 1;
                day = Integer.parseInt(dateTime[1]);
            }
        }

        int theme = 4;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), theme, this, year, month, day);
        // Bounds are epoch milliseconds and apply only when the matching boolean flag is set.
        if (arguments.getBoolean("setMinDate")) {
            datePickerDialog.getDatePicker().setMinDate(arguments.getLong("minDate"));
        }
        if (arguments.getBoolean("setMaxDate")) {
            datePickerDialog.getDatePicker().setMaxDate(arguments.getLong("maxDate"));
        }

        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (null != dateField) {
            DecimalFormat twoDigitFormat = new DecimalFormat("00");
            // month is zero-based, so month 0 and day 5 give "01/05/" followed by the year.
            String date = twoDigitFormat.format(month + 1) + "/" + twoDigitFormat.format(day) + "/" + year;
            dateField.setText(date);
            // This uses appController, so setTargets must supply it whenever a dateField is given.
            dateField.setTextColor(appController.getResources().getColor(R.color.colorDefaultText));
        }
        if (null != appController) {
            appController.getSyncSettings().refresh();
        }
    }

}
