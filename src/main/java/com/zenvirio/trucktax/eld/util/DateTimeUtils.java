package com.zenvirio.trucktax.eld.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

import com.zenvirio.trucktax.eld.AppController;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time, date and unit helpers. Times of the logs are "home terminal millis": the UTC instant plus
 * the home terminal zone's offset, so formatted as UTC they read as the home terminal's wall clock.
 */
public class DateTimeUtils {
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
    private static final double KM_PER_MILE = 1.609344;

    // Formats home terminal millis as the home terminal's wall clock
    public static String formatLocalTime(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        return format.format(new Date(millis));
    }

    // Whole hours of a duration
    public static String millisToHours(long millis) {
        return String.valueOf(millis / 3600000L);
    }

    public static long minutesToMillis(long minutes) {
        return minutes * 60000L;
    }

    public static long hoursToMillis(long hours) {
        return hours * 3600000L;
    }

    public static long millisToMinutes(long millis) {
        return millis / 60000L;
    }

    // Zone of the logged-in driver's home terminal (the device's zone while none is known)
    public static TimeZone getHomeTimeZone(AppController app) {
        JSONObject appConfig = app.getAppConfig();
        String zoneId = appConfig != null ? appConfig.optString("homeTerminal", "") : "";
        return zoneId.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zoneId);
    }

    // Offset of the home terminal zone now: home terminal millis = UTC millis + this
    public static long getHomeTerminalOffset(AppController app) {
        return getHomeTimeZone(app).getOffset(System.currentTimeMillis());
    }

    // Formats a calendar's instant in the calendar's own zone
    public static String formatCalendar(Calendar calendar, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    // Minus the device zone's offset now: added to home terminal millis it gives an instant that
    // reads as the home terminal's wall clock in the device's zone
    public static long getInverseTimeZoneOffset() {
        return -TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    // Minutes past the whole hours of a duration (0 to 59)
    public static long getMinutesPart(long millis) {
        return (millis / 60000L) % 60;
    }

    // Whole hours of a duration, two digits
    public static String formatHours(long millis) {
        return DateFormats.twoDigitFormat.format(millis / 3600000L);
    }

    // Minutes past the whole hours of a duration, two digits
    public static String formatMinutes(long millis) {
        return DateFormats.twoDigitFormat.format(getMinutesPart(millis));
    }

    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }

    // Re-formats a date text from one pattern to another (the text unchanged if it doesn't parse)
    public static String convertTimeFormat(AppController app, String value, String fromPattern, String toPattern) {
        SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
        from.setTimeZone(UTC);
        try {
            return formatLocalTime(from.parse(value).getTime(), toPattern);
        } catch (ParseException e) {
            ErrorLogger.logError(e);
            return value;
        }
    }

    // Start (00:00) of the current home terminal day, in home terminal millis
    public static long getHomeDayStartMillis(AppController app) {
        long homeNow = System.currentTimeMillis() + getHomeTerminalOffset(app);
        return homeNow - ((homeNow % 86400000L) + 86400000L) % 86400000L;
    }

    public static String kmToMiles(double km) {
        return twoDecimals().format(km / KM_PER_MILE);
    }

    public static String milesToKm(double miles) {
        return twoDecimals().format(miles * KM_PER_MILE);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    // Date and time of a device-zone instant
    public static String formatDateTime(long millis) {
        return new SimpleDateFormat(DateFormats.shortDateTimeFormat, Locale.US).format(new Date(millis));
    }

    // Date of a device-zone instant
    public static String formatDate(long millis) {
        return new SimpleDateFormat(DateFormats.shortDateFormat, Locale.US).format(new Date(millis));
    }

    // Parses a date text as a time of the home terminal zone
    public static Calendar parseToHomeCalendar(AppController app, String value, String pattern) {
        TimeZone homeZone = getHomeTimeZone(app);
        Calendar calendar = Calendar.getInstance(homeZone);
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(homeZone);
        try {
            calendar.setTime(format.parse(value));
        } catch (ParseException e) {
            ErrorLogger.logError(e);
        }
        return calendar;
    }

    // Parses a home terminal wall clock text to home terminal millis (0 if it doesn't parse)
    public static long parseDateMillis(String value, String pattern, AppController app) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(UTC);
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            ErrorLogger.logError(e);
            return 0L;
        }
    }

    // A duration as text, e.g. "1 h 30 min" or "5 sec"
    public static String formatDuration(long millis) {
        long seconds = millis / 1000L;
        StringBuilder text = new StringBuilder();
        if (seconds >= 3600) text.append(seconds / 3600).append(" h ");
        if (seconds % 3600 >= 60) text.append((seconds % 3600) / 60).append(" min ");
        if (seconds % 60 > 0 || text.length() == 0) text.append(seconds % 60).append(" sec");
        return text.toString().trim();
    }

    /**
     * Great-circle distance between two points in miles, or in kilometres ('K') or nautical miles
     * ('N'), as whole units.
     */
    public static int distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        dist = Math.toDegrees(Math.acos(Math.min(1.0, dist)));
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * KM_PER_MILE;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (int) dist;
    }

    private static DecimalFormat twoDecimals() {
        return new DecimalFormat("0.##", DecimalFormatSymbols.getInstance(Locale.US));
    }
}
