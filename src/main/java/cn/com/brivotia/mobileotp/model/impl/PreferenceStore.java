/*
 * Reads and writes the app's default SharedPreferences, held in the shared field
 * AppPreferences.preferences, as a generic key-value store. The runtime type of the value, or of
 * the default, picks the typed setter or getter. getInstance has to run before put or get, because
 * it fills that shared field while it is still null. Callers must read a key with the same type
 * they wrote it with.
 */
package cn.com.brivotia.mobileotp.model.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import cn.com.brivotia.mobileotp.AppPreferences;
import cn.com.brivotia.mobileotp.database.KeyValueStore;
import cn.com.brivotia.mobileotp.util.AppUtils;

import java.util.Set;

public class PreferenceStore implements KeyValueStore {
    private static PreferenceStore instance;

    /**
     * Uses the application context, and only loads the default preferences when no other code has
     * already filled AppPreferences.preferences.
     */
    private PreferenceStore(Context context) {
        if (AppPreferences.preferences==null) {
            AppPreferences.preferences = AppUtils.getDefaultPreferences(context.getApplicationContext());
        }
    }

    /**
     * Creates the instance on the first call only; the context passed to any later call is not
     * used.
     */
    public static PreferenceStore getInstance(Context context) {
        if ( instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    @Override
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = AppPreferences.preferences.edit();

        // The boxed type decides the storage type: put(k, 0) stores an int while put(k, 0L) stores
        // a long. Reading the key back with the other typed getter throws ClassCastException.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Set && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            editor.putStringSet(key, (Set<String>) value);
        } else {
            // A null value, an unlisted type such as Double, or a Set below API 11 is dropped
            // without writing anything.
            return;
        }
        editor.apply();
    }

    @Override
    public Object get(String key, Object defaultValue) {

        // The default's type picks the getter, so get(k, 0) reads an int. A null or unlisted
        // default is returned unchanged without reading the key.
        if (defaultValue instanceof Integer) {
            return AppPreferences.preferences.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Float) {
            return AppPreferences.preferences.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return AppPreferences.preferences.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return AppPreferences.preferences.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof String) {
            return AppPreferences.preferences.getString(key, (String) defaultValue);
        } else if (defaultValue instanceof Set && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return AppPreferences.preferences.getStringSet(key, (Set<String>) defaultValue);
        }
        return defaultValue;
    }
}
