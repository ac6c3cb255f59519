/*
 * Reads and writes boolean settings in the private "smarttool" preferences file. Each getInstance
 * call builds a new wrapper over that same file.
 */
package com.melsazo.smarttool.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file.
 */
public class SPUtils {
    private static final String FILE_NAME = "smarttool";
    private final SharedPreferences preferences;

    private SPUtils(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static SPUtils getInstance(Context context) {
        return new SPUtils(context);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void put(String key, boolean value) {
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate getBoolean already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }
}
