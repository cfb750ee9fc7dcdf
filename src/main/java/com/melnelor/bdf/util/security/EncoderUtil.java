/*
 * URL-encodes a string as UTF-8 using form encoding, in which a space becomes "+".
 */
package com.melnelor.bdf.util.security;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EncoderUtil {

	public static String urlEncode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}
}
