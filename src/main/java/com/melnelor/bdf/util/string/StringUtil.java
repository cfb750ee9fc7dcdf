/*
 * String helpers that tolerate null: the emptiness checks treat null like "", and substring clamps
 * both indexes to the string length.
 */
package com.melnelor.bdf.util.string;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static String getEmpty() {
		return "";
	}

	/**
	 * null 原样返回; 起止位置超出长度时截到字符串末尾
	 */
	public static String substring(String value, int start, int end) {
		if (value == null) {
			return null;
		}
		// For example, substring("abc", 1, 10) gives "bc". A negative start, or a start after end,
		// still throws as String.substring does.
		return value.substring(Math.min(start, value.length()), Math.min(end, value.length()));
	}
}
