/*
 * Thin wrapper over one named SharedPreferences file. Each call looks up the file by prefsName in
 * private mode. Writes go through apply, which updates memory at once and saves to disk in the
 * background. Each getter returns the caller's default when the key is absent.
 */
package com.galrobex.trucktax.obd.constants;

import android.content.Context;
import android.util.Log;

public class SharedPrefs {

    private Context context;
    private String prefsName;
    private final String TAG = "MySharedPreference";

    /**
     * Only the context and the file name are stored; no preferences are opened until a getter or
     * setter is called.
     */
    public SharedPrefs(Context context, String prefsName) {
        Log.i("ELD- OBD", "Entering " + TAG + "-startObdSetup");
        this.context = context;
        this.prefsName = prefsName;
        Log.i("ELD- OBD", "Exiting " + TAG + "-startObdSetup");
    }

    /**
     * apply gives no success result, so a failed disk write is not reported to the caller.
     */
    public void putLong(String key, long value){
        this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(key,value).apply();
    }

    public void setString(String key, String value){
        this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key,value).apply();
    }

    public void setBoolean(String key, boolean value){
        this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key,value).apply();
    }

    public long getLong(String key, long defaultValue){
        return this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key,defaultValue);

    }

    public String getString(String key, String defaultValue){
        return this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key,defaultValue);

    }

    public boolean getBoolean(String key, boolean defaultValue){
        return this.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key,defaultValue);

    }
}
