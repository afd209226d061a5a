/*
 * Sends an exception to logcat and to standard error. When the controller's shared log list
 * exists, it also adds a timestamped error line followed by one line per stack frame.
 */
package com.galrobex.trucktax.obd.errors;

import android.util.Log;

import java.sql.Timestamp;

import com.galrobex.trucktax.obd.ObdController;

public class ErrorLogger {

    public static void logError(Exception e) {
        String statMessage = e.getLocalizedMessage();
        Log.i("ELD - Error Error-", statMessage + "");
        if (ObdController.logAdapter != null) {
            ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis()) + ": Error: " + statMessage);
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement line : stackTrace) {
                ObdController.logAdapter.add(line.toString());
            }
        }
        e.printStackTrace();
    }
}
