package com.zenvirio.trucktax.eld.util;

import java.text.DecimalFormat;

// Stores date/time patterns and a two-digit number format
public class DateFormats {
    public static String shortDateFormat = "MMM dd, yyyy";
    public static String dateTimeFormat = "MMM dd, yyyy hh:mm:ss aa";
    public static String shortDateTimeFormat = "MMM dd/HH:mm";
    public static final DecimalFormat twoDigitFormat = new DecimalFormat("00");
}
