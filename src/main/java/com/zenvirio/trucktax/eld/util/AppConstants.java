/*
 * Holds app-wide timing values, build details and resource lookup tables as static fields. The
 * timing fields and the two minute offsets are not final, so applyBuildFlavorTimings can overwrite
 * them for each build flavor. The device, OS and time zone strings are computed once, when the
 * class loads. Code that reads the timing fields before that method runs sees the initial values
 * written here.
 */
package com.zenvirio.trucktax.eld.util;

import android.os.Build;
import android.util.Log;

import com.zenvirio.rathbone.eld.R;

import java.util.Locale;
import java.util.TimeZone;

// Global constants, resource tables and build-specific timing values
public class AppConstants {
    /**
     * Paired with maxMinuteOffset. These initial values equal the ones the "elog" and "aobrdelog"
     * flavors assign, while "eld" and "aobrdeld" raise them to 60 and 61.
     */
    public static int drivingMinuteOffset = 57;
    public static int maxMinuteOffset = 59;

    // App timing
    public static long connectTimeoutMs = 2 * 60 * 1000;
    /**
     * Ten seconds here; the eld, elog and beta flavor branches lengthen it to one minute.
     */
    public static long pollIntervalMs = 10 * 1000;
    public static long oneHourMs = 60 * 60 * 1000;
    public static long oneHourSeconds = 60 * 60;
    public static long oneDayMs = 24 * 60 * 60 * 1000;
    public static long halfHourMs = 30 * 60 * 1000;
    /**
     * Fifteen minutes by default, but the eld, elog and beta branches set 15 days (1,296,000,000
     * ms). That product is computed in int before widening to long and still fits under the int
     * maximum of 2,147,483,647.
     */
    public static long retentionMs = 15 * 60 * 1000;
    public static long tripTimeoutMs = 30 * 60 * 1000;
    public static long bleScanDelayMs = 5 * 1000;

    /**
     * Google Play services client version the app was built against, read from the library
     * constant.
     */
    public static final int playServicesVersion = com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    /**
     * Result has the form "Model (Make) <MODEL> (<PRODUCT>) Manufacturer: <MANUFACTURER>", filled
     * from android.os.Build fields.
     */
    public static final String deviceDescription = "Model (Make) " + Build.MODEL + " (" + Build.PRODUCT + ") Manufacturer: " + Build.MANUFACTURER;
    public static final String osVersion = Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")";
    /**
     * Captured once at class load and rendered in English, so a later change of the device's
     * default zone is not reflected here or in timeZoneId.
     */
    public static final String timeZoneName = TimeZone.getDefault().getDisplayName(Locale.ENGLISH);
    public static final String timeZoneId = TimeZone.getDefault().getID();

    // Duty status data arrays
    public static final int[][] dutyStatusTable = new int[][]{
            // Description ID, Action Button ID, Icon Drawable ID, Color Resource ID, List Item Description
            {R.string.ofd_sl, R.id.duty_status_off_duty, R.drawable.ic_off_duty_white, R.color.dod_color, R.string.ods},
            {R.string.sb_sl, R.id.duty_status_sleeper_berth, R.drawable.ic_sleeper_white, R.color.dsb_color, R.string.sls},
            {R.string.od_sl, R.id.duty_status_on_duty, R.drawable.ic_driving_white, R.color.ddr_color, R.string.drs},
            {R.string.nd_sl, R.id.duty_status_on_duty_not_driving, R.drawable.ic_not_driving_white, R.color.dnd_color, R.string.nds},
            {R.string.wtsl, R.id.duty_status_waiting, R.drawable.ic_waiting_white, R.color.dod_color, R.string.wts}
    };
    /**
     * Rows use the same five-column layout as dutyStatusTable, but column two holds plain menu
     * item IDs 1000 to 1003 instead of view resource IDs. The last two rows share one icon and one
     * color.
     */
    public static final int[][] dutyStatusEditTable = new int[][]{
            // Menu Resource ID, Menu Item ID, Icon Drawable ID, Color Resource ID, List Item Description
            {R.string.de_sl, 1000, R.drawable.ic_driving_white, R.color.mde_color, R.string.de_s},
            {R.string.pc_sl, 1001, R.drawable.ic_off_duty_white, R.color.mpc_color, R.string.pc_s},
            {R.string.ym_sl, 1002, R.drawable.ic_not_driving_white, R.color.mym_color, R.string.ym_s},
            {R.string.ex_sl, 1003, R.drawable.ic_not_driving_white, R.color.mym_color, R.string.ex_s}
    };

    /**
     * Volley policy with a 10 second timeout, zero retries and a backoff multiplier of 1.0, so a
     * request that times out fails once and is not resent.
     */
    public static final com.android.volley.DefaultRetryPolicy defaultRetryPolicy = new com.android.volley.DefaultRetryPolicy(10000, 0, 1.0f);
    /**
     * Same as defaultRetryPolicy except that it waits 30 seconds before timing out.
     */
    public static final com.android.volley.DefaultRetryPolicy longRetryPolicy = new com.android.volley.DefaultRetryPolicy(30000, 0, 1.0f);

    // Tab menu items
    public static int menuItemTable[][] = new int[][]{
            // Icon, Label
            {R.drawable.ic_tab_home, R.string.menu_home},
            {R.drawable.ic_tab_self_inspection, R.string.menu_self_ins},
            {R.drawable.ic_tab_inspection, R.string.menu_inspection},
            {R.drawable.ic_tab_report, R.string.menu_report}
    };

    /**
     * Overwrites the timing fields for the named flavor. The switch key is the constant
     * "eldgamma", which matches no case label, so the default branch runs and every field keeps
     * its initial value.
     */
    static void applyBuildFlavorTimings() {
        Log.d(EldHelper.logTag, "Build Type: eldgamma");
        switch ("eldgamma") {
            case "eld":
            case "aobrdeld":
                // App timing
                connectTimeoutMs = 5 * 60 * 1000;
                pollIntervalMs = 1 * 60 * 1000;
                oneHourMs = 60 * 60 * 1000;
                oneHourSeconds = 60 * 60;
                oneDayMs = 24 * 60 * 60 * 1000;
                halfHourMs = 30 * 60 * 1000;
                retentionMs = 15 * 24 * 60 * 60 * 1000;
                tripTimeoutMs = 30 * 60 * 1000;
                // Only the eld branches change the minute offsets; the beta branch leaves both
                // offsets as they were.
                drivingMinuteOffset = 60;
                maxMinuteOffset = 61;
                break;
            case "aobrdelog":
            case "elog":
                // App timing
                connectTimeoutMs = 5 * 60 * 1000;
                pollIntervalMs = 1 * 60 * 1000;
                oneHourMs = 60 * 60 * 1000;
                oneHourSeconds = 60 * 60;
                oneDayMs = 24 * 60 * 60 * 1000;
                halfHourMs = 30 * 60 * 1000;
                retentionMs = 15 * 24 * 60 * 60 * 1000;
                tripTimeoutMs = 30 * 60 * 1000;
                drivingMinuteOffset = 57;
                maxMinuteOffset = 59;
                break;
            case "beta":
                // App timing
                connectTimeoutMs = 5 * 60 * 1000;
                pollIntervalMs = 1 * 60 * 1000;
                oneHourMs = 60 * 60 * 1000;
                oneHourSeconds = 60 * 60;
                oneDayMs = 24 * 60 * 60 * 1000;
                halfHourMs = 30 * 60 * 1000;
                retentionMs = 15 * 24 * 60 * 60 * 1000;
                tripTimeoutMs = 30 * 60 * 1000;
                break;
            default:
        }
    }
}
