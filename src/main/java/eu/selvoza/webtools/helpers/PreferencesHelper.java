/*
 * Reads and writes app settings in two SharedPreferences stores. General string, int and boolean
 * values go in the default store, and regex button values and a first-run marker go in a private
 * file named regex_button_pref. Every setter uses commit, so the value is written before the call
 * returns.
 */
package eu.selvoza.webtools.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import eu.selvoza.webtools.R;

/**
 * Helper class for getting / setting app prefs
 */
public class PreferencesHelper {
    // get regex button pref value
    public static String getRegexPref(String key, final Context context) {
        // Returns null when the key has never been stored.
        return context.getSharedPreferences("regex_button_pref",
                Context.MODE_PRIVATE).getString(key, null);
    }

    public static String getDefaultString(String key, String defaultValue, final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void setDefaultInt(String key, int value, final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
    }

    public static void setDefaultBoolean(String key, boolean value, final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
    }

    @SuppressLint("CommitPrefEdits")
    public static boolean initializeKeys(final Context context) {
        boolean isInitialized = false;
        final SharedPreferences sp = context.getSharedPreferences("regex_button_pref", Context.MODE_PRIVATE);

        // Only the presence of the key is checked, not its stored boolean value.
        if (!sp.contains(context.getString(R.string.pref_key_keys_initialized))) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(context.getString(R.string.pref_key_keys_initialized), true);
            // commit rather than apply, so the marker is saved before the method reports that it
            // was not set yet.
            editor.commit();
        } else {
            isInitialized = true;
        }
        return isInitialized;
    }

    public static int getDefaultInt(String key, int defaultValue, final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
    }

    public static void setDefaultString(String key, String value, final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
    }

    public static boolean getDefaultBoolean(String key, boolean defaultValue, final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setRegexPref(String key, String value, final Context context) {
        context.getSharedPreferences("regex_button_pref",
                Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
