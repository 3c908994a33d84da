/*
 * Reads and writes string values in one private preference file named bitmall, for whatever
 * context is passed in.
 */
package com.ixvonia.bitmall.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
    private static final String FILE_NAME = "bitmall";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // commit writes synchronously, so a read straight after returns the new value.
        getPreferences(context).edit().putString(key, value).commit();
    }
}
