/*
 * Keeps one exposed item's JSON as text, serialized once when the object is built.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * BPM 可启动的流程
 */
public class ExposedItem {

	//原始字符串信息
	private final String originalString;

	public ExposedItem(JSONObject json) {
		originalString = json.toString();
	}

	public String getOriginalString() {
		return originalString;
	}
}
