/*
 * Null-tolerant wrappers around org.json. Each accessor returns null or false, or does nothing,
 * when the object or key is null, the key is absent or the value cannot be read as the requested
 * type, and it never throws JSONException. The byte-array create decodes with a charset and
 * delegates to the string create, so both unparseable text and an unknown charset yield null.
 */
package com.velralio.mobilesdk;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JSONUtil {
	
	private JSONUtil() {
	}
	
	static JSONObject create(String jsonString) {
		JSONObject object = null;
		try {
			object = new JSONObject(jsonString);
		} catch (JSONException e) {
		}
		return object;
	}
	
	static JSONObject create(byte[] jsonByteArray) {
		return create(jsonByteArray, "UTF-8");
	}
	
	/**
	 * The two-argument form defaults to UTF-8; an unsupported charset name is logged and gives
	 * null.
	 */
	static JSONObject create(byte[] jsonByteArray, String charsetName) {
		JSONObject object;
		try {
			String jsonString = new String(jsonByteArray, charsetName);
			object = create(jsonString);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			object = null;
		}
		return object;
	}
	
	static boolean has(JSONObject json, String key) {
		// A null object or key gives false rather than an exception.
		return json != null && key != null ? json.has(key) : false;
	}
	
	static Object get(JSONObject json, String key) {
		Object o = null;
		if (json != null && key != null) {
			try {
				// has is checked first, so a missing key gives null directly instead of through a
				// swallowed exception.
				if (json.has(key))
					o = json.get(key);
			} catch (JSONException e) {
			}
		}
		return o;
	}
	
	/**
	 * Unlike the keyed getters, this logs failures. An out-of-range index on a non-empty array is
	 * printed and gives null, and an empty array returns null without trying.
	 */
	public static Object get(JSONArray jsonArray, int index) {
		Object o = null;
		if (jsonArray != null) {
			if (jsonArray.length() != 0) {
				try {
					o = jsonArray.get(index);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return o;
	}
	
	static JSONObject getJSONObject(JSONObject json, String key) {
		JSONObject object = null;
		if (json != null && key != null) {
			try {
				if (json.has(key))
					object = json.getJSONObject(key);
			} catch (JSONException e) {
			}
		}
		return object;
	}
	
	static String getString(JSONObject json, String key) {
		String s = null;
		if (json != null && key != null) {
			try {
				if (json.has(key))
					s = json.getString(key);
			} catch (JSONException e) {
			}
		}
		return s;
	}
	
	/**
	 * Returns false for a stored false and also for a missing key, a null argument or an
	 * unconvertible value, so callers cannot tell these apart.
	 */
	static boolean getBoolean(JSONObject json, String key) {
		boolean value = false;
		if (json != null && key != null) {
			try {
				if (json.has(key))
					value = json.getBoolean(key);
			} catch (JSONException e) {
			}
		}
		return value;
	}
	
	static JSONArray getArray(JSONObject json, String key) {
		JSONArray array = null;
		if (json != null && key != null) {
			try {
				if (json.has(key))
					array = json.getJSONArray(key);
			} catch (JSONException e) {
			}
		}
		return array;
	}
	
	/**
	 * A null object or key is ignored, and errors thrown by put, such as for a non-finite number,
	 * are swallowed.
	 */
	static void put(JSONObject json, String key, Object value) {
		if (json != null && key != null) {
			try {
				json.put(key, value);
			} catch (JSONException e) {
			}
		}
	}
}
