/*
 * First step of a two-step date-and-time selection built on framework dialog fragments.
 * onCreateDialog shows a date picker preset from a "currentDate" argument, with optional min and
 * max bounds. onDateSet stores the chosen date and opens a TimePickerFragment that carries that
 * date, the original currentDate string, the ids and the time listener given to setTargets. The
 * time reaches the caller through that listener, and getSelectedDate returns the date part.
 */
package com.zenvirio.trucktax.eld.activity.fragment;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.DatePicker;

import com.zenvirio.trucktax.eld.AppController;
import com.zenvirio.trucktax.eld.util.DateFormats;
import com.zenvirio.trucktax.eld.util.EldHelper;
import com.zenvirio.trucktax.eld.util.ErrorLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateTimePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    AppController appController;
    TimePickerDialog.OnTimeSetListener timeSetListener;
    int[] ids;
    /**
     * The chosen date as MM/dd/yyyy, set in onDateSet; it stays null until a date is picked.
     */
    String selectedDate;
    /**
     * Kept as read in onCreateDialog and forwarded to the time picker; it may hold the text "null"
     * when the argument was missing.
     */
    String currentDate;
    private int minHour = 0;
    private int minMinute = 0;
    private int maxHour = 24;
    private int maxMinute = 60;

    public String getSelectedDate() {
        return selectedDate;
    }

    public void setTargets(AppController appController, TimePickerDialog.OnTimeSetListener timeSetListener, int... ids) {
        this.appController = appController;
        this.timeSetListener = timeSetListener;
        this.ids = ids;
    }

    @SuppressLint("SimpleDateFormat")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle arguments = getArguments();
        Calendar currentDateCalendar = Calendar.getInstance();
        int year = currentDateCalendar.get(Calendar.YEAR);
        int month = currentDateCalendar.get(Calendar.MONTH);
        int day = currentDateCalendar.get(Calendar.DAY_OF_MONTH);

        // String.valueOf gives "null" for a missing key, so the getString length check below
        // decides whether a value was passed.
        currentDate = String.valueOf(arguments.get("currentDate"));
        Log.i(EldHelper.logTag, "currentDate : " + currentDate);

        // The placeholder "MM/DD HH:MM" counts as no value.
        if (null != currentDate && arguments.getString("currentDate", "").length() > 0 && !currentDate.equals("MM/DD HH:MM")) {
            String dateTime = arguments.getString("currentDate", "");
            currentDateCalendar = Calendar.getInstance();
            try {
                // Expects month/day and hours:minutes followed by a four-digit year. On
                // ParseException the fresh calendar keeps the current time, so the picker opens on
                // today.
                currentDateCalendar.setTime(new SimpleDateFormat("MM/dd HH:mm yyyy").parse(dateTime));
            } catch (ParseException e) {
                ErrorLogger.logError(e);
            }

            if (currentDateCalendar != null) {
                year = currentDateCalendar.get(Calendar.YEAR);
                month = currentDateCalendar.get(Calendar.MONTH);
                day = currentDateCalendar.get(Calendar.DAY_OF_MONTH);
            }
        }

        int theme = 4;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), theme, this,
                year, month, day);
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
        // The time dialog gets the same app controller and listener, so the caller's
        // OnTimeSetListener receives the final time.
        TimePickerFragment timePickerDialog = new TimePickerFragment();
        timePickerDialog.setListeners(appController, timeSetListener);
        Bundle bundle = new Bundle();
        bundle.putInt("year", year);
        bundle.putInt("month", month);
        bundle.putInt("day", day);
        bundle.putString("currentDate", currentDate);
        // Tells the time picker it was opened from this date step; the year, the zero-based month
        // and the day travel in the same bundle.
        bundle.putBoolean("fromDatePicker",true);
        bundle.putIntArray("ids",ids);
        timePickerDialog.setArguments(bundle);
        // Stored before show, so getSelectedDate already holds the date while the time dialog is
        // open. Month 0 and day 5 give "01/05/" plus the year.
        selectedDate = DateFormats.twoDigitFormat.format(month + 1) + "/" +
                DateFormats.twoDigitFormat.format(day) + "/" + year;
        // Uses the activity's framework FragmentManager, matching this class's android.app
        // DialogFragment base.
        timePickerDialog.show(getActivity().getFragmentManager(), "TimePicker");
    }
}
