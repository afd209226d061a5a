/*
 * Trims leading and trailing double quotes, e.g. "\"\"abc\"" gives abc.
 */
package com.galrobex.trucktax.obd.constants;

import android.text.TextUtils;

public class StringUtils {

    public static String stripQuotes(String input) {
        if (!TextUtils.isEmpty(input)) {
            input = input.replaceAll("^\"*", "").replaceAll("\"*$", "");
        }
        return input;
    }
}
