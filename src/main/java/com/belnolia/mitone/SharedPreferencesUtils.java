/*
 * Reads and writes values in one private SharedPreferences file named by NAME, opening it again on
 * each call. When a key is absent, getters return a default: false for switches, an empty string
 * for strings, and the theme's default colour for the user colour. Both writers store a string
 * with commit, which writes synchronously and blocks the caller until it finishes.
 */
package com.belnolia.mitone;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesUtils {
	public static String SAMPLERATE = "samplerate";
	private static String NAME = "com.belnolia.mitone";

	public static int getParamUserColor(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE); // 私有数据
        // The fallback colour is read from resources on every call, even when a stored value
        // exists.
        return sharedPreferences.getInt("UserColor", context.getResources().getColor(R.color.colorThemeDefault));
	}

	public static boolean getParamUserSwitch(Context context, String name) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE); // 私有数据
        return sharedPreferences.getBoolean(name, false);
	}

    public static String getParamUserMessage(Context context, String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE); // 私有数据
        return sharedPreferences.getString(name, "");
    }

    public static void setParamUserMessage(Context context, String name, String str){
        SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE); // 私有数据
        SharedPreferences.Editor editor= sharedPreferences.edit();
        editor.putString(name, str);
        editor.commit();
    }

	/**
	 * Stores into the same file and key space as every other setting, so a device key that matches
	 * another setting's name overwrites it.
	 */
	public static void insertDevice(Context context, String key, String value) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE); // 私有数据
		SharedPreferences.Editor editor= sharedPreferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public static String getDevice(Context context, String key) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE); // 私有数据
		return sharedPreferences.getString(key, "");
	}
}
