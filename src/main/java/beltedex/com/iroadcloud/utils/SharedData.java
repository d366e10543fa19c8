/*
 * Wraps one private SharedPreferences file named "prefs" with static getters and setters for int,
 * String, boolean, long and float values. Each call looks the file up again through
 * iRoadCloudApp.gContext, so that context must be set first. Setters skip null or blank keys and
 * save with commit.
 */
package beltedex.com.iroadcloud.utils;

import android.app.Activity;
import android.content.SharedPreferences;

import beltedex.com.iroadcloud.iRoadCloudApp;

public class SharedData {
    private static final String PREFS_NAME = "prefs";

    public static int getPrefInt(String key, int defaultVal) {
        // Getters pass the key straight through. A key stored with a different type makes
        // SharedPreferences throw ClassCastException instead of returning defaultVal.
        SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return appSharedPrefs.getInt(key, defaultVal);
    }

    public static void setPrefInt(String key, int value) {
        if (!isNullOrEmpty(key)) {
            SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

            prefsEditor.putInt(key, value);
            // commit writes synchronously on the calling thread, and its boolean result is
            // ignored.
            prefsEditor.commit();
        }
    }

    public static boolean contains(String key) {
        if (!isNullOrEmpty(key)) {
            SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            return appSharedPrefs.contains(key);
        }
        // A null or blank key reports true here, while the setters refuse such a key.
        return true;
    }

    public static String getPrefString(String key, String defaultVal) {
        SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return appSharedPrefs.getString(key, defaultVal);
    }

    public static boolean getPrefBoolean(String key, boolean defaultVal) {
        SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return appSharedPrefs.getBoolean(key, defaultVal);
    }

    public static void setPrefString(String key, String value) {
        if (!isNullOrEmpty(key)) {
            SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

            prefsEditor.putString(key, value);
            prefsEditor.commit();
        }
    }

    public static void setPrefBoolean(String key, boolean value) {
        if (!isNullOrEmpty(key)) {
            SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

            prefsEditor.putBoolean(key, value);
            prefsEditor.commit();
        }
    }

    /**
     * defaultValue is unboxed for getLong, so passing null throws NullPointerException.
     */
    public static long getPrefLong(String key, Long defaultValue) {
        SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return appSharedPrefs.getLong(key, defaultValue);
    }

    /**
     * Unlike the other accessors, this is an instance method, so it must be called on a SharedData
     * object.
     */
    public void setPrefLong(String key, long value) {
        if (!isNullOrEmpty(key)) {
            SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

            prefsEditor.putLong(key, value);
            prefsEditor.commit();
        }
    }

    public static float getPrefFloat(String key, float defaultValue) {
        SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        return appSharedPrefs.getFloat(key, defaultValue);
    }

    private static boolean isNullOrEmpty(String str) {
        // trim makes a whitespace-only key such as "  " count as empty.
        return str == null || str.trim().length() == 0;
    }

    public static void setPrefFloat(String key, float value) {
        if (!isNullOrEmpty(key)) {
            SharedPreferences appSharedPrefs = iRoadCloudApp.gContext.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = appSharedPrefs.edit();

            prefsEditor.putFloat(key, value);
            prefsEditor.commit();
        }
    }
}
