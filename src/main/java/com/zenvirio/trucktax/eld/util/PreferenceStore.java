/*
 * Reads and writes typed values in one private shared-preferences file named "truck_tax_eld",
 * which is fetched from the context on every call. Writes use apply(), which updates the in-memory
 * values at once and saves to disk in the background. A read right after a put therefore sees the
 * new value.
 */
package com.zenvirio.trucktax.eld.util;

import android.content.Context;
import android.content.SharedPreferences;

// Wrapper around the app's shared preferences
public class PreferenceStore {
    private Context context;

    public PreferenceStore(Context context) {
        this.context = context;
    }

    public long getLong(String key, long defaultValue) {
        return getPrefs().getLong(key, defaultValue);
    }

    public SharedPreferences getPrefs() {
        // MODE_PRIVATE makes the file accessible only to this app.
        return context.getSharedPreferences("truck_tax_eld", android.content.Context.MODE_PRIVATE);
    }

    public String getString(String key, String defaultValue) {
        return getPrefs().getString(key, defaultValue);
    }

    public void remove(String key) {
        getPrefs().edit().remove(key).apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return getPrefs().getBoolean(key, defaultValue);
    }

    public void putLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    public void putString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }
}
