/*
 * Keeps a group's JSON as text, serialized once in the constructor, independent of the source
 * object.
 */
package com.melnelor.dcc.bpm.adapter;

import org.json.JSONObject;

/**
 * BPM 用户组
 */
public class Group {

	//原始字符串信息
	private final String originalString;

	public Group(JSONObject json) {
		originalString = json.toString();
	}

	public String getOriginalString() {
		return originalString;
	}
}
