/*
 * Parses date strings with SimpleDateFormat and joins strings with a separator.
 */
package com.melnelor.bdf.util.format;

import com.melnelor.bdf.util.string.StringUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Parse {

	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * 按格式解析日期, 格式为 null 时用默认格式; 空字符串返回 null
	 */
	public static Date getDate(String value, String pattern) {
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		try {
			// A new SimpleDateFormat on each call keeps that non-thread-safe class from being
			// shared. A parse failure becomes an IllegalArgumentException that quotes the input.
			return new SimpleDateFormat(pattern == null ? DEFAULT_DATE_PATTERN : pattern).parse(value);
		} catch (ParseException e) {
			throw new IllegalArgumentException("invalid date: " + value, e);
		}
	}

	public static String join(String separator, String... parts) {
		return String.join(separator, parts);
	}
}
