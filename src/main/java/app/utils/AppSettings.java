/*
 * Saves the user's last working radio region id in the default shared preferences, under a key
 * built from this class's name.
 */
package app.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import haibison.android.underdogs.NonNull;

/**
 * The app's settings, kept in its default shared preferences.
 */
public final class AppSettings {

    private static final String CLASSNAME = AppSettings.class.getName();
    public static final String USER_LAST_WORKING_RADIO_REGION_ID = CLASSNAME + ".USER_LAST_WORKING_RADIO_REGION_ID";

    private AppSettings() {}

    public static void setUserLastWorkingRadioRegionId(@NonNull Context context, int id) {
        // apply() returns at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(USER_LAST_WORKING_RADIO_REGION_ID, id).apply();
    }
}
