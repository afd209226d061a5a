/*
 * Writes an exception's localized message at info level under the log tag plus a suffix, then
 * prints the stack trace. The suffix is "S Error-" for SQL errors, "V Error-" for Volley errors
 * and "Error-" otherwise.
 */
package com.zenvirio.trucktax.eld.util;

import android.database.SQLException;
import android.util.Log;

import com.android.volley.VolleyError;

// Logs error messages and stack traces throughout the application services and activities
public class ErrorLogger {

    public static void logSqlError(SQLException ex) {
        String print = ex.getLocalizedMessage();
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to Log.
        Log.i(EldHelper.logTag + "S Error-", "" + print);
        ex.printStackTrace();
    }
    public static void logVolleyError(VolleyError ex) {
        String print = ex.getLocalizedMessage();
        Log.i(EldHelper.logTag + "V Error-", "" + print);
        ex.printStackTrace();
    }
    public static void logError(Exception ex) {
        String print = ex.getLocalizedMessage();
        Log.i(EldHelper.logTag + "Error-", "" + print);
        ex.printStackTrace();
    }
}
