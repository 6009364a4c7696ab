package com.ralvavan.storekit.controller;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Contains few method to set and get Shared Pref.
 */
public class StoreKitSharedPreferences {

    /**
     * Every helper reads and writes this single preference file. Renaming it would leave values
     * already stored under the old name unreachable.
     */
    private static final String STORE_KIT_PREF_NAME = "store_kit_shared_preferences_name";

    /**
     * The key enforces no value type. Read it with the same typed getter that wrote it.
     */
    public static final String STORE_MODEL_PREF_KEY = "store_model_shared_preferences_key";

    /**
     * Retrieve a boolean value from the ShareadPreferences.
     *
     * @param context  the Context of the Application.
     * @param key      the key of the value to retrieve.
     * @param defValue the default value to be returned.
     * @return the boolean stored.
     */
    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        // MODE_PRIVATE restricts the file to this application.
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        // Android throws ClassCastException if the key holds a value of another type. defValue is
        // returned only when the key is absent.
        return sharedPreferences.getBoolean(key, defValue);
    }

    /**
     * Retrieve a float value from the ShareadPreferences.
     *
     * @param context  the Context of the Application.
     * @param key      the key of the value to retrieve.
     * @param defValue the default value to be returned.
     * @return the float stored.
     */
    public static float getFloatPref(Context context, String key, float defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getFloat(key, defValue);
    }

    /**
     * Retrieve an int value from the ShareadPreferences.
     *
     * @param context  the Context of the Application.
     * @param key      the key of the value to retrieve.
     * @param defValue the default value to be returned.
     * @return the int stored.
     */
    public static int getIntPref(Context context, String key, int defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defValue);
    }

    /**
     * Returns the SharedPreferences of the store kit.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        // Exposes the same file as the helpers, for listeners or for several edits committed
        // together.
        return context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Retrieve a String value from the ShareadPreferences.
     *
     * @param context  the Context of the Application.
     * @param key      the key of the value to retrieve.
     * @param defValue the default value to be returned.
     * @return the string stored.
     */
    public static String getStringPref(Context context, String key, String defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        // defValue may be null, in which case a missing key returns null.
        return sharedPreferences.getString(key, defValue);
    }

    /**
     * With the intent that the data be written back to the file the next time the commit method synchronously writes the data in the SharedPreferences object to a file.
     *
     * @param context the Context of the Application.
     * @param key     the key of the value to set.
     * @param value   the boolean value to be set.
     */
    public static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        // commit writes to disk synchronously on the calling thread. Its boolean result is
        // dropped, so callers never learn that a write failed.
        editor.commit();
    }


    /**
     * With the intent that the data be written back to the file the next time the commit method synchronously writes the data in the SharedPreferences object to a file.
     *
     * @param context the Context of the Application.
     * @param key     the key of the value to set.
     * @param value   the float value to be set.
     */
    public static void setFloatPref(Context context, String key, float value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }

    /**
     * With the intent that the data be written back to the file the next time the commit method synchronously writes the data in the SharedPreferences object to a file.
     *
     * @param context the Context of the Application.
     * @param key     the key of the value to set.
     * @param value   the int value to be set.
     */
    public static void setIntPref(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * With the intent that the data be written back to the file the next time the commit method synchronously writes the data in the SharedPreferences object to a file.
     *
     * @param context the Context of the Application.
     * @param key     the key of the value to set.
     * @param value   the string value to be set.
     */
    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(STORE_KIT_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Putting a null string removes the key, so later reads return their default value.
        editor.putString(key, value);
        editor.commit();
    }
}
