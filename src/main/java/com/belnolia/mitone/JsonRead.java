package com.belnolia.mitone;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the web API's JSON answers; each method returns null when the text isn't the JSON it
 * expects. Values come back as text, a missing key as "".
 */
public class JsonRead {
	private static final String TAG = "JsonRead";

	/** The values of keys in a JSON object. */
	public String[] getJSON(String json, String[] keys) {
		try {
			JSONObject object = new JSONObject(json);
			String[] values = new String[keys.length];
			for (int i = 0; i < keys.length; i++) {
				values[i] = object.optString(keys[i]);
			}
			return values;
		} catch (JSONException e) {
			Log.e(TAG, "not a JSON object: " + json);
			return null;
		}
	}

	/** The items of a JSON list. */
	public String[] getJSON(String json) {
		try {
			JSONArray array = new JSONArray(json);
			String[] values = new String[array.length()];
			for (int i = 0; i < array.length(); i++) {
				values[i] = array.optString(i);
			}
			return values;
		} catch (JSONException e) {
			Log.e(TAG, "not a JSON list: " + json);
			return null;
		}
	}

	/** The objects of the list under arrayKey, each as the values of keys. */
	public ArrayList<HashMap<String, Object>> getJSONArray(String json, String[] keys, String arrayKey) {
		try {
			JSONArray array = new JSONObject(json).getJSONArray(arrayKey);
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				HashMap<String, Object> map = new HashMap<String, Object>();
				for (String key : keys) {
					map.put(key, item.optString(key));
				}
				list.add(map);
			}
			return list;
		} catch (JSONException e) {
			Log.e(TAG, "no list " + arrayKey + " in: " + json);
			return null;
		}
	}
}
