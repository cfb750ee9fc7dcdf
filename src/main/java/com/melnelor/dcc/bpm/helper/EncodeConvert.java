package com.melnelor.dcc.bpm.helper;

import java.nio.charset.Charset;
import java.util.Base64;

public class EncodeConvert {

	/**
	 * 取字符串的 GBK 字节做 Base64 编码 (HTTP Basic 认证凭据)
	 */
	public static String Base64EncodeUTF8ToGBK(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(Charset.forName("GBK")));
	}
}
