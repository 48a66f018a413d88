/*
 * Stores single values in the app-private SharedPreferences file config; apply makes each write
 * readable at once and saves it to disk in the background.
 */
package com.example.otasample;

import android.content.Context;
import android.content.SharedPreferences;

public class SpUtils {
    private static final String NAME = "config";

    private static SharedPreferences getSp(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getSp(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        getSp(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        // A key that was never stored reads as the empty string, not null.
        return getSp(context).getString(key, "");
    }
}
