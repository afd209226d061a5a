package com.zenvirio.trucktax.eld.util;

import android.content.Context;
import android.content.res.Resources;

import com.zenvirio.trucktax.eld.AppController;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimeUtils {
    public static String formatLocalTime(long millis, String pattern) { return ""; }
    public static String millisToHours(long millis) { return "0"; }
    public static long minutesToMillis(long minutes) { return minutes * 60000L; }
    public static long hoursToMillis(long hours) { return hours * 3600000L; }
    public static long millisToMinutes(long millis) { return millis / 60000L; }
    public static TimeZone getHomeTimeZone(AppController app) { return TimeZone.getDefault(); }
    public static long getHomeTerminalOffset(AppController app) { return 0L; }
    public static String formatCalendar(Calendar calendar, String pattern) { return ""; }
    public static long getInverseTimeZoneOffset() { return 0L; }
    public static long getMinutesPart(long millis) { return 0L; }
    public static String formatHours(long millis) { return ""; }
    public static String formatMinutes(long millis) { return ""; }
    public static int dpToPx(Resources resources, float dp) { return (int) dp; }
    public static String convertTimeFormat(AppController app, String value, String fromPattern, String toPattern) { return value; }
    public static long getHomeDayStartMillis(AppController app) { return 0L; }
    public static long getStartOfHomeDay(AppController app) { return 0L; }
    public static String kmToMiles(double km) { return ""; }
    public static String milesToKm(double miles) { return ""; }
    public static int getScreenWidth(Context context) { return 0; }
    public static String formatDateTime(long millis) { return ""; }
    public static String formatDate(long millis) { return ""; }
    public static Calendar parseToHomeCalendar(AppController app, String value, String pattern) { return Calendar.getInstance(); }
    public static long parseDateMillis(String value, String pattern, AppController app) { return 0L; }
    public static String formatDuration(long millis) { return ""; }
    public static int distance(double lat1, double lon1, double lat2, double lon2, char unit) { return 0; }
}
