/*
 * Turns a string-keyed map into JSON object text with org.json.
 */
package com.melnelor.bdf.util.format;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtil {

	public static String serialize(Map<String, ?> map) {
		return new JSONObject(map).toString();
	}
}
