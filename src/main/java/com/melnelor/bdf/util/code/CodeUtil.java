/*
 * Calls EncoderUtil.urlEncode and rethrows its checked exception as an IllegalStateException;
 * every Java platform must support UTF-8.
 */
package com.melnelor.bdf.util.code;

import com.melnelor.bdf.util.security.EncoderUtil;

import java.io.UnsupportedEncodingException;

public class CodeUtil {

	/**
	 * URL 编码 (UTF-8), 不抛出受检异常
	 */
	public static String urlEncode(String value) {
		try {
			return EncoderUtil.urlEncode(value);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
