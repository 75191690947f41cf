/*
 * Reads typed values from org.json objects without throwing. Each getter catches any exception
 * from a missing key or a wrong type and returns a default instead. The short overloads supply
 * fixed defaults (false, -1, -1L, -1D or null) and delegate to the three-argument versions. The
 * object and array getters return null on failure, and parseJsonText turns text into a JSONObject
 * or null.
 */
package org.cocos2dx.lua;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonReader {

	/**
	 * 获取json中节点名称为key的数据, 默认值false
	 */
	public static boolean getBoolean(JSONObject json, String key) {
		return getBoolean(json, key, false);
	}
	/**
	 * 获取json中节点名称为key的数据
	 */
	public static boolean getBoolean(JSONObject json, String key, boolean defaultValue) {
		if(null != json) {
			try {
				// org.json coerces the strings "true" and "false" as well, so only a missing key
				// or another type lands in the catch and yields defaultValue.
				return json.getBoolean(key);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	/**
	 * 获取json中节点名称为key的数据, 默认值-1
	 */
	public static int getInt(JSONObject json, String key) {
		return getInt(json, key, -1);
	}
	/**
	 * 获取json中节点名称为key的数据
	 */
	public static int getInt(JSONObject json, String key, int defaultValue) {
		if(null != json) {
			try {
				// org.json truncates a value such as 3.9 to 3 and parses a numeric string like
				// "12"; non-numeric values fall back to defaultValue.
				return json.getInt(key);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	/**
	 * 获取json中节点名称为key的数据, 默认值-1
	 */
	public static long getLong(JSONObject json, String key) {
		return getLong(json, key, -1L);
	}
	/**
	 * 获取json中节点名称为key的数据
	 */
	public static long getLong(JSONObject json, String key, long defaultValue) {
		if(null != json) {
			try {
				return json.getLong(key);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	/**
	 * 获取json中节点名称为key的数据, 默认值-1
	 */
	public static double getDouble(JSONObject json, String key) {
		return getDouble(json, key, -1D);
	}
	/**
	 * 获取json中节点名称为key的数据
	 */
	public static double getDouble(JSONObject json, String key, double defaultValue) {
		if(null != json) {
			try {
				return json.getDouble(key);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	/**
	 * 获取json中节点名称为key的数据, 默认值Null
	 */
	public static String getString(JSONObject json, String key) {
		return getString(json, key, null);
	}
	/**
	 * 获取json中节点名称为key的数据
	 */
	public static String getString(JSONObject json, String key, String defaultValue) {
		if(null != json) {
			try {
				// Non-string values come back in text form, so 5 is returned as "5"; a missing key
				// gives defaultValue.
				return json.getString(key);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}

	/**
	 * 获取节点名为key的Object
	 */
	public static JSONObject getObject(JSONObject json, String key) {
		// has() filters out absent keys, and a key holding a non-object value still returns null
		// through the catch.
		if(null != json && json.has(key)) {
			try {
				return json.getJSONObject(key);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 获取节点名为key的数组
     * @param json json对象
     * @param key 节点名
     * @return 数组
	 */
	public static JSONArray getJSONArray(JSONObject json, String key) {
		if(null != json && json.has(key)) {
			try {
				return json.getJSONArray(key);
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * 获取Object
	 */
	public static JSONObject parseJsonText(String jsonText) {
		JSONObject json = null;
		// Null or empty text skips parsing; malformed text is logged and also yields null.
		if(!TextUtils.isEmpty(jsonText)) {
			try {
				json = new JSONObject(jsonText);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return json;
	}

}
