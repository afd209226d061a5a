/*
 * Logs an exception's localized message to Android's info log, then prints its stack trace.
 */
package com.galrobex.trucktax.core.logging;

import android.util.Log;

public class ErrorLogger {
    public static void logError(Exception e) {
        String tag = "ELD - ErrorError-";
        String error = "" + e.getLocalizedMessage();

        Log.i(tag, error);

        e.printStackTrace();
    }
}
